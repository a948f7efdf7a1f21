/*
 * Stamps an order's eventGroupId with a fixed prefix to mark it as a strikethrough message, and
 * recognises such orders by that prefix.
 */
package pt.xd.kitchendisplay.domain.utils

import pt.xd.xdmapi.entities.MobileKitchenOrder

object StrikethroughSync {
    private const val STRIKETHROUGH_EVENT_GROUP_PREFIX = "KDS_STRIKETHROUGH"

    fun markStrikethrough(order: MobileKitchenOrder) {
        // The timestamp makes repeated marks of the same order and table distinct.
        order.eventGroupId = "$STRIKETHROUGH_EVENT_GROUP_PREFIX-${order.orderId}-${order.tableNumber}-${System.currentTimeMillis()}"
        order.eventSequenceId = 0
    }

    fun isStrikethroughMessage(order: MobileKitchenOrder): Boolean {
        return order.eventGroupId.startsWith(STRIKETHROUGH_EVENT_GROUP_PREFIX)
    }
}
