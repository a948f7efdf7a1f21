/*
 * Click handler bound to one fixed mode string, which it passes to onModeSelected on every
 * invocation.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class OrderNumberDisplayModeSelectedAlt(
    private val onModeSelected: (String) -> Unit,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        onModeSelected(value)
    }
}
