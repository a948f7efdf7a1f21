/*
 * Accepts orders whose table number equals the stored one and whose status is anything other than
 * 2.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrder

private class ActiveQuantityTableFilter(private val tableNumber: Int) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(order: MobileKitchenOrder): Boolean = order.tableNumber == tableNumber && order.status != 2
}
