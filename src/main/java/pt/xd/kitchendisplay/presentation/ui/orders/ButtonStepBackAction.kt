/*
 * Adapts a dialog button's click to the optional step-back callback, passing the shared selection
 * list.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Step-back action bound to a dialog button.
 */
internal class ButtonStepBackAction(
    private val callbacks: DialogCallbacks,
    private val selectedItems: SnapshotStateList<Boolean>
) : () -> Unit {
    override fun invoke() {
        // If no step-back callback is set, the click does nothing.
        callbacks.onStepBackClick?.invoke(selectedItems)
    }
}
