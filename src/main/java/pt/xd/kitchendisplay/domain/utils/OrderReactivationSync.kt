package pt.xd.kitchendisplay.domain.utils

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Marks KDS-initiated reactivation for mobile sync.
 *
 * Out-bound item restores get a **new** event group with freshly reset line state.
 */
object OrderReactivationSync {

    /**
     * isWholeOrderReopen matches on this prefix, so changing it stops existing reopen groups from
     * being recognised.
     */
    private const val WHOLE_ORDER_REOPEN_EVENT_GROUP_PREFIX = "KDS_ORDER_REOPEN"

    /** Event group prefix for out-bound item restores. */
    private const val ITEM_RESTORE_EVENT_GROUP_PREFIX = "KDS_ITEM_RESTORE"

    /**
     * Refresh queue order for reactivated content so it sorts with newly added order lines.
     */
    fun applyFreshReactivationTimestamps(order: MobileKitchenOrder) {
        // Stamping "now" makes the reactivated content sort with freshly added lines rather than
        // by its original arrival.
        order.timeReceived = System.currentTimeMillis()
        order.timeFinished = 0L
    }

    /**
     * Mark an order as a whole-order reopen event with a new event group.
     */
    fun markWholeOrderReopen(order: MobileKitchenOrder) {
        order.eventGroupId = "$WHOLE_ORDER_REOPEN_EVENT_GROUP_PREFIX-" +
            "${order.orderId}-${order.tableNumber}-${System.currentTimeMillis()}"
        // The new event group starts its sequence at 0.
        order.eventSequenceId = 0
    }

    /** Distinguish `KDS_ORDER_REOPEN-…` from other group ids for active, unfinished orders. */
    fun isWholeOrderReopen(order: MobileKitchenOrder): Boolean {
        // Only active, unfinished orders count, so a reopen group that has since completed is not
        // treated as a reopen.
        if (order.status != 0) return false
        if (order.timeFinished != 0L) return false
        return order.eventGroupId.startsWith(WHOLE_ORDER_REOPEN_EVENT_GROUP_PREFIX)
    }

    /**
     * Deep-clone a completed order header + history lines before local reactivation mutates them.
     * Produces the outbound payload (active status, reset timestamps on cloned lines).
     */
    fun prepareOutgoingReactivationOrder(order: MobileKitchenOrder): MobileKitchenOrder {
        val updateOrder = order.clone()
        // Lines are cloned one by one so the status and time reset below lands on copies; null
        // content stays null.
        val lines = order.content?.map { item -> item.clone() }
        updateOrder.content = lines?.let(ComplementContentOrder::normalizeReactivatedContent)
        applyLocalReactivation(updateOrder)
        return updateOrder
    }

    /**
     * True when this network update is solely a KDS out-bound item restore (empty source +
     * restore event group + all lines active).
     */
    fun isItemRestoreUpdate(order: MobileKitchenOrder): Boolean {
        if (order.status != 0) return false
        if (order.sourceTable != 0) return false
        if (order.timeFinished != 0L) return false
        if (!order.eventGroupId.startsWith(ITEM_RESTORE_EVENT_GROUP_PREFIX)) return false
        // Null or empty content is never an item restore.
        val lines = order.content?.takeIf { it.isNotEmpty() } ?: return false
        return lines.all { it.status == 0 }
    }

    /**
     * Merges stored finished archive fragments of one order into a single completed order,
     * keeping the header of the most recently finished fragment.
     */
    fun mergeArchivedFragmentsForOrder(
        archivedOrders: List<MobileKitchenOrder>,
        orderId: Int,
        tableNumber: Int,
    ): MobileKitchenOrder? {
        val fragments = archivedOrders
            .filter { it.orderId == orderId && it.tableNumber == tableNumber && it.status == 1 }
            .filter { !it.content.isNullOrEmpty() }
        if (fragments.isEmpty()) return null

        // fragments is non-empty here, so maxByOrNull finds a value; on a timeFinished tie the
        // earliest fragment in the list wins.
        val source = fragments.maxByOrNull { it.timeFinished } ?: fragments.first()
        val seenKeys = linkedMapOf<String, MobileKitchenOrderContent>()
        // The first occurrence of a key wins, in archivedOrders order, and the linked map keeps
        // that first-seen line order.
        fragments.flatMap { it.content.orEmpty() }.forEach { line ->
            val key = archivedLineMergeKey(line)
            if (seenKeys.containsKey(key)) return@forEach
            seenKeys[key] = line.clone()
        }

        return source.clone().apply {
            // The merged order is forced to completed status whatever the source header held.
            status = 1
            content = ComplementContentOrder.normalizeReactivatedContent(seenKeys.values.toList())
        }
    }

    /** Finished archive fragments with content for the given order. */
    fun archivedFragmentsForOrder(
        archivedOrders: List<MobileKitchenOrder>,
        orderId: Int,
        tableNumber: Int,
    ): List<MobileKitchenOrder> {
        return archivedOrders.filter {
            it.orderId == orderId && it.tableNumber == tableNumber && it.status == 1 &&
                !it.content.isNullOrEmpty()
        }
    }

    private fun archivedLineMergeKey(line: MobileKitchenOrderContent): String {
        // A non-empty guid is the key; otherwise id, parentId and itemKeyId are combined, with a
        // null itemKeyId treated as empty.
        line.guid?.takeIf { it.isNotEmpty() }?.let { return "guid:$it" }
        return "id:${line.id}:parent:${line.parentId}:key:${line.itemKeyId.orEmpty()}"
    }

    /**
     * Builds an outbound update for a KDS-initiated line restore: only the restored lines,
     * reset to active, under a new item-restore event group.
     */
    fun prepareOutgoingItemRestoreOrder(
        order: MobileKitchenOrder,
        restoredItems: List<MobileKitchenOrderContent>,
    ): MobileKitchenOrder {
        val now = System.currentTimeMillis()
        return order.cloneWithoutContent().apply {
            status = 0
            sourceTable = 0
            content = ArrayList(
                restoredItems
                    .map { item ->
                        item.clone().apply {
                            status = 0
                            timeFinished = 0L
                        }
                    }
            )
            // A fresh item-restore group per call lets isItemRestoreUpdate tell it apart from
            // whole-order reopens.
            eventGroupId = "$ITEM_RESTORE_EVENT_GROUP_PREFIX-$orderId-$tableNumber-$now"
            eventSequenceId = 0
            // This also sets timeReceived to the current time and timeFinished to 0 on the header.
            applyFreshReactivationTimestamps(this)
        }
    }

    /**
     * Apply local KDS reactivation state before the message hits the wire.
     * No line keeps completed status or finished time.
     */
    fun applyLocalReactivation(order: MobileKitchenOrder) {
        order.status = 0
        order.content?.forEach {
            it.status = 0
            it.timeFinished = 0
        }
        applyFreshReactivationTimestamps(order)
    }
}
