/*
 * Delegates completion of a handled order to completePartialOrder, passing both orders exactly as
 * received.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

private suspend fun ComposeDefaultViewFragment.completeHandledOrder(
    repoOrder: MobileKitchenOrder,
    visibleOrder: MobileKitchenOrder
) {
    completePartialOrder(repoOrder, visibleOrder)
}
