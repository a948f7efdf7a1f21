package pt.xd.kitchendisplay.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor() : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    /**
     * Persists a reactivated order, replacing the active entry with the same unique key, then trims the
     * matching archived entry to [remainingArchivedContent] or drops it when nothing remains.
     * Also clears completion bookkeeping for the restored content and saves both order lists.
     */
    suspend fun persistRestoredOrder(
        reactivatedOrder: MobileKitchenOrder,
        archivedOrderId: Int,
        archivedTableNumber: Int,
        remainingArchivedContent: List<MobileKitchenOrderContent>,
        clearedIdentifiers: Set<String>,
    ) {
        // Bookkeeping is cleared before the active list changes, so the restored content is no
        // longer counted as completed when the new row is saved.
        if (clearedIdentifiers.isNotEmpty()) {
            clearCompletedContentGuids(clearedIdentifiers)
        }
        reduceCompletedQuantityLedger(
            orderId = archivedOrderId,
            tableNumber = archivedTableNumber,
            quantitiesByGuid = restoredQuantitiesByGuid(
                archivedOrderId = archivedOrderId,
                archivedTableNumber = archivedTableNumber,
                remainingArchivedContent = remainingArchivedContent,
            ),
            source = OrderLifecycleLog.Source.ITEM_RESTORE,
        )
        clearRecentlyCompletedForOrder(archivedOrderId, archivedTableNumber)
        // Null or empty GUIDs are skipped, so content without an identifier is never marked as
        // recently restored.
        val restoredGuids = reactivatedOrder.content
            ?.mapNotNull { contentItem ->
                contentItem.guid?.takeIf { it.isNotEmpty() }
            }
            ?.toSet()
            ?: emptySet()
        markOrderAsRecentlyRestored(
            orderId = archivedOrderId,
            tableNumber = archivedTableNumber,
            guids = restoredGuids,
        )
        replaceActiveOrderWithReactivated(reactivatedOrder)
        // Active orders are saved before archived ones, so a failure between the two saves leaves
        // the item in both lists rather than in neither.
        saveReceivedOrders()
        _archivedOrders.update { current ->
            if (remainingArchivedContent.isEmpty()) {
                current.filter { order ->
                    val removeOrder =
                        order.orderId == archivedOrderId &&
                            order.tableNumber == archivedTableNumber &&
                            order.status == 1
                    removeOrder.not()
                }
            } else {
                var replacedFirstMatchingArchivedOrder = false
                // Only the first archived entry with status 1 for this order and table is trimmed;
                // any later duplicates stay unchanged. When nothing remains, the filter above
                // drops all of them instead.
                current.map { order ->
                    val isMatchingArchivedEntry =
                        order.orderId == archivedOrderId &&
                            order.tableNumber == archivedTableNumber &&
                            order.status == 1
                    if (isMatchingArchivedEntry && replacedFirstMatchingArchivedOrder.not()) {
                        replacedFirstMatchingArchivedOrder = true
                        order.clone().apply {
                            content = ArrayList(remainingArchivedContent.map { it.clone() })
                        }
                    } else {
                        order
                    }
                }
            }
        }
        saveArchivedOrders()
    }

    /**
     * Publishes a whole-order reopen: clears completion bookkeeping for its content, releases the
     * produced quantities, then replaces the active entry with the same key or adds the order.
     */
    suspend fun publishReopenedOrder(
        reopened: MobileKitchenOrder,
        hasPriority: Boolean,
    ) {
        val wholeOrderKeys = extractAllMatchingIdentifiers(reopened.content)
        clearCompletedContentGuids(wholeOrderKeys)
        clearRecentlyCompletedForOrder(reopened.orderId, reopened.tableNumber)
        val restoredGuids = extractGuids(reopened.content)
        // Marks the order only when these GUIDs are not already recorded as restored for it.
        if (isOrderRecentlyRestored(reopened.orderId, reopened.tableNumber, restoredGuids).not()) {
            markOrderAsRecentlyRestored(reopened.orderId, reopened.tableNumber, restoredGuids)
        }
        releaseProducedQuantities(
            orderId = reopened.orderId,
            tableNumber = reopened.tableNumber,
            quantitiesByGuid = reopened.content.orEmpty().quantitiesByArchiveKey(),
            source = OrderLifecycleLog.Source.WHOLE_ORDER_REOPEN,
        )

        // An existing row with the same unique key is replaced in place and saved here. Otherwise
        // the order goes through the priority insertion path.
        if (containsOrderKey(reopened.buildUniqueKey())) {
            replaceActiveOrderWithReactivated(reopened)
            saveReceivedOrders()
        } else {
            addOrderWithPriority(reopened, hasPriority)
        }
    }

    /**
     * Ensures one authoritative active row per unique order key.
     * If the same key already exists in active orders, it is replaced atomically.
     */
    private fun replaceActiveOrderWithReactivated(reactivatedOrder: MobileKitchenOrder) {
        _receivedOrders.update { current ->
            val normalized = reactivatedOrder.clone().apply {
                status = 0
                content = reactivatedOrder.content?.deepCopyContent()
            }
            val normalizedKey = normalized.buildUniqueKey()
            val mutable = ArrayList(current)
            // Replaces the first row with the same unique key, or appends one when there is none.
            // Indices are rebuilt because either change can shift positions.
            val index = mutable.indexOfFirst { it.buildUniqueKey() == normalizedKey }
            if (index >= 0) {
                mutable[index] = normalized
            } else {
                mutable.add(normalized)
            }
            rebuildIndices(mutable)
            mutable.toList()
        }
    }

    /**
     * Removes archived orders for [orderId]/[tableNumber] whose content GUIDs overlap [guids].
     */
    suspend fun removeArchivedByGuids(orderId: Int, tableNumber: Int, guids: Set<String>) {
        // An empty set returns before updating or saving anything.
        if (guids.isEmpty()) return
        _archivedOrders.update { current ->
            current.filter { candidate ->
                val inScope = candidate.orderId == orderId &&
                    candidate.tableNumber == tableNumber &&
                    candidate.status == 1
                if (inScope.not()) {
                    true
                } else {
                    val candidateGuids = candidate.content
                        ?.mapNotNull { contentItem ->
                            contentItem.guid?.takeIf { it.isNotEmpty() }
                        }
                        .orEmpty()
                    // One overlapping GUID removes the whole archived order. Orders whose content
                    // has no non-empty GUIDs are kept.
                    candidateGuids.none { it in guids }
                }
            }
        }
        saveArchivedOrders()
    }

    /**
     * Removes archived content only for [orderId] and [tableNumber] whose non-empty GUID is in
     * [guids]. Drops the archived row when no content remains.
     */
    suspend fun removeArchivedContentByGuids(
        orderId: Int,
        tableNumber: Int,
        guids: Set<String>,
    ) {
        if (guids.isEmpty()) return
        _archivedOrders.update { current ->
            current.mapNotNull { archivedOrder ->
                if (
                    archivedOrder.orderId == orderId &&
                    archivedOrder.tableNumber == tableNumber &&
                    archivedOrder.status == 1
                ) {
                    val remainingContent = archivedOrder.content?.filter { contentItem ->
                        val guid = contentItem.guid?.takeIf { it.isNotEmpty() }
                        // Content with a null or empty GUID can never match, so it is always kept.
                        guid == null || guid !in guids
                    }.orEmpty()
                    if (remainingContent.isEmpty()) {
                        null
                    } else {
                        archivedOrder.clone().apply {
                            content = ArrayList(remainingContent.map { it.clone() })
                        }
                    }
                } else {
                    archivedOrder
                }
            }
        }
        saveArchivedOrders()
    }

    override suspend fun restoreOrder(order: MobileKitchenOrder) {
        // Orders with status 2 are never restored; nothing is changed or saved for them.
        if (order.status == 2) return

        // 1. Add back to received as active, merging quantities into an existing entry
        _receivedOrders.update { current ->
            val mutable = current.toMutableList()
            // Matches on orderId alone, so an active order with the same id but a different table
            // takes the merge. The merge mutates that existing entry and its content in place
            // rather than a copy.
            val existing = mutable.find { it.orderId == order.orderId }

            if (existing != null) {
                existing.status = 0
                order.content?.forEach { newContent ->
                    val existingContent = existing.content?.find { it.itemKeyId == newContent.itemKeyId }
                    if (existingContent != null) {
                        // Lines sharing an itemKeyId are summed: an active line of 2 plus a
                        // restored 3 becomes 5. Unmatched lines are appended as clones.
                        existingContent.quantity = (existingContent.quantity) + newContent.quantity
                    } else {
                        existing.content?.add(newContent.clone())
                    }
                }
            } else {
                val ordClone = order.clone().apply {
                    status = 0
                }
                mutable.add(ordClone)
            }
            mutable
        }

        // 2. Remove from archived
        _archivedOrders.update { current ->
            current.filter { it.orderId != order.orderId }
        }
        saveReceivedOrders()
        saveArchivedOrders()
    }
}
