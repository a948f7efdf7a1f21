/*
 * Predicate that accepts an archived order only when its order id and table number both match and
 * its status is 1.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class ReopenWholeOrderFilter(private val orderId: Int, private val tableNumber: Int) : (MobileKitchenOrder) -> Boolean {
    /**
     * For example, with order 7 at table 4, an entry for order 7 at table 5 is rejected.
     */
    override fun invoke(archived: MobileKitchenOrder): Boolean =
        archived.orderId == orderId && archived.tableNumber == tableNumber && archived.status == 1
}
