/*
 * Function object that closes the reset dialog by setting its visibility state to false.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class HideResetDialog(val showResetDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showResetDialogState.value = false
    }
}
