/*
 * Adapts a dialog button's click to the optional step-forward callback, passing the shared
 * selection list.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Step-forward action bound to a dialog button.
 */
internal class ButtonStepForwardAction(
    private val callbacks: DialogCallbacks,
    private val selectedItems: SnapshotStateList<Boolean>
) : () -> Unit {
    override fun invoke() {
        // If no step-forward callback is set, the click does nothing.
        callbacks.onStepForwardClick?.invoke(selectedItems)
    }
}
