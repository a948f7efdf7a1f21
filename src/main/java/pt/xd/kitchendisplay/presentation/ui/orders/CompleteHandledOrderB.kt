/*
 * Hands both orders straight to completePartialOrder; no other logic runs before or after that
 * call.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

private suspend fun ComposeDefaultViewFragment.completeHandledOrder(
    repoOrder: MobileKitchenOrder,
    visibleOrder: MobileKitchenOrder
) {
    completePartialOrder(repoOrder, visibleOrder)
}
