/*
 * Click handler that always passes true to onViewSelectionDialogChange, asking for the
 * view-selection dialog.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class ViewSelectionDialogOpen(
    private val onViewSelectionDialogChange: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        onViewSelectionDialogChange(true)
    }
}
