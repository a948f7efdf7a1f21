package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Matches an archived ticket of this (order id, table) whose status is 1.
 */
internal class ArchivedOrderMatch(
    private val orderId: Int,
    private val tableNumber: Int,
) : (MobileKitchenOrder) -> Boolean {
    /**
     * Only status exactly 1 matches; every other status, including 2, is excluded.
     */
    override fun invoke(arch: MobileKitchenOrder) =
        arch.orderId == orderId && arch.tableNumber == tableNumber && arch.status == 1
}
