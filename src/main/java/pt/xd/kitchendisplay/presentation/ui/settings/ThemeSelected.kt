/*
 * Click handler bound to one fixed theme string, which it passes to onThemeSelected on every
 * invocation.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class ThemeSelected(
    private val onThemeSelected: (String) -> Unit,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        onThemeSelected(value)
    }
}
