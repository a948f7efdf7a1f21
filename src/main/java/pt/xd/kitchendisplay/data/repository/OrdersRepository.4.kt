package pt.xd.kitchendisplay.data.repository

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.data.local.OrdersLocalDataSource
import pt.xd.kitchendisplay.data.local.ResponsibleCookLocalStore
import pt.xd.kitchendisplay.domain.usecase.ProcessIncomingOrderUseCase
import pt.xd.kitchendisplay.entities.alignCancellationStageFromMatchingActiveOrder
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val localDataSource: OrdersLocalDataSource,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository,
    private val responsibleCookLocalStore: ResponsibleCookLocalStore
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    /**
     * One orderId can map to several cards, for example on different tables.
     */
    private val orderByIdIndex = mutableMapOf<Int, MutableList<MobileKitchenOrder>>()
    /**
     * Keyed by buildUniqueKey; containsOrderKey answers from this map only.
     */
    private val orderByIdAndTableIndex = mutableMapOf<String, MobileKitchenOrder>()
    private val stageSyncStateLock = Any()
    /**
     * Keyed by stageContentKey. Reads and writes here go through stageSyncStateLock.
     */
    private val pendingInboundStageQuantities = ConcurrentHashMap<String, PendingInboundStageQuantity>()

    /**
     * Consumes the pending inbound quantities for [source] only when every GUID's delta is
     * fully covered; otherwise leaves them untouched and returns false.
     */
    private fun consumePendingInboundStageDelta(
        source: MobileKitchenOrder,
        deltaQuantitiesByGuid: Map<String, Double>
    ): Boolean {
        // An empty delta never counts as covered, so nothing is consumed or persisted.
        if (deltaQuantitiesByGuid.isEmpty()) return false
        return synchronized(stageSyncStateLock) {
            val keysByGuid = deltaQuantitiesByGuid.mapValues { (guid, _) ->
                stageContentKey(
                    source.orderId,
                    source.tableNumber,
                    source.kdProductionAreaId,
                    source.kdProductionStageId,
                    guid
                )
            }
            // All-or-nothing: every GUID is checked before anything is consumed, so a partial
            // match leaves the pending map untouched. The 0.0001 slack absorbs floating-point
            // drift; for example, 1.99995 pending covers a delta of 2.0.
            val covered = deltaQuantitiesByGuid.all { (guid, quantity) ->
                (pendingInboundStageQuantities[keysByGuid.getValue(guid)]?.quantity ?: 0.0) + 0.0001 >= quantity
            }
            if (!covered) return@synchronized false

            deltaQuantitiesByGuid.forEach { (guid, quantity) ->
                val key = keysByGuid.getValue(guid)
                val remaining = (pendingInboundStageQuantities[key]?.quantity ?: 0.0) - quantity
                // Leftovers at or below the slack are dropped instead of kept as near-zero
                // entries. With 3.0 pending and a delta of 2.0, an entry of 1.0 stays; with 2.0
                // pending, the key is removed.
                if (remaining > 0.0001) {
                    pendingInboundStageQuantities[key] = PendingInboundStageQuantity(remaining)
                } else {
                    pendingInboundStageQuantities.remove(key)
                }
            }
            // Persisted only after a successful consume; the uncovered path returns before any
            // write.
            persistStageSyncState()
            true
        }
    }

    /**
     * Same coverage rule and slack as consumePendingInboundStageDelta, but it only reads and never
     * consumes.
     */
    private fun hasPendingInboundStageDeltaCovering(
        source: MobileKitchenOrder,
        quantitiesByGuid: Map<String, Double>
    ): Boolean {
        if (quantitiesByGuid.isEmpty()) return false
        return synchronized(stageSyncStateLock) {
            quantitiesByGuid.all { (guid, quantity) ->
                val key = stageContentKey(
                    source.orderId,
                    source.tableNumber,
                    source.kdProductionAreaId,
                    source.kdProductionStageId,
                    guid
                )
                (pendingInboundStageQuantities[key]?.quantity ?: 0.0) + 0.0001 >= quantity
            }
        }
    }

    /** Per GUID, how much the incoming content lowers the existing stage quantity. */
    private fun reducedStageQuantitiesByGuid(
        existingContent: List<MobileKitchenOrderContent>,
        incomingContent: List<MobileKitchenOrderContent>
    ): Map<String, Double> {
        val existingQuantities = existingContent.stageQuantitiesByGuid()
        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        val reduced = LinkedHashMap<String, Double>()
        for ((guid, quantity) in existingQuantities) {
            // A GUID absent from the incoming content counts as fully reduced. GUIDs that are new
            // or increased add nothing. For example, existing 3 and incoming 1 gives 2.
            val remaining = quantity - (incomingQuantities[guid] ?: 0.0)
            if (remaining > 0.0001) {
                reduced[guid] = remaining
            }
        }
        return reduced
    }

    override suspend fun loadOrders() {
        val storedReceived = localDataSource.getReceivedOrders()
        // Orders with status 1 are dropped on load, and storage is rewritten only if something was
        // actually dropped.
        val loadedReceived = storedReceived
            .filter { it.status != 1 }
            .also { filteredOrders ->
                if (filteredOrders.size != storedReceived.size) {
                    localDataSource.saveReceivedOrders(filteredOrders)
                }
            }
        val loadedArchived = localDataSource.getArchivedOrders()
            .let { if (it.size > 500) it.take(500) else it }
        val cookMetadata = responsibleCookLocalStore.loadAll()
        hydrateResponsibleCook(loadedReceived, cookMetadata)
        hydrateResponsibleCook(loadedArchived, cookMetadata)
        retainLiveCookMetadata(loadedReceived, loadedArchived)

        _receivedOrders.value = loadedReceived
        rebuildIndices(loadedReceived)
        _archivedOrders.value = loadedArchived
        // Runs after the indices are built. Transfer protections and badges below read the
        // sanitized list.
        sanitizeLoadedTransferCards()

        restoreTransferProtections(_receivedOrders.value)
        reconcileDirectModeBadges(_receivedOrders.value)
    }

    /**
     * Migrates the order/table badge key to the direct-mode key when only one card remains for
     * that order/table, then prunes badge keys that no loaded order backs anymore.
     */
    private fun reconcileDirectModeBadges(loadedOrders: List<MobileKitchenOrder>) {
        // The order/table key format, for example "12_5" for order 12 at table 5.
        val ordersByMixedKey = loadedOrders.groupBy { "${it.orderId}_${it.tableNumber}" }
        ordersByMixedKey.forEach { (mixedKey, ordersForKey) ->
            if (ordersForKey.size == 1) {
                val directKey = buildDirectModeBadgeKey(ordersForKey.first())
                directAnulationBadgeRepository.migrateKey(mixedKey, directKey)
            }
        }

        // Both key forms of every loaded order are kept, so badges in either form survive pruning.
        val currentDirectKeys = loadedOrders
            .flatMap { order ->
                listOf(
                    "${order.orderId}_${order.tableNumber}",
                    buildDirectModeBadgeKey(order)
                )
            }
            .toSet()
        directAnulationBadgeRepository.pruneStaleKeys(currentDirectKeys)
    }

    override fun containsOrderKey(orderKey: String): Boolean = orderByIdAndTableIndex.containsKey(orderKey)

    override suspend fun reapplyPrinterFilter(allowedPrinters: List<Boolean>) {
        _receivedOrders.update { current -> current.toList() }
    }

    private fun restoreTransferProtections(orders: List<MobileKitchenOrder>) {
        // Status 2 with a nonzero sourceTable is how transfer cards are recognized throughout this
        // class.
        orders
            .filter { it.status == 2 && it.sourceTable != 0 }
            .forEach { order ->
                ProcessIncomingOrderUseCase.recordTransferCardCreation(
                    orderId = order.orderId,
                    sourceTable = order.sourceTable,
                    destinationTable = order.tableNumber
                )
            }
    }

    override suspend fun addOrder(order: MobileKitchenOrder) {
        _receivedOrders.update { current ->
            val orderKey = buildUniqueKey(order)
            if (containsOrderKey(orderKey)) {
                current
            } else {
                current.toMutableList().also { list ->
                    list.add(order)
                    orderByIdIndex.getOrPut(order.orderId) { mutableListOf() }.add(order)
                    orderByIdAndTableIndex[orderKey] = order
                }
            }
        }
        // Persists even when the key already existed and the list was unchanged.
        saveReceivedOrders()
    }

    override suspend fun addOrderWithPriority(order: MobileKitchenOrder, hasPriority: Boolean) {
        // Runs against the snapshot taken before the update, so it may adjust the incoming order
        // before it is compared.
        alignCancellationStageFromMatchingActiveOrder(order, _receivedOrders.value)
        _receivedOrders.update { current ->
            var currentList = current

            val incomingGuids = extractGuids(order.content)
            // An incoming transfer is never matched against an existing transfer card.
            val matchingTransfer = if (!order.isTransfer) {
                findMatchingTransferForPendingUpdate(currentList, order, incomingGuids)
            } else {
                null
            }
            // A replacement ends this update, skipping the duplicate and skip checks below.
            replaceTransferWithPendingIfMatched(currentList, order, matchingTransfer)?.let {
                currentList = it
                return@update currentList
            }

            val orderUniqueKey = buildUniqueKey(order)

            // Fast path via dictionary
            val existingOrder = orderByIdAndTableIndex[orderUniqueKey]

            if (existingOrder != null) {
                // Only an existing card with empty content is refilled, using clones so the stored
                // card does not share content objects with the incoming order.
                if (existingOrder.content.isNullOrEmpty() && !order.content.isNullOrEmpty()) {
                    // Re-enviar conteúdo se estava vazio
                    existingOrder.content = ArrayList(order.content!!.map { it.clone() })
                    currentList = currentList.toList()
                    return@update currentList
                }
            }

            if (shouldSkipExistingOrder(existingOrder, order)) {
                return@update currentList
            }

            if (shouldSkipDuplicateGuids(order, currentList)) {
                return@update currentList
            }

            currentList = addOrderToCollection(order, orderUniqueKey, hasPriority, currentList)
            currentList
        }

        saveReceivedOrders()
    }

    /**
     * Finds the transfer card of the same order/table that a non-transfer update should replace;
     * with several candidates, picks the one sharing the most GUIDs with the update.
     */
    private fun findMatchingTransferForPendingUpdate(
        currentOrders: List<MobileKitchenOrder>,
        order: MobileKitchenOrder,
        incomingGuids: Set<String>
    ): MobileKitchenOrder? {
        val transfers = currentOrders.filter {
            it.orderId == order.orderId &&
                it.tableNumber == order.tableNumber &&
                it.status == 2 &&
                it.sourceTable != 0
        }
        if (transfers.isEmpty()) return null
        // Without GUIDs to compare, a transfer is chosen only when there is exactly one candidate.
        if (incomingGuids.isEmpty()) return if (transfers.size == 1) transfers.first() else null
        return transfers
            .map { transfer ->
                val transferGuids = extractGuids(transfer.content)
                // Candidates sharing no GUID are discarded. On a tie, maxByOrNull keeps the first
                // candidate in list order.
                val overlap = if (transferGuids.isEmpty()) 0 else transferGuids.intersect(incomingGuids).size
                transfer to overlap
            }
            .filter { (_, overlap) -> overlap > 0 }
            .maxByOrNull { (_, overlap) -> overlap }
            ?.first
    }

    private fun replaceTransferWithPendingIfMatched(
        currentOrders: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        matchingTransfer: MobileKitchenOrder?
    ): List<MobileKitchenOrder>? {
        if (matchingTransfer == null) return null
        // A protected transfer card is never replaced; the update falls through to the normal add
        // path.
        if (ProcessIncomingOrderUseCase.isTransferCardProtected(
                orderId = matchingTransfer.orderId,
                sourceTable = matchingTransfer.sourceTable,
                destinationTable = matchingTransfer.tableNumber
            )
        ) {
            return null
        }

        // Show the update as a pending card in the transfer card's place, keeping its timing.
        val pendingUpdate = incomingOrder.clone().apply {
            // Status 0 with sourceTable 0 makes the replacement a non-transfer card.
            status = 0
            sourceTable = 0
            timeReceived = matchingTransfer.timeReceived
            deliveryRequestedTime = matchingTransfer.deliveryRequestedTime
        }
        // Identity match, so only the matched transfer instance is swapped even if an equal card
        // exists.
        val updated = currentOrders.map { if (it === matchingTransfer) pendingUpdate else it }
        // The caller returns this list straight from the update, so the indices must be rebuilt
        // here to match it.
        rebuildIndices(updated)
        return updated
    }

    /**
     * Deve ignorar [newOrder] quando ja existe outra instancia no mesmo [buildUniqueKey]?
     * - Novo nao-transfer: sempre ignorar; o update deve atualizar o pendente/updated existente.
     * - Transferencia para mesa que ja tem APENAS outro card de transferencia com os mesmos
     *   produtos: ignorar duplicado (ex.: A->B e B->B). Se a mesa tambem tiver pendente/updated
     *   na mesma chave, seguir visibilidade/sobreposicao e aplicar o update nesse card.
     * - Outros casos: deixar seguir para addOrderToCollection (visibilidade / sobreposicao).
     */
    private fun shouldSkipExistingOrder(
        existingOrder: MobileKitchenOrder?,
        newOrder: MobileKitchenOrder
    ): Boolean {
        if (existingOrder == null) return false
        if (!newOrder.isTransfer) return true
        return existingOrder.status == 2 &&
            transferHasSameItems(existingOrder, newOrder)
    }
}
