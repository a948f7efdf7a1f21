package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Matches a ticket of this (order id, table) whose status is not 2
 * (filter step before the line match — [ActiveQuantityLineMatch]).
 */
internal class ActiveQuantityOrderMatch(
    private val orderId: Int,
    private val tableNumber: Int,
) : (MobileKitchenOrder) -> Boolean {
    /**
     * Any status other than 2 counts, and the order id and table number must both match.
     */
    override fun invoke(order: MobileKitchenOrder) =
        order.orderId == orderId && order.tableNumber == tableNumber && order.status != 2
}
