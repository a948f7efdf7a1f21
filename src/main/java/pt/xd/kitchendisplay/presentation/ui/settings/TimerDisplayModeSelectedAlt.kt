/*
 * Click handler bound to one fixed timer mode string, which it passes to onModeSelected on every
 * invocation.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class TimerDisplayModeSelectedAlt(
    private val onModeSelected: (String) -> Unit,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        onModeSelected(value)
    }
}
