/*
 * Asks for the font-size dialog to open by calling the change callback with true.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class FontSizeNavigationCardOpenDialog(private val onFontSizeDialogChange: (Boolean) -> Unit) :
    Function0<Unit> {
    override fun invoke() {
        onFontSizeDialogChange(true)
    }
}
