package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderMerge
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val completedOrderRepository: CompletedOrderRepository,
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    // Cache de órdenes completadas: clave_para_pedido -> timestamp
    // Las claves del cache son: "orderId_tableNumber" (opcionalmente con un sufijo de GUIDs)
    private val recentlyCompletedOrders = ConcurrentHashMap<String, Long>()

    // Fallback local para GUIDs de contenido ya completados.
    private val completedContentGuids = ConcurrentHashMap<String, Long>()

    // Fallback local para contenidos que ya completaron su producción en una fase.
    private val stageSyncStateLock = Any()
    private val completedStageContentKeys = ConcurrentHashMap<String, CompletedStageContent>()

    private val completedQuantityLedgerLock = Any()
    /**
     * LinkedHashMap is not thread-safe, so every read and write goes through
     * completedQuantityLedgerLock.
     */
    private val completedQuantityLedger = LinkedHashMap<String, Double>()

    /**
     * Verifica si una orden con un conjunto específico de GUIDs está en el cache de completadas.
     * Una orden puede tener el mismo orderId/tableNumber pero diferente conjunto de GUIDs.
     *
     * Si alguna orden recibida con el mismo orderId+tableNumber todavía contiene solo GUIDs de
     * este conjunto, la orden no se considera completada.
     */
    fun isOrderRecentlyCompletedWithGuids(orderId: Int, tableNumber: Int, guids: Set<String>): Boolean {
        cleanExpiredCompletedCache()

        // With no GUIDs, the check falls back to the plain orderId_tableNumber key.
        if (guids.isEmpty()) {
            return isOrderRecentlyCompleted(orderId, tableNumber)
        }

        // Sorting makes the key independent of set order. Each GUID loses its hyphens and keeps
        // its last 8 characters, e.g. "1234-ABCD-5678-90EF" becomes "567890EF", giving a key like
        // "12_3_567890EF".
        val guidsHash = guids.sorted().joinToString("_") { it.guidsSuffix() }
        val compositeKeyWithGuids = "${orderId}_${tableNumber}_$guidsHash"
        if (recentlyCompletedOrders.containsKey(compositeKeyWithGuids)) {
            return true
        }

        // A received order with the same orderId and tableNumber whose GUIDs all fall inside this
        // set counts as reopened, so the answer is false even when every GUID has its own
        // completion mark. Orders with no GUIDs never count here.
        val reopenedOrdersWithSameComposite = _receivedOrders.value.filter {
            it.orderId == orderId && it.tableNumber == tableNumber
        }
        val hasReopenedOrderWithSameComposite = reopenedOrdersWithSameComposite.any { order ->
            val orderGuids = order.content.extractGuids()
            orderGuids.isNotEmpty() && orderGuids.all { orderGuid ->
                orderGuid in guids
            }
        }
        if (hasReopenedOrderWithSameComposite) {
            return false
        }

        // When no reopened order matches, each GUID's own completion mark decides the result.
        return areAllGuidsCompleted(guids)
    }

    /**
     * Limpia una orden específica del cache de completadas.
     */
    fun clearFromCompletedCache(orderId: Int, tableNumber: Int) {
        val compositeKey = "${orderId}_${tableNumber}"
        // Only the exact composite key is removed here. Keys that carry a GUID suffix stay.
        recentlyCompletedOrders.remove(compositeKey)
        completedOrderRepository.clearCompletion(orderId, tableNumber)
    }

    /**
     * Borra cualquier marca local de "completada" para una orden específica.
     */
    fun clearRecentlyCompletedForOrder(orderId: Int, tableNumber: Int) {
        val compositeKey = "${orderId}_${tableNumber}"
        val keysToRemove = recentlyCompletedOrders.keys.filter {
            // The trailing "_" keeps "12_3" from matching keys of table 34, such as "12_34_...".
            it == compositeKey || it.startsWith("${compositeKey}_")
        }
        keysToRemove.forEach { recentlyCompletedOrders.remove(it) }
        completedOrderRepository.clearCompletion(orderId, tableNumber)
        clearStageSyncStateForOrder(orderId, tableNumber)
    }

    fun clearCompletedContentGuids(guids: Collection<String>) {
        // Empty strings are skipped for the local map, but the full collection is passed to
        // completedOrderRepository.
        guids.filter { it.isNotEmpty() }.forEach { completedContentGuids.remove(it) }
        completedOrderRepository.clearContentGuids(guids)
        completedOrderRepository.clearAnnulatedContentGuids(guids)
        completedOrderRepository.releaseAnnulatedQuantitiesForGuids(guids)
    }

    fun markContentGuidsAsCompleted(guids: Collection<String>) {
        val validGuids = guids.filter { it.isNotEmpty() }
        // When every GUID is empty, no timestamps are written and nothing is persisted.
        if (validGuids.isEmpty()) return

        val now = System.currentTimeMillis()
        validGuids.forEach { completedContentGuids[it] = now }
        completedOrderRepository.markContentGuidsCompleted(validGuids) {
            cleanExpiredGuidCache()
        }
        clearStageSyncStateForGuids(validGuids)

        AppLogger.logDebug("[OrderReplayFilter] persisted locally completed content GUID tombstones: ${validGuids.size}")

        cleanExpiredGuidCache()
    }

    /**
     * Tras completar solo algunos «seats», sustituye el tombstone grueso (toda la orden/GUIDs)
     * por tombstones solo de líneas completadas y sus GUIDs; el resto redibuja en activos.
     */
    fun adjustTombstonesAfterPartialCompletion(
        completedSelection: MobileKitchenOrder,
        originalOrderSnapshot: MobileKitchenOrder?,
        ordersForActiveGuidUnion: List<MobileKitchenOrder>?,
        applicationReceivedOrders: List<MobileKitchenOrder>?
    ) {
        val oid = completedSelection.orderId
        val table = completedSelection.tableNumber
        val otherTableGuids = StandardViewOrderMerge.activePositiveGuidsOnOtherTables(
            oid,
            table,
            applicationReceivedOrders
        )
        val smGuidsSameOrder = StandardViewOrderMerge.activePositiveGuidsForOrder(
            completedSelection.orderId,
            applicationReceivedOrders
        )
        // The union source is the explicit list when it is non-empty, otherwise the snapshot
        // alone, otherwise nothing.
        val smGuidsFromUnion = when {
            !ordersForActiveGuidUnion.isNullOrEmpty() ->
                StandardViewOrderMerge.activePositiveGuidSet(ordersForActiveGuidUnion)
            originalOrderSnapshot != null ->
                StandardViewOrderMerge.activePositiveGuidSet(listOf(originalOrderSnapshot))
            else -> emptySet()
        }
        // Selection GUIDs whose active quantity is already at or below 0.0001 are kept out of the
        // clearing below, so their completion marks stay.
        val guidsFromSelectionZeroedByBack = completedSelection.content
            ?.mapNotNull { c -> c.guid?.takeIf { it.isNotEmpty() } }
            ?.filter { guid ->
                activeQuantityForGuid(
                    completedSelection.orderId,
                    completedSelection.tableNumber,
                    guid
                ) <= 0.0001
            }
            ?.toSet()
            ?: emptySet()
        val guidsClearedOnBackplate = smGuidsFromUnion + otherTableGuids + smGuidsSameOrder -
                guidsFromSelectionZeroedByBack
        if (guidsClearedOnBackplate.isNotEmpty()) {
            clearCompletedContentGuids(guidsClearedOnBackplate)
        }
        // Selection GUIDs that are not active in the union, on other tables or elsewhere in this
        // order get completion marks. The rest are redrawn as active.
        val stillUnprocessed = completedSelection.content
            ?.mapNotNull { c -> c.guid?.takeIf { it.isNotEmpty() } }
            ?.filter { guid ->
                guid !in smGuidsFromUnion &&
                    guid !in otherTableGuids &&
                    guid !in smGuidsSameOrder
            }
            ?: emptyList()

        if (stillUnprocessed.isNotEmpty()) {
            markContentGuidsAsCompleted(stillUnprocessed)
        }
    }

    internal fun identifiersStillHeldLocally(): Set<String> {
        return (_receivedOrders.value + _archivedOrders.value)
            .flatMapTo(linkedSetOf()) { it.content.extractAllMatchingIdentifiers() }
    }

    fun markStageContentAsCompleted(
        orderId: Int,
        tableNumber: Int,
        productionAreaId: Int,
        productionStageId: Int,
        completedLines: Collection<MobileKitchenOrderContent>,
        eventSequenceId: Int = 0
    ) {
        markStageIdentitiesAsCompleted(
            orderId = orderId,
            tableNumber = tableNumber,
            productionAreaId = productionAreaId,
            productionStageId = productionStageId,
            completedIdentities = completedLines.flatMap { it.stageIdentityParts() }.toSet(),
            eventSequenceId = eventSequenceId
        )
    }

    private fun markStageIdentitiesAsCompleted(
        orderId: Int,
        tableNumber: Int,
        productionAreaId: Int,
        productionStageId: Int,
        completedIdentities: Collection<String>,
        eventSequenceId: Int = 0
    ) {
        // A productionStageId of 0 records nothing.
        if (productionStageId == 0) return

        val validIdentities = completedIdentities.filter { it.isNotEmpty() }.toSet()
        if (validIdentities.isEmpty()) return

        // All identities in one call are written and persisted under the same lock, so a saved
        // snapshot never holds half of a batch.
        synchronized(stageSyncStateLock) {
            // Every identity in this batch shares one state object carrying the same
            // eventSequenceId.
            val state = CompletedStageContent(eventSequenceId = eventSequenceId)
            validIdentities.forEach { identity ->
                completedStageContentKeys[stageContentKey(
                    orderId,
                    tableNumber,
                    productionAreaId,
                    productionStageId,
                    identity
                )] = state
            }

            persistStageSyncState()
        }
    }

    fun completedQuantityForGuid(orderId: Int, tableNumber: Int, guid: String): Double {
        // An empty GUID always reads as 0.0 without taking the lock.
        if (guid.isEmpty()) return 0.0
        return synchronized(completedQuantityLedgerLock) {
            completedQuantityLedger[ledgerKey(orderId, tableNumber, guid)] ?: 0.0
        }
    }

    /**
     * Projects archived production quantities into the completed-quantity ledger.
     *
     * A ledger entry is only raised to the archived quantity, never lowered by this projection.
     */
    private fun projectArchivedQuantitiesIntoLedger(
        orderId: Int,
        tableNumber: Int,
        guids: Collection<String>,
        source: OrderLifecycleLog.Source
    ) {
        val validGuids = guids.filter { it.isNotEmpty() }.distinct()
        if (validGuids.isEmpty()) return

        val changes = mutableListOf<Triple<String, Double, Double>>()
        synchronized(completedQuantityLedgerLock) {
            validGuids.forEach { guid ->
                val archivedQuantity = archivedQuantityForGuid(orderId, tableNumber, guid)
                // 0.0001 is the tolerance for treating a Double quantity as zero.
                if (archivedQuantity <= 0.0001) return@forEach
                val key = ledgerKey(orderId, tableNumber, guid)
                val previousQuantity = completedQuantityLedger[key] ?: 0.0
                // The ledger is only ever raised here. With a ledger of 2.0 and an archived
                // quantity of 3.0 the entry becomes 3.0. With 3.0 and 3.0 nothing changes.
                if (previousQuantity + 0.0001 >= archivedQuantity) return@forEach
                // Removing before putting moves the key to the end of the LinkedHashMap insertion
                // order, so a raised entry counts as the newest when the oldest entries are
                // evicted.
                completedQuantityLedger.remove(key)
                completedQuantityLedger[key] = archivedQuantity
                evictOldestLedgerEntries()
                changes += Triple(guid, previousQuantity, archivedQuantity)
            }
        }
        // Persisting and logging run outside the lock and only when at least one entry changed.
        if (changes.isEmpty()) return
        persistCompletedQuantityLedger()
        changes.forEach { (guid, previousQuantity, currentQuantity) ->
            OrderLifecycleLog.ledger(
                source = source,
                operation = OrderLifecycleLog.LedgerOperation.INCREMENT,
                guid = guid,
                previousQuantity = previousQuantity,
                currentQuantity = currentQuantity,
                reason = "archived produced quantity projected into ledger"
            )
        }
    }

    /** Removes only the explicitly restored quantities from the completed-quantity ledger. */
    private fun reduceCompletedQuantityLedger(
        orderId: Int,
        tableNumber: Int,
        quantitiesByGuid: Map<String, Double>,
        source: OrderLifecycleLog.Source
    ) {
        val validQuantities = quantitiesByGuid.filter { (guid, quantity) ->
            guid.isNotEmpty() && quantity > 0.0001
        }
        if (validQuantities.isEmpty()) return
        val changes = mutableListOf<Triple<String, Double, Double>>()
        synchronized(completedQuantityLedgerLock) {
            validQuantities.forEach { (guid, quantityToRemove) ->
                val key = ledgerKey(orderId, tableNumber, guid)
                // GUIDs with no ledger entry are skipped and are not logged.
                val previousQuantity = completedQuantityLedger[key] ?: return@forEach
                // For example, 2.0 minus 3.0 is held at 0.0, and the entry is then removed instead
                // of being stored as zero.
                val currentQuantity = (previousQuantity - quantityToRemove).coerceAtLeast(0.0)
                if (currentQuantity <= 0.0001) {
                    completedQuantityLedger.remove(key)
                } else {
                    completedQuantityLedger[key] = currentQuantity
                }
                changes += Triple(guid, previousQuantity, currentQuantity)
            }
        }
        if (changes.isEmpty()) return
        persistCompletedQuantityLedger()
        changes.forEach { (guid, previousQuantity, currentQuantity) ->
            OrderLifecycleLog.ledger(
                source = source,
                operation = OrderLifecycleLog.LedgerOperation.DECREMENT,
                guid = guid,
                previousQuantity = previousQuantity,
                currentQuantity = currentQuantity,
                reason = "explicit restore released produced quantity"
            )
        }
    }

    suspend fun releaseProducedQuantities(
        orderId: Int,
        tableNumber: Int,
        quantitiesByGuid: Map<String, Double>,
        source: OrderLifecycleLog.Source
    ) {
        val validQuantities = quantitiesByGuid.filter { (guid, quantity) ->
            guid.isNotEmpty() && quantity > 0.0001
        }
        if (validQuantities.isEmpty()) return
        // Both the archived quantities and the ledger are reduced by the same filtered amounts.
        reduceArchivedProducedQuantities(orderId, tableNumber, validQuantities)
        reduceCompletedQuantityLedger(orderId, tableNumber, validQuantities, source)
    }

}

private fun String.guidsSuffix(): String {
    val cleanGuid = replace("-", "")
    return cleanGuid.takeLast(8)
}
