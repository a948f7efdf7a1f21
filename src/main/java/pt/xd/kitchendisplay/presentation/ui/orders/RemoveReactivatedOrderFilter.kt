/*
 * Predicate matching history entries that have the held order id and any status other than 2.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class RemoveReactivatedOrderFilter(private val orderId: Int) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(history: MobileKitchenOrder): Boolean =
        history.orderId == orderId && history.status != 2
}
