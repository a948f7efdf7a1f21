/*
 * Completes an order after a strike by passing both orders, unchanged, to completePartialOrder.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

private suspend fun ComposeDefaultViewFragment.completeOrderAfterStrike(
    repoOrder: MobileKitchenOrder,
    visibleOrder: MobileKitchenOrder
) {
    completePartialOrder(repoOrder, visibleOrder)
}
