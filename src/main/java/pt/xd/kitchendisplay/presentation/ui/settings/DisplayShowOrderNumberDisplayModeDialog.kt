/*
 * Sets the shared order-number display-mode dialog state to true when invoked; it only ever writes
 * true, so repeated calls have no further effect.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class DisplayShowOrderNumberDisplayModeDialog(private val showOrderNumberDisplayModeDialogState: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showOrderNumberDisplayModeDialogState.value = true
    }
}
