/*
 * Groups click and long-click callbacks for active and completed orders, each taking the order;
 * internal, so visible only within its module.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal data class SplitOrderHandlers(
    val onOrderClick: (MobileKitchenOrder) -> Unit,
    val onOrderLongClick: (MobileKitchenOrder) -> Unit,
    val onCompletedOrderClick: (MobileKitchenOrder) -> Unit,
    val onCompletedOrderLongClick: (MobileKitchenOrder) -> Unit
)
