/*
 * Click handler that raises a shared flag to show the cook picker; this class never clears it.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.MutableState

/**
 * Opens the cook picker sub-dialog.
 */
internal class ShowCookSelectionAction(
    private val showCookSelectionState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCookSelectionState.value = true
    }
}
