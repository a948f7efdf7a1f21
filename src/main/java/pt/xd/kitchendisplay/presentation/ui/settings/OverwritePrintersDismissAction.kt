/*
 * Wraps a dismiss callback as a function object that only forwards the call to it.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class OverwritePrintersDismissAction(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() = onDismiss()
}
