/*
 * Wraps a long press on one order as a no-argument function that passes that order to
 * callbacks.onLongClick each time it runs.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

private inline fun orderLongClickAction(callbacks: RowOrderCallbacks, order: MobileKitchenOrder): () -> Unit = {
    callbacks.onLongClick(order)
}

private class StepRowOrderLongClickAction(
    private val callbacks: RowOrderCallbacks,
    private val order: MobileKitchenOrder
) : () -> Unit {
    override operator fun invoke() {
        // Each call builds a new lambda from the inline helper and runs it immediately.
        orderLongClickAction(callbacks, order).invoke()
    }
}
