/*
 * Stateless singleton callback that ignores every invocation and returns Unit immediately.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal object FilterZonesDialogNoOp : () -> Unit {
    override fun invoke() {}
}
