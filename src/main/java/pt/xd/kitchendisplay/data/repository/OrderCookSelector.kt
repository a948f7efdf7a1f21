package pt.xd.kitchendisplay.data.repository

import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Minimal data to select the right order among the repository orders and apply the cook.
 */
data class OrderCookSelector(
    val orderId: Int,
    val uniqueKey: String,
    val tableNumber: Int,
    val contentForMatch: List<MobileKitchenOrderContent>
) {
    companion object {
        /**
         * Content is copied into a new list, so later changes to the order's list leave the match
         * criteria unchanged. Null content becomes an empty list.
         */
        fun fromDialogOrder(order: MobileKitchenOrder): OrderCookSelector = OrderCookSelector(
            orderId = order.orderId,
            uniqueKey = order.buildUniqueKey(),
            tableNumber = order.tableNumber,
            contentForMatch = order.content?.toList() ?: emptyList()
        )
    }
}
