package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Passes the current selection to the confirm callback.
 */
internal class ConfirmSelectionAction(
    private val callbacks: DialogCallbacks,
    private val selectedItems: SnapshotStateList<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The live SnapshotStateList is passed as is; no copy is taken here.
        callbacks.onConfirmClick(selectedItems)
    }
}
