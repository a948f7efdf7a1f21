package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.data.local.ResponsibleCookLocalStore
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.presentation.utils.OrderContentMatcher
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository(
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository,
    private val responsibleCookLocalStore: ResponsibleCookLocalStore
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    private val orderByIdIndex: MutableMap<Int, List<MobileKitchenOrder>> = mutableMapOf()
    private val orderByIdAndTableIndex: MutableMap<String, MobileKitchenOrder> = mutableMapOf()
    private val recentlyCompletedOrders = ConcurrentHashMap<String, Long>()
    private val pendingUserConfirmedRemovals = ConcurrentHashMap<String, PendingUserConfirmedRemoval>()

    private fun stageIdentityParts(line: MobileKitchenOrderContent): List<String> {
        val guidParts = stageGuidParts(line)
        // Guid parts take precedence. For example, guid "a; b;" yields ["guid:a", "guid:b"], while
        // item key "X" with id 5 yields "item:X:id:5". An id of 0 omits the suffix.
        if (guidParts.isNotEmpty()) return guidParts.map { "guid:$it" }
        val itemKey = line.itemKeyId?.takeIf { it.isNotEmpty() }
        if (itemKey != null) {
            val idSuffix = line.id.takeIf { it != 0 }?.let { ":id:$it" }.orEmpty()
            return listOf("item:$itemKey$idSuffix")
        }
        return emptyList()
    }

    /**
     * A null guid gives an empty list. Blank segments between ';' are dropped.
     */
    private fun stageGuidParts(line: MobileKitchenOrderContent): List<String> =
        line.guid
            ?.split(';')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    suspend fun replaceOrderContentAfterCompletedAction(
        order: MobileKitchenOrder,
        updatedContent: List<MobileKitchenOrderContent>
    ) {
        var oldDirectModeBadgeKey: String? = null
        var migratedDirectModeBadge: Pair<String, String>? = null
        var replacedAnulationKey: Pair<Int, Int>? = null
        // The update lambda can run more than once under contention, so it only records the badge
        // keys; badge migration, clearing and saving run once, after the new list is in place.
        _receivedOrders.update { orders ->
            // Same instance first, otherwise an order with equal id, table, status and line guids
            val orderInRepository = orders.firstOrNull { it === order }
                ?: orders.firstOrNull {
                    it.orderId == order.orderId &&
                        it.tableNumber == order.tableNumber &&
                        it.status == order.status &&
                        extractGuids(it.content) == extractGuids(order.content)
                }
                ?: return@update orders
            val oldKey = buildDirectModeBadgeKey(orderInRepository)
            // Empty content removes the order entirely, and its direct-mode badge is cleared
            // afterwards.
            val updatedOrders = if (updatedContent.isEmpty()) {
                oldDirectModeBadgeKey = oldKey
                orders.filterNot { it === orderInRepository }
            } else {
                val updatedOrder = orderInRepository.duplicate().apply {
                    content = ArrayList(updatedContent.map { it.deepCopy() })
                }
                val newKey = buildDirectModeBadgeKey(updatedOrder)
                if (newKey != oldKey) migratedDirectModeBadge = oldKey to newKey
                replacedAnulationKey = orderInRepository.orderId to orderInRepository.tableNumber
                orders.map { if (it === orderInRepository) updatedOrder else it }
            }
            // The indices are rebuilt from the same list that is stored, so lookups stay in step
            // with _receivedOrders.
            rebuildIndices(updatedOrders)
            updatedOrders
        }
        migratedDirectModeBadge?.let { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        oldDirectModeBadgeKey?.let(::clearDirectModeBadgeForRemovedKey)
        replacedAnulationKey?.let { (orderId, tableNumber) ->
            clearAnulationBadgeIfNoActiveNotification(orderId, tableNumber)
        }
        // If no order matched, none of these is set and nothing is saved.
        if (oldDirectModeBadgeKey != null || migratedDirectModeBadge != null || replacedAnulationKey != null) {
            saveReceivedOrders()
        }
    }

    private fun resolveUpdateTargetOrder(
        matchingOrders: List<MobileKitchenOrder>,
        incomingGuids: Set<String>
    ): MobileKitchenOrder? {
        if (matchingOrders.isEmpty()) return null
        if (matchingOrders.size == 1) return matchingOrders.first()
        // With more than one candidate and no guids to compare, the target is ambiguous, so no
        // order is chosen.
        if (incomingGuids.isEmpty()) return null

        matchingOrders.firstOrNull { extractGuids(it.content) == incomingGuids }?.let { return it }

        // With several candidates and no exact match, the order sharing the most line guids wins.
        // For example, incoming {a,b} against existing {a} and {a,b,c} gives overlaps 1 and 2, so
        // the second is chosen. Ties go to the earlier order, and orders with zero overlap are
        // never picked.
        return matchingOrders
            .map { existing ->
                val overlap = extractGuids(existing.content).intersect(incomingGuids).size
                existing to overlap
            }
            .filter { (_, overlap) -> overlap > 0 }
            .maxByOrNull { (_, overlap) -> overlap }
            ?.first
    }

    private fun mergeIncomingLinesIntoExistingOrder(
        existing: MobileKitchenOrder,
        incoming: MobileKitchenOrder,
        restoresItems: Boolean,
        unStruckQuantities: MutableMap<String, Double>
    ): MobileKitchenOrder {
        // The existing lines are worked on as copies, so the existing order is left unchanged
        // until the merged duplicate is returned.
        val existingContent = existing.content?.map { it.duplicate() }?.toMutableList()
            ?: mutableListOf()
        val itemRestoreUpdate = OrderReactivationSync.isItemRestoreUpdate(incoming)
        // Lines missing from the existing order are only added on restores
        val applyStatuses = itemRestoreUpdate || restoresItems
        for (incomingLine in incoming.content.orEmpty()) {
            val existingLine = OrderContentMatcher.findMatchingContent(existingContent, incomingLine)
            if (existingLine != null) {
                // Quantity is always taken from the incoming line, but status only on item-restore
                // updates.
                existingLine.quantity = incomingLine.quantity
                if (itemRestoreUpdate) {
                    // Only a status change from 1 to 0 counts as un-striking. Its quantity adds up
                    // per guid, so two un-struck lines with the same guid and quantities 2.0 and
                    // 1.0 record 3.0.
                    val wasUnStruck = existingLine.status == 1 && incomingLine.status == 0
                    existingLine.status = incomingLine.status
                    if (wasUnStruck) {
                        soleGuidPartOf(incomingLine)?.let { guid ->
                            unStruckQuantities[guid] = (unStruckQuantities[guid] ?: 0.0) + incomingLine.quantity
                        }
                    }
                }
            } else if (applyStatuses) {
                // A line added on restore always starts at status 0. A parentOrder of 0 is filled
                // in with the existing order's id.
                val restored = incomingLine.duplicate().apply {
                    status = 0
                    if (parentOrder == 0) parentOrder = existing.orderId
                }
                existingContent.add(restored)
            }
        }
        return existing.duplicate().apply {
            content = ArrayList(existingContent.map { it.duplicate() })
            // The existing eventSequenceId is kept unless the incoming one is positive.
            if (incoming.eventSequenceId > 0) eventSequenceId = incoming.eventSequenceId
            // The finish time is copied only when no line has any quantity left.
            if (incoming.timeFinished > 0L && existingContent.none { it.quantity > 0.0 }) {
                timeFinished = incoming.timeFinished
            }
        }
    }

    private fun updateTargetReplacingTransferIfMatched(
        currentOrders: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        matchingTransfer: MobileKitchenOrder?
    ): List<MobileKitchenOrder>? {
        // Null tells the caller that no transfer matched, so this path does not apply.
        if (matchingTransfer == null) return null
        val activatedTarget = incomingOrder.duplicate().apply {
            status = 0
            sourceTable = 0
        }
        // Other transferred copies of the same order and table are dropped
        val updated = currentOrders.mapNotNull { existing ->
            when {
                existing.orderId != incomingOrder.orderId || existing.tableNumber != incomingOrder.tableNumber -> existing
                // Status-2 copies of this order and table, other than matchingTransfer, are
                // removed. Every remaining copy becomes the activated target.
                existing.status == 2 && existing !== matchingTransfer -> null
                else -> activatedTarget
            }
        }
        rebuildIndices(updated)
        return updated
    }

    override suspend fun findOrderById(orderId: Int): MobileKitchenOrder? {
        return orderByIdIndex[orderId]?.firstOrNull()
    }

    suspend fun findOrderByIdAndTable(orderId: Int, tableNumber: Int): MobileKitchenOrder? {
        val orders = _receivedOrders.value
        // Priority 1 - Active target orders (status=0, sourceTable=0)
        return orders.firstOrNull {
            it.orderId == orderId &&
            it.tableNumber == tableNumber &&
            it.sourceTable == 0 &&
            it.status == 0
        } ?: orders.firstOrNull {
            // Priority 2 - Any order matching OrderId+Table
            it.orderId == orderId &&
            it.tableNumber == tableNumber
        }
    }

    fun findAllOrdersById(orderId: Int): List<MobileKitchenOrder> {
        return orderByIdIndex[orderId]?.toList() ?: emptyList()
    }

    override suspend fun findOrderByTableNumber(tableNumber: Int): MobileKitchenOrder? {
        return _receivedOrders.value.firstOrNull { it.tableNumber == tableNumber }
    }

    override suspend fun getLastReceivedOrder(): MobileKitchenOrder? {
        // Archived and received orders are searched together. The result is null only when both
        // lists are empty.
        return (_archivedOrders.value + _receivedOrders.value).maxByOrNull { it.orderId }
    }

    override suspend fun clearReceivedOrders() {
        _receivedOrders.value = emptyList()
        pendingUserConfirmedRemovals.clear()
        clearAllStageSyncState()
        directAnulationBadgeRepository.clearAll()
        saveReceivedOrders()
    }

    override suspend fun clearArchivedOrders() {
        _archivedOrders.value = emptyList()
        saveArchivedOrders()
    }

    override suspend fun clearAllOrders() {
        _receivedOrders.value = emptyList()
        _archivedOrders.value = emptyList()
        orderByIdIndex.clear()
        orderByIdAndTableIndex.clear()
        recentlyCompletedOrders.clear()
        pendingUserConfirmedRemovals.clear()
        clearAllStageSyncState()
        directAnulationBadgeRepository.clearAll()
        responsibleCookLocalStore.clear()
        saveReceivedOrders()
        saveArchivedOrders()
    }

    private fun hydrateResponsibleCook(
        orders: List<MobileKitchenOrder>,
        metadata: Map<String, ResponsibleCookLocalStore.PersistedResponsibleCook>
    ) {
        if (metadata.isEmpty()) return
        orders.forEach { order ->
            metadata[ResponsibleCookLocalStore.storageKey(order.orderId, buildUniqueKey(order))]?.let { persisted ->
                OrderCookMatcher.applyCookToOrder(order, persisted.cookId, persisted.cookName)
            }
        }
    }
}
