/*
 * Click handler that always passes true to onThemeDialogChange, asking for the theme dialog.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class ThemeDialogOpen(
    private val onThemeDialogChange: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        onThemeDialogChange(true)
    }
}
