/*
 * Sets the shared dialog flag to true on each call and never resets it.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

private class OpenAddKeywordDialog(
    private val showAddKeywordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddKeywordDialog.value = true
    }
}
