package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Passes the current selection to the back callback.
 */
internal class StepBackAction(
    private val back: (List<Boolean>) -> Unit,
    private val selectedItems: SnapshotStateList<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Hands over the live selection list itself, not a copy.
        back(selectedItems)
    }
}
