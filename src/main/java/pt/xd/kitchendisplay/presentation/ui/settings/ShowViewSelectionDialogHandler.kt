/*
 * Boolean callback that opens or closes the view selection dialog by writing its caller-owned
 * Compose state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowViewSelectionDialogHandler(
    private val showViewSelectionDialog: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        showViewSelectionDialog.value = enabled
    }
}
