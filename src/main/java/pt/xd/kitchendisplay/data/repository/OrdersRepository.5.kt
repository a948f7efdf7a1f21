package pt.xd.kitchendisplay.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.xd.kitchendisplay.data.local.ResponsibleCookLocalStore
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.hasSameGuids
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Singleton
class OrdersRepository @Inject constructor(
    private val responsibleCookLocalStore: ResponsibleCookLocalStore,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    private val orderByIdIndex = mutableMapOf<Int, MutableList<MobileKitchenOrder>>()
    private val orderByIdAndTableIndex = mutableMapOf<String, MobileKitchenOrder>()
    private val localCompletionMutex = Mutex()

    private fun shouldSkipDuplicateGuids(order: MobileKitchenOrder, currentOrders: List<MobileKitchenOrder>): Boolean {
        // Transfers are never skipped as duplicates.
        if (order.isTransfer()) return false
        val incomingGuids = order.content.extractGuids()
        if (incomingGuids.isEmpty()) return false
        return currentOrders.any {
            it.orderId == order.orderId &&
                it.tableNumber == order.tableNumber &&
                it.status == 0 &&
                it.content.hasSameGuids(incomingGuids)
        }
    }

    private fun addOrderToCollection(
        order: MobileKitchenOrder,
        orderKey: String,
        hasPriority: Boolean,
        currentOrders: List<MobileKitchenOrder>
    ): List<MobileKitchenOrder> {
        val updatedOrders = currentOrders.toMutableList()
        // Priority orders go to the front. All others are appended.
        if (hasPriority) updatedOrders.add(0, order) else updatedOrders.add(order)
        orderByIdIndex.getOrPut(order.orderId) { mutableListOf() }.add(order)
        orderByIdAndTableIndex[orderKey] = order
        return updatedOrders
    }

    private fun transferHasSameItems(existingOrder: MobileKitchenOrder, newOrder: MobileKitchenOrder): Boolean {
        val existingGuids = existingOrder.content.extractGuids()
        val newGuids = newOrder.content.extractGuids()
        // An order with no GUIDs never counts as having the same items.
        if (existingGuids.isEmpty() || newGuids.isEmpty()) return false
        val commonGuids = existingGuids.intersect(newGuids)
        val totalUnique = (existingGuids + newGuids).size
        // True only when the shared GUIDs are strictly more than half of the union. For {a,b,c}
        // and {b,c,d}, 2 shared of 4 gives 2 > 2, so false. For {a,b,c} and {a,b,c,d}, 3 > 2, so
        // true.
        return commonGuids.size > (totalUnique / 2)
    }

    override suspend fun removeOrder(orderId: Int) {
        val affectedTables = mutableSetOf<Int>()
        _receivedOrders.update { currentOrders ->
            orderByIdIndex[orderId]?.forEach { order ->
                orderByIdAndTableIndex.remove(order.buildUniqueKey())
                affectedTables.add(order.tableNumber)
            }
            orderByIdIndex.remove(orderId)
            currentOrders.filter { it.orderId != orderId }
        }
        // Badges are cleared for every table the removed order appeared on, gathered inside
        // update.
        affectedTables.forEach { tableNumber ->
            directAnulationBadgeRepository.clearAllFor(orderId, tableNumber)
        }
        responsibleCookLocalStore.removeAllForOrderId(orderId)
        saveReceivedOrders()
    }

    suspend fun removeOrderFromTable(orderId: Int, tableNumber: Int) {
        var removedBadgeKey: String? = null
        _receivedOrders.update { currentOrders ->
            val sourceOrder = currentOrders.firstOrNull {
                it.orderId == orderId &&
                    it.tableNumber == tableNumber &&
                    it.sourceTable == 0
            }
            if (sourceOrder == null) {
                currentOrders
            } else {
                orderByIdAndTableIndex.remove(sourceOrder.buildUniqueKey())
                orderByIdIndex[orderId]?.remove(sourceOrder)
                // Empty buckets are dropped so the id index never holds an empty list.
                if (orderByIdIndex[orderId]?.isEmpty() == true) orderByIdIndex.remove(orderId)
                removedBadgeKey = sourceOrder.buildDirectModeBadgeKey()
                // Identity comparison removes this exact instance, not other entries that are
                // equal to it.
                currentOrders.filterNot { it === sourceOrder }
            }
        }
        // The badge is cleared outside update because that lambda cannot suspend and may rerun;
        // here it runs once, only when a matching order was removed.
        removedBadgeKey?.let { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
    }

    suspend fun removeAnyOrderFromTable(orderId: Int, tableNumber: Int) {
        var removedBadgeKey: String? = null
        _receivedOrders.update { currentOrders ->
            val order = currentOrders.firstOrNull {
                it.orderId == orderId && it.tableNumber == tableNumber
            } ?: return@update currentOrders
            orderByIdAndTableIndex.remove(order.buildUniqueKey())
            orderByIdIndex[orderId]?.remove(order)
            if (orderByIdIndex[orderId]?.isEmpty() == true) orderByIdIndex.remove(orderId)
            removedBadgeKey = order.buildDirectModeBadgeKey()
            currentOrders.filterNot { it === order }
        }
        removedBadgeKey?.let { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
    }

    suspend fun removeSpecificOrderByGuids(
        orderId: Int,
        tableNumber: Int,
        contentGuids: Set<String>,
        markAsCompleted: Boolean = false,
        stageId: Int = 0
    ) {
        // An empty GUID set is a no-op and saves nothing.
        if (contentGuids.isEmpty()) return
        if (!markAsCompleted) {
            removeGuidFragment(
                orderId = orderId,
                tableNumber = tableNumber,
                contentGuids = contentGuids,
                markAsCompleted = false,
                stageId = stageId
            )
            return
        }

        // Only completions are serialized. Plain removals above run without the lock.
        localCompletionMutex.withLock {
            removeGuidFragment(
                orderId = orderId,
                tableNumber = tableNumber,
                contentGuids = contentGuids,
                markAsCompleted = true,
                stageId = stageId
            )
        }
    }

    private suspend fun removeGuidFragment(
        orderId: Int,
        tableNumber: Int,
        contentGuids: Set<String>,
        markAsCompleted: Boolean,
        stageId: Int
    ) {
        // Read before the list changes, and only when completing, so the absorb step at the end
        // works from the lines as they were.
        val cancellationOnlyLineIds = if (markAsCompleted) {
            cancellationOnlyLineIds(orderId, tableNumber)
        } else {
            emptySet()
        }
        var removedBadgeKey: String? = null
        var removalCompletion = StageCompletionAfterRemoval()
        var exactRemoval: ExactFragmentRemoval = ExactFragmentRemoval.NO_MATCH

        _receivedOrders.update { currentOrders ->
            removalCompletion = StageCompletionAfterRemoval()
            exactRemoval = ExactFragmentRemoval.NO_MATCH
            val result = removeExactGuidFragmentFromOrders(
                currentOrders = currentOrders,
                orderId = orderId,
                tableNumber = tableNumber,
                contentGuids = contentGuids,
                markAsCompleted = markAsCompleted,
                stageId = stageId
            )
            exactRemoval = result.exactRemoval
            removalCompletion = result.stageCompletion
            removedBadgeKey = result.removedBadgeKey
            result.orders
        }

        // Without an exact fragment match, the lines are completed inside a larger fragment instead.
        val stageCompletion = if (
            markAsCompleted &&
            exactRemoval == ExactFragmentRemoval.NO_MATCH
        ) {
            completeContentInsideLargerFragment(
                orderId = orderId,
                tableNumber = tableNumber,
                contentGuids = contentGuids,
                stageId = stageId
            )
        } else {
            removalCompletion
        }

        val completedOrder = stageCompletion.order
        if (completedOrder != null) {
            markStageContentAsCompleted(
                orderId = completedOrder.orderId,
                tableNumber = completedOrder.tableNumber,
                productionAreaId = completedOrder.kdProductionAreaId,
                productionStageId = completedOrder.kdProductionStageId.takeIf { it != 0 } ?: stageId,
                completedLines = completedOrder.content.orEmpty(),
                eventSequenceId = completedOrder.eventSequenceId
            )
        }

        if (stageCompletion.completedGuids.isNotEmpty()) {
            markContentGuidsAsCompleted(stageCompletion.completedGuids)
        }
        // Cancellations are absorbed only after a completion, never after a plain removal.
        if (markAsCompleted) {
            absorbCancellationsLeftByCompletion(orderId, tableNumber, cancellationOnlyLineIds)
        }
        removedBadgeKey?.let { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
    }

    /**
     * Only NO_MATCH triggers the larger-fragment completion. BLOCKED does not.
     */
    private enum class ExactFragmentRemoval { REMOVED, BLOCKED, NO_MATCH }
}
