/*
 * Key handler that ignores every code. KeyCaptureDialogDisposable registers it when disposed.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal object KeyCaptureDialogNoOp : (Int) -> Unit {
    override fun invoke(keyCode: Int) = Unit
}
