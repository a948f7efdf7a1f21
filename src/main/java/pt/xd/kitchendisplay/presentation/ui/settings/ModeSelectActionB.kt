/*
 * Works the same way as the A variant: each invocation forwards the stored mode value to the
 * callback.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class ModeSelectActionB(
    private val onModeSelected: (String) -> Unit,
    private val modeValue: String
) : () -> Unit {
    override fun invoke() {
        onModeSelected(modeValue)
    }
}
