/*
 * Passes the repository order and the visible order, unchanged, to completePartialOrder and does
 * nothing else.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

private suspend fun ComposeDefaultViewFragment.completeHandledOrder(
    repoOrder: MobileKitchenOrder,
    visibleOrder: MobileKitchenOrder
) {
    completePartialOrder(repoOrder, visibleOrder)
}
