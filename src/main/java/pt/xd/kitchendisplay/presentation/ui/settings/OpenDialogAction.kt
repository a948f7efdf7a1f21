/*
 * Opens the settings dialog by setting visible to true on a copy of its state, which keeps the
 * dialog's other fields.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class OpenDialogAction(
    private val dialogState: MutableState<ApplicationSettingsDialogState>
) : () -> Unit {
    override fun invoke() {
        dialogState.value = dialogState.value.copy(visible = true)
    }
}
