package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val completedOrderRepository: CompletedOrderRepository
) : IOrdersRepository {

    // Cache de pedidos recentemente completados (TTL 2min)
    private val recentlyCompletedOrders = ConcurrentHashMap<String, Long>()  // -> timestamp

    // Archived orders
    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    // Cache de GUIDs de conteúdo já completados (TTL 5min).
    private val completedContentGuids = ConcurrentHashMap<String, Long>()  // guid -> timestamp
    private val stageSyncStateLock = Any()
    private val completedStageContentKeys = ConcurrentHashMap<String, CompletedStageContent>()
    private val pendingInboundStageQuantities = ConcurrentHashMap<String, PendingInboundStageQuantity>()

    // Completed quantity ledger, keyed by "orderId|tableNumber|guid".
    private val completedQuantityLedgerLock = Any()
    private val completedQuantityLedger = linkedMapOf<String, Double>()

    /**
     * Subtracts the given quantities, keyed by archive accounting key, from the archived copies of
     * the order. Lines left without quantity are dropped, and so are orders whose content is gone.
     */
    private suspend fun reduceArchivedProducedQuantities(
        orderId: Int,
        tableNumber: Int,
        quantitiesByGuid: Map<String, Double>
    ) {
        // The remaining map is shared across every matching archived copy, so each quantity is
        // subtracted only once, in archive order. For example, 3 units against lines of 2 and 2
        // drop the first line and leave the second at 1.
        _archivedOrders.update { archive ->
            val remaining = quantitiesByGuid.toMutableMap()
            archive.mapNotNull { order ->
                if (order.orderId != orderId || order.tableNumber != tableNumber || order.status != 1) {
                    return@mapNotNull order
                }
                // An order that had no content to begin with is kept; only an order emptied by
                // this reduction is dropped.
                val hadContent = !order.content.isNullOrEmpty()
                val retained = order.content.orEmpty().mapNotNull content@{ line ->
                    val guid = archiveAccountingKeyOf(line)
                        ?: return@content line.clone()
                    val remainingForGuid = remaining[guid] ?: return@content line.clone()
                    // 0.0001 is the tolerance for double rounding used throughout this class;
                    // anything at or below it counts as zero.
                    if (remainingForGuid <= 0.0001) return@content line.clone()
                    val reduction = minOf(remainingForGuid, line.quantity)
                    remaining[guid] = remainingForGuid - reduction
                    val retainedQuantity = line.quantity - reduction
                    if (retainedQuantity <= 0.0001) null else line.clone().apply {
                        quantity = retainedQuantity
                    }
                }
                when {
                    hadContent && retained.isEmpty() -> null
                    else -> order.clone().apply {
                        content = ArrayList(retained)
                    }
                }
            }
        }
        saveArchivedOrders()
    }

    private fun clearCompletedQuantityLedger(
        orderId: Int,
        tableNumber: Int,
        guids: Collection<String>,
        source: OrderLifecycleLog.Source
    ) {
        // Empty guids are skipped and duplicates removed, so each guid is logged at most once.
        val guidSet = guids.filter { it.isNotEmpty() }.distinct()
        if (guidSet.isEmpty()) return
        val cleared = mutableListOf<Pair<String, Double>>()
        // Only the removal holds the lock; persistence takes its own snapshot afterwards.
        synchronized(completedQuantityLedgerLock) {
            guidSet.forEach { guid ->
                completedQuantityLedger.remove(ledgerKey(orderId, tableNumber, guid))?.let {
                    cleared.add(guid to it)
                }
            }
        }
        // Nothing is saved or logged when none of the guids had a ledger entry.
        if (cleared.isEmpty()) return
        persistCompletedQuantityLedger()
        cleared.forEach { (guid, quantity) ->
            OrderLifecycleLog.ledger(
                source = source,
                operation = OrderLifecycleLog.LedgerOperation.CLEAR,
                guid = guid,
                previousQuantity = quantity,
                resultingQuantity = 0.0,
                reason = "explicit reactivation reopened every produced unit"
            )
        }
    }

    /**
     * For example, order 12, table 3 and guid "a" give "12|3|a".
     */
    private fun ledgerKey(orderId: Int, tableNumber: Int, guid: String): String =
        "$orderId|$tableNumber|$guid"

    /**
     * linkedMapOf keeps insertion order, so the first key is the oldest inserted. Rewriting an
     * existing key does not move it. This does not take the ledger lock itself.
     */
    private fun evictOldestLedgerEntries() {
        while (completedQuantityLedger.size > 2_000) {
            val oldest = completedQuantityLedger.keys.first()
            completedQuantityLedger.remove(oldest)
        }
    }

    private fun persistCompletedQuantityLedger() {
        // The save works on a copy, so the lock is not held during the save.
        val snapshot = synchronized(completedQuantityLedgerLock) {
            LinkedHashMap(completedQuantityLedger)
        }
        completedOrderRepository.saveCompletedContentQuantities(snapshot)
    }

    /**
     * Quantity per sole guid in the archived order that is no longer present in
     * [remainingArchivedContent].
     */
    private fun restoredQuantitiesByGuid(
        archivedOrderId: Int,
        archivedTableNumber: Int,
        remainingArchivedContent: List<MobileKitchenOrderContent>
    ): Map<String, Double> {
        // Sums every status 1 archived copy of the order; only lines with exactly one guid part
        // are counted.
        val originalByGuid = _archivedOrders.value
            .filter { order ->
                order.orderId == archivedOrderId &&
                    order.tableNumber == archivedTableNumber &&
                    order.status == 1
            }
            .flatMap { it.content.orEmpty() }
            .quantitiesBySoleGuid()
        if (originalByGuid.isEmpty()) return emptyMap()
        val remainingByGuid = remainingArchivedContent.quantitiesBySoleGuid()
        // For example, 5 archived and 2 remaining restore 3. A guid absent from the remaining
        // content restores all 5.
        return originalByGuid.mapNotNull { (guid, originalQuantity) ->
            val restored = originalQuantity - (remainingByGuid[guid] ?: 0.0)
            if (restored > 0.0001) guid to restored else null
        }.toMap()
    }

    private fun List<MobileKitchenOrderContent>.quantitiesBySoleGuid(): Map<String, Double> =
        quantitiesKeyedBy { soleGuidPartOf(it) }

    /**
     * Unlike quantitiesBySoleGuid, this falls back to the line's own guid when the line has no
     * single guid part.
     */
    private fun List<MobileKitchenOrderContent>.quantitiesByArchiveKey(): Map<String, Double> =
        quantitiesKeyedBy { archiveAccountingKeyOf(it) }

    /** Sums the positive quantities of the lines per key; lines without a key are skipped. */
    private fun List<MobileKitchenOrderContent>.quantitiesKeyedBy(
        keyOf: (MobileKitchenOrderContent) -> String?
    ): Map<String, Double> =
        asSequence()
            .filter { it.quantity > 0.0001 }
            .mapNotNull { content ->
                keyOf(content)?.let { key -> key to content.quantity }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, quantities) -> quantities.sum() }

    /** Sums the archived quantity of the order's lines whose sole guid part is [guid]. */
    private fun archivedQuantityForGuid(orderId: Int, tableNumber: Int, guid: String): Double =
        _archivedOrders.value.asSequence()
            .filter { it.orderId == orderId && it.tableNumber == tableNumber }
            .flatMap { it.content.orEmpty().asSequence() }
            .filter { it.quantity > 0.0001 && soleGuidPartOf(it) == guid }
            .sumOf { it.quantity }

    /** Returns the line's guid part when it has exactly one, otherwise null. */
    private fun soleGuidPartOf(line: MobileKitchenOrderContent): String? =
        OrderCompletionRules.guidPartsOf(line).singleOrNull()

    /** Key used for archive accounting: the sole guid part, else the line's own non-empty guid. */
    private fun archiveAccountingKeyOf(line: MobileKitchenOrderContent): String? =
        soleGuidPartOf(line) ?: line.guid?.takeIf { it.isNotEmpty() }

    /** Whether every guid is empty or known as completed, in the cache or in the repository. */
    fun areAllGuidsCompleted(guids: Collection<String>): Boolean {
        // An empty collection gives false rather than a vacuous true.
        if (guids.isEmpty()) return false
        // Expired entries are purged first, so a cache entry older than 5 minutes does not count
        // as completed.
        cleanExpiredGuidCache()
        // An empty guid counts as completed. The repository is queried one guid at a time, only on
        // a cache miss.
        return guids.all { guid ->
            guid.isEmpty() || completedContentGuids.containsKey(guid) ||
                completedOrderRepository.areAllContentGuidsCompleted(listOf(guid))
        }
    }

    /** Whether any non-empty guid is in the completed cache, otherwise asks the repository. */
    fun isAnyGuidCompleted(guids: Collection<String>): Boolean {
        cleanExpiredGuidCache()
        // Empty guids are ignored here, but the whole collection is passed to the repository.
        val completedInFastCache = guids.any { it.isNotEmpty() && completedContentGuids.containsKey(it) }
        if (completedInFastCache) return true
        return completedOrderRepository.isAnyContentGuidCompleted(guids)
    }

    /** Marks the given content guids as annulated. */
    fun markContentGuidsAnnulated(guids: Collection<String>) {
        completedOrderRepository.markContentGuidsAnnulated(guids)
    }

    /** Whether any of the given guids was marked as annulated. */
    fun isAnyGuidAnnulated(guids: Collection<String>): Boolean =
        completedOrderRepository.isAnyContentGuidAnnulated(guids)

    /** Clears the annulated marker for the given guids. */
    fun clearAnnulatedContentGuids(guids: Collection<String>) {
        completedOrderRepository.clearAnnulatedContentGuids(guids)
    }

    /** Annulated quantity recorded for the guid in the given order. */
    fun annulatedQuantityForGuid(
        orderId: Int,
        tableNumber: Int,
        guid: String
    ): Double = completedOrderRepository.annulatedQuantityFor(orderId, tableNumber, guid)

    /** Records an annulated quantity for the guid in the given order. */
    fun recordAnnulatedQuantity(
        orderId: Int,
        tableNumber: Int,
        guid: String,
        quantity: Double
    ) {
        completedOrderRepository.recordAnnulatedQuantity(
            orderId = orderId,
            tableNumber = tableNumber,
            guid = guid,
            quantity = quantity
        )
    }

    /** Releases the annulated quantities recorded for the given guids. */
    fun releaseAnnulatedQuantitiesForGuids(guids: Collection<String>) {
        completedOrderRepository.releaseAnnulatedQuantitiesForGuids(guids)
    }

    /** Limpa o cache de GUIDs completados. */
    fun clearCompletedContentGuidCache() {
        cleanExpiredGuidCache()
        completedContentGuids.clear()
    }

    private fun cleanExpiredCompletedCache() {
        val now = System.currentTimeMillis()
        // 120_000 ms is 2 minutes; an entry is removed only when it is strictly older than that.
        recentlyCompletedOrders.entries.removeAll { now - it.value > 120_000L }
    }

    private fun cleanExpiredGuidCache() {
        val now = System.currentTimeMillis()
        // 300_000 ms is 5 minutes.
        completedContentGuids.entries.removeAll { now - it.value > 300_000L }
    }

    /**
     * Only the event sequence id and the quantity of each entry are saved.
     */
    private fun persistStageSyncState() {
        completedOrderRepository.saveStageSyncState(
            completedKeys = completedStageContentKeys.mapValues { it.value.eventSequenceId },
            pendingQuantities = pendingInboundStageQuantities.mapValues { it.value.quantity }
        )
    }

    /** Clears the stage sync state whose keys belong to the order. */
    private fun clearStageSyncStateForOrder(orderId: Int, tableNumber: Int) {
        // The trailing separator keeps order 1 at table 2 ("1|2|") from matching table 23
        // ("1|23|").
        val prefix = "$orderId|$tableNumber|"
        val matchesOrder: (String) -> Boolean = { key -> key.startsWith(prefix) }
        clearStageSyncStateMatching(matchesOrder)
    }

    private fun clearAllStageSyncState() {
        synchronized(stageSyncStateLock) {
            // Nothing is persisted when both maps are already empty.
            if (completedStageContentKeys.isEmpty() && pendingInboundStageQuantities.isEmpty()) return
            completedStageContentKeys.clear()
            pendingInboundStageQuantities.clear()
            persistStageSyncState()
        }
    }

    private fun clearStageSyncStateForGuids(orderId: Int, tableNumber: Int, guids: Collection<String>) {
        val identities = stageGuidIdentities(guids)
        if (identities.isEmpty()) return
        val prefix = "$orderId|$tableNumber|"
        val matchesGuids: (String) -> Boolean = { key ->
            key.startsWith(prefix) && identities.any { identity -> key.endsWith("|$identity") }
        }
        clearStageSyncStateMatching(matchesGuids)
    }

    private fun clearStageSyncStateForGuids(guids: Collection<String>) {
        val identities = stageGuidIdentities(guids)
        if (identities.isEmpty()) return
        clearStageSyncStateMatching { key -> identities.any { identity -> key.endsWith("|$identity") } }
    }

    /**
     * A compound guid is split on ';'. For example, "a; b" yields "guid:a" and "guid:b".
     */
    private fun stageGuidIdentities(guids: Collection<String>): Set<String> =
        guids.flatMap { it.split(';') }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapTo(linkedSetOf()) { "guid:$it" }

    /** Removes the matching keys from both maps and persists when anything was removed. */
    private fun clearStageSyncStateMatching(matches: (String) -> Boolean) {
        // Both maps are filtered, cleared and persisted under one lock, so the saved state matches
        // the cleared maps.
        synchronized(stageSyncStateLock) {
            val completedKeysToRemove = completedStageContentKeys.keys.filter(matches)
            val pendingKeysToRemove = pendingInboundStageQuantities.keys.filter(matches)
            completedKeysToRemove.forEach { completedStageContentKeys.remove(it) }
            pendingKeysToRemove.forEach { pendingInboundStageQuantities.remove(it) }
            if (completedKeysToRemove.isNotEmpty() || pendingKeysToRemove.isNotEmpty()) {
                persistStageSyncState()
            }
        }
    }

    private fun recordPendingInboundStageReduction(
        source: MobileKitchenOrder,
        reducedQuantitiesByGuid: Map<String, Double>
    ) {
        if (reducedQuantitiesByGuid.isEmpty()) return
        synchronized(stageSyncStateLock) {
            reducedQuantitiesByGuid.forEach { (guid, quantity) ->
                if (quantity <= 0.0001) return@forEach
                val key = stageContentKey(
                    orderId = source.orderId,
                    tableNumber = source.tableNumber,
                    productionAreaId = source.kdProductionAreaId,
                    productionStageId = source.kdProductionStageId,
                    identity = guid
                )
                // Reductions accumulate per key. For example, a pending 1.5 plus 2 becomes 3.5.
                val previous = pendingInboundStageQuantities[key]?.quantity ?: 0.0
                pendingInboundStageQuantities[key] =
                    PendingInboundStageQuantity(previous + quantity)
            }
            persistStageSyncState()
        }
    }

}
