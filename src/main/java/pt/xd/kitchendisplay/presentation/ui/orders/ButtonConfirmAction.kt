/*
 * Adapts a dialog button's no-argument click to the confirm callback, handing it the shared
 * selection list.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Confirm action bound to a dialog button.
 */
internal class ButtonConfirmAction(
    private val callbacks: DialogCallbacks,
    private val selectedItems: SnapshotStateList<Boolean>
) : () -> Unit {
    override fun invoke() {
        callbacks.onConfirmClick(selectedItems)
    }
}
