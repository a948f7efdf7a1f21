/*
 * Sets the shared client-mode-type dialog state to true each time it is invoked; repeated calls
 * simply leave it true.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class DisplayShowClientModeTypeDialog(private val showClientModeTypeDialogState: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showClientModeTypeDialogState.value = true
    }
}
