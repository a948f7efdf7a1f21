package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Matches a ticket of this (order id, table) whose status is 1.
 */
internal class CompletedOrderMatch(
    private val orderId: Int,
    private val tableNumber: Int,
) : (MobileKitchenOrder) -> Boolean {
    /**
     * Status must be exactly 1, and the order id and table number must both match.
     */
    override fun invoke(order: MobileKitchenOrder) =
        order.orderId == orderId && order.tableNumber == tableNumber && order.status == 1
}
