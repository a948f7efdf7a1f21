package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Passes the current selection to the forward callback.
 */
internal class StepForwardAction(
    private val forward: (List<Boolean>) -> Unit,
    private val selectedItems: SnapshotStateList<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Hands over the live selection list itself, not a copy.
        forward(selectedItems)
    }
}
