package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import pt.xd.kitchendisplay.data.local.OrdersLocalDataSource
import pt.xd.kitchendisplay.domain.utils.TransferItemUtils
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.directModeAnulationItemKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.extractTrackingIds
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val localDataSource: OrdersLocalDataSource,
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    private val confirmedTransferContent = ConcurrentHashMap<String, List<MobileKitchenOrderContent>>()

    private fun getTotalTransferredContentFromOrders(
        orders: List<MobileKitchenOrder>,
        transferOrder: MobileKitchenOrder,
    ): List<MobileKitchenOrderContent> {
        val orderId = transferOrder.orderId
        val tableNumber = transferOrder.tableNumber

        val contentSets = ArrayList<List<MobileKitchenOrderContent>>()
        // The transfer's own non-empty content is always the first set.
        transferOrder.content?.takeIf { it.isNotEmpty() }?.let { contentSets.add(it) }

        // Status-2 rows of this transfer whose source table is this table.
        orders.filter { o ->
            o.orderId == orderId &&
                o.status == 2 &&
                o.sourceTable == tableNumber &&
                o.content?.isNotEmpty() == true
        }.forEach { contentSets.add(it.content!!) }

        // Confirmed portions whose key starts with this transfer's prefix.
        val downstreamPrefix = confirmedTransferContentPrefix(orderId, tableNumber)
        // Iterating a ConcurrentHashMap never throws on concurrent writes, but it may miss entries
        // added during the loop.
        confirmedTransferContent.forEach { (dest, content) ->
            if (dest.startsWith(downstreamPrefix)) contentSets.add(content)
        }

        val localTransferContent = contentSets.flatten()

        val trackedGuids = localTransferContent
            .mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            .toSet()

        // Without a provider no lineage stubs are added. A stub is added only for a transferred
        // guid not already present locally, so local items are not counted twice.
        val lineageRows = transferredLineageStubProvider
            ?.invoke(orderId, transferOrder.sourceTable, tableNumber)
            ?: emptyList()
        lineageRows
            .filter { row ->
                row.transferredGuid.isNotEmpty() &&
                    row.originalGuid.isNotEmpty() &&
                    row.transferredGuid !in trackedGuids
            }
            .forEach { row ->
                contentSets.add(
                    listOf(
                        MobileKitchenOrderContent().also { c ->
                            c.guid = row.transferredGuid
                            c.linkedToGuid = row.originalGuid
                            c.quantity = row.transferredQuantity
                            // Stubs are top-level items, so later matching treats them as main
                            // items.
                            c.parentId = 0
                        },
                    ),
                )
            }

        return when {
            contentSets.isEmpty() -> emptyList()
            // A single set is only passed through deepCopy. Two or more sets go through the item
            // merge.
            contentSets.size == 1 -> contentSets.single().map { deepCopy(it) }
            else -> mergeTransferContentsByItem(contentSets)
        }
    }

    private enum class ArchivedQuantityMerge {
        MaxAuthoritative,
        AddDelta,
        KeepArchived,
    }

    /**
     * Volatile makes a provider set on one thread visible to readers on another.
     */
    @Volatile
    private var transferredLineageStubProvider: ((Int, Int, Int) -> List<TransferredGuidLineage>)? = null

    private fun findSourceOrderInList(
        orders: List<MobileKitchenOrder>,
        transferOrder: MobileKitchenOrder,
        sourceTable: Int,
        transferredContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder? {
        // Find orders with status 0 and the same orderId on sourceTable
        val candidates = orders.filter { order ->
            order.orderId == transferOrder.orderId &&
            order.tableNumber == sourceTable &&
            order.status == 0 &&
            order.sourceTable == 0
        }
        
        // If only one candidate, return it
        if (candidates.size == 1) return candidates.first()
        
        if (candidates.size > 1) {
            // Multiple orders on same table with same id - find which one has most of the items
            val itemIds = transferredContent.mapNotNull { 
                // linkedToGuid is preferred over guid, so transferred copies are matched by their
                // source item's id.
                it.linkedToGuid?.takeIf { id -> id.isNotEmpty() }
                    ?: it.guid?.takeIf { id -> id.isNotEmpty() }
            }.toSet()
            
            // On a tie in overlap count, the earliest candidate in list order wins.
            return candidates.maxByOrNull { candidate ->
                val candidateIds = extractGuids(candidate.content)
                candidateIds.intersect(itemIds).size
            }
        }

        // Fallback: no match by orderId on the source table; match by tracking ids on that table.
        val trackingIds = extractTrackingIds(transferredContent)
        // This fallback runs only when no candidate shares the orderId. Order ids are then
        // ignored.
        val tableCandidates = orders.filter { order ->
            order.tableNumber == sourceTable &&
                order.status == 0 &&
                order.sourceTable == 0
        }
        if (trackingIds.isNotEmpty()) {
            tableCandidates
                .filter { c ->
                    val cTracking = extractTrackingIds(c.content)
                    cTracking.isNotEmpty() && cTracking.intersect(trackingIds).isNotEmpty()
                }
                .maxByOrNull { c -> extractTrackingIds(c.content).intersect(trackingIds).size }
                ?.let { return it }
        }

        // Null is returned when tracking ids give no match and the table has zero or several plain
        // orders.
        if (tableCandidates.size == 1) return tableCandidates.first()

        return null
    }

    /** Produces the list of items to remove from the source order, reducing matched quantities. */
    private fun collectItemsToRemove(
        transferredContent: List<MobileKitchenOrderContent>,
        sourceContent: ArrayList<MobileKitchenOrderContent>
    ): List<MobileKitchenOrderContent> {
        val itemsToRemove = mutableListOf<MobileKitchenOrderContent>()
        val usedMainItems = mutableSetOf<MobileKitchenOrderContent>()
        
        // Only top-level items are matched. Children follow their parent's removal.
        val transferredMainItems = transferredContent.filter { it.parentId == 0 }

        for (transferredItem in transferredMainItems) {
            // Rows already matched are excluded, so two transferred items never consume the same
            // source row.
            val candidateItems = sourceContent.filterNot { it in usedMainItems }
            val matchedSourceItem = TransferItemUtils.findMatchingSourceItem(candidateItems, transferredItem) ?: continue
            
            usedMainItems.add(matchedSourceItem)

            // The source quantity is changed in place. For a source of 3 and a transfer of 2, the
            // row stays with 1. A transfer of 3 or more brings it to zero or below, and the row is
            // removed.
            val remainingQuantity = matchedSourceItem.quantity - transferredItem.quantity

            matchedSourceItem.quantity = remainingQuantity

            if (matchedSourceItem.quantity <= 0.0) {
                itemsToRemove.add(matchedSourceItem)
                // Child complements are removed only when their main item is fully consumed. A
                // partly transferred main item keeps its children.
                val children = TransferItemUtils.findAllChildComplements(sourceContent, matchedSourceItem)
                itemsToRemove.addAll(children)
            }
        }

        return itemsToRemove
    }
    
    /** Persists received orders to local storage. */
    private suspend fun saveReceivedOrders() {
        localDataSource.saveReceivedOrders(_receivedOrders.value)
    }

    /** Persists archived orders to local storage. */
    private suspend fun saveArchivedOrders() {
        localDataSource.saveArchivedOrders(_archivedOrders.value)
    }

    // Index stays when a row was removed without a completed status, skips two when a row was kept with one.
    private fun nextIndexAfterConsumption(index: Int, completedStatus: Int?, removed: Boolean): Int = when {
        // A removed row without a completed status leaves the index as is, since the next row
        // shifts into it. A kept row with a status skips two. For index 3: removed with null gives
        // 3, kept with a status gives 5, and any other case gives 4.
        removed && completedStatus == null -> index
        !removed && completedStatus != null -> index + 2
        else -> index + 1
    }

    private data class CancellationApplication(
        val orders: List<MobileKitchenOrder>,
        val result: CancellationApplicationResult,
    )

    private class CancellationApplicationCollector(private val keepNotificationLines: Boolean) {
        private var changed = false
        /**
         * recordSurviving appends one entry each to surviving, survivingKeys and
         * survivingKeyMigrations, so their indices stay aligned.
         */
        private val surviving = mutableListOf<Pair<Int, Int>>()
        private val survivingKeys = mutableListOf<String>()
        private val survivingKeyMigrations = mutableListOf<Pair<String, String>>()
        private val removed = mutableListOf<Pair<Int, Int>>()
        private val removedKeys = mutableListOf<String>()
        private val anulatedItemKeys = LinkedHashMap<String, Set<String>>()
        private val resolvedAnulationOrders = mutableListOf<Pair<Int, Int>>()

        fun recordRemoved(order: MobileKitchenOrder, originalKey: String) {
            changed = true
            removed.add(order.orderId to order.tableNumber)
            removedKeys.add(originalKey)
        }

        fun recordSurviving(
            originalOrder: MobileKitchenOrder,
            clonedOrder: MobileKitchenOrder,
            originalKey: String,
        ) {
            changed = true
            val survivingKey = buildDirectModeBadgeKey(clonedOrder)
            surviving.add(originalOrder.orderId to originalOrder.tableNumber)
            survivingKeys.add(survivingKey)
            survivingKeyMigrations.add(originalKey to survivingKey)
            collectAnulatedItemKeys(clonedOrder, survivingKey)
            // An order with no negative lines left has all its anulations resolved.
            val content = clonedOrder.content
            // Null content never marks the order as resolved.
            if (content != null && content.none { it.quantity < 0.0 }) {
                resolvedAnulationOrders.add(originalOrder.orderId to originalOrder.tableNumber)
            }
        }

        fun changed(): Boolean = changed

        /**
         * Each list is copied, so later records do not change an issued result.
         */
        fun toResult(): CancellationApplicationResult = CancellationApplicationResult(
            changed,
            surviving.toList(),
            survivingKeys.toList(),
            survivingKeyMigrations.toList(),
            removed.toList(),
            removedKeys.toList(),
            anulatedItemKeys.toMap(),
            resolvedAnulationOrders.toList(),
        )

        private fun collectAnulatedItemKeys(clonedOrder: MobileKitchenOrder, survivingKey: String) {
            // Anulated item keys are collected only when notification lines are kept.
            if (!keepNotificationLines) return
            val keys: Set<String> = clonedOrder.content
                ?.filter { it.quantity < 0.0 }
                ?.mapTo(LinkedHashSet()) { directModeAnulationItemKey(it) }
                ?: emptySet()
            if (keys.isNotEmpty()) {
                anulatedItemKeys[survivingKey] = keys
            }
        }
    }
}
