/*
 * Applies an update action to the order with a given id in whichever list it is given.
 */
package pt.xd.kitchendisplay.data.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class OrderUpdateInBothSources(
    private val orderId: Int,
    private val updateAction: (MobileKitchenOrder) -> Unit
) : (ArrayList<MobileKitchenOrder>) -> Unit? {
    override fun invoke(orders: ArrayList<MobileKitchenOrder>): Unit? {
        // Only the first order with a matching id is updated, and the result is null when no order
        // matches.
        return orders.find { it.orderId == orderId }?.let { updateAction(it) }
    }
}
