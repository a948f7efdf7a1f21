/*
 * Accepts archived orders that have the stored order id and a status of exactly 1.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrder

private class CompletedArchiveFilter(private val orderId: Int) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(archived: MobileKitchenOrder): Boolean = archived.orderId == orderId && archived.status == 1
}
