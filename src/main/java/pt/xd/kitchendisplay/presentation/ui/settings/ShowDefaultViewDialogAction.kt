/*
 * Asks for the default-view dialog by setting its shared visibility flag to true, and nothing here
 * sets it back.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowDefaultViewDialogAction(
    private val showDefaultViewDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDefaultViewDialog.value = true
    }
}
