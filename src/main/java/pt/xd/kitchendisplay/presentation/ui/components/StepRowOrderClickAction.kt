/*
 * Wraps a click on one order as a no-argument function that passes that order to callbacks.onClick
 * each time it runs.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

private inline fun orderClickAction(callbacks: RowOrderCallbacks, order: MobileKitchenOrder): () -> Unit = {
    callbacks.onClick(order)
}

private class StepRowOrderClickAction(
    private val callbacks: RowOrderCallbacks,
    private val order: MobileKitchenOrder
) : () -> Unit {
    override operator fun invoke() {
        orderClickAction(callbacks, order).invoke()
    }
}
