/*
 * Keeps the kitchen display's active orders and archived (completed) orders in two StateFlows and
 * writes each list to OrdersLocalDataSource after it changes. Alongside the lists it holds
 * time-limited completion and restore marks, a completed-quantity ledger, stage sync state and
 * queued cancellations, so that replayed, duplicated or out-of-order events do not undo local
 * work. Most changes run inside MutableStateFlow.update or a compareAndSet loop and keep the
 * orderId and unique-key indices in step with the list being published; badge keys and results are
 * carried out of the lambda and acted on after it settles. Completions reduce active quantities,
 * archive the completed lines under a chosen merge mode and project them into the ledger, while
 * restores and reopens release those quantities again. Remote stage updates go through a fixed
 * chain of resolvers, and the first one that returns an outcome wins.
 */
package pt.xd.kitchendisplay.data.repository

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.xd.kitchendisplay.data.local.OrdersLocalDataSource
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.local.ResponsibleCookLocalStore
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.domain.order.OrderContentHierarchy
import pt.xd.kitchendisplay.domain.usecase.ProcessIncomingOrderUseCase
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.domain.utils.TransferItemUtils
import pt.xd.kitchendisplay.entities.adoptProductionStageFrom
import pt.xd.kitchendisplay.entities.alignCancellationStageFromMatchingActiveOrder
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.entities.directModeAnulationItemKey
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.extractTrackingIds
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.hasSameGuids
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.kitchendisplay.entities.mergeKey
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.utils.OrderContentMatcher
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderMerge
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Tolerance used by the completion-splitting code: a quantity at or below it counts as zero, and a
 * remaining amount above it keeps the consuming loop going.
 */
private const val EPSILON = 0.0001
/**
 * Separates the parts of a compound line guid. For example, guid "a;b" has the parts a and b:
 * ownGuidParts splits on this character and removeCompletedGuidPart joins the surviving parts back
 * with it.
 */
private const val SEGMENT_SEPARATOR = ';'

/**
 * Repository em memória das ordens recebidas, com persistência.
 *
 * javax.inject gives every consumer the same instance, so all callers share this repository.
 */
@Singleton
class OrdersRepository @Inject constructor(
    private val localDataSource: OrdersLocalDataSource,
    private val completedOrderRepository: pt.xd.kitchendisplay.data.repository.CompletedOrderRepository,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository,
    private val preferencesDataSource: PreferencesDataSource,
    private val responsibleCookLocalStore: ResponsibleCookLocalStore
) : IOrdersRepository {

    /**
     * How a line's quantity is merged into the archived orders when it is archived.
     */
    private enum class ArchivedQuantityMerge {
        /**
         * The archived line keeps the larger of the archived and incoming quantities, so archiving
         * the same snapshot twice does not raise it. For example, archived 2 with incoming 3 gives
         * 3, and incoming 1 keeps 2. archiveOrder, and through it mergeRemoteCompletedSnapshot,
         * uses this mode.
         */
        MaxAuthoritative,

        /** The incoming line carries only the quantity to add. */
        AddDelta,

        /** The incoming line must not change the archived quantity. */
        KeepArchived,
    }

    @Volatile
    var transferLineageDescendantsResolver: ((Int, String) -> Set<String>)? = null

    /**
     * Set from outside the class. Given orderId, source table and destination table, it returns
     * lineage rows for transferred guids. getTotalTransferredContentFromOrders turns each row
     * whose guid it is not already tracking into a synthetic content line. A null provider adds
     * nothing.
     */
    @Volatile
    var transferredLineageStubProvider: ((Int, Int, Int) -> List<TransferredGuidLineage>)? = null

    /**
     * Ordens recebidas, mantidas em memória: received orders (active orders in the system).
     * The shown code replaces this list only through update, whose lambda may run more than once.
     */
    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    /**
     * Read-only view of the active list for collectors. It emits whatever the update calls below
     * publish.
     */
    override val receivedOrders: StateFlow<List<MobileKitchenOrder>> = _receivedOrders.asStateFlow()

    // Archived orders (completed orders that can be restored)
    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    /**
     * Read-only view of the archive, which the archive-merge code keeps at no more than 500 rows.
     */
    override val archivedOrders: StateFlow<List<MobileKitchenOrder>> = _archivedOrders.asStateFlow()

    /**
     * Index: OrderId to list of active orders. One orderId can map to several cards, for example
     * on different tables.
     */
    private val orderByIdIndex = mutableMapOf<Int, MutableList<MobileKitchenOrder>>()
    /**
     * Index: unique order key (buildUniqueKey) to order; containsOrderKey answers from this map
     * only. rebuildIndices refills it from the list on every applySourceRemoval exit.
     */
    private val orderByIdAndTableIndex = mutableMapOf<String, MobileKitchenOrder>()

    /**
     * Key into confirmedTransferContent. For example, order 12 moved from table 3 to table 7 gives
     * "12_3_7".
     */
    private fun confirmedTransferContentKey(orderId: Int, sourceTable: Int, destTable: Int): String =
        "${orderId}_${sourceTable}_${destTable}"

    /**
     * Prefix shared by every confirmed transfer of the order whose source is the given table. For
     * example, "12_7_" matches "12_7_9". getTotalTransferredContentFromOrders uses it to find
     * content that later moved on from a destination table.
     */
    private fun confirmedTransferContentPrefix(orderId: Int, sourceTableOfDownstream: Int): String =
        "${orderId}_${sourceTableOfDownstream}_"

    /**
     * Clears both indices and refills them from the given list. Callers pass the list they are
     * about to publish, so containsOrderKey and findOrderById answer for that list. The monitor
     * taken is orderByIdIndex itself.
     */
    private fun rebuildIndices(orders: List<MobileKitchenOrder>) {
        synchronized(orderByIdIndex) {
            orderByIdIndex.clear()
            orderByIdAndTableIndex.clear()
            orders.forEach { order ->
                orderByIdIndex.getOrPut(order.orderId) { mutableListOf() }.add(order)
                // A later card with the same unique key overwrites an earlier one, so this index
                // holds the last card seen for each key.
                orderByIdAndTableIndex[order.buildUniqueKey()] = order
            }
        }
    }

    // Cache de órdenes completadas (TTL 2min): clave_para_pedido -> timestamp
    // Las claves del cache son: "orderId_tableNumber" (opcionalmente con un sufijo de GUIDs)
    private val recentlyCompletedOrders = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // Fallback local para GUIDs de contenido ya completados (TTL 5min): guid -> timestamp
    private val completedContentGuids = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Read once, when the repository is built. It seeds completedStageContentKeys and
     * pendingInboundStageQuantities. From then on those maps are the working copy, and
     * persistStageSyncState writes them back.
     */
    private val initialStageSyncState = completedOrderRepository.getStageSyncState()
    /**
     * Monitor for every read-modify-write of the two stage maps and for the persist that follows
     * it, so the snapshot that is saved matches the maps.
     */
    private val stageSyncStateLock = Any()
    /**
     * Fallback local para contenidos que ya completaron su producción en una fase.
     * Keyed by stageContentKey, e.g. order 12, table 4, area 2, stage 3, GUID "g1" gives
     * "12|4|2|3|g1".
     */
    private val completedStageContentKeys =
        java.util.concurrent.ConcurrentHashMap<String, CompletedStageContent>().apply {
            // Each persisted event sequence value is converted with toInt into a
            // CompletedStageContent entry under the same key.
            initialStageSyncState.completedStageEventSequences.forEach { (key, version) ->
                put(key, CompletedStageContent(version.toInt()))
            }
        }

    /**
     * Keyed by stageContentKey. Reads and writes here go through stageSyncStateLock.
     */
    // Only quantities above the epsilon are restored from the persisted stage sync state
    private val pendingInboundStageQuantities =
        java.util.concurrent.ConcurrentHashMap<String, PendingInboundStageQuantity>().apply {
            // Non-positive or near-zero persisted quantities are left out, so a value rounded down
            // to almost nothing does not reappear as a pending delta.
            initialStageSyncState.pendingInboundStageQuantities.forEach { (key, quantity) ->
                if (quantity > QUANTITY_EPSILON) {
                    // Stored wrapped in PendingInboundStageQuantity, the value type used by
                    // recordPendingInboundStageReduction and consumePendingInboundStageDelta.
                    put(key, PendingInboundStageQuantity(quantity))
                }
            }
        }

    // Completed quantity ledger, keyed by "orderId|tableNumber|guid".
    private val completedQuantityLedgerLock = Any()
    /**
     * The LinkedHashMap constructor copies the stored quantities, so edits here leave the returned
     * map untouched. Insertion order is kept.
     * LinkedHashMap is not thread-safe, so every read and write goes through
     * completedQuantityLedgerLock.
     */
    private val completedQuantityLedger = LinkedHashMap<String, Double>(
        completedOrderRepository.getCompletedContentQuantities()
    )

    /**
     * Records the completion of a whole order in the two-minute cache and in
     * CompletedOrderRepository. It then drops the order's stage sync state and restore marks, so
     * later checks treat the order as completed and not as restored.
     */
    fun markOrderAsRecentlyCompleted(orderId: Int, tableNumber: Int) {
        // Key for the whole order with no guid suffix, for example "12_3".
        // isOrderRecentlyCompleted looks up exactly this key.
        val orderKey = "${orderId}_$tableNumber"
        recentlyCompletedOrders[orderKey] = System.currentTimeMillis()
        completedOrderRepository.markOrderCompleted(orderId, tableNumber)
        // Stage completions and pending inbound deltas for every area and stage of this order and
        // table are discarded, because the whole order is finished.
        clearStageSyncStateForOrder(orderId, tableNumber)
        // A restore mark left in place would make staleCompletionThresholdFor treat this fresh
        // completion as stale.
        clearRecentlyRestoredForOrder(orderId, tableNumber)
        // Expired cache entries are pruned on each write, so the map stays small without a timer.
        cleanExpiredCompletedCache()
    }

    /**
     * Records the completion of one guid set. The key adds the sorted guids, each cut to 8
     * characters, so only isOrderRecentlyCompletedWithGuids given a set with the same prefixes
     * finds it. Unlike the whole-order variant, it neither writes to CompletedOrderRepository nor
     * clears stage state.
     */
    fun markOrderAsRecentlyCompletedWithGuids(orderId: Int, tableNumber: Int, guids: Set<String>) {
        // An empty guid set cannot form a suffix, so it is recorded as a completion of the whole
        // order.
        if (guids.isEmpty()) {
            markOrderAsRecentlyCompleted(orderId, tableNumber)
            return
        }
        // For example, guids {"bbbbbbbbX", "aaaaaaaaY"} give "aaaaaaaa_bbbbbbbb". Sorting makes
        // the key independent of the set's iteration order.
        val guidSuffix = guids.sorted().joinToString("_") { it.take(8) }
        val key = "${orderId}_${tableNumber}_$guidSuffix"
        recentlyCompletedOrders[key] = System.currentTimeMillis()
        clearRecentlyRestoredForOrder(orderId, tableNumber)
        cleanExpiredCompletedCache()
    }

    /**
     * Restore marks, keyed like the completed cache: "orderId_table" for the whole order, plus
     * "orderId_table_prefixes" holding 8-character guid prefixes. Entries expire
     * RESTORED_CACHE_EXPIRY_MS after markedAt.
     */
    private val recentlyRestoredOrders = java.util.concurrent.ConcurrentHashMap<String, RestoreMark>()
    /**
     * Event group ids of whole-order reopens already applied, each with the time it was claimed.
     * tryClaimWholeOrderReopen uses putIfAbsent, so only the first caller for an id wins.
     */
    private val appliedWholeOrderReopens = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * Serializes applyLocalCompletion with the completing branch of removeSpecificOrderByGuids.
     * Each reads active quantities and then removes them, and this keeps two completions from
     * interleaving between those steps.
     */
    private val localCompletionMutex = Mutex()
    // Deep copies of confirmed transfer content, keyed by confirmedTransferContentKey.
    private val confirmedTransferContent = ConcurrentHashMap<String, List<MobileKitchenOrderContent>>()
    // Cancellations waiting for operator confirmation, keyed by their content so a new
    // cancellation gets its own entry.
    private val pendingUserConfirmedRemovals = ConcurrentHashMap<String, PendingUserConfirmedRemoval>()

    /**
     * Marks an order, and optionally a guid set, as just restored. Stage sync state for those
     * guids is cleared first, so stage replays of them are no longer blocked as completed.
     */
    fun markOrderAsRecentlyRestored(orderId: Int, tableNumber: Int, guids: Set<String>) {
        val orderKey = "${orderId}_$tableNumber"
        clearStageSyncStateForGuids(orderId, tableNumber, guids)
        val now = System.currentTimeMillis()
        // The newest positive timeFinished among archived and active copies of this order and
        // table. A completion at or before it belongs to the state this restore replaced. See
        // staleCompletionThresholdFor.
        val latestKnownCompletionTime = latestKnownCompletionTime(orderId, tableNumber)
        val mark = RestoreMark(
            markedAt = now,
            supersededCompletionTime = latestKnownCompletionTime
        )
        // The whole-order key is always written, so restoreMarkFor finds the mark for any guid
        // set, including an empty one.
        recentlyRestoredOrders[orderKey] = mark
        if (guids.isNotEmpty()) {
            // Guid-level key built the same way as the completed cache, for example
            // "12_3_aaaaaaaa_bbbbbbbb".
            val guidKey = "${orderKey}_${guids.sorted().joinToString("_") { it.take(8) }}"
            recentlyRestoredOrders[guidKey] = mark
        }
        // Expired marks are pruned on each write.
        cleanExpiredRestoredCache()
    }

    /**
     * Returns 0 when no copy of the order has a positive finish time, and
     * staleCompletionThresholdFor then falls back to the time of the mark.
     */
    private fun latestKnownCompletionTime(orderId: Int, tableNumber: Int): Long =
        (_archivedOrders.value.asSequence() + _receivedOrders.value.asSequence())
            .filter { it.orderId == orderId && it.tableNumber == tableNumber }
            .map { it.timeFinished }
            .filter { it > 0L }
            .maxOrNull()
            ?: 0L

    /**
     * Prunes expired marks first, so a mark older than RESTORED_CACHE_EXPIRY_MS no longer counts.
     */
    fun isOrderRecentlyRestored(orderId: Int, tableNumber: Int, guids: Set<String>): Boolean {
        cleanExpiredRestoredCache()
        return restoreMarkFor(orderId, tableNumber, guids) != null
    }

    /**
     * Time before which a completion of a restored order is stale: the superseded completion time
     * when one was known, otherwise the time the mark was made. Returns null when no live mark
     * matches. For example, a mark made at 5000 with superseded time 0 returns 5000, and with
     * superseded time 4200 returns 4200.
     */
    fun staleCompletionThresholdFor(orderId: Int, tableNumber: Int, guids: Set<String>): Long? {
        cleanExpiredRestoredCache()
        val mark = restoreMarkFor(orderId, tableNumber, guids) ?: return null
        // A superseded time of 0 means no finished copy existed, so the time of the mark itself is
        // the threshold.
        return mark.supersededCompletionTime.takeIf { it > 0L } ?: mark.markedAt
    }

    /**
     * Returns true for the first claim of an event group id inside the expiry window and false for
     * repeats, which are logged. An empty id is always allowed and never stored, so events without
     * a group id are not deduplicated here.
     */
    fun tryClaimWholeOrderReopen(eventGroupId: String): Boolean {
        // Claims older than RESTORED_CACHE_EXPIRY_MS are dropped first, so the same event group id
        // can be claimed again once that time has passed.
        cleanExpiredReopenClaims()
        if (eventGroupId.isEmpty()) return true
        val now = System.currentTimeMillis()
        // putIfAbsent returns null only when no claim existed, so the check and the insert are a
        // single atomic step even when two threads race.
        val claimed = appliedWholeOrderReopens.putIfAbsent(eventGroupId, now) == null
        if (!claimed) {
            AppLogger.logDebug(
                "KDS_REOPEN_CLAIM: already applied, ignoring duplicate eventGroupId=$eventGroupId"
            )
        }
        return claimed
    }

    /**
     * Removes reopen claims older than RESTORED_CACHE_EXPIRY_MS (60,000 ms), the same window the
     * restore marks use.
     */
    private fun cleanExpiredReopenClaims() {
        val now = System.currentTimeMillis()
        // The expired keys are collected before they are removed, so the map is not changed while
        // it is being filtered.
        val expired = appliedWholeOrderReopens.filterValues { now - it > RESTORED_CACHE_EXPIRY_MS }.keys
        expired.forEach { appliedWholeOrderReopens.remove(it) }
    }

    // Matches the whole-order key first, then any guid-suffixed key sharing a guid prefix
    private fun restoreMarkFor(orderId: Int, tableNumber: Int, guids: Set<String>): RestoreMark? {
        // The whole-order mark wins whenever one exists, even when guids are given.
        val orderKey = "${orderId}_$tableNumber"
        recentlyRestoredOrders[orderKey]?.let { return it }
        // Without guids only the whole-order key can match.
        if (guids.isEmpty()) return null
        val orderPrefix = "${orderKey}_"
        for ((key, mark) in recentlyRestoredOrders) {
            if (!key.startsWith(orderPrefix)) continue
            // For example, key "12_3_aaaaaaaa_bbbbbbbb" gives the section "aaaaaaaa_bbbbbbbb" and
            // the prefixes {aaaaaaaa, bbbbbbbb}.
            val guidSuffixSection = key.removePrefix(orderPrefix)
            if (guidSuffixSection.isEmpty()) continue
            val markedSuffixes = guidSuffixSection.split("_").filter { it.isNotEmpty() }.toSet()
            // One shared prefix is enough, so the restored set need not equal the marked set.
            // Empty guids are ignored.
            if (guids.any { it.isNotEmpty() && markedSuffixes.contains(it.take(8)) }) {
                return mark
            }
        }
        return null
    }

    /**
     * Removes the whole-order mark and every guid-suffixed mark of this order and table. A key
     * such as "12_30" is kept when the table is 3, because a suffixed key must continue with an
     * underscore.
     */
    fun clearRecentlyRestoredForOrder(orderId: Int, tableNumber: Int) {
        val orderKey = "${orderId}_$tableNumber"
        val keysToRemove = recentlyRestoredOrders.keys.filter { key ->
            key == orderKey || key.startsWith("${orderKey}_")
        }
        keysToRemove.forEach { recentlyRestoredOrders.remove(it) }
    }

    /**
     * Expiry is measured from markedAt, so a mark lasts RESTORED_CACHE_EXPIRY_MS however often it
     * is read.
     */
    private fun cleanExpiredRestoredCache() {
        val now = System.currentTimeMillis()
        val expiredKeys = recentlyRestoredOrders.filterValues {
            now - it.markedAt > RESTORED_CACHE_EXPIRY_MS
        }.keys
        expiredKeys.forEach { recentlyRestoredOrders.remove(it) }
    }

    /**
     * True when the two-minute cache holds the whole-order key, or when CompletedOrderRepository
     * still lists the order as completed. Guid-suffixed keys are not consulted here.
     */
    fun isOrderRecentlyCompleted(orderId: Int, tableNumber: Int): Boolean {
        cleanExpiredCompletedCache()
        val orderKey = "${orderId}_$tableNumber"
        return recentlyCompletedOrders.containsKey(orderKey) ||
            completedOrderRepository.isOrderCompleted(orderId, tableNumber)
    }

    /**
     * Verifica si una orden con un conjunto específico de GUIDs está en el cache de completadas.
     * Una orden puede tener el mismo orderId/tableNumber pero diferente conjunto de GUIDs.
     *
     * Si alguna orden recibida con el mismo orderId+tableNumber todavía contiene solo GUIDs de
     * este conjunto, la orden no se considera completada.
     */
    fun isOrderRecentlyCompletedWithGuids(orderId: Int, tableNumber: Int, guids: Set<String>): Boolean {
        // Pruning first makes an entry older than two minutes count as absent.
        cleanExpiredCompletedCache()

        // No guids means there is no set-specific key, so the whole-order check decides.
        if (guids.isEmpty()) {
            return isOrderRecentlyCompleted(orderId, tableNumber)
        }

        // Sorting makes the key independent of set order. Each GUID keeps its first 8 characters,
        // as when the mark was recorded, e.g. "1234-ABCD-5678-90EF" becomes "1234-ABC", giving a
        // key like "12_3_1234-ABC".
        val guidsHash = guids.sorted().joinToString("_") { it.take(8) }
        // Must be built exactly as in markOrderAsRecentlyCompletedWithGuids, or the lookup below
        // misses.
        val compositeKeyWithGuids = "${orderId}_${tableNumber}_$guidsHash"
        // An exact set mark settles the question before any active order is inspected.
        if (recentlyCompletedOrders.containsKey(compositeKeyWithGuids)) {
            return true
        }

        // Active cards of the same order and table, whose guids are tested against the requested
        // set below.
        val reopenedOrdersWithSameComposite = _receivedOrders.value.filter {
            it.orderId == orderId && it.tableNumber == tableNumber
        }
        val hasReopenedOrderWithSameComposite = reopenedOrdersWithSameComposite.any { order ->
            val orderGuids = order.content.extractGuids()
            // A card with no guids does not count, since all on an empty set would be true and
            // would override every completion.
            orderGuids.isNotEmpty() && orderGuids.all { orderGuid ->
                orderGuid in guids
            }
        }
        if (hasReopenedOrderWithSameComposite) {
            return false
        }

        // Otherwise every guid must carry its own completion tombstone, in the five-minute cache
        // or in the repository.
        return areAllGuidsCompleted(guids)
    }

    /**
     * Limpia una orden específica del cache de completadas.
     */
    fun clearFromCompletedCache(orderId: Int, tableNumber: Int) {
        // Only the exact whole-order key is removed here. Guid-suffixed keys stay until they
        // expire, whereas clearRecentlyCompletedForOrder removes them as well.
        val compositeKey = "${orderId}_${tableNumber}"
        recentlyCompletedOrders.remove(compositeKey)
        completedOrderRepository.clearCompletion(orderId, tableNumber)
    }

    /**
     * Borra cualquier marca local de "completada" para una orden específica.
     */
    fun clearRecentlyCompletedForOrder(orderId: Int, tableNumber: Int) {
        // Uses the same prefix rule as clearRecentlyRestoredForOrder: "12_3" and "12_3_..." go,
        // "12_30" stays. The repository completion and the order's stage sync state are cleared as
        // well, so nothing local still reports the order as finished.
        val compositeKey = "${orderId}_${tableNumber}"
        val keysToRemove = recentlyCompletedOrders.keys.filter {
            it == compositeKey || it.startsWith("${compositeKey}_")
        }
        keysToRemove.forEach { recentlyCompletedOrders.remove(it) }
        completedOrderRepository.clearCompletion(orderId, tableNumber)
        clearStageSyncStateForOrder(orderId, tableNumber)
    }

    /**
     * Undoes every guid-level completion and annulment record for these guids: the local tombstone
     * cache, the repository's content tombstones, the annulled markers and the annulled
     * quantities. Restore and reopen paths call it before content returns, so those guids count as
     * live again.
     */
    fun clearCompletedContentGuids(guids: Collection<String>) {
        // Empty guids are skipped locally, while the repository calls receive the collection as
        // given.
        guids.filter { it.isNotEmpty() }.forEach { completedContentGuids.remove(it) }
        completedOrderRepository.clearContentGuids(guids)
        completedOrderRepository.clearAnnulatedContentGuids(guids)
        completedOrderRepository.releaseAnnulatedQuantitiesForGuids(guids)
    }

    /**
     * Writes completion tombstones for the non-empty guids to the five-minute cache and to the
     * repository, then removes their stage sync state everywhere.
     */
    fun markContentGuidsAsCompleted(guids: Collection<String>) {
        val validGuids = guids.filter { it.isNotEmpty() }
        // An input made only of empty guids changes nothing and is not logged.
        if (validGuids.isEmpty()) return

        val now = System.currentTimeMillis()
        validGuids.forEach { completedContentGuids[it] = now }
        // The repository gets a lambda rather than a set, so identifiersStillHeldLocally scans
        // both lists only when the repository actually calls it.
        completedOrderRepository.markContentGuidsCompleted(validGuids) {
            identifiersStillHeldLocally()
        }
        // Stage entries ending in these guid identities are removed for every order, table, area
        // and stage, so a completed guid no longer sits in pending or stage-completed state.
        clearStageSyncStateForGuids(validGuids)

        AppLogger.logDebug("[OrderReplayFilter] persisted locally completed content GUID tombstones: ${validGuids.size}")

        // Expired tombstones are pruned on each write.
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
        // The reductions below compare the completed selection against guids still active in the
        // application's lists, so tombstones stay only on content that is gone everywhere.
        val oid = completedSelection.orderId
        val table = completedSelection.tableNumber
        // Guids of this order that are still active with positive quantity on other tables, as
        // reported by StandardViewOrderMerge.
        val otherTableGuids = StandardViewOrderMerge.activePositiveGuidsOnOtherTables(
            oid,
            table,
            applicationReceivedOrders
        )
        // Guids still active with positive quantity anywhere in this order, by the same helper.
        val smGuidsSameOrder = StandardViewOrderMerge.activePositiveGuidsForOrder(
            completedSelection.orderId,
            applicationReceivedOrders
        )
        // Active guid set taken from the union list when one is given, else from the snapshot
        // before completion, else empty.
        val smGuidsFromUnion = when {
            !ordersForActiveGuidUnion.isNullOrEmpty() ->
                StandardViewOrderMerge.activePositiveGuidSet(ordersForActiveGuidUnion)
            originalOrderSnapshot != null ->
                StandardViewOrderMerge.activePositiveGuidSet(listOf(originalOrderSnapshot))
            else -> emptySet()
        }
        // Guids of the selection whose active quantity at this order and table is now at most
        // 0.0001, meaning fully consumed here. They keep their tombstones even if another source
        // still lists them.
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
        // Guids still active somewhere, minus those fully consumed here, lose their tombstones so
        // they show again. For example, union {a,b}, other tables {c}, same order {} and zeroed
        // {a} give {b,c}.
        val guidsClearedOnBackplate = smGuidsFromUnion + otherTableGuids + smGuidsSameOrder -
                guidsFromSelectionZeroedByBack
        if (guidsClearedOnBackplate.isNotEmpty()) {
            clearCompletedContentGuids(guidsClearedOnBackplate)
        }
        // Guids of the selection that appear in none of the three active sets get a tombstone
        // below.
        val stillUnprocessed = completedSelection.content
            ?.mapNotNull { c -> c.guid?.takeIf { it.isNotEmpty() } }
            ?.filter { guid ->
                guid !in smGuidsFromUnion &&
                    guid !in otherTableGuids &&
                    guid !in smGuidsSameOrder
            }
            ?: emptyList()

        // Skipped when every guid of the selection is still active somewhere.
        if (stillUnprocessed.isNotEmpty()) {
            markContentGuidsAsCompleted(stillUnprocessed)
        }
    }

    /**
     * Every matching identifier, as extractAllMatchingIdentifiers defines it, across active and
     * archived orders. The set keeps first-seen order.
     */
    internal fun identifiersStillHeldLocally(): Set<String> {
        return (_receivedOrders.value + _archivedOrders.value)
            .flatMapTo(linkedSetOf()) { it.content.extractAllMatchingIdentifiers() }
    }

    /**
     * Records that the given lines finished a stage, keyed by each line's stage identities (guid
     * parts, or the item key with its id).
     */
    fun markStageContentAsCompleted(
        orderId: Int,
        tableNumber: Int,
        productionAreaId: Int,
        productionStageId: Int,
        completedLines: Collection<MobileKitchenOrderContent>,
        eventSequenceId: Int = 0
    ) {
        // The completed lines are flattened into distinct stage identities before recording, so a
        // compound guid line records each part.
        markStageIdentitiesAsCompleted(
            orderId = orderId,
            tableNumber = tableNumber,
            productionAreaId = productionAreaId,
            productionStageId = productionStageId,
            completedIdentities = completedLines.flatMap { stageIdentityParts(it) }.toSet(),
            eventSequenceId = eventSequenceId
        )
    }

    /**
     * Writes one CompletedStageContent per identity under stageContentKey for the given order,
     * table, area and stage, then persists.
     */
    private fun markStageIdentitiesAsCompleted(
        orderId: Int,
        tableNumber: Int,
        productionAreaId: Int,
        productionStageId: Int,
        completedIdentities: Collection<String>,
        eventSequenceId: Int = 0
    ) {
        // Stage 0 means no stage, so there is nothing to record.
        if (productionStageId == 0) return

        val validIdentities = completedIdentities.filter { it.isNotEmpty() }.toSet()
        // An input made only of empty identities leaves the state and the storage untouched.
        if (validIdentities.isEmpty()) return

        // Every identity gets the same entry holding the event sequence id, and
        // shouldIgnoreCompletedStageReplay later compares incoming sequence ids with it.
        // Persisting inside the lock keeps the saved snapshot in step with the maps.
        synchronized(stageSyncStateLock) {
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

    /**
     * Ledger quantity for one guid of an order and table, or 0 for an empty guid or a missing
     * entry.
     */
    fun completedQuantityForGuid(orderId: Int, tableNumber: Int, guid: String): Double {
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
        // Empty and repeated guids are removed, so each ledger key is examined once.
        val validGuids = guids.filter { it.isNotEmpty() }.distinct()
        if (validGuids.isEmpty()) return

        // Changes are gathered under the lock, then persisted and logged after it is released.
        // Persisting takes the lock again only to copy the map.
        val changes = mutableListOf<Triple<String, Double, Double>>()
        synchronized(completedQuantityLedgerLock) {
            validGuids.forEach { guid ->
                val archivedQuantity = archivedQuantityForGuid(orderId, tableNumber, guid)
                // A guid with no archived quantity leaves its ledger entry as it is.
                if (archivedQuantity <= 0.0001) return@forEach
                val key = ledgerKey(orderId, tableNumber, guid)
                val previousQuantity = completedQuantityLedger[key] ?: 0.0
                // Skipped when the ledger already holds at least the archived amount. For example,
                // ledger 3 with archive 2 stays 3, and ledger 1 with archive 2 becomes 2.
                if (previousQuantity + 0.0001 >= archivedQuantity) return@forEach
                // Removing before putting moves the key to the end of the LinkedHashMap, so
                // eviction treats it as the newest entry.
                completedQuantityLedger.remove(key)
                completedQuantityLedger[key] = archivedQuantity
                // Keeps the ledger at 2,000 entries at most by dropping the keys inserted
                // earliest.
                evictOldestLedgerEntries()
                changes += Triple(guid, previousQuantity, archivedQuantity)
            }
        }
        // Nothing is written to storage when no entry rose.
        if (changes.isEmpty()) return
        persistCompletedQuantityLedger()
        changes.forEach { (guid, previousQuantity, currentQuantity) ->
            OrderLifecycleLog.ledger(
                source = source,
                operation = OrderLifecycleLog.LedgerOperation.INCREMENT,
                contentGuid = guid,
                previousQuantity = previousQuantity,
                resultingQuantity = currentQuantity,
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
        // Empty guids and quantities at or below 0.0001 are ignored before the lock is taken.
        val validQuantities = quantitiesByGuid.filter { (guid, quantity) ->
            guid.isNotEmpty() && quantity > 0.0001
        }
        if (validQuantities.isEmpty()) return
        val changes = mutableListOf<Triple<String, Double, Double>>()
        synchronized(completedQuantityLedgerLock) {
            validQuantities.forEach { (guid, quantityToRemove) ->
                val key = ledgerKey(orderId, tableNumber, guid)
                // A guid with no ledger entry is skipped and not logged.
                val previousQuantity = completedQuantityLedger[key] ?: return@forEach
                // For example, ledger 3 minus 1 gives 2. Minus 5 is held at 0, and the entry is
                // then removed instead of being stored as zero.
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
        // Persisted only when at least one entry changed.
        persistCompletedQuantityLedger()
        changes.forEach { (guid, previousQuantity, currentQuantity) ->
            OrderLifecycleLog.ledger(
                source = source,
                operation = OrderLifecycleLog.LedgerOperation.DECREMENT,
                contentGuid = guid,
                previousQuantity = previousQuantity,
                resultingQuantity = currentQuantity,
                reason = "explicit restore released produced quantity"
            )
        }
    }

    /**
     * Releases produced quantities on a restore. The archived copies lose them first and the
     * ledger second, both under the same guid keys.
     */
    suspend fun releaseProducedQuantities(
        orderId: Int,
        tableNumber: Int,
        quantitiesByGuid: Map<String, Double>,
        source: OrderLifecycleLog.Source
    ) {
        // Only non-empty guids with quantity above 0.0001 are passed on, so neither store sees a
        // zero request.
        val validQuantities = quantitiesByGuid.filter { (guid, quantity) ->
            guid.isNotEmpty() && quantity > 0.0001
        }
        if (validQuantities.isEmpty()) return
        // The archive is reduced before the ledger. Its keys are archive accounting keys, so a
        // compound guid given whole matches only a line with that exact guid.
        reduceArchivedProducedQuantities(orderId, tableNumber, validQuantities)
        reduceCompletedQuantityLedger(orderId, tableNumber, validQuantities, source)
    }

    /**
     * Subtracts the given quantities, keyed by archive accounting key, from the archived copies of
     * the order. Lines left without quantity are dropped, and so are orders whose content is gone.
     */
    private suspend fun reduceArchivedProducedQuantities(
        orderId: Int,
        tableNumber: Int,
        quantitiesByGuid: Map<String, Double>
    ) {
        // remaining is created inside the lambda, so a retried update starts again from the full
        // request instead of a partly spent copy.
        _archivedOrders.update { archive ->
            val remaining = quantitiesByGuid.toMutableMap()
            archive.mapNotNull { order ->
                if (order.orderId != orderId || order.tableNumber != tableNumber || order.status != 1) {
                    return@mapNotNull order
                }
                val hadContent = !order.content.isNullOrEmpty()
                // Matching lines are reduced in archive order until the remainder for their key is
                // spent. For example, a request of 3 across lines of 2 and 2 leaves them at 0 and
                // 1.
                val retained = order.content.orEmpty().mapNotNull content@{ line ->
                    val guid = archiveAccountingKeyOf(line)
                        ?: return@content line.clone()
                    // A line whose key was not requested is kept as a clone.
                    val remainingForGuid = remaining[guid] ?: return@content line.clone()
                    // Once the remainder for a key is spent, later lines with that key are kept
                    // whole.
                    if (remainingForGuid <= 0.0001) return@content line.clone()
                    // The reduction is capped at the line's own quantity, and the rest carries
                    // over to later lines with the same key.
                    val reduction = minOf(remainingForGuid, line.quantity)
                    remaining[guid] = remainingForGuid - reduction
                    val retainedQuantity = line.quantity - reduction
                    // A line reduced to 0.0001 or less is dropped.
                    if (retainedQuantity <= 0.0001) null else line.clone().apply {
                        quantity = retainedQuantity
                    }
                }
                when {
                    // An order that had lines but lost all of them is removed. One that had no
                    // lines to begin with is kept as a clone.
                    hadContent && retained.isEmpty() -> null
                    else -> order.clone().apply {
                        content = ArrayList(retained)
                    }
                }
            }
        }
        // Saves the list published by the update above.
        saveArchivedOrders()
    }

    private fun clearCompletedQuantityLedger(
        orderId: Int,
        tableNumber: Int,
        guids: Collection<String>,
        source: OrderLifecycleLog.Source
    ) {
        // Empty and repeated guids are removed before the lock is taken.
        val guidSet = guids.filter { it.isNotEmpty() }.distinct()
        if (guidSet.isEmpty()) return
        // Pairs of guid and removed quantity, logged as CLEAR operations once the lock is
        // released.
        val cleared = mutableListOf<Pair<String, Double>>()
        synchronized(completedQuantityLedgerLock) {
            // The whole entry goes for each guid, whatever its quantity, because a reopen makes
            // every produced unit live again.
            guidSet.forEach { guid ->
                completedQuantityLedger.remove(ledgerKey(orderId, tableNumber, guid))?.let {
                    cleared.add(guid to it)
                }
            }
        }
        if (cleared.isEmpty()) return
        // Persisted only when something was removed.
        persistCompletedQuantityLedger()
        cleared.forEach { (guid, quantity) ->
            OrderLifecycleLog.ledger(
                source = source,
                operation = OrderLifecycleLog.LedgerOperation.CLEAR,
                contentGuid = guid,
                previousQuantity = quantity,
                resultingQuantity = 0.0,
                reason = "explicit reactivation reopened every produced unit"
            )
        }
    }

    /**
     * For example, order 12, table 3 and guid "g1" give "12|3|g1". The prefix form "12|3|" is not
     * used to clear the ledger.
     */
    private fun ledgerKey(orderId: Int, tableNumber: Int, guid: String): String =
        "$orderId|$tableNumber|$guid"

    /**
     * Called only while completedQuantityLedgerLock is held. It removes first-inserted keys until
     * at most 2,000 remain.
     */
    private fun evictOldestLedgerEntries() {
        while (completedQuantityLedger.size > 2_000) {
            val oldest = completedQuantityLedger.keys.first()
            completedQuantityLedger.remove(oldest)
        }
    }

    /**
     * Copies the ledger under the lock and hands the copy to the repository outside it, so the
     * save never sees a map being changed.
     */
    private fun persistCompletedQuantityLedger() {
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
        // Sums the status-1 archived quantities per sole guid part, then subtracts what will stay
        // archived. For example, archived 5 with 2 remaining gives 3 restored. A guid whose
        // difference is at most 0.0001 is left out.
        val originalByGuid = _archivedOrders.value
            .filter { order ->
                order.orderId == archivedOrderId &&
                    order.tableNumber == archivedTableNumber &&
                    order.status == 1
            }
            .flatMap { it.content.orEmpty() }
            .quantitiesBySoleGuid()
        // With no status-1 archived copy there is nothing to release.
        if (originalByGuid.isEmpty()) return emptyMap()
        val remainingByGuid = remainingArchivedContent.quantitiesBySoleGuid()
        // A guid missing from the remaining content counts as fully restored.
        return originalByGuid.mapNotNull { (guid, originalQuantity) ->
            val restored = originalQuantity - (remainingByGuid[guid] ?: 0.0)
            if (restored > 0.0001) guid to restored else null
        }.toMap()
    }

    /**
     * Keyed by sole guid part, so a line with no guid part or several parts is skipped.
     */
    private fun List<MobileKitchenOrderContent>.quantitiesBySoleGuid(): Map<String, Double> =
        quantitiesKeyedBy { soleGuidPartOf(it) }

    /**
     * Keyed by archive accounting key, which also accepts a compound guid whole when the line has
     * no single part.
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
    internal fun soleGuidPartOf(line: MobileKitchenOrderContent): String? =
        OrderCompletionRules.guidPartsOf(line).singleOrNull()

    /** Key used for archive accounting: the sole guid part, else the line's own non-empty guid. */
    internal fun archiveAccountingKeyOf(line: MobileKitchenOrderContent): String? =
        soleGuidPartOf(line) ?: line.guid?.takeIf { it.isNotEmpty() }

    /** Whether every guid is empty or known as completed, in the cache or in the repository. */
    fun areAllGuidsCompleted(guids: Collection<String>): Boolean {
        // An empty collection never counts as completed, so a caller holding no guids falls back
        // to other checks.
        if (guids.isEmpty()) return false
        // Expired tombstones are pruned first, so the five-minute cache answers only for live
        // entries.
        cleanExpiredGuidCache()
        // An empty guid counts as completed. The repository is asked one guid at a time, only when
        // the cache misses.
        return guids.all { guid ->
            guid.isEmpty() || completedContentGuids.containsKey(guid) ||
                completedOrderRepository.areAllContentGuidsCompleted(listOf(guid))
        }
    }

    /** Whether any non-empty guid is in the completed cache, otherwise asks the repository. */
    fun isAnyGuidCompleted(guids: Collection<String>): Boolean {
        // Pruned first, like areAllGuidsCompleted.
        cleanExpiredGuidCache()
        // A cache hit avoids calling the repository, which is asked about the whole collection
        // otherwise.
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
        // Prunes expired entries and then empties the whole local cache. Repository tombstones are
        // not touched.
        cleanExpiredGuidCache()
        completedContentGuids.clear()
    }

    /**
     * Drops whole-order and guid-suffixed completion marks older than 120,000 ms, which is two
     * minutes.
     */
    private fun cleanExpiredCompletedCache() {
        val now = System.currentTimeMillis()
        // removeAll on the live entry view removes directly from the ConcurrentHashMap.
        recentlyCompletedOrders.entries.removeAll { now - it.value > 120_000L }
    }

    /**
     * Drops local guid tombstones older than 300,000 ms, which is five minutes. The repository's
     * own tombstones remain.
     */
    private fun cleanExpiredGuidCache() {
        val now = System.currentTimeMillis()
        completedContentGuids.entries.removeAll { now - it.value > 300_000L }
    }

    /**
     * Saves both stage maps as plain values: the event sequence id per completed key and the
     * quantity per pending key.
     */
    private fun persistStageSyncState() {
        completedOrderRepository.saveStageSyncState(
            completedStageEventSequences = completedStageContentKeys.mapValues { it.value.eventSequenceId },
            pendingInboundStageQuantities = pendingInboundStageQuantities.mapValues { it.value.quantity }
        )
    }

    /** Clears the stage sync state whose keys belong to the order. */
    private fun clearStageSyncStateForOrder(orderId: Int, tableNumber: Int) {
        // Stage keys start with "orderId|table|", for example "12|3|". Everything of that order
        // and table goes, across areas, stages and identities. The trailing pipe keeps table 30
        // out when the table is 3.
        val prefix = "$orderId|$tableNumber|"
        val matchesOrder: (String) -> Boolean = { key -> key.startsWith(prefix) }
        clearStageSyncStateMatching(matchesOrder)
    }

    /**
     * Used by the clear-all paths. It skips the persist when both maps are already empty.
     */
    private fun clearAllStageSyncState() {
        synchronized(stageSyncStateLock) {
            if (completedStageContentKeys.isEmpty() && pendingInboundStageQuantities.isEmpty()) return
            completedStageContentKeys.clear()
            pendingInboundStageQuantities.clear()
            persistStageSyncState()
        }
    }

    /**
     * Removes stage entries of one order and table whose identity is one of these guids. For
     * example, the prefix is "12|3|" and the suffix "|guid:g1".
     */
    private fun clearStageSyncStateForGuids(orderId: Int, tableNumber: Int, guids: Collection<String>) {
        val identities = stageGuidIdentities(guids)
        // No usable guid means there is nothing to match, so neither map is scanned.
        if (identities.isEmpty()) return
        val prefix = "$orderId|$tableNumber|"
        val matchesGuids: (String) -> Boolean = { key ->
            key.startsWith(prefix) && identities.any { identity -> key.endsWith("|$identity") }
        }
        clearStageSyncStateMatching(matchesGuids)
    }

    /**
     * Same match without the order prefix, so entries of every order and table whose identity is
     * one of these guids are removed.
     */
    private fun clearStageSyncStateForGuids(guids: Collection<String>) {
        val identities = stageGuidIdentities(guids)
        if (identities.isEmpty()) return
        clearStageSyncStateMatching { key -> identities.any { identity -> key.endsWith("|$identity") } }
    }

    /**
     * Splits compound guids on ';' and prefixes each trimmed part with "guid:", the form
     * stageIdentityParts produces. For example, "a; b" gives guid:a and guid:b.
     */
    private fun stageGuidIdentities(guids: Collection<String>): Set<String> =
        guids.flatMap { it.split(';') }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapTo(linkedSetOf()) { "guid:$it" }

    /** Removes the matching keys from both maps and persists when anything was removed. */
    private fun clearStageSyncStateMatching(matches: (String) -> Boolean) {
        // Both key lists are collected before any removal, and the state is persisted only when
        // something was removed.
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

    /**
     * Adds the amount a reduced source lost to the pending inbound quantity per guid at that
     * source's area and stage. When the matching stage split arrives,
     * consumePendingInboundStageDelta finds it and the same amount is not subtracted from the
     * source again.
     */
    private fun recordPendingInboundStageReduction(
        source: MobileKitchenOrder,
        reducedQuantitiesByGuid: Map<String, Double>
    ) {
        // Nothing is recorded or persisted for an empty map.
        if (reducedQuantitiesByGuid.isEmpty()) return
        synchronized(stageSyncStateLock) {
            reducedQuantitiesByGuid.forEach { (guid, quantity) ->
                if (quantity <= 0.0001) return@forEach
                // The key uses the source order's own area and stage, so the pending amount is
                // found again only for that source.
                val key = stageContentKey(
                    orderId = source.orderId,
                    tableNumber = source.tableNumber,
                    productionAreaId = source.kdProductionAreaId,
                    productionStageId = source.kdProductionStageId,
                    identity = guid
                )
                // Amounts accumulate. For example, 1 followed by 2 gives 3.
                val previous = pendingInboundStageQuantities[key]?.quantity ?: 0.0
                pendingInboundStageQuantities[key] =
                    PendingInboundStageQuantity(previous + quantity)
            }
            // Persisted once per call, inside the lock.
            persistStageSyncState()
        }
    }

    /**
     * Consumes the pending inbound quantities for [source] only when every GUID's delta is
     * fully covered; otherwise leaves them untouched and returns false.
     */
    private fun consumePendingInboundStageDelta(
        source: MobileKitchenOrder,
        deltaQuantitiesByGuid: Map<String, Double>
    ): Boolean {
        // An empty delta is never covered.
        if (deltaQuantitiesByGuid.isEmpty()) return false
        return synchronized(stageSyncStateLock) {
            // Keys are built once per guid, so the check and the consumption below read the same
            // entries.
            val keysByGuid = deltaQuantitiesByGuid.mapValues { (guid, _) ->
                stageContentKey(
                    source.orderId,
                    source.tableNumber,
                    source.kdProductionAreaId,
                    source.kdProductionStageId,
                    guid
                )
            }
            // All or nothing: one guid without enough pending quantity leaves the map untouched.
            // For example, pending {a:2, b:0} with delta {a:1, b:1} returns false.
            val covered = deltaQuantitiesByGuid.all { (guid, quantity) ->
                (pendingInboundStageQuantities[keysByGuid.getValue(guid)]?.quantity ?: 0.0) + 0.0001 >= quantity
            }
            // The early return leaves the synchronized block without persisting.
            if (!covered) return@synchronized false

            // Each covered guid is reduced by its delta. An entry left at 0.0001 or less is
            // removed, for example pending 2 minus delta 2.
            deltaQuantitiesByGuid.forEach { (guid, quantity) ->
                val key = keysByGuid.getValue(guid)
                val remaining = (pendingInboundStageQuantities[key]?.quantity ?: 0.0) - quantity
                if (remaining > 0.0001) {
                    pendingInboundStageQuantities[key] = PendingInboundStageQuantity(remaining)
                } else {
                    pendingInboundStageQuantities.remove(key)
                }
            }
            // The state is persisted only after a successful consumption.
            persistStageSyncState()
            true
        }
    }

    /**
     * Read-only form of the coverage check in consumePendingInboundStageDelta. It consumes
     * nothing, so resolvers can ask before they decide.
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
        // Both sides are reduced to stage quantities per identity, so a compound guid line is
        // split evenly between its parts.
        val existingQuantities = existingContent.stageQuantitiesByGuid()
        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        val reduced = LinkedHashMap<String, Double>()
        // For example, existing {a:5, b:1} with incoming {a:3} gives {a:2, b:1}. An identity that
        // the incoming content keeps or raises is left out.
        for ((guid, quantity) in existingQuantities) {
            val remaining = quantity - (incomingQuantities[guid] ?: 0.0)
            if (remaining > 0.0001) {
                reduced[guid] = remaining
            }
        }
        return reduced
    }

    /**
     * Loads both lists from local storage. It must run before anything else reads the flows, which
     * are empty until it does.
     */
    override suspend fun loadOrders() {
        val storedReceived = localDataSource.getReceivedOrders()
        // Status-1 orders are dropped from the stored active list, and storage is rewritten only
        // when that removed something.
        val loadedReceived = storedReceived
            .filter { it.status != 1 }
            .also { filteredOrders ->
                if (filteredOrders.size != storedReceived.size) {
                    localDataSource.saveReceivedOrders(filteredOrders)
                }
            }
        // Only the first 500 stored archived orders are kept.
        val loadedArchived = localDataSource.getArchivedOrders()
            .let { if (it.size > 500) it.take(500) else it }
        // Persisted cook assignments are applied to the loaded orders in place, then entries that
        // match no loaded order are pruned from the store.
        val cookMetadata = responsibleCookLocalStore.loadAll()
        hydrateResponsibleCook(loadedReceived, cookMetadata)
        hydrateResponsibleCook(loadedArchived, cookMetadata)
        retainLiveCookMetadata(loadedReceived, loadedArchived)

        // The active list is published and indexed before the sanitizing and protection steps
        // below, because those read _receivedOrders.value.
        _receivedOrders.value = loadedReceived
        rebuildIndices(loadedReceived)
        _archivedOrders.value = loadedArchived
        // Removes completed lines from the loaded status-2 cards and drops the cards left empty.
        sanitizeLoadedTransferCards()

        // Reads the sanitized list, so only the surviving status-2 cards with a source table are
        // registered as protected again.
        restoreTransferProtections(_receivedOrders.value)
        // Runs last, on the final list, so badges are migrated and pruned against the cards that
        // really remain.
        reconcileDirectModeBadges(_receivedOrders.value)
    }

    /**
     * Migrates the order/table badge key to the direct-mode key when only one card remains for
     * that order/table, then prunes badge keys that no loaded order backs anymore.
     */
    private fun reconcileDirectModeBadges(loadedOrders: List<MobileKitchenOrder>) {
        // A lone card for an order and table takes over badges stored under the shared
        // "orderId_table" key.
        val ordersByMixedKey = loadedOrders.groupBy { "${it.orderId}_${it.tableNumber}" }
        ordersByMixedKey.forEach { (mixedKey, ordersForKey) ->
            if (ordersForKey.size == 1) {
                val directKey = ordersForKey.first().buildDirectModeBadgeKey()
                directAnulationBadgeRepository.migrateKey(mixedKey, directKey)
            }
        }

        // Both key forms of every loaded order are kept, and every other badge key is pruned.
        val currentDirectKeys = loadedOrders
            .flatMap { order ->
                listOf(
                    "${order.orderId}_${order.tableNumber}",
                    order.buildDirectModeBadgeKey()
                )
            }
            .toSet()
        directAnulationBadgeRepository.pruneStaleKeys(currentDirectKeys)
    }

    /**
     * Answers from the unique-key index, not the list, so it is only as current as the last index
     * update.
     */
    override fun containsOrderKey(orderKey: String): Boolean = orderByIdAndTableIndex.containsKey(orderKey)

    override suspend fun reapplyPrinterFilter(allowedPrinters: List<Boolean>) {
        _receivedOrders.update { current -> current.toList() }
    }

    /**
     * Registers protection again for each status-2 card with a source table, using the card's own
     * table as the destination.
     */
    private fun restoreTransferProtections(orders: List<MobileKitchenOrder>) {
        orders
            .filter { it.status == 2 && it.sourceTable != 0 }
            .forEach { order ->
                ProcessIncomingOrderUseCase.recordTransferCardCreation(
                    orderId = order.orderId,
                    sourceTable = order.sourceTable,
                    destTable = order.tableNumber
                )
            }
    }

    /**
     * Adds an order unless its unique key is already indexed. The list and both indices are
     * updated together inside the lambda.
     */
    override suspend fun addOrder(order: MobileKitchenOrder) {
        _receivedOrders.update { current ->
            val orderKey = order.buildUniqueKey()
            // The check and the insert read the index, so a key just added by another path is not
            // added a second time.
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
        // Storage is written even when the key existed and nothing changed.
        saveReceivedOrders()
    }

    override suspend fun addOrderWithPriority(order: MobileKitchenOrder, hasPriority: Boolean) {
        // Lets an incoming cancellation take the stage of a matching active order before it is
        // placed.
        order.alignCancellationStageFromMatchingActiveOrder(_receivedOrders.value)
        _receivedOrders.update { current ->
            var currentList = current

            // Guids of the incoming content, used to choose the status-2 card this update should
            // replace.
            val incomingGuids = order.content.extractGuids()
            // Only a non-transfer update can replace a status-2 card of the same order and table.
            val matchingTransfer = if (!order.isTransfer()) {
                findMatchingTransferForPendingUpdate(currentList, order, incomingGuids)
            } else {
                null
            }
            // When a card is replaced, the result is published at once and none of the checks
            // below run.
            replaceTransferWithPendingIfMatched(currentList, order, matchingTransfer)?.let {
                currentList = it
                return@update currentList
            }

            // The unique key decides whether an existing card absorbs this order or a new card is
            // added.
            val orderUniqueKey = order.buildUniqueKey()

            // Fast path via dictionary
            val existingOrder = orderByIdAndTableIndex[orderUniqueKey]

            if (existingOrder != null) {
                // A card with no content takes the incoming lines and keeps its own header. Other
                // cases fall through to the skip checks.
                if (existingOrder.content.isNullOrEmpty() && !order.content.isNullOrEmpty()) {
                    // Re-enviar conteúdo se estava vazio
                    val refilled = existingOrder.cloneWithoutContent().apply {
                        content = ArrayList(order.content!!.map { it.clone() })
                    }
                    // The refilled clone takes the place of the empty card, matched by identity.
                    currentList = currentList.map { if (it === existingOrder) refilled else it }
                    rebuildIndices(currentList)
                    return@update currentList
                }
            }

            // A non-transfer order never adds a second card under an existing key. A transfer is
            // skipped only when it duplicates an existing status-2 card.
            if (shouldSkipExistingOrder(existingOrder, order)) {
                return@update currentList
            }

            // A non-transfer whose guids equal those of a status-0 card of the same order and
            // table is skipped, even under a different unique key.
            if (shouldSkipDuplicateGuids(order, currentList)) {
                return@update currentList
            }

            // Inserts the order at the front or the back depending on priority, and updates the
            // indices inside the same lambda.
            currentList = addOrderToCollection(order, orderUniqueKey, hasPriority, currentList)
            currentList
        }

        // Saved whether or not the list changed.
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
        // Candidate status-2 cards with a source table for the same order and table.
        val transfers = currentOrders.filter {
            it.orderId == order.orderId &&
                it.tableNumber == order.tableNumber &&
                it.status == 2 &&
                it.sourceTable != 0
        }
        if (transfers.isEmpty()) return null
        // Without incoming guids only a single candidate can be chosen, since overlap cannot tell
        // several apart.
        if (incomingGuids.isEmpty()) return if (transfers.size == 1) transfers.first() else null
        return transfers
            .map { transfer ->
                val transferGuids = transfer.content.extractGuids()
                // A candidate sharing no guid is excluded. Among the rest the largest overlap
                // wins, and on a tie the earlier card.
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
        // Null tells the caller to continue with normal insertion.
        if (matchingTransfer == null) return null
        // A protected status-2 card is not replaced, so the caller goes on to the normal checks.
        if (ProcessIncomingOrderUseCase.isTransferCardProtected(
                orderId = matchingTransfer.orderId,
                sourceTable = matchingTransfer.sourceTable,
                destTable = matchingTransfer.tableNumber
            )
        ) {
            return null
        }

        // Show the update as a pending card in the transfer card's place, keeping its timing.
        val pendingUpdate = incomingOrder.clone().apply {
            // The copy becomes a plain pending card, status 0 and no source table, and keeps the
            // replaced card's received and delivery times.
            status = 0
            sourceTable = 0
            timeReceived = matchingTransfer.timeReceived
            deliveryRequestedTime = matchingTransfer.deliveryRequestedTime
        }
        // The card is replaced by identity, so the new card keeps the replaced card's position in
        // the list.
        val updated = currentOrders.map { if (it === matchingTransfer) pendingUpdate else it }
        // The indices are rebuilt here because the caller publishes this list without rebuilding.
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
        // Nothing exists under the key, so the order may be added.
        if (existingOrder == null) return false
        if (!newOrder.isTransfer()) return true
        // Only an existing status-2 card with mostly the same guids blocks an incoming transfer.
        return existingOrder.status == 2 &&
            transferHasSameItems(existingOrder, newOrder)
    }

    private fun shouldSkipDuplicateGuids(order: MobileKitchenOrder, currentOrders: List<MobileKitchenOrder>): Boolean {
        // Transfers are never skipped by this check.
        if (order.isTransfer()) return false
        val incomingGuids = order.content.extractGuids()
        if (incomingGuids.isEmpty()) return false
        // Any status-0 card of the same order and table with exactly the incoming guids makes the
        // order a duplicate.
        return currentOrders.any {
            it.orderId == order.orderId &&
                it.tableNumber == order.tableNumber &&
                it.status == 0 &&
                it.content.hasSameGuids(incomingGuids)
        }
    }

    /**
     * Adds the order and updates the indices in place instead of rebuilding them.
     */
    private fun addOrderToCollection(
        order: MobileKitchenOrder,
        orderKey: String,
        hasPriority: Boolean,
        currentOrders: List<MobileKitchenOrder>
    ): List<MobileKitchenOrder> {
        val updatedOrders = currentOrders.toMutableList()
        // A priority order goes to the front of the list, any other to the end.
        if (hasPriority) updatedOrders.add(0, order) else updatedOrders.add(order)
        orderByIdIndex.getOrPut(order.orderId) { mutableListOf() }.add(order)
        orderByIdAndTableIndex[orderKey] = order
        return updatedOrders
    }

    private fun transferHasSameItems(existingOrder: MobileKitchenOrder, newOrder: MobileKitchenOrder): Boolean {
        val existingGuids = existingOrder.content.extractGuids()
        val newGuids = newOrder.content.extractGuids()
        // A side with no guids can never count as the same items.
        if (existingGuids.isEmpty() || newGuids.isEmpty()) return false
        val commonGuids = existingGuids.intersect(newGuids)
        val totalUnique = (existingGuids + newGuids).size
        // More than half of the combined distinct guids must be shared. For example, {a,b,c} and
        // {a,b,d} share 2 of 4 and 2 > 2 is false, while {a,b} and {a,b,c} share 2 of 3 and 2 > 1
        // is true.
        return commonGuids.size > (totalUnique / 2)
    }

    /**
     * Removes every card with this id from every table, then clears the badges of each affected
     * table and all cook metadata for the id.
     */
    override suspend fun removeOrder(orderId: Int) {
        // Filled from the index inside the lambda and used for badge clearing after the update has
        // settled.
        val affectedTables = mutableSetOf<Int>()
        _receivedOrders.update { currentOrders ->
            orderByIdIndex[orderId]?.forEach { order ->
                orderByIdAndTableIndex.remove(order.buildUniqueKey())
                affectedTables.add(order.tableNumber)
            }
            orderByIdIndex.remove(orderId)
            // The filter over the list, not the index, decides what leaves the published list.
            currentOrders.filter { it.orderId != orderId }
        }
        affectedTables.forEach { tableNumber ->
            directAnulationBadgeRepository.clearAllFor(orderId, tableNumber)
        }
        responsibleCookLocalStore.removeAllForOrderId(orderId)
        saveReceivedOrders()
    }

    /**
     * Removes only the first card of the order at the table that has no source table, so a
     * status-2 card with a source table survives.
     */
    suspend fun removeOrderFromTable(orderId: Int, tableNumber: Int) {
        var removedBadgeKey: String? = null
        _receivedOrders.update { currentOrders ->
            removedBadgeKey = null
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
                // The index entry for the orderId is dropped once its list is empty.
                if (orderByIdIndex[orderId]?.isEmpty() == true) orderByIdIndex.remove(orderId)
                removedBadgeKey = sourceOrder.buildDirectModeBadgeKey()
                currentOrders.filterNot { it === sourceOrder }
            }
        }
        // The badge is cleared only after the update has settled, for the card actually removed.
        removedBadgeKey?.let { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
    }

    /**
     * Same as removeOrderFromTable, but removes the first card of the order and table whatever its
     * source table.
     */
    suspend fun removeAnyOrderFromTable(orderId: Int, tableNumber: Int) {
        var removedBadgeKey: String? = null
        _receivedOrders.update { currentOrders ->
            removedBadgeKey = null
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

    /**
     * Removes the card holding exactly these guids. A completing removal also records stage and
     * guid completion and absorbs orphaned cancellations. An empty guid set does nothing.
     */
    suspend fun removeSpecificOrderByGuids(
        orderId: Int,
        tableNumber: Int,
        contentGuids: Set<String>,
        markAsCompleted: Boolean = false,
        stageId: Int = 0
    ) {
        if (contentGuids.isEmpty()) return
        // A plain removal does not take the completion mutex.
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

        // A completing removal runs under the same mutex as applyLocalCompletion, so the two
        // cannot interleave.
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
        // Captured before the removal, so absorbCancellationsLeftByCompletion can tell which
        // cancellation-only lines already existed.
        val cancellationOnlyLineIds = if (markAsCompleted) {
            cancellationOnlyLineIds(orderId, tableNumber)
        } else {
            emptySet()
        }
        var removedBadgeKey: String? = null
        var removalCompletion = StageCompletionAfterRemoval()
        // Tells a blocked removal apart from a missing match. Only a missing match falls back to
        // completing content inside a larger card.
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
                completedStageId = stageId
            )
            // The outcomes are copied out of the lambda for use after the update.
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
                completedStageId = stageId
            )
        } else {
            removalCompletion
        }

        // When the removal or the fallback produced a card, its lines are recorded as completed
        // for that card's stage. A card at stage 0 uses the requested stageId instead.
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

        // Tombstones are written only for guids no longer active in any other non-status-2 card of
        // the order.
        if (stageCompletion.completedGuids.isNotEmpty()) {
            markContentGuidsAsCompleted(stageCompletion.completedGuids)
        }
        // Cancellation-only cards left with nothing to cancel are removed and their guids
        // tombstoned.
        if (markAsCompleted) {
            absorbCancellationsLeftByCompletion(orderId, tableNumber, cancellationOnlyLineIds)
        }
        // The removed card's badge is cleared after the list has been published.
        removedBadgeKey?.let { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
    }

    /**
     * Marks as completed the cancellation lines that are absorbed as orphans after a completion.
     */
    private suspend fun absorbCancellationsLeftByCompletion(orderId: Int, tableNumber: Int, preExistingIds: Set<Int>) {
        // Orphaned lines are cancellation lines of cards with no positive line that did not exist
        // before the completion and appear only once no product line of the order and table is
        // active.
        val absorbedNow = absorbOrphanedCancellations(orderId, tableNumber, preExistingIds)
        val absorbedGuids = absorbedNow.mapNotNull { it.guid }.filter { it.isNotEmpty() }
        // Guids of the absorbed lines get tombstones, so the same cancellations are not shown
        // again.
        if (absorbedGuids.isNotEmpty()) {
            markContentGuidsAsCompleted(absorbedGuids)
        }
    }

    private fun removeExactGuidFragmentFromOrders(
        currentOrders: List<MobileKitchenOrder>,
        orderId: Int,
        tableNumber: Int,
        contentGuids: Set<String>,
        markAsCompleted: Boolean,
        completedStageId: Int
    ): ExactGuidFragmentRemovalResult {
        // Candidates are the cards of this order and table that hold exactly the requested guid
        // set.
        val matches = currentOrders.filter { order ->
            order.orderId == orderId &&
                order.tableNumber == tableNumber &&
                order.content.hasSameGuids(contentGuids)
        }
        // The card at the completed stage is preferred, a stage id of 0 accepts any card, and
        // otherwise the first exact match is used.
        val target = matches.firstOrNull { completedStageId == 0 || it.kdProductionStageId == completedStageId }
            ?: matches.firstOrNull()
            ?: return ExactGuidFragmentRemovalResult(
                currentOrders,
                ExactFragmentRemoval.NO_MATCH,
                StageCompletionAfterRemoval(),
                null
            )

        // Guarda para não apagar um cartão transferido que esteja protegido.
        if (target.status == 2 &&
            ProcessIncomingOrderUseCase.isTransferCardProtected(
                target.orderId,
                target.sourceTable,
                target.tableNumber
            )
        ) {
            // Preservar o cartão: não remover, não limpar o índice.
            return ExactGuidFragmentRemovalResult(
                currentOrders,
                ExactFragmentRemoval.BLOCKED,
                StageCompletionAfterRemoval(),
                null
            )
        }

        // Index entries are removed here because the caller publishes the filtered list without
        // rebuilding.
        orderByIdAndTableIndex.remove(target.buildUniqueKey())
        orderByIdIndex[orderId]?.remove(target)
        // The orderId entry is dropped once its list is empty.
        if (orderByIdIndex[orderId]?.isEmpty() == true) {
            orderByIdIndex.remove(orderId)
        }

        // The removed card is excluded by identity, and the stage completion is computed against
        // the cards that remain.
        return ExactGuidFragmentRemovalResult(
            currentOrders.filter { it !== target },
            ExactFragmentRemoval.REMOVED,
            stageCompletionAfterRemoval(target, currentOrders.filter { it !== target }, contentGuids, markAsCompleted),
            target.buildDirectModeBadgeKey()
        )
    }

    /**
     * Reduz as quantidades das linhas concluídas dentro de um cartão maior, sem remover o cartão.
     */
    private suspend fun completeContentInsideLargerFragment(
        orderId: Int,
        tableNumber: Int,
        contentGuids: Set<String>,
        completedStageId: Int
    ): StageCompletionAfterRemoval {
        // Reads the current list outside any update. The reduction itself happens later, through
        // removeCompletedContentQuantitiesFromAllOrders.
        val currentOrders = _receivedOrders.value
        // Non-status-2 cards of this order and table holding any of the guids.
        val matches = currentOrders.filter { order ->
            shouldProcessCompletedContent(order, orderId, contentGuids, skipTransfers = true, scopeTableNumber = tableNumber)
        }
        // The card at the completed stage is preferred, otherwise the first candidate.
        val target = matches.firstOrNull { completedStageId == 0 || it.kdProductionStageId == completedStageId }
            ?: matches.firstOrNull()
            ?: return StageCompletionAfterRemoval()

        // Lines that are active with positive quantity and carry one of the guids among their own
        // guid parts count as completed, whatever their status in other respects.
        val completedLines = target.content.orEmpty()
            .filter { line -> contentGuids.any { guid -> !shouldSkipCompletionCandidate(line, guid) } }
            .map { it.clone() }

        // Nothing to complete means no stage record and no tombstones.
        if (completedLines.isEmpty()) return StageCompletionAfterRemoval()

        // Limitar a redução à mesa, stage e área deste cartão.
        val scope = CompletionScope(
            tableNumber,
            target.kdProductionStageId.takeIf { it != 0 },
            target.kdProductionAreaId.takeIf { it != 0 },
            target.eventSequenceId
        )

        // The full quantities of those lines are removed across the order's cards within the
        // scope, with a compound line split evenly between its parts.
        removeCompletedContentQuantitiesFromAllOrders(
            orderId = orderId,
            completedLines = completedLines,
            skipTransfers = true,
            scope = scope
        )

        // Só os guids que deixaram de ter qualquer linha ativa com quantidade positiva contam
        // como concluídos.
        val activeGuids = activePositiveGuidsForOrder(_receivedOrders.value, orderId)
        // Guids still active elsewhere in the order are left out. For example, requested {a,b}
        // with b still active gives {a}.
        val completedGuids = contentGuids - activeGuids

        // The reported card is the target carrying only its completed lines, which is used for the
        // stage record.
        return StageCompletionAfterRemoval(
            target.clone().also { it.content = ArrayList(completedLines) },
            completedGuids
        )
    }

    // GUIDs que ainda têm linhas ativas com quantidade > 0 nas ordens com este orderId.
    private fun activePositiveGuidsForOrder(orders: List<MobileKitchenOrder>, orderId: Int): Set<String> =
        orders
            .asSequence()
            .filter { it.orderId == orderId && it.status != 2 }
            .flatMap { (it.content ?: emptyList()).asSequence() }
            .filter { it.quantity > 0 }
            .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
            .toSet()

    /**
     * Only a completing removal reports the removed card, together with the guids no longer active
     * in any other non-status-2 card of the order.
     */
    private fun stageCompletionAfterRemoval(
        removedOrder: MobileKitchenOrder,
        remainingOrders: List<MobileKitchenOrder>,
        contentGuids: Set<String>,
        markAsCompleted: Boolean
    ): StageCompletionAfterRemoval {
        if (!markAsCompleted) return StageCompletionAfterRemoval()
        // Cards at any table count, since the helper filters by orderId only.
        val activeGuids = activePositiveGuidsForOrder(remainingOrders, removedOrder.orderId)
        return StageCompletionAfterRemoval(removedOrder, contentGuids - activeGuids)
    }

    /**
     * For example, guid g, item key k, empty linkedToGuid, parent 0 and quantity -1.0 give
     * "g|k||0|-1.0".
     */
    private fun lineSignature(content: MobileKitchenOrderContent): String = listOf(
        content.guid.orEmpty(),
        content.itemKeyId.orEmpty(),
        content.linkedToGuid.orEmpty(),
        content.parentId.toString(),
        content.quantity.toString()
    ).joinToString("|")

    /**
     * Signatures are sorted so line order does not change the key. The quantity in each signature
     * gives a cancellation of a different amount its own entry.
     */
    fun pendingUserConfirmedRemovalKey(cancellationOrderId: Int, tableNumber: Int, sourceTable: Int, negativeLines: List<MobileKitchenOrderContent>): String {
        val sigs = negativeLines.map { lineSignature(it) }.sorted()
        return "$cancellationOrderId|$tableNumber|$sourceTable|${sigs.joinToString(";")}"
    }

    /**
     * Queues the negative lines of a cancellation until the operator confirms it. Returns true
     * when a negative line exists, whether it was newly queued or already queued, and false when
     * there is nothing to queue.
     */
    fun enqueuePendingUserConfirmedRemoval(
        cancellationOrderId: Int,
        tableNumber: Int,
        sourceTable: Int,
        cancellationContent: List<MobileKitchenOrderContent>
    ): Boolean {
        val negative = cancellationContent.filter { it.quantity < 0 }
        // Content with no negative line is not queued.
        if (negative.isEmpty()) return false
        val key = pendingUserConfirmedRemovalKey(cancellationOrderId, tableNumber, sourceTable, negative)
        if (pendingUserConfirmedRemovals.containsKey(key)) {
            // Already queued
            return true
        }
        // Stores the negative lines, through deepCopy, together with the table they apply to.
        pendingUserConfirmedRemovals[key] = PendingUserConfirmedRemoval(tableNumber, negative.map { it.deepCopy() })
        return true
    }

    /**
     * Forgets a queued cancellation, locating it by the same key that enqueue built.
     */
    fun removePendingUserConfirmedRemovalForKey(
        cancellationOrderId: Int,
        tableNumber: Int,
        sourceTable: Int,
        cancellationContent: List<MobileKitchenOrderContent>
    ) {
        // No negative lines means no key could have been queued.
        val negative = cancellationContent.filter { it.quantity < 0 }
        if (negative.isEmpty()) return
        val key = pendingUserConfirmedRemovalKey(cancellationOrderId, tableNumber, sourceTable, negative)
        pendingUserConfirmedRemovals.remove(key)
    }

    /**
     * Retries the queued cancellations through [acknowledgeCancellation] and drops each one
     * that it applied.
     */
    suspend fun tryApplyPendingUserConfirmedRemovals(alsoRemoveOriginal: Boolean = true) {
        // Nothing queued means the preference is not read.
        if (pendingUserConfirmedRemovals.isEmpty()) return
        val activeMode = preferencesDataSource.getAnulationActionMode()
        // In the "show_notification_with_label" mode quantities count as already applied, so
        // retries only dismiss the notification cards and lines.
        val isPluserConfirmed = activeMode == "show_notification_with_label"
        // Keys are copied first, so entries can be removed while the loop runs.
        val keys = pendingUserConfirmedRemovals.keys.toList()
        for (key in keys) {
            // An entry removed by another caller since the copy is skipped.
            val entry = pendingUserConfirmedRemovals[key] ?: continue
            val reduced = acknowledgeCancellation(entry.cancellationContent, entry.tableNumber, isPluserConfirmed, alsoRemoveOriginal)
            // An entry stays queued until applying it changes something.
            if (reduced) pendingUserConfirmedRemovals.remove(key)
        }
    }

    /** Aplica o cancelamento às ordens correspondentes e indica se houve alteração. */
    suspend fun applyCancellationToMatchingOrders(cancellationContent: List<MobileKitchenOrderContent>, tableNumber: Int): Boolean {
        // Returns only whether any order changed, dropping the rest of the collected result.
        return applyCancellationAndCollectAffected(cancellationContent, tableNumber).changed
    }

    /**
     * Aplica a confirmação do utilizador:
     * - respeita [quantityAlreadyApplied] (evita subtrair duas vezes se a quantidade já foi aplicada);
     * - marca GUIDs como concluídos quando houve alteração.
     */
    suspend fun acknowledgeCancellation(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int,
        quantityAlreadyApplied: Boolean,
        alsoRemoveOriginal: Boolean
    ): Boolean {
        // Only the negative lines take part in a cancellation.
        val negatives = cancellationContent.filter { it.quantity < 0.0 }
        if (negatives.isEmpty()) return false
        val guids = negatives.mapNotNull { it.guid }.filter { it.isNotEmpty() }
        // When every guid already has a completion tombstone, the quantity is not subtracted a
        // second time.
        val everyGuidAlreadyCompleted = guids.isNotEmpty() && areAllGuidsCompleted(guids)
        // Quantities are reduced only when removal was asked for, has not been applied, and the
        // guids are not completed. Any one of those failing turns the call into a
        // notification-only dismissal.
        val removeOriginalNow = alsoRemoveOriginal && !quantityAlreadyApplied && !everyGuidAlreadyCompleted
        val changed = applyUserConfirmedRemovalAtTable(
            cancellationContent = negatives,
            tableNumber = tableNumber,
            alsoRemoveOriginal = removeOriginalNow
        )
        // Tombstones are written only when something changed, so a no-op confirmation leaves the
        // guids live.
        if (changed && guids.isNotEmpty()) {
            markContentGuidsAsCompleted(guids)
        }
        return changed
    }

    suspend fun applyUserConfirmedRemovalAtTable(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int,
        alsoRemoveOriginal: Boolean
    ): Boolean {
        // Only negative lines can confirm a removal.
        val negatives = cancellationContent.filter { it.quantity < 0.0 }
        if (negatives.isEmpty()) return false

        val quantitiesChanged = if (alsoRemoveOriginal) {
            applyCancellationToMatchingOrders(negatives, tableNumber)
        } else {
            false
        }
        // Cards are dismissed whether or not any quantity changed.
        val cardsDismissed = dismissCancellationCardsForConfirmedRemoval(negatives, tableNumber)
        return quantitiesChanged || cardsDismissed
    }

    private suspend fun dismissCancellationCardsForConfirmedRemoval(
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): Boolean {
        // Both passes always run, and the result is true when either one changed something.
        var changed = removePureCancellationCardsAtTable(negatives, tableNumber)
        changed = removeCancellationNotificationLines(negatives, tableNumber) || changed
        return changed
    }

    private suspend fun removePureCancellationCardsAtTable(
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): Boolean {
        // Captured from the lambda, so the result used afterwards belongs to the attempt that was
        // published.
        var removalResult: CancellationCardRemovalResult? = null
        _receivedOrders.update { current ->
            val result = removeConfirmedCancellationCards(current, negatives, tableNumber)
            removalResult = result
            if (result.changed) {
                // The indices are rebuilt only when cards are really removed.
                rebuildIndices(result.orders)
                result.orders
            } else {
                current
            }
        }

        val result = removalResult ?: return false
        if (!result.changed) return false
        // The badges of removed cards are cleared after publishing.
        result.removedKeys.forEach { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
        return true
    }

    private fun removeConfirmedCancellationCards(
        currentOrders: List<MobileKitchenOrder>,
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): CancellationCardRemovalResult {
        val removedKeys = mutableSetOf<String>()
        val remaining = mutableListOf<MobileKitchenOrder>()
        var changed = false

        currentOrders.forEach { order ->
            val shouldRemove = isConfirmedPureCancellationCard(order, negatives, tableNumber)
            if (shouldRemove) {
                removedKeys.add(order.buildDirectModeBadgeKey())
                changed = true
            } else {
                remaining.add(order)
            }
        }

        return CancellationCardRemovalResult(
            orders = remaining,
            removedKeys = removedKeys,
            changed = changed
        )
    }

    private fun isConfirmedPureCancellationCard(
        order: MobileKitchenOrder,
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): Boolean {
        // Only cards at the confirmed table qualify.
        if (order.tableNumber != tableNumber) return false

        // Ordens no estado 2 nunca são consideradas baixa confirmada.
        if (order.status == 2) return false

        // A card with no content is never treated as a pure cancellation.
        val content = order.content ?: return false
        if (content.isEmpty()) return false
        // Only cards made entirely of negative lines qualify. One line at zero or above keeps the
        // card.
        if (content.any { it.quantity >= 0.0 }) return false

        // Cada linha negativa tem de estar coberta pelos cancelamentos correspondentes (com tolerância).
        return content.all { line ->
            val cancelQty = negatives
                .filter { isSameCancellationNotification(line, it) }
                .sumOf { abs(it.quantity) }
            // For example, a -2 line covered by cancellations of -1 and -1 sums to 2 and
            // qualifies, while -1 alone does not.
            cancelQty >= abs(line.quantity) - 0.0001
        }
    }

    /**
     * Remove as linhas de notificação de cancelamento na mesa indicada.
     */
    suspend fun removeCancellationNotificationLines(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): Boolean {
        // Nothing to remove without negative lines.
        val negatives = cancellationContent.filter { it.quantity < 0.0 }
        if (negatives.isEmpty()) return false

        var updateResult: CancellationNotificationUpdate? = null
        _receivedOrders.update { current ->
            val result = removeCancellationNotifications(current, negatives, tableNumber)
            updateResult = result
            // The list is replaced and the indices rebuilt only when some notification line was
            // removed.
            if (result.changed) {
                rebuildIndices(result.orders)
                result.orders
            } else {
                current
            }
        }

        val result = updateResult ?: return false
        if (!result.changed) return false
        // Cards removed entirely have their badges cleared.
        result.removedKeys.forEach { clearDirectModeBadgeForRemovedKey(it) }
        // Cards that only lost lines may have no negative line left, so their order's annulation
        // badge is checked again.
        result.resolvedOrders.forEach { (orderId, tableNumberToCheck) ->
            clearAnulationBadgeIfNoActiveNotification(orderId, tableNumberToCheck)
        }
        saveReceivedOrders()
        return true
    }

    private fun removeCancellationNotifications(
        currentOrders: List<MobileKitchenOrder>,
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): CancellationNotificationUpdate {
        val removedKeys = mutableSetOf<String>()
        val resolvedOrders = mutableSetOf<Pair<Int, Int>>()
        val remaining = mutableListOf<MobileKitchenOrder>()
        var changed = false

        // Each card's result is compared by identity with the original, and the same instance
        // means untouched.
        currentOrders.forEach { order ->
            val updated = removeCancellationNotificationsFromOrder(order, negatives, tableNumber)
            if (updated === order) {
                remaining.add(order)
            } else {
                changed = true
                if (updated == null) {
                    removedKeys.add(order.buildDirectModeBadgeKey())
                } else {
                    // A changed card that survives is recorded so its annulation badge can be
                    // re-checked.
                    resolvedOrders.add(order.orderId to order.tableNumber)
                    remaining.add(updated)
                }
            }
        }

        return CancellationNotificationUpdate(
            orders = remaining,
            removedKeys = removedKeys,
            resolvedOrders = resolvedOrders,
            changed = changed
        )
    }

    private fun removeCancellationNotificationsFromOrder(
        order: MobileKitchenOrder,
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): MobileKitchenOrder {
        // Only cards at the given table are changed.
        if (order.tableNumber != tableNumber) return order
        // Status-2 cards keep their notification lines.
        if (order.status == 2) return order
        // A card without a negative line is returned as the same instance.
        if (order.content?.any { it.quantity < 0f } != true) return order
        // Works on a clone with copied content and returns the original instance when nothing
        // matched, which the caller reads as unchanged.
        val updatedOrder = order.clone().also {
            it.content = order.content?.deepCopyContent()
        }
        val content = updatedOrder.content ?: return order
        if (!content.removeMatchingCancellationLines(negatives)) return order
        return updatedOrder
    }

    // Every negative line is tried, even after an earlier one already matched.
    private fun ArrayList<MobileKitchenOrderContent>.removeMatchingCancellationLines(
        negatives: List<MobileKitchenOrderContent>
    ): Boolean {
        var removedAny = false
        for (negativeItem in negatives) {
            // The call is placed first in the expression, so it runs even once removedAny is
            // already true.
            removedAny = removeCancellationNotificationLine(negativeItem) || removedAny
        }
        return removedAny
    }

    /**
     * Applies the cancellation to the orders at [tableNumber] and keeps the
     * cancellation notification lines in the affected orders.
     */
    suspend fun collectCancellationNotificationTargets(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): CancellationApplicationResult {
        return applyCancellationAndCollectAffected(cancellationContent, tableNumber, keepNotificationLines = true)
    }

    suspend fun applyCancellationAndCollectAffected(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int,
        keepNotificationLines: Boolean = false
    ): CancellationApplicationResult {
        // An empty cancellation returns an unchanged result without touching the list.
        if (cancellationContent.isEmpty()) return emptyCancellationApplicationResult()
        // AtomicReference carries the result out of the lambda. Each attempt overwrites it, so the
        // value read afterwards belongs to the published attempt.
        val finalResultRef = AtomicReference(emptyCancellationApplicationResult())

        _receivedOrders.update { currentOrders ->
            val application = buildCancellationApplication(
                currentOrders,
                cancellationContent,
                tableNumber,
                keepNotificationLines
            )
            finalResultRef.set(application.result)
            // The indices are rebuilt only when the list really changes.
            if (application.result.changed) {
                rebuildIndices(application.orders)
                application.orders
            } else {
                currentOrders
            }
        }
        val finalResult = finalResultRef.get()
        // Badge migration, badge clearing and saving run once, after the update has settled.
        applyCancellationApplicationSideEffects(finalResult)
        return finalResult
    }

    private fun emptyCancellationApplicationResult(): CancellationApplicationResult {
        return CancellationApplicationResult(
            changed = false,
            survivingAffectedOrders = emptyList(),
            removedAffectedOrders = emptyList()
        )
    }

    private fun buildCancellationApplication(
        currentOrders: List<MobileKitchenOrder>,
        cancellationContent: List<MobileKitchenOrderContent>,
        cancelledTableNumber: Int,
        keepNotificationLines: Boolean
    ): CancellationApplication {
        // A new collector per attempt, so a retried update does not add to counts from a discarded
        // attempt.
        val collector = CancellationApplicationCollector(keepNotificationLines)
        // The orders at the cancelled table are tried first.
        val passedCurrentOrders = ArrayList<MobileKitchenOrder>(currentOrders.size)
        // A card that loses all its content is dropped through the null return. Every other card
        // keeps its place.
        for (order in currentOrders) {
            applyCancellationToCurrentOrder(
                order,
                cancelledTableNumber,
                cancellationContent,
                keepNotificationLines,
                collector
            )?.let(passedCurrentOrders::add)
        }
        // The cross-table pass runs only when nothing at the cancelled table matched.
        val updatedOrders = if (collector.changed()) {
            passedCurrentOrders
        } else {
            // Nothing matched at the cancelled table: try the linked orders at other tables.
            applyCrossTableLineageCancellation(
                passedCurrentOrders,
                cancelledTableNumber,
                cancellationContent,
                keepNotificationLines,
                collector
            )
        }
        return CancellationApplication(updatedOrders, collector.toResult())
    }

    /**
     * Applies each negative line to the first open order at another table that
     * holds a positive line linked to it: a guid among the transfer lineage
     * descendants, or a linkedToGuid equal to the negative line's linkedToGuid
     * or guid.
     */
    private fun applyCrossTableLineageCancellation(
        orders: List<MobileKitchenOrder>,
        documentTable: Int,
        cancellationContent: List<MobileKitchenOrderContent>,
        keepNotificationLines: Boolean,
        collector: CancellationApplicationCollector
    ): List<MobileKitchenOrder> {
        // Only negative lines are placed on other tables.
        val negatives = cancellationContent.filter { it.quantity < 0f }
        if (negatives.isEmpty()) return orders

        // Maps each negative line, by its identity hash, to the order it will cancel. All targets
        // are chosen from the unchanged list first and applied afterwards.
        val targetByNegative =
            LinkedHashMap<Int, MobileKitchenOrder?>()
        for (negativeItem in negatives) {
            var target: MobileKitchenOrder? = null
            for (order in orders) {
                // Descendants are resolved per order, since the resolver takes the order's id.
                val descendantGuids = if (negativeItem.linkedToGuid.isNotEmpty()) {
                    transferLineageDescendantsResolver
                        ?.invoke(order.orderId, negativeItem.linkedToGuid)
                        ?: emptySet()
                } else {
                    emptySet()
                }
                // Orders at the cancelled table, status-2 orders and orders without a positive
                // line are skipped.
                if (!isLineageCancellationTarget(order, documentTable)) continue
                val content = order.content.orEmpty()
                if (content.isEmpty()) continue
                // A positive line qualifies when its guid descends from the negative's
                // linkedToGuid, or when its own linkedToGuid equals the negative's linkedToGuid or
                // guid.
                val hasPositiveTarget =
                    content.any {
                        it.quantity > 0f &&
                            (
                                descendantGuids.contains(it.guid) ||
                                (
                                    it.linkedToGuid.isNotEmpty() &&
                                    (
                                        it.linkedToGuid == negativeItem.linkedToGuid ||
                                        it.linkedToGuid == negativeItem.guid
                                    )
                                )
                            )
                    }
                // The first qualifying order in list order wins, and the search for this negative
                // stops there.
                if (hasPositiveTarget) {
                    target = order
                    break
                }
            }
            // A negative with no qualifying order maps to null and is not applied.
            targetByNegative[System.identityHashCode(negativeItem)] = target
        }

        // Second pass: each target receives only the negatives assigned to it, while every other
        // order passes through.
        return orders.mapNotNull { order ->
            var updated: MobileKitchenOrder? = order
            if (isLineageCancellationTarget(order, documentTable)) {
                val forTarget = negatives.filter {
                    targetByNegative[System.identityHashCode(it)] === order
                }
                if (forTarget.isNotEmpty()) {
                    // A table number of -1 together with isCandidateTable makes the target check
                    // accept any table but -1, as long as the order is open with a positive line.
                    updated = applyCancellationToCurrentOrder(
                        order,
                        cancelledTableNumber = -1,
                        cancellationContent = forTarget,
                        keepNotificationLines = keepNotificationLines,
                        collector = collector,
                        isCandidateTable = true
                    )
                }
            }
            updated
        }
    }

    private fun applyCancellationToCurrentOrder(
        order: MobileKitchenOrder,
        cancelledTableNumber: Int,
        cancellationContent: List<MobileKitchenOrderContent>,
        keepNotificationLines: Boolean,
        collector: CancellationApplicationCollector,
        isCandidateTable: Boolean = false
    ): MobileKitchenOrder? {
        // The lineage check is used on the cross-table pass, the same-table check otherwise.
        if (!(
                if (isCandidateTable) isLineageCancellationTarget(order, cancelledTableNumber)
                else isCancellationTarget(order, cancelledTableNumber)
            )
        ) {
            return order
        }
        // The badge key is taken before the change, so the collector can map the old key to the
        // new one or clear it.
        val affectedKey = order.buildDirectModeBadgeKey()
        val updatedOrder = applyCancellationToOrder(order, cancellationContent, keepNotificationLines)
        // No matching line means the order is kept unchanged and nothing is recorded.
        if (updatedOrder == null) return order
        val hasContent = updatedOrder.content?.isNotEmpty() == true
        if (hasContent) {
            // A card that keeps content is recorded as surviving, with its key migration.
            collector.recordSurviving(order, updatedOrder, affectedKey)
            return updatedOrder
        }

        // A card emptied by the cancellation is recorded as removed, and the null return drops it
        // from the list.
        collector.recordRemoved(order, affectedKey)
        return null
    }

    private suspend fun applyCancellationApplicationSideEffects(
        finalResult: CancellationApplicationResult
    ) {
        if (!finalResult.changed) return

        // Surviving cards move their badges from the old key to the key of the changed card.
        finalResult.survivingAffectedOrderKeyMigrations.forEach { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        // Removed cards have their badges cleared, including the base key when no card of that
        // order and table remains.
        finalResult.removedAffectedOrderKeys.forEach { oldKey ->
            clearDirectModeBadgeForRemovedKey(oldKey)
        }
        // Orders left with no negative line lose their annulation badge.
        finalResult.resolvedAnulationOrders.forEach { (orderId, tableNumber) ->
            clearAnulationBadgeIfNoActiveNotification(orderId, tableNumber)
        }
        saveReceivedOrders()
    }

    private fun isCancellationTarget(
        order: MobileKitchenOrder,
        cancelledTableNumber: Int
    ): Boolean {
        // A cancellation targets only the table it was issued for.
        if (order.tableNumber != cancelledTableNumber) return false
        if (order.status == 2) return false
        val content = order.content ?: return false
        if (content.isEmpty()) return false
        // At least one positive line must remain to be cancelled.
        return content.any { it.quantity > 0f }
    }

    /** An open order at a table other than the given one that still has positive lines. */
    private fun isLineageCancellationTarget(
        order: MobileKitchenOrder,
        destinationTableNumber: Int
    ): Boolean {
        // Excludes the cancelled table itself, which the same-table pass already tried.
        if (order.tableNumber == destinationTableNumber) return false
        if (order.status == 2) return false
        val content = order.content ?: return false
        if (content.isEmpty()) return false
        return content.any { it.quantity > 0f }
    }

    private fun applyCancellationToOrder(
        order: MobileKitchenOrder,
        cancellationContent: List<MobileKitchenOrderContent>,
        keepNotificationLines: Boolean
    ): MobileKitchenOrder? {
        // Works on a clone whose content is copied with deepCopyContent. Callers get here only
        // after a target check that requires non-null content.
        val updatedOrder = order.clone().also {
            it.content = order.content!!.deepCopyContent()
        }
        var anyMatch = false

        cancellationContent
            .filter { it.quantity < 0f }
            .forEach { negativeItem ->
                val guidLocalId = negativeItem.guid?.takeIf { it.isNotEmpty() }
                // A negative whose own guid is already completed in the repository is not applied
                // again.
                if (guidLocalId != null &&
                    completedOrderRepository.areAllContentGuidsCompleted(listOf(guidLocalId))) return@forEach
                // Transfer-lineage descendants of the linked guid widen the search when the
                // cancelled line moved to another guid.
                val descendantGuids = negativeItem.linkedToGuid
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { transferLineageDescendantsResolver?.invoke(order.orderId, it) }
                    .orEmpty()

                val targetIdx = findCancellationTarget(
                    updatedOrder.content!!,
                    negativeItem,
                    descendantGuids
                )
                if (targetIdx >= 0) {
                    val targetItem = updatedOrder.content!![targetIdx]
                    val targetGuid = targetItem.guid?.takeIf { it.isNotEmpty() }
                    // The annulled amount recorded is capped at what the line held. For example, a
                    // line of 2 cancelled by -3 records 2, reaches -1 and is removed.
                    val cancelledQty = minOf(abs(negativeItem.quantity), targetItem.quantity)
                    targetItem.quantity -= abs(negativeItem.quantity)
                    // A line at zero or below is removed from the copy. targetItem still points to
                    // it for the checks below.
                    val isEmpty = targetItem.quantity <= 0
                    if (isEmpty) {
                        updatedOrder.content!!.removeAt(targetIdx)
                    }
                    anyMatch = true
                    // Only a positive amount for a line with a guid is recorded.
                    if (targetGuid != null && cancelledQty > 0.0001) {
                        completedOrderRepository.recordAnnulatedQuantity(
                            order.orderId,
                            order.tableNumber,
                            targetGuid,
                            cancelledQty
                        )
                    }
                    // The guid is marked annulled only when the line was fully cancelled.
                    if (targetGuid != null && targetItem.quantity <= 0f) {
                        completedOrderRepository.markContentGuidsAnnulated(listOf(targetGuid))
                    }

                    // When notification lines are kept, the negative is merged into the card.
                    // Otherwise matching notification lines are consumed.
                    if (keepNotificationLines) {
                        updatedOrder.content!!.mergeCancellationNotificationLine(negativeItem)
                    } else {
                        updatedOrder.content!!.removeCancellationNotificationLine(negativeItem)
                    }
                }
            }

        // Null tells applyCancellationToCurrentOrder that nothing matched.
        return when {
            anyMatch -> updatedOrder
            else -> null
        }
    }

    /**
     * Walks the lines from the end and consumes negative notification lines until the cancelled
     * amount is spent. For example, lines -1 then -2 with a -2 cancellation remove the -2 line,
     * and a single -3 line would become -1.
     */
    private fun ArrayList<MobileKitchenOrderContent>.removeCancellationNotificationLine(
        negativeItem: MobileKitchenOrderContent
    ): Boolean {
        var remaining = abs(negativeItem.quantity)
        var removedAny = false
        var index = size - 1
        // The loop stops as soon as the whole amount has been matched.
        while (remaining > 0f && index >= 0) {
            val content = this[index]
            if (content.quantity < 0f &&
                isSameCancellationNotification(content, negativeItem)
            ) {
                val contentQty = abs(content.quantity)
                // A notification line no larger than what is left is removed whole, and the rest
                // carries on to earlier lines.
                if (contentQty <= remaining) {
                    removeAt(index)
                    remaining -= contentQty
                } else {
                    content.quantity = -(contentQty - remaining)
                    remaining = 0.0
                }
                removedAny = true
            }
            index--
        }
        return removedAny
    }

    /**
     * Adds the negative to the first matching notification line, making it more negative. For
     * example, -1 plus -2 gives -3. Without a match, a copy is appended.
     */
    private fun ArrayList<MobileKitchenOrderContent>.mergeCancellationNotificationLine(
        negativeItem: MobileKitchenOrderContent
    ) {
        val existingIndex = indexOfFirst {
            it.quantity < 0f && isSameCancellationNotification(it, negativeItem)
        }
        if (existingIndex >= 0) {
            get(existingIndex).quantity += negativeItem.quantity
        } else {
            add(negativeItem.deepCopy())
        }
    }

    private fun isSameCancellationNotification(
        existing: MobileKitchenOrderContent,
        incoming: MobileKitchenOrderContent
    ): Boolean {
        val existingGuid = existing.guid?.takeIf { it.isNotEmpty() }
        val incomingGuid = incoming.guid?.takeIf { it.isNotEmpty() }
        // When both lines have a guid, the guids alone decide.
        return if (existingGuid != null && incomingGuid != null) {
            existingGuid == incomingGuid
        } else {
            // Otherwise the item key and parentId must both match.
            existing.itemKeyId == incoming.itemKeyId && existing.parentId == incoming.parentId
        }
    }

    /**
     * Procura a linha que uma linha negativa anula: primeiro pelo guid ligado, depois pelo próprio guid,
     * pelo itemKeyId com o mesmo parentId, pelas linhas ligadas e por fim pelos descendentes.
     * Devolve -1 se nenhuma linha servir.
     */
    private fun findCancellationTarget(
        content: ArrayList<MobileKitchenOrderContent>,
        negativeItem: MobileKitchenOrderContent,
        descendantGuids: Set<String>,
    ): Int {
        val linkedToGuid = negativeItem.linkedToGuid.takeIf { it.isNotEmpty() }
        if (linkedToGuid != null) {
            // A line whose guid is the negative's linkedToGuid is taken even when its quantity is
            // not positive.
            val index = content.indexOfFirst { it.guid == linkedToGuid }
            if (index >= 0) return index
        }
        val guid = negativeItem.guid?.takeIf { it.isNotEmpty() }
        if (guid != null) {
            // Next, a positive line carrying the negative's own guid.
            val index = content.indexOfFirst { it.guid == guid && it.quantity > 0.0 }
            if (index >= 0) return index
        }
        val itemKeyId = negativeItem.itemKeyId?.takeIf { it.isNotEmpty() }
        if (itemKeyId != null) {
            // Then a positive line with the same item key under the same parent.
            val index = content.indexOfFirst {
                it.itemKeyId == itemKeyId && it.parentId == negativeItem.parentId && it.quantity > 0.0
            }
            if (index >= 0) return index
        }
        if (linkedToGuid != null) {
            // Then a positive line linked to the same guid the negative is linked to.
            val index = content.indexOfFirst {
                it.quantity > 0.0 && it.linkedToGuid.isNotEmpty() && it.linkedToGuid == linkedToGuid
            }
            if (index >= 0) return index
        }
        if (guid != null) {
            // Then a positive line linked to the negative's own guid.
            val index = content.indexOfFirst {
                it.quantity > 0.0 && it.linkedToGuid.isNotEmpty() && it.linkedToGuid == guid
            }
            if (index >= 0) return index
        }
        if (descendantGuids.isNotEmpty()) {
            // Transfer-lineage descendants are tried last.
            val index = content.indexOfFirst { it.quantity > 0.0 && it.guid in descendantGuids }
            if (index >= 0) return index
            return -1
        }
        return -1
    }

    /**
     * Apenas atualiza cabeçalho do pedido existente (status, finish).
     * Não insere pedidos novos.
     */
    suspend fun applySyncHeaderSnapshot(incoming: MobileKitchenOrder) {
        // Copies header fields from a sync snapshot onto every active card of the same order and
        // table. It never adds cards.
        _receivedOrders.update { list ->
            var changed = false
            val next = list.map { existing ->
                if (existing.orderId == incoming.orderId && existing.tableNumber == incoming.tableNumber) {
                    val copy = existing.clone()
                    // Counts the lines still with positive quantity. The snapshot's status applies
                    // only when this is 0, except that a status-0 snapshot always reopens the
                    // card.
                    val liveCount = copy.content?.count { it.quantity > 0.0 } ?: 0
                    // A status-2 snapshot never changes the status.
                    if (incoming.status != 2) {
                        if (liveCount == 0) {
                            copy.status = incoming.status
                        } else if (incoming.status == 0) {
                            copy.status = 0
                        }
                    }
                    // The finish time is taken only when no line is live.
                    if (incoming.timeFinished > 0L && liveCount == 0) {
                        copy.timeFinished = incoming.timeFinished
                    }
                    // Atualiza campos genéricos sempre que venham preenchidos
                    if (incoming.eventSequenceId > 0) copy.eventSequenceId = incoming.eventSequenceId
                    if (incoming.kdProductionStageId != 0) copy.kdProductionStageId = incoming.kdProductionStageId
                    if (incoming.kdProductionAreaId != 0) copy.kdProductionAreaId = incoming.kdProductionAreaId
                    // The production step is copied only when the snapshot has one other than 0.
                    if (getProductionStep(incoming) != null) {
                        val inStep = getProductionStep(incoming)
                        if (inStep == null || inStep != 0) {
                            setProductionStep(copy, getProductionStep(incoming))
                        }
                    }

                    // Any matching card counts as changed, even when no field differed, so the
                    // indices are rebuilt.
                    changed = true
                    copy
                } else {
                    existing
                }
            }
            if (changed) {
                rebuildIndices(next)
                next
            } else {
                list
            }
        }
        // Saved whether or not anything changed.
        saveReceivedOrders()
    }

    /**
     * Elimina o pedido se todas as linhas com quantidade estiverem completed
     */
    suspend fun removeOrdersIfAllLinesCompleted(orderId: Int, tableNumber: Int) {
        _receivedOrders.update { list ->
            var removed = false
            val next = list.mapNotNull { o ->
                if (o.orderId != orderId || o.tableNumber != tableNumber) {
                    o
                } else if (o.status == 2) {
                    o
                } else {
                    // Lines at zero or below are ignored. A card with no line left counts as all
                    // done and is removed.
                    val liveLines = o.content?.filter { it.quantity > 0.0 } ?: emptyList()
                    // A line with a status other than 0 counts as done. A status-0 line counts
                    // only when its guid has a completion tombstone.
                    val allDone = liveLines.all { c ->
                        if (c.status != 0) {
                            true
                        } else {
                            val lineGuid = c.guid?.takeIf { it.isNotEmpty() }
                            lineGuid != null && areAllGuidsCompleted(listOf(lineGuid))
                        }
                    }
                    if (!allDone) {
                        o
                    } else {
                        removed = true
                        // The index entries are removed here as well as in the rebuild below.
                        removeFromIndices(o, orderId)
                        null
                    }
                }
            }
            if (removed) {
                rebuildIndices(next)
                next
            } else {
                list
            }
        }
        saveReceivedOrders()
    }

    /**
     * Remove o conteúdo completado (completedGuids) dos pedidos com o mesmo orderId e
     * migra ou limpa os badges de anulação direta dos pedidos alterados.
     */
    suspend fun removeCompletedContentFromAllOrders(orderId: Int, completedGuids: Set<String>, skipTransfers: Boolean = false, scopeTableNumber: Int? = null) {
        // An empty set changes nothing and writes nothing.
        if (completedGuids.isEmpty()) return

        // AtomicReferences carry the badge sets out of the lambda, and each attempt overwrites
        // them.
        val removedDirectBadgeKeys = AtomicReference<Set<String>>(emptySet())
        val migratedDirectBadgeKeys = AtomicReference<Set<Pair<String, String>>>(emptySet())
        _receivedOrders.update { list ->
            val rebuilt = mutableListOf<MobileKitchenOrder>()
            var modified = false
            val badgeRemoveSet = mutableSetOf<String>()
            val badgeMigrateSet = mutableSetOf<Pair<String, String>>()

            for (order in list) {
                var keep: MobileKitchenOrder? = order
                // Only cards of the order holding some completed guid, within the optional table
                // scope and, when asked, excluding status-2 cards.
                if (shouldProcessCompletedContent(order, orderId, completedGuids, skipTransfers, scopeTableNumber)
                ) {
                    val badgeOldKey = order.buildDirectModeBadgeKey()
                    // Whole lines are dropped when any of their own guid parts is completed,
                    // whatever their quantity.
                    val filtered = filterNonCompletedContent(order, completedGuids)
                    if (filtered.size != (order.content?.size ?: 0)) {
                        // An empty result removes the card and its index entries, and its badge
                        // key is queued for clearing.
                        keep = buildFilteredOrderOrRemove(order, orderId, filtered)
                        if (keep == null) {
                            badgeRemoveSet.add(badgeOldKey)
                        } else {
                            // A surviving card's badges move from its old key to its new key.
                            badgeMigrateSet.add(badgeOldKey to keep.buildDirectModeBadgeKey())
                        }
                        modified = true
                    }
                }
                if (keep != null) {
                    rebuilt.add(keep)
                }
            }

            removedDirectBadgeKeys.set(badgeRemoveSet.toSet())
            migratedDirectBadgeKeys.set(badgeMigrateSet.toSet())

            if (modified) {
                rebuildIndices(rebuilt)
                rebuilt
            } else {
                list
            }
        }

        // Badge changes are applied after the update, in the order migrate then clear.
        migratedDirectBadgeKeys.get().forEach { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        removedDirectBadgeKeys.get().forEach { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
    }

    /**
     * Remove as quantidades das linhas completadas dos pedidos com o mesmo orderId.
     * @param completedLines Lista de linhas completadas
     */
    suspend fun removeCompletedContentQuantitiesFromAllOrders(
        orderId: Int,
        completedLines: List<MobileKitchenOrderContent>,
        skipTransfers: Boolean = false,
        scope: CompletionScope = CompletionScope(),
    ): Set<String> {
        // Quantities per own guid part, with a compound line split evenly between its parts.
        val completionByGuid = completedLines.completionQuantitiesByGuid()
        if (completionByGuid.isEmpty()) return emptySet()
        // A null completedStatus makes the shared helper remove quantities outright instead of
        // striking them through.
        val changedGuids = applyCompletedContentQuantitiesToAllOrders(
            orderId,
            completionByGuid,
            null,
            skipTransfers,
            scope,
        )

        return changedGuids
    }

    suspend fun reactivateStruckContent(
        orderId: Int,
        tableNumber: Int,
        restoredItems: List<MobileKitchenOrderContent>,
    ) {
        // Nothing is cleared or marked for an empty list.
        if (restoredItems.isEmpty()) return
        val request = StruckContentReactivation(orderId, tableNumber, restoredItems)
        val restoredGuids = request.restoredGuids
        // Struck (status-1) quantities per accounting key before and after the change, to measure
        // what really went back to the card.
        val struckQuantitiesBefore = struckQuantitiesByGuid(orderId, tableNumber)
        // Tombstones, completion marks and stage state are cleared and a restore mark is set
        // before the list changes.
        clearCompletedContentGuids(restoredGuids)
        clearRecentlyCompletedForOrder(orderId, tableNumber)
        markOrderAsRecentlyRestored(orderId, tableNumber, restoredGuids)

        _receivedOrders.update { current ->
            reactivateStruckContentInOrders(current, request)
        }

        val struckQuantitiesAfter = struckQuantitiesByGuid(orderId, tableNumber)
        // Only the quantity that actually returned is released from the archive and the ledger.
        val quantitiesToRelease = quantitiesReturnedToCard(
            struckQuantitiesBefore,
            struckQuantitiesAfter,
            restoredItems,
        )

        releaseProducedQuantities(
            orderId = orderId,
            tableNumber = tableNumber,
            quantitiesByGuid = quantitiesToRelease,
            source = OrderLifecycleLog.Source.STRUCK_RESTORE,
        )
        // The archive and the ledger are saved by their own paths, and the active list here.
        saveReceivedOrders()
    }

    /**
     * Status-1 lines of all cards of the order and table, keyed by archive accounting key.
     */
    private fun struckQuantitiesByGuid(orderId: Int, tableNumber: Int): Map<String, Double> =
        _receivedOrders.value
            .filter { it.orderId == orderId && it.tableNumber == tableNumber }
            .flatMap { it.content ?: emptyList() }
            .filter { it.status == 1 }
            .quantitiesByArchiveKey()

    /**
     * For example, struck 3 before and 1 after releases 2. A key with no struck quantity before
     * releases the restored line's own quantity.
     */
    private fun quantitiesReturnedToCard(
        struckBefore: Map<String, Double>,
        struckAfter: Map<String, Double>,
        restoredItems: List<MobileKitchenOrderContent>,
    ): Map<String, Double> =
        restoredItems
            .quantitiesByArchiveKey()
            .mapValues { (key, quantity) ->
                val before = struckBefore[key]
                if (before != null) before - (struckAfter[key] ?: 0.0) else quantity
            }

    private fun reactivateStruckContentInOrders(
        currentOrders: List<MobileKitchenOrder>,
        request: StruckContentReactivation,
    ): List<MobileKitchenOrder> {
        // Existing non-status-2 cards of the order and table are reactivated in place. With none,
        // a card is rebuilt from the archive.
        val reactivated = if (currentOrders.any { matchesReactivationTarget(it, request) }) {
            reactivateExistingOrders(currentOrders, request)
        } else {
            reactivateOrderFromArchive(currentOrders, request)
        }
        // The indices are rebuilt only when a new list was produced.
        if (reactivated !== currentOrders) {
            rebuildIndices(reactivated)
        }
        return reactivated
    }

    private fun reactivateOrderFromArchive(
        currentOrders: List<MobileKitchenOrder>,
        request: StruckContentReactivation
    ): List<MobileKitchenOrder> {
        // The first archived copy of the order and table supplies the header of the rebuilt card.
        val archivedSource = _archivedOrders.value.firstOrNull {
            matchesReactivationTarget(it, request)
        } ?: return currentOrders

        // Each restored line is replaced by its archived version with the same guid, when there is
        // one, and made pending.
        val restoredContent = request.restoredItems.map { restoredLine ->
            asPendingRestoredLine(
                resolveReactivationSourceLine(restoredLine, request.orderId, request.tableNumber),
                request.orderId
            )
        }
        if (restoredContent.isEmpty()) return currentOrders

        // The rebuilt card is appended with status 0.
        return currentOrders + archivedSource.clone().apply {
            content = ArrayList(restoredContent.map { it.clone() })
            status = 0
        }
    }

    private fun reactivateExistingOrders(
        currentOrders: List<MobileKitchenOrder>,
        request: StruckContentReactivation
    ): List<MobileKitchenOrder> {
        var changed = false
        // Every matching card is reactivated, not only the first.
        val updated = currentOrders.map { order ->
            val reactivatedOrder = reactivateExistingOrder(order, request)
            if (reactivatedOrder !== order) {
                changed = true
            }
            reactivatedOrder
        }
        // The original list is returned when nothing changed, so the caller skips the rebuild.
        return if (changed) updated else currentOrders
    }

    private fun reactivateExistingOrder(
        order: MobileKitchenOrder,
        request: StruckContentReactivation
    ): MobileKitchenOrder {
        // Cards of other orders or tables, and status-2 cards, stay as they are.
        if (!matchesReactivationTarget(order, request)) {
            return order
        }

        // Lines are cloned before they are changed, so the published card is not touched.
        val mutatedContent = order.content
            ?.map { it.clone() }
            ?.toMutableList()
            ?: mutableListOf()

        var changed = false
        request.restoredItems.forEach { restored ->
            val sourceLine = resolveReactivationSourceLine(restored, request.orderId, request.tableNumber)
            // Each restored item is matched once against the working lines.
            if (restoreContentLine(mutatedContent, sourceLine, request.orderId)) {
                changed = true
            }
        }
        // An unchanged card keeps its instance, so reactivateExistingOrders can tell nothing
        // happened.
        if (!changed) return order

        // A reactivated card is set to status 0.
        return order.clone().apply {
            content = ArrayList(mutatedContent.map { it.clone() })
            status = 0
        }
    }

    private fun restoreContentLine(
        lines: MutableList<MobileKitchenOrderContent>,
        sourceLine: MobileKitchenOrderContent,
        orderId: Int
    ): Boolean {
        // Prefer a matching line in status 1 before falling back to any matching line
        val match = OrderContentMatcher.findMatchingContent(
            lines.filter { it.status == 1 },
            sourceLine
        ) ?: OrderContentMatcher.findMatchingContent(lines, sourceLine)

        // With no match, the source line is appended as a pending line.
        if (match == null) {
            lines.add(asPendingRestoredLine(sourceLine, orderId))
            return true
        }

        var changed = false
        // A matched line is made pending and unfinished, and each field changed counts as a
        // change.
        if (match.status != 0) {
            match.status = 0
            changed = true
        }
        if (match.timeFinished != 0L) {
            match.timeFinished = 0L
            changed = true
        }
        // A matched line at zero takes the source quantity, never less than 1. For example, source
        // 0 gives 1.
        if (match.quantity <= 0.0) {
            match.quantity = sourceLine.quantity.coerceAtLeast(1.0)
            changed = true
        }
        return changed
    }

    private fun matchesReactivationTarget(
        order: MobileKitchenOrder,
        request: StruckContentReactivation
    ): Boolean =
        order.orderId == request.orderId &&
            order.tableNumber == request.tableNumber &&
            order.status != 2

    /**
     * A parentOrder of 0 is set to this order's id.
     */
    private fun asPendingRestoredLine(
        line: MobileKitchenOrderContent,
        orderId: Int
    ): MobileKitchenOrderContent = line.clone().apply {
        status = 0
        timeFinished = 0L
        if (parentOrder == 0) {
            parentOrder = orderId
        }
    }

    /**
     * Prefers the archived line with the same guid, so the restored content keeps the archived
     * fields. Items without a guid are used as given.
     */
    private fun resolveReactivationSourceLine(
        restoredItem: MobileKitchenOrderContent,
        orderId: Int,
        tableNumber: Int
    ): MobileKitchenOrderContent {
        // Items without a guid cannot be looked up and are returned as given.
        val guid = restoredItem.guid?.takeIf { it.isNotEmpty() } ?: return restoredItem
        return _archivedOrders.value
            .asSequence()
            .firstNotNullOfOrNull { archivedOrder ->
                if (archivedOrder.orderId != orderId || archivedOrder.tableNumber != tableNumber) {
                    null
                } else {
                    archivedOrder.content.orEmpty().firstOrNull { it.guid == guid }
                }
            } ?: restoredItem
    }

    suspend fun reactivateArchivedOrders(
        orders: List<MobileKitchenOrder>,
        targetAreaId: Int,
        targetStageId: Int,
        targetStep: Int
    ): List<MobileKitchenOrder> {
        // Orders without content are ignored, and all-empty input returns nothing.
        val withContent = orders.filter { !it.content.isNullOrEmpty() }
        if (withContent.isEmpty()) return emptyList()

        // Fragments of the same order and table are merged by OrderReactivationSync. A group it
        // returns null for is dropped.
        val mergedOrders = withContent
            .groupBy { it.orderId to it.tableNumber }
            .mapNotNull { (orderTable, group) ->
                OrderReactivationSync.mergeArchivedFragmentsForOrder(
                    group,
                    orderTable.first,
                    orderTable.second
                )
            }
            .map { source ->
                source.clone().apply {
                    content = ArrayList((source.content ?: emptyList()).map { it.clone() })
                    // Reactivation fields are set by OrderReactivationSync on the clone.
                    OrderReactivationSync.applyLocalReactivation(this)
                    // The target stage is applied only when a stage is given and the order already
                    // belongs to the target area.
                    if (targetStageId != 0 && source.kdProductionAreaId == targetAreaId) {
                        kdProductionAreaId = targetAreaId
                        kdProductionStageId = targetStageId
                        setProductionStep(targetStep)
                    }
                }
            }

        // Guids of every reactivated line. Their tombstones, ledger entries and completion marks
        // are cleared below, and a restore mark is set.
        val reactivatedKeys = mergedOrders
            .flatMap { it.content.orEmpty() }
            .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
            .toSet()
        clearCompletedContentGuids(reactivatedKeys)

        mergedOrders
            .map { it.orderId to it.tableNumber }
            .distinct()
            .forEach { (orderId, tableNumber) ->
                clearCompletedQuantityLedger(
                    orderId,
                    tableNumber,
                    reactivatedKeys,
                    OrderLifecycleLog.Source.WHOLE_ORDER_REOPEN
                )
                clearRecentlyCompletedForOrder(orderId, tableNumber)
                markOrderAsRecentlyRestored(orderId, tableNumber, reactivatedKeys)
            }

        // Status-1 archive rows for the reactivated order and table pairs are removed.
        val archivedKeys = mergedOrders.map { it.orderId to it.tableNumber }.toSet()
        _archivedOrders.update { current ->
            current.filterNot {
                it.status == 1 && (it.orderId to it.tableNumber) in archivedKeys
            }
        }

        // Orders whose unique key is already active are not added again.
        _receivedOrders.update { current ->
            val existingKeys = current.map { it.buildUniqueKey() }.toSet()
            val missingOrders = mergedOrders.filter { it.buildUniqueKey() !in existingKeys }
            if (missingOrders.isEmpty()) return@update current
            val updated = current + missingOrders
            rebuildIndices(updated)
            updated
        }
        saveReceivedOrders()
        saveArchivedOrders()
        // Returns the merged orders even when some were already active.
        return mergedOrders
    }

    /**
     * Strikes lines through by setting their status, without changing quantities, wherever one of
     * their own guid parts is completed.
     */
    suspend fun markCompletedContentInAllOrders(
        orderId: Int,
        completedGuids: Set<String>,
        completedStatus: Int = 1,
        skipTransfers: Boolean = false,
        scopeTableNumber: Int? = null
    ) {
        // An empty set changes nothing.
        if (completedGuids.isEmpty()) return

        _receivedOrders.update { orders ->
            var changed = false
            val updated = orders.map { order ->
                if (!shouldProcessCompletedContent(
                        order = order,
                        orderId = orderId,
                        completedGuids = completedGuids,
                        skipTransfers = skipTransfers,
                        scopeTableNumber = scopeTableNumber
                    )
                ) {
                    return@map order
                }

                val sourceLines = order.content ?: return@map order
                var orderChanged = false
                // Every line whose own guid parts include a completed guid gets the status, and
                // the others keep their instance.
                val updatedLines = sourceLines.map { content ->
                    if (!isItemIdentifierCompleted(content, completedGuids)) {
                        return@map content
                    }
                    orderChanged = true
                    content.clone().apply {
                        status = completedStatus
                    }
                }

                // A card with no struck line keeps its instance.
                if (!orderChanged) return@map order

                changed = true
                order.clone().apply {
                    content = ArrayList(updatedLines.map { it.clone() })
                }
            }

            if (!changed) return@update orders
            rebuildIndices(updated)
            updated
        }
        saveReceivedOrders()
    }

    suspend fun markCompletedContentQuantitiesInAllOrders(
        orderId: Int,
        completedLines: List<MobileKitchenOrderContent>,
        completedStatus: Int = 1,
        skipTransfers: Boolean = false,
        scope: CompletionScope = CompletionScope()
    ): Set<String> {
        // Quantities per own guid part, with a compound line split evenly.
        val completedQuantities = completedLines.completionQuantitiesByGuid()
        if (completedQuantities.isEmpty()) return emptySet()

        // Strike mode: the given status marks the consumed amount on a separate line copy.
        return applyCompletedContentQuantitiesToAllOrders(
            orderId,
            completedQuantities,
            completedStatus,
            skipTransfers,
            scope
        )
    }

    /**
     * Apply completed content quantities to ALL orders sharing [orderId], including
     * duplicate/split local orders, and return the completed guids that are still active.
     */
    private suspend fun applyCompletedContentQuantitiesToAllOrders(
        orderId: Int,
        completedQuantities: Map<String, Double>,
        completedStatus: Int?,
        skipTransfers: Boolean,
        scope: CompletionScope
    ): Set<String> {
        val completedGuids = completedQuantities.keys
        // The stage completion is recorded before the list update, and only when the scope names
        // both table and stage.
        markCompletedStageGuids(orderId, completedGuids, scope)
        val activeCompletedGuids = AtomicReference<Set<String>>(emptySet())
        val removedDirectModeKeys = AtomicReference<Set<String>>(emptySet())
        val migratedDirectModeKeys = AtomicReference<Set<Pair<String, String>>>(emptySet())
        _receivedOrders.update { orders ->
            val exactStageGuids = exactStageCompletionGuids(orders, orderId, completedGuids, scope)
            val context = CompletionApplicationContext(
                orderId = orderId,
                completedQuantities = completedQuantities,
                completedStatus = completedStatus,
                skipTransfers = skipTransfers,
                exactStageCompletionGuids = exactStageGuids,
                scope = scope
            )
            // The state is rebuilt on each attempt, so a retried update starts from the full
            // quantities.
            val state = CompletionApplicationState(
                remainingQuantities = completedQuantities.toMutableMap(),
                activeGuids = mutableSetOf(),
                removedKeys = mutableSetOf(),
                migratedKeys = mutableSetOf()
            )
            var changed = false
            // Slots that become null are removed cards, compacted after the pass.
            val updatedOrders = orders.map<MobileKitchenOrder, MobileKitchenOrder?> { it }.toMutableList()

            // Orders in the exact completion scope are processed first.
            orders.indices.sortedWith(
                compareBy<Int> { index ->
                    completionScopePriority(orders[index], completedStatus, scope)
                }.thenByDescending { index ->
                    orders[index].content
                        ?.count {
                            // Within the same priority, cards with more positive top-level lines
                            // that have no guid are processed first.
                            it.parentId == 0 &&
                                it.quantity > 0.0001 &&
                                ownGuidParts(it).isEmpty()
                        } ?: 0
                }
            ).forEach { index ->
                val order = orders[index]
                // Cards are visited in priority order, while results are written back to their
                // original slots.
                val filteredOrRemoved = applyCompletedQuantitiesToOrder(order, context, state)
                // A null or a new instance means the card changed.
                if (filteredOrRemoved == null || filteredOrRemoved !== order) {
                    updatedOrders[index] = filteredOrRemoved
                    changed = true
                }
            }
            // Removed cards are dropped, and the rest keep their original order.
            val compactedOrders = updatedOrders.filterNotNull()
            // Reported active guids combine those left on changed cards and those still active on
            // any card in scope.
            activeCompletedGuids.set(
                state.activeGuids +
                    activeCompletedGuidsAcrossScope(compactedOrders, orderId, completedGuids, scope)
            )
            removedDirectModeKeys.set(state.removedKeys.toSet())
            migratedDirectModeKeys.set(state.migratedKeys.toSet())
            if (changed) {
                // The indices are rebuilt only when a card changed.
                rebuildIndices(compactedOrders)
                compactedOrders
            } else {
                orders
            }
        }
        // Badge changes are applied once, after the update has settled.
        migratedDirectModeKeys.get().forEach { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        removedDirectModeKeys.get().forEach(::clearDirectModeBadgeForRemovedKey)
        saveReceivedOrders()
        return activeCompletedGuids.get()
    }

    private fun applyCompletedQuantitiesToOrder(
        order: MobileKitchenOrder,
        context: CompletionApplicationContext,
        state: CompletionApplicationState
    ): MobileKitchenOrder? {
        // The quantities this card may consume, which depend on the mode and on whether the card
        // is in the exact scope.
        val quantitiesForOrder = completionQuantitiesForOrder(order, context, state.remainingQuantities)
        if (quantitiesForOrder.isEmpty()) return order
        // A null completedStatus lets a card at an earlier known stage cover the completion.
        if (!shouldProcessCompletedContentByQuantity(
                order,
                context.orderId,
                quantitiesForOrder.keys,
                context.skipTransfers,
                context.scope,
                context.completedStatus == null
            )
        ) {
            return order
        }

        val previousDirectModeKey = order.buildDirectModeBadgeKey()
        val completedContent = applyCompletedQuantitiesToContent(
            content = order.content.orEmpty(),
            completedQuantities = quantitiesForOrder,
            completedStatus = context.completedStatus
        )
        // Guids still active after this card's change are noted even when the card is not changed.
        state.activeGuids += activeCompletedGuids(completedContent, context.completedGuids)
        // An unchanged card keeps its instance.
        if (contentEquivalent(order.content.orEmpty(), completedContent)) return order
        // In removal mode the consumed amount comes off the shared remainder, so later cards take
        // only what is left. In strike mode every card sees the full quantities.
        if (context.completedStatus == null) {
            subtractConsumedCompletionQuantities(
                state.remainingQuantities,
                order.content.orEmpty(),
                completedContent
            )
        }

        // A card left with no content is removed, and its badge key is queued for clearing.
        val filteredOrRemoved = buildFilteredOrderOrRemove(order, context.orderId, completedContent)
        if (filteredOrRemoved == null) {
            state.removedKeys += previousDirectModeKey
        } else {
            // A surviving card's badges move only when its key actually changed.
            val updatedDirectModeKey = filteredOrRemoved.buildDirectModeBadgeKey()
            if (updatedDirectModeKey != previousDirectModeKey) {
                state.migratedKeys += previousDirectModeKey to updatedDirectModeKey
            }
        }
        return filteredOrRemoved
    }

    private fun completionQuantitiesForOrder(
        order: MobileKitchenOrder,
        context: CompletionApplicationContext,
        remainingCompletionQuantities: Map<String, Double>
    ): Map<String, Double> =
        if (context.completedStatus != null) {
            // Strike mode gives every card the full quantities.
            context.completedQuantities
        } else {
            // Removal mode: a card in the exact scope (priority 0) sees every remaining guid.
            // Other cards see only the remaining guids also present at the exact stage. For
            // example, remaining {a:1, b:2} with exact {a} gives {a:1}.
            remainingCompletionQuantities
                .filterValues { it > 0.0001 }
                .takeIf { completionScopePriority(order, context.completedStatus, context.scope) == 0 }
                ?: remainingCompletionQuantities
                    .filterValues { it > 0.0001 }
                    .filterKeys { it in context.exactStageCompletionGuids }
        }

    /**
     * Filters by order, optional table, area and non-status-2 only. The stage is not checked here.
     */
    private fun activeCompletedGuidsAcrossScope(
        orders: List<MobileKitchenOrder>,
        orderId: Int,
        completedGuids: Set<String>,
        scope: CompletionScope
    ): Set<String> = orders
        .filter { order ->
            order.orderId == orderId &&
                (scope.tableNumber == null || order.tableNumber == scope.tableNumber) &&
                productionAreaMatchesScope(order, scope.productionAreaId) &&
                order.status != 2
        }
        .flatMap { order ->
            activeCompletedGuids(order.content.orEmpty(), completedGuids)
        }
        .toSet()

    private fun markCompletedStageGuids(
        orderId: Int,
        completedGuids: Set<String>,
        scope: CompletionScope
    ) {
        // Without a table or a stage in the scope, no stage completion is recorded.
        val tableNumber = scope.tableNumber ?: return
        val productionStageId = scope.productionStageId ?: return
        // The area defaults to 0, and each guid is written in the "guid:" identity form.
        markStageIdentitiesAsCompleted(
            orderId = orderId,
            tableNumber = tableNumber,
            productionAreaId = scope.productionAreaId ?: 0,
            productionStageId = productionStageId,
            completedIdentities = completedGuids.map { "guid:$it" },
            eventSequenceId = scope.eventSequenceId
        )
    }

    private fun exactStageCompletionGuids(
        orders: List<MobileKitchenOrder>,
        orderId: Int,
        completedGuids: Set<String>,
        scope: CompletionScope
    ): Set<String> {
        // Without a scoped stage there are no exact-stage guids.
        val productionStageId = scope.productionStageId ?: return emptySet()
        return orders
            .filter { order ->
                order.orderId == orderId &&
                    (scope.tableNumber == null || order.tableNumber == scope.tableNumber) &&
                    order.kdProductionStageId == productionStageId &&
                    productionAreaMatchesScope(order, scope.productionAreaId)
            }
            .flatMap { order ->
                order.content.orEmpty().flatMap { ownGuidParts(it) }
            }
            .filter { it in completedGuids }
            .toSet()
    }

    private fun completionScopePriority(
        order: MobileKitchenOrder,
        completedStatus: Int?,
        scope: CompletionScope
    ): Int {
        // An unscoped completion puts every card at priority 0.
        val stageId = scope.productionStageId ?: return 0
        // 0 sorts first: strike mode, or a card at the scoped stage in a matching area. Everything
        // else is 1.
        return when {
            completedStatus != null -> 0
            order.kdProductionStageId == stageId &&
                productionAreaMatchesScope(order, scope.productionAreaId) -> 0
            else -> 1
        }
    }

    private fun shouldProcessCompletedContent(
        order: MobileKitchenOrder,
        orderId: Int,
        completedGuids: Set<String>,
        skipTransfers: Boolean,
        scopeTableNumber: Int? = null
    ): Boolean {
        // Order, table and status-2 filters, then any of the order's guids must be completed.
        if (order.orderId != orderId) return false
        if (scopeTableNumber != null && order.tableNumber != scopeTableNumber) return false
        if (skipTransfers && order.status == 2) return false
        return orderHasCompletedContent(order, completedGuids)
    }

    private fun shouldProcessCompletedContentByQuantity(
        order: MobileKitchenOrder,
        orderId: Int,
        completedGuids: Set<String>,
        skipTransfers: Boolean,
        scope: CompletionScope,
        allowPriorStageCoverage: Boolean
    ): Boolean {
        // Order and table filters come first.
        if (order.orderId != orderId) return false
        if (scope.tableNumber != null && order.tableNumber != scope.tableNumber) return false
        val stageId = scope.productionStageId
        // With a scoped stage, the card must be at that stage or, when allowed, at an earlier
        // known one.
        if (stageId != null) {
            val exactStage = order.kdProductionStageId == stageId
            // An order still in an earlier, known stage may also cover the completion.
            val priorStage = allowPriorStageCoverage &&
                order.kdProductionStageId != 0 &&
                order.kdProductionStageId < stageId
            // A card at a later stage, or at stage 0 when the scope has a stage, is not processed.
            if (!exactStage && !priorStage) return false
        }
        // Area 0 on either side passes, otherwise the areas must be equal.
        if (!productionAreaMatchesScope(order, scope.productionAreaId)) return false
        if (skipTransfers && order.status == 2) return false
        // At least one line must carry a completed guid among its own parts.
        return order.content.orEmpty().any { item ->
            ownGuidParts(item).any { it in completedGuids }
        }
    }

    /**
     * A null or zero scope area matches every order, and an order with area zero
     * matches every scope; otherwise the areas must be equal.
     */
    private fun productionAreaMatchesScope(order: MobileKitchenOrder, scopeProductionAreaId: Int?): Boolean {
        val scopedArea = scopeProductionAreaId?.takeIf { it != 0 } ?: return true
        val orderArea = order.kdProductionAreaId
        return orderArea == 0 || orderArea == scopedArea
    }

    private fun orderHasCompletedContent(
        order: MobileKitchenOrder,
        completedGuids: Set<String>
    ): Boolean {
        // Guids of the card as extractGuids reports them.
        val orderGuids = order.content.extractGuids()
        return orderGuids.any { it in completedGuids }
    }

    private fun filterNonCompletedContent(
        order: MobileKitchenOrder,
        completedGuids: Set<String>
    ): List<MobileKitchenOrderContent> {
        // A card without content yields an empty list.
        return order.content?.filter { content ->
            !isItemIdentifierCompleted(content, completedGuids)
        } ?: emptyList()
    }

    private fun isItemIdentifierCompleted(
        item: MobileKitchenOrderContent,
        completedGuids: Set<String>
    ): Boolean {
        // Any one completed part marks the whole line.
        return ownGuidParts(item).any { it in completedGuids }
    }

    // Splits each item's quantity evenly over its own guids.
    private fun List<MobileKitchenOrderContent>.completionQuantitiesByGuid(): Map<String, Double> {
        val quantities = LinkedHashMap<String, Double>()
        this.forEach { item ->
            val guids = ownGuidParts(item)
            if (guids.isEmpty()) return@forEach
            // A line at or below EPSILON counts as 1. For example, guid "a;b" with quantity 0
            // gives 0.5 to each part, and with quantity 4 gives 2 to each.
            var quantity = item.quantity.takeIf { it > 0.0001 } ?: 1.0
            if (guids.size > 1) quantity /= guids.size
            guids.forEach { guid ->
                quantities[guid] = (quantities[guid] ?: 0.0) + quantity
            }
        }
        return quantities
    }

    private fun applyCompletedQuantitiesToContent(
        content: List<MobileKitchenOrderContent>,
        completedQuantities: Map<String, Double>,
        completedStatus: Int?
    ): List<MobileKitchenOrderContent> {
        // split/move completed quantity to new card line
        val remaining = content.map { it.clone() }.toMutableList()

        // Each guid walks the lines from the start until its quantity is spent. Lines removed for
        // one guid are gone for the next.
        completedQuantities.forEach { (completedGuid, quantityToComplete) ->
            var remainingToComplete = quantityToComplete
            var index = 0

            while (index < remaining.size && remainingToComplete > EPSILON) {
                val result = consumeCompletedQuantity(
                    remaining = remaining,
                    index = index,
                    completedGuid = completedGuid,
                    quantityToConsume = remainingToComplete,
                    completedStatus = completedStatus
                )
                remainingToComplete -= result.consumedQuantity
                // The next index depends on whether a line was removed and whether a completed
                // copy was inserted.
                index = result.nextIndex
            }
        }

        return remaining
    }

    private fun subtractConsumedCompletionQuantities(
        remainingCompletionQuantities: MutableMap<String, Double>,
        beforeContent: List<MobileKitchenOrderContent>,
        afterContent: List<MobileKitchenOrderContent>
    ) {
        // Deduct the completion quantity consumed between before and after content
        val beforeCompletions = beforeContent.completionQuantitiesByGuid()
        val afterCompletions = afterContent.completionQuantitiesByGuid()

        // Keys are copied, so entries can be removed while the loop runs.
        remainingCompletionQuantities.keys.toList().forEach { guid ->
            val consumed = (beforeCompletions[guid] ?: 0.0) - (afterCompletions[guid] ?: 0.0)
            if (consumed <= EPSILON) return@forEach

            // For example, remaining 5 with 2 consumed leaves 3. At EPSILON or less the guid is
            // removed.
            val updatedRemaining = (remainingCompletionQuantities[guid] ?: 0.0) - consumed
            if (updatedRemaining <= EPSILON) {
                remainingCompletionQuantities.remove(guid)
            } else {
                remainingCompletionQuantities[guid] = updatedRemaining
            }
        }
    }

    private fun consumeCompletedQuantity(
        remaining: MutableList<MobileKitchenOrderContent>,
        index: Int,
        completedGuid: String,
        quantityToConsume: Double,
        completedStatus: Int?
    ): QuantityConsumeResult {
        val line = remaining[index]
        // Only an active line with positive quantity that carries the guid among its own parts is
        // consumed.
        if (!shouldSkipCompletionCandidate(line, completedGuid)) {
            // At most the line's quantity is taken. For example, a line of 2 with a request of 3
            // consumes 2 and leaves 1 for later lines.
            val consumed = minOf(line.quantity, quantityToConsume)
            // In strike mode a completed copy of the consumed amount is inserted right after the
            // line.
            if (completedStatus != null && consumed > EPSILON) {
                addCompletedQuantityLine(remaining, index, line, completedGuid, consumed, completedStatus)
            }

            // Step 3: consume completed quantity and update/remove source GUID segment.
            line.quantity -= consumed
            // A compound line loses the completed part, so "a;b" becomes "b". A single-part guid
            // is left as it is, and that line is removed only once its quantity runs out.
            removeCompletedGuidPart(line, completedGuid)
            val shouldRemove = line.quantity <= EPSILON || ownGuidParts(line).isEmpty()
            if (shouldRemove) {
                remaining.removeAt(index)
            }

            return QuantityConsumeResult(nextIndexAfterConsumption(index, completedStatus, shouldRemove), consumed)
        }

        // A skipped line consumes nothing and the walk moves on.
        return QuantityConsumeResult(index + 1, 0.0)
    }

    private fun shouldSkipCompletionCandidate(line: MobileKitchenOrderContent, completedGuid: String): Boolean {
        // Step 2: consume only active lines that still contribute quantity for completedGuid.
        return line.quantity <= EPSILON ||
                line.status == 1 ||
                completedGuid !in ownGuidParts(line)
    }

    /**
     * The copy carries only the completed guid part, so a compound line's struck copy belongs to
     * that one guid.
     */
    private fun addCompletedQuantityLine(
        remaining: MutableList<MobileKitchenOrderContent>,
        index: Int,
        sourceLine: MobileKitchenOrderContent,
        completedGuid: String,
        consumedQuantity: Double,
        completedStatus: Int
    ) {
        // Step 3: materialize completed segment for this carrier copy.
        val completedLine = sourceLine.clone().apply {
            quantity = consumedQuantity
            status = completedStatus
            guid = completedGuid
        }
        // Inserted at index + 1, which nextIndexAfterConsumption then steps over.
        remaining.add(index + 1, completedLine)
    }

    private fun activeCompletedGuids(
        content: List<MobileKitchenOrderContent>,
        completedGuids: Set<String>
    ): Set<String> {
        // Lines still live (above EPSILON and not status 1) whose own parts include a completed
        // guid.
        return content
            .filter { it.quantity > EPSILON && it.status != 1 }
            .flatMap { line -> ownGuidParts(line) }
            .filterTo(mutableSetOf()) { guid -> guid in completedGuids }
    }

    private fun contentEquivalent(
        original: List<MobileKitchenOrderContent>,
        updated: List<MobileKitchenOrderContent>
    ): Boolean {
        // Compares position by position, looking only at guid, quantity and status with exact
        // double equality.
        if (original.size != updated.size) return false

        return original.indices.all { index ->
            val originalLine = original[index]
            val updatedLine = updated[index]
            originalLine.guid == updatedLine.guid &&
                    originalLine.quantity == updatedLine.quantity &&
                    originalLine.status == updatedLine.status
        }
    }

    /**
     * Splits on SEGMENT_SEPARATOR, trims each part and drops empty ones. A null guid gives an
     * empty list.
     */
    private fun ownGuidParts(line: MobileKitchenOrderContent): List<String> =
        line.guid
            ?.split(SEGMENT_SEPARATOR)
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    private fun removeCompletedGuidPart(
        content: MobileKitchenOrderContent,
        completedGuid: String
    ) {
        val parts = ownGuidParts(content)
        // A single-part guid is kept, so the line does not lose its only identity.
        if (parts.size <= 1) return

        content.guid = parts
            .filter { it != completedGuid }
            .joinToString(SEGMENT_SEPARATOR.toString())
    }

    private fun buildFilteredOrderOrRemove(
        order: MobileKitchenOrder,
        orderId: Int,
        filteredContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder? {
        // An empty result removes the card from both indices, and null tells the caller to drop
        // it.
        if (filteredContent.isEmpty()) {
            removeFromIndices(order, orderId)
            return null
        }

        // A survivor is a clone with cloned lines, so the published card is not touched.
        return order.clone().also {
            it.content = ArrayList(filteredContent.map { item -> item.clone() })
        }
    }

    private fun removeFromIndices(order: MobileKitchenOrder, orderId: Int) {
        // Drops the card's unique-key entry, its place in the orderId list, and the orderId entry
        // once that list is empty.
        orderByIdAndTableIndex.remove(order.buildUniqueKey())
        orderByIdIndex[orderId]?.remove(order)
        if (orderByIdIndex[orderId]?.isEmpty() == true) {
            orderByIdIndex.remove(orderId)
        }
    }

    /**
     * Tries the linked or own guid first, then the item key, then the description. Returns -1 when
     * nothing applies.
     */
    private fun findContentIndexForOutgoing(
        content: List<MobileKitchenOrderContent>,
        outgoingItem: MobileKitchenOrderContent
    ): Int {
        // The linkedToGuid is preferred, and the item's own guid is the fallback.
        val outgoingLinkedGuid = outgoingItem.linkedToGuid.takeIf { it.isNotEmpty() }
            ?: outgoingItem.guid?.takeIf { it.isNotEmpty() }

        if (!outgoingLinkedGuid.isNullOrEmpty()) {
            val linkedIndex = content.indexOfFirst { item ->
                item.guid == outgoingLinkedGuid ||
                        item.linkedToGuid == outgoingLinkedGuid ||
                        item.guid == outgoingItem.guid
            }
            if (linkedIndex >= 0) return linkedIndex
        }

        if (!outgoingItem.itemKeyId.isNullOrEmpty()) {
            // Item key match on the first line found.
            val itemKeyIndex = content.indexOfFirst { it.itemKeyId == outgoingItem.itemKeyId }
            if (itemKeyIndex >= 0) return itemKeyIndex
        }

        if (!outgoingItem.itemDescription.isNullOrEmpty()) {
            // A description match is the last attempt, and its -1 is returned as is.
            return content.indexOfFirst { it.itemDescription == outgoingItem.itemDescription }
        }

        return -1
    }

    private fun subtractOutgoingFromContent(
        content: MutableList<MobileKitchenOrderContent>,
        outgoingTransferContent: List<MobileKitchenOrderContent>,
        keepCardNonEmpty: Boolean
    ) {
        outgoingTransferContent.forEach { outgoingItem ->
            val transferQuantity = outgoingItem.quantity.coerceAtLeast(1.0)
            val targetIndex = findContentIndexForOutgoing(content, outgoingItem)
            if (targetIndex < 0) return@forEach

            val current = content[targetIndex]
            // The result is held at 0, so a source line never goes negative.
            current.quantity = (current.quantity - transferQuantity).coerceAtLeast(0.0)

            if (current.quantity <= 0.0) {
                // With keepCardNonEmpty the last remaining line stays at 0 instead of being
                // removed.
                if (keepCardNonEmpty && content.size <= 1) {
                    current.quantity = 0.0
                } else {
                    content.removeAt(targetIndex)
                }
            }
        }
    }

    override suspend fun archiveOrder(
        order: MobileKitchenOrder,
        content: MobileKitchenOrderContent?
    ) {
        // Archives a single line: the given content, else the order's first line. Nothing happens
        // when neither exists.
        val orderContent = content ?: order.content?.firstOrNull() ?: return

        // The max merge means archiving the same snapshot twice does not double its quantities.
        mergeContentIntoArchivedOrders(
            order = order,
            contentToArchive = orderContent,
            quantityMerge = ArchivedQuantityMerge.MaxAuthoritative
        )
    }

    /**
     * Applies a local completion under [localCompletionMutex]: removes the completed quantities
     * from the active orders, archives the completed lines and projects them into the ledger.
     */
    suspend fun applyLocalCompletion(completed: MobileKitchenOrder): LocalCompletionEffect {
        return localCompletionMutex.withLock {
            // Empty when no completing line has a quantity, a guid and a matching active quantity.
            val applicable = resolveApplicableLocalCompletionLines(completed)
            if (applicable.isEmpty()) {
                return@withLock LocalCompletionEffect.NONE
            }
            // Descendants whose quantity is fully consumed by the completing lines.
            val cascaded = resolveCascadedDescendantLines(completed, applicable)

            // Snapshot the cancellation-only line ids BEFORE the removal below: they are the
            // pre-existing baseline for absorbOrphanedCancellations.
            val preExistingCancelIds = cancellationOnlyLineIds(completed.orderId, completed.tableNumber)

            // Drop the completed quantities from the active orders.
            val scope = CompletionScope(completed.tableNumber)
            // Quantities are removed from every card of the order at this table, in removal mode.
            removeCompletedContentQuantitiesFromAllOrders(completed.orderId, applicable, scope = scope)
            // The cascaded descendants are removed as well and archived alongside the lines below.
            removeCascadedCompletionLines(completed.orderId, completed.tableNumber, cascaded)
            // Cancellation-only lines left with nothing to cancel, not present in the earlier
            // snapshot, are removed and returned for archiving.
            val orphaned = absorbOrphanedCancellations(
                completed.orderId, completed.tableNumber, preExistingCancelIds)

            // The completed lines are the applicable parts plus their guid-less descendants.
            val completedLines = applicable + cascaded
            // Archive a completed copy of the order itself, holding the completed and orphaned lines.
            val carrier = completed.clone()
            carrier.status = 1
            if (carrier.timeFinished <= 0L) carrier.timeFinished = System.currentTimeMillis()
            carrier.content = ArrayList((completedLines + orphaned).map { it.clone() })

            // Completed lines add their quantity to the archive. Orphaned cancellations are
            // inserted when new but never change an archived quantity.
            archiveCompletedLines(carrier, completedLines, ArchivedQuantityMerge.AddDelta)
            archiveCompletedLines(carrier, orphaned, ArchivedQuantityMerge.KeepArchived)

            // Project the just-archived lines that have a single guid part into the ledger.
            projectArchivedQuantitiesIntoLedger(
                completed.orderId, completed.tableNumber,
                completedLines.mapNotNull { soleGuidPartOf(it) },
                OrderLifecycleLog.Source.LOCAL_COMPLETION)
            // Tombstones are written only for guids whose active quantity at this order and table
            // is now gone.
            markFullyRemovedLocalCompletionGuids(completed.orderId, completed.tableNumber, applicable + orphaned)

            // Returns clones of the consumed lines, so callers do not hold the archived objects.
            LocalCompletionEffect(completedLines.map { it.clone() })
        }
    }

    private suspend fun archiveCompletedLines(
        archiveCarrier: MobileKitchenOrder,
        lines: List<MobileKitchenOrderContent>,
        quantityMerge: ArchivedQuantityMerge,
    ) {
        // Each line is merged separately, and each merge saves the archive.
        lines.forEach { content ->
            mergeContentIntoArchivedOrders(archiveCarrier, content, quantityMerge)
        }
    }

    /**
     * The completed order's lines that have a quantity and a guid, split into the parts the
     * active orders still hold.
     */
    private fun resolveApplicableLocalCompletionLines(
        completed: MobileKitchenOrder,
    ): List<MobileKitchenOrderContent> {
        // Only lines with quantity above 0.0001 and a non-empty guid can complete.
        val completing = completed.content
            ?.filter { it.quantity > 0.0001 && !it.guid.isNullOrEmpty() }
            .orEmpty()
        if (completing.isEmpty()) return emptyList()
        // Each line may split into several parts, one per guid part that still has active
        // quantity.
        return completing.flatMap { line -> applicableLinesForCompletionLine(completed, line) }
    }

    /**
     * Spends [line]'s quantity across its distinct guid parts. When none of several parts can
     * take any quantity, the line's full guid is tried instead.
     */
    private fun applicableLinesForCompletionLine(
        completed: MobileKitchenOrder,
        line: MobileKitchenOrderContent,
    ): List<MobileKitchenOrderContent> {
        // Guid parts are de-duplicated, so a guid like "a;a" is spent once.
        val guidParts = OrderCompletionRules.guidPartsOf(line).distinct()
        if (guidParts.isEmpty()) return emptyList()
        val owned = spendQuantityAcrossGuids(completed, line, guidParts)
        // For example, guid "a;b" where neither part has active quantity is tried again with the
        // whole "a;b" string.
        if (owned.isEmpty() && guidParts.size != 1) {
            return spendQuantityAcrossGuids(completed, line, listOf(line.guid.orEmpty()))
        }
        return owned
    }

    /**
     * Spends [line]'s quantity across [guids] in order, each capped by the active quantity for
     * that guid. Returns a clone of the line per guid that took some quantity.
     */
    private fun spendQuantityAcrossGuids(
        completed: MobileKitchenOrder,
        line: MobileKitchenOrderContent,
        guids: List<String>,
    ): List<MobileKitchenOrderContent> {
        // For example, a quantity of 3 over parts a (active 2) and b (active 5) gives a:2 and b:1.
        var remaining = line.quantity
        return guids.mapNotNull { guidPart ->
            if (remaining <= 0.0001) return@mapNotNull null
            // The active quantity at this order and table caps how much each part can take.
            val capacity = activeQuantityForGuid(completed.orderId, completed.tableNumber, guidPart)
            val applied = min(remaining, capacity)
            // A part that can take nothing yields no clone.
            if (applied <= 0.0001) return@mapNotNull null
            remaining -= applied
            line.clone().apply { this.guid = guidPart; quantity = applied }
        }
    }

    /**
     * The guid-less descendants, in the active orders, of the lines whose quantity the
     * completion consumes in full.
     */
    private fun resolveCascadedDescendantLines(
        completed: MobileKitchenOrder,
        applicable: List<MobileKitchenOrderContent>,
    ): List<MobileKitchenOrderContent> {
        // Completion quantities per guid part of the applicable lines.
        val completionByGuid = applicable.completionQuantitiesByGuid()
        if (completionByGuid.isEmpty()) return emptyList()
        // Descendants are gathered from every non-status-2 card of the order at this table.
        return activeOrdersForLocalCompletion(completed.orderId, completed.tableNumber)
            .flatMap { order -> cascadedDescendantsInOrder(order, completionByGuid) }
    }

    /** Collects the cascaded descendants within the active [order]'s content. */
    private fun cascadedDescendantsInOrder(
        order: MobileKitchenOrder,
        completionByGuid: Map<String, Double>,
    ): List<MobileKitchenOrderContent> {
        val content = order.content.orEmpty()
        if (content.isEmpty()) return emptyList()
        // Lines whose completed amount covers their whole quantity.
        val consumed = content.filter { isFullyConsumedByCompletion(it, completionByGuid) }
        // Guid-less descendants of the consumed lines, once each, as detached clones.
        return consumed
            .flatMap { children -> OrderContentHierarchy.collectDescendants(content, children.id) }
            .filter { it.guid.isNullOrEmpty() }
            .distinctBy { it.id }
            .map { it.clone() }
    }

    /** True when the completed quantity for the line's guid covers the line's whole quantity. */
    private fun isFullyConsumedByCompletion(
        line: MobileKitchenOrderContent,
        completionByGuid: Map<String, Double>,
    ): Boolean {
        // A line without a guid cannot be matched to a completion.
        val guid = line.guid?.takeIf { it.isNotEmpty() } ?: return false
        val completed = completionByGuid[guid] ?: return false
        // For example, a line of 2 with 2 completed qualifies, and one with 1.5 completed does
        // not.
        return line.quantity - completed <= 0.0001
    }

    private fun cancellationOnlyLines(orderId: Int, tableNumber: Int): List<MobileKitchenOrderContent>
    {
        // Negative lines of the non-status-2 cards at this order and table that have no positive
        // line.
        return activeOrdersForLocalCompletion(orderId, tableNumber)
            .filter { order ->
                (order.content ?: emptyList()).none { it.quantity > 0.0001 }
            }
            .flatMap { order ->
                (order.content ?: emptyList()).filter { it.quantity < 0.0 }
            }
    }

    private fun cancellationOnlyLineIds(orderId: Int, tableNumber: Int): Set<Int>
    {
        // Ids identify the lines that existed before a completion.
        return cancellationOnlyLines(orderId, tableNumber).mapTo(HashSet()) { it.id }
    }

    private fun resolveOrphanedCancellationLines(
        orderId: Int,
        tableNumber: Int,
        preExistingIds: Set<Int>
    ): List<MobileKitchenOrderContent>
    {
        // Nothing is orphaned while any product line of the order and table is still active.
        if (hasActiveProductLine(orderId, tableNumber))
            return emptyList()

        // New cancellation-only lines, once per id, as clones.
        return cancellationOnlyLines(orderId, tableNumber)
            .filterNot { it.id in preExistingIds }
            .distinctBy { it.id }
            .map { it.clone() }
    }

    private fun hasActiveProductLine(orderId: Int, tableNumber: Int): Boolean
    {
        // Any card of the order and table with a line above 0.0001 counts.
        return activeOrdersForLocalCompletion(orderId, tableNumber)
            .any { order ->
                (order.content ?: emptyList()).any { it.quantity > 0.0001 }
            }
    }

    private suspend fun absorbOrphanedCancellations(
        orderId: Int,
        tableNumber: Int,
        preExistingIds: Set<Int>
    ): List<MobileKitchenOrderContent>
    {
        // Lines absorbed as orphans. Callers archive them or tombstone their guids.
        val cascaded = resolveOrphanedCancellationLines(orderId, tableNumber, preExistingIds)
        if (cascaded.isEmpty())
            return emptyList()

        // The orphaned lines leave the active cards before the badge check, so it sees the result.
        removeCascadedCompletionLines(orderId, tableNumber, cascaded)
        // Clears the annulation badge of each table of the order that has no negative line left.
        clearAnulationBadgeIfNoActiveNotification(orderId, tableNumber)
        return cascaded
    }

    private suspend fun removeCascadedCompletionLines(
        orderId: Int,
        tableNumber: Int,
        cascaded: List<MobileKitchenOrderContent>
    )
    {
        if (cascaded.isEmpty())
            return

        // Lines are matched by id only.
        val cascadedIds = cascaded.mapTo(HashSet()) { it.id }
        // Hand-written compareAndSet loop: the list is built again from the latest value until the
        // swap succeeds.
        var current = _receivedOrders.value
        while (true)
        {
            val updated = current.mapNotNull { order ->
                if (!isLocalCompletionTarget(order, orderId, tableNumber))
                    return@mapNotNull order

                val remaining = (order.content ?: emptyList()).filterNot { it.id in cascadedIds }
                // A card with none of the ids keeps its instance.
                if (remaining.size == (order.content ?: emptyList()).size)
                    return@mapNotNull order
                if (remaining.isEmpty())
                {
                    // Removed cards also leave the indices here, before the rebuild below.
                    removeFromIndices(order, orderId)
                    return@mapNotNull null
                }

                val updatedOrder = order.clone()
                updatedOrder.content = ArrayList(remaining.map { it.clone() })
                updatedOrder
            }

            // The indices are rebuilt on every attempt, even one that loses the swap.
            rebuildIndices(updated)
            // compareAndSet compares by equality, so the swap fails when the list changed
            // meanwhile and the loop retries on the new value.
            if (_receivedOrders.compareAndSet(current, updated))
                break

            current = _receivedOrders.value
        }

        // Saved once, after the successful swap.
        saveReceivedOrders()
    }

    private fun activeOrdersForLocalCompletion(orderId: Int, tableNumber: Int): List<MobileKitchenOrder>
    {
        // Non-status-2 cards of this order and table.
        return _receivedOrders.value.filter { isLocalCompletionTarget(it, orderId, tableNumber) }
    }

    private fun isLocalCompletionTarget(order: MobileKitchenOrder, orderId: Int, tableNumber: Int): Boolean
    {
        // Status-2 cards are never completion targets.
        return order.orderId == orderId &&
               order.tableNumber == tableNumber &&
               order.status != 2
    }

    private fun markFullyRemovedLocalCompletionGuids(
        orderId: Int,
        tableNumber: Int,
        lines: List<MobileKitchenOrderContent>
    )
    {
        // Only guids whose active quantity at this order and table is now 0.0001 or less get
        // tombstones.
        val completedGuids = lines.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }
            .filter { guid -> activeQuantityForGuid(orderId, tableNumber, guid) <= 0.0001 }

        if (completedGuids.isNotEmpty())
            markContentGuidsAsCompleted(completedGuids)
    }

    /**
     * Sum of active quantities for a line guid on an orderId+tableNumber.
     */
    fun activeQuantityForGuid(orderId: Int, tableNumber: Int, guid: String): Double
    {
        // Sums the lines whose guid equals the given string exactly, so a compound-guid line
        // counts only under its whole string. Negative lines lower the sum.
        return _receivedOrders.value
            .asSequence()
            .filter { it.orderId == orderId && it.tableNumber == tableNumber && it.status != 2 }
            .flatMap { (it.content ?: emptyList()).asSequence() }
            .filter { it.guid == guid }
            .sumOf { it.quantity }
    }

    private suspend fun mergeContentIntoArchivedOrders(
        order: MobileKitchenOrder,
        contentToArchive: MobileKitchenOrderContent,
        quantityMerge: ArchivedQuantityMerge
    )
    {
        // Hand-written compareAndSet loop over the archive. Each attempt rebuilds from the latest
        // value.
        var current = _archivedOrders.value
        while (true)
        {
            val updated = current.toMutableList()
            // The first non-status-2 archived row of the order and table takes the line.
            val existingIdx = updated.indexOfFirst {
                it.orderId == order.orderId &&
                it.status != 2 &&
                it.tableNumber == order.tableNumber
            }

            // When a row exists the line is merged into it, otherwise a new status-1 row is added
            // at the front.
            if (existingIdx != -1)
                mergeLineIntoExistingArchivedOrder(updated, existingIdx, order, contentToArchive, quantityMerge)
            else
                updated.add(0, newArchivedOrderCard(order, contentToArchive))

            // Keeps the archive at 500 rows by dropping the rows at the end. Changed rows move to
            // the front, so the rows left untouched longest are dropped first.
            if (updated.size > 500)
                updated.subList(500, updated.size).clear()

            // A failed swap means another writer changed the archive, so the loop tries again on
            // the new value.
            if (_archivedOrders.compareAndSet(current, updated))
                break

            current = _archivedOrders.value
        }

        // Saved once, after the successful swap.
        saveArchivedOrders()
    }

    private fun mergeLineIntoExistingArchivedOrder(
        archived: MutableList<MobileKitchenOrder>,
        existingIdx: Int,
        order: MobileKitchenOrder,
        contentToArchive: MobileKitchenOrderContent,
        quantityMerge: ArchivedQuantityMerge
    )
    {
        // Works on a header clone and cloned lines, so objects in the published list are not
        // changed.
        val existingOrder = archived[existingIdx].cloneWithoutContent()
        val existingContent = archived[existingIdx].content?.map { it.clone() }?.toMutableList() ?: mutableListOf()
        // The row becomes status 1 with the later finish time when either side is status 1.
        promoteArchivedOrderCompletionMetadata(existingOrder, order)

        val contentGuid = contentToArchive.guid?.takeIf { it.isNotEmpty() }
        // Matched by guid when the line has one, otherwise by id.
        val existingContentIdx = if (contentGuid != null)
            existingContent.indexOfFirst { it.guid == contentGuid }
        else
            existingContent.indexOfFirst { it.id == contentToArchive.id }

        if (existingContentIdx == -1)
        {
            // Keep lines ordered by id: insert after the last line with a smaller id
            val insertIdx = existingContent.indexOfLast { it.id < contentToArchive.id } + 1
            // For example, ids 1, 3, 5 with a new id 4 insert it after 3.
            existingContent.add(insertIdx, contentToArchive.clone())
        }
        else
        {
            // An existing line takes the incoming quantity according to the merge mode.
            applyArchivedQuantityMerge(existingContent[existingContentIdx], contentToArchive, quantityMerge)
        }

        existingOrder.content = ArrayList(existingContent)
        // The changed row moves to the front of the archive.
        archived.removeAt(existingIdx)
        archived.add(0, existingOrder)
    }

    private fun promoteArchivedOrderCompletionMetadata(existingOrder: MobileKitchenOrder, order: MobileKitchenOrder)
    {
        // Nothing changes when neither side is status 1.
        if (existingOrder.status != 1 &&
            order.status != 1)
        {
            return
        }

        existingOrder.status = 1
        val completedAt = maxOf(existingOrder.timeFinished, order.timeFinished)
        // The later of the two finish times, or the current time when both are 0.
        existingOrder.timeFinished = if (completedAt > 0L) completedAt else System.currentTimeMillis()
    }

    private fun applyArchivedQuantityMerge(
        existingLine: MobileKitchenOrderContent,
        contentToArchive: MobileKitchenOrderContent,
        quantityMerge: ArchivedQuantityMerge
    )
    {
        when (quantityMerge)
        {
            ArchivedQuantityMerge.MaxAuthoritative ->
            {
                // Raises the archived quantity to the incoming one and never lowers it.
                if (existingLine.quantity < contentToArchive.quantity)
                    existingLine.quantity = contentToArchive.quantity
            }
            ArchivedQuantityMerge.AddDelta ->
                existingLine.quantity += contentToArchive.quantity
            // The archived quantity is kept as it is.
            ArchivedQuantityMerge.KeepArchived -> Unit
        }
    }

    private fun newArchivedOrderCard(
        order: MobileKitchenOrder,
        contentToArchive: MobileKitchenOrderContent
    ): MobileKitchenOrder
    {
        // A new row is a clone of the order with only this line, status 1 and a finish time.
        val newOrder = order.clone()
        newOrder.content = arrayListOf(contentToArchive.clone())
        newOrder.status = 1
        if (newOrder.timeFinished <= 0L)
            newOrder.timeFinished = System.currentTimeMillis()
        return newOrder
    }

    /**
     * Applies a completed order received remotely. Each positive GUID line is charged by its
     * per-line completion key, so only lines whose charge has not been claimed yet are archived.
     * Without an event identity the whole order is merged as a snapshot.
     */
    suspend fun applyRemoteCompletionDelta(
        completed: MobileKitchenOrder,
        eventIdentity: CompletionEventIdentity?,
    ) {
        // Only lines with positive quantity and a guid take part. Without any, nothing is
        // archived.
        val positiveLines = positiveGuidLinesOf(completed)
        if (positiveLines.isEmpty()) return

        // An identity derived from the order is used when none is passed. Without any identity the
        // whole snapshot is merged.
        val effectIdentity = eventIdentity ?: CompletionEventIdentity.of(completed)
        if (effectIdentity == null) {
            mergeRemoteCompletedSnapshot(completed)
            return
        }

        // Claim before archiving; if the archive fails, the claim is rolled back and the
        // failure rethrown.
        val claim = claimCompletionCharge(completed, effectIdentity, positiveLines)
        // An empty claim means every line of the event was already charged, so the duplicate is
        // logged and dropped.
        if (claim.lines.isEmpty()) {
            // Every line of this event was already charged.
            OrderLifecycleLog.duplicateCompletion(
                orderKey = completed.buildUniqueKey(),
                orderId = completed.orderId,
                tableNumber = completed.tableNumber,
                eventSequenceId = completed.eventSequenceId,
                eventGroupId = completed.eventGroupId,
                droppedLines = positiveLines.size,
                keptLines = 0
            )
            return
        }
        // A failing archive is rolled back and the failure rethrown, so the event can be applied
        // again later.
        try {
            archiveCompletionDelta(completed, claim.lines)
        } catch (failure: Throwable) {
            rollbackCompletionCharge(completed, claim)
            throw failure
        }
    }

    /**
     * Releases the charge keys of a claim whose archive failed and reduces the archived produced
     * quantities of its lines. A failure to persist the reduction is only logged.
     */
    private suspend fun rollbackCompletionCharge(
        completed: MobileKitchenOrder,
        claim: CompletionChargeClaim,
    ) {
        // The charge keys are released first, so a retry can claim them again.
        completedOrderRepository.releaseAppliedCompletionEvents(claim.keys)
        try {
            // The quantities this claim may already have added to the archive are reduced again,
            // keyed by archive accounting key.
            reduceArchivedProducedQuantities(
                completed.orderId, completed.tableNumber, claim.lines.quantitiesByArchiveKey()
            )
        } catch (cancellation: CancellationException) {
            // Coroutine cancellation is rethrown, not logged.
            throw cancellation
        } catch (failure: Exception) {
            // Any other failure is only logged, so the original archive failure is the one
            // rethrown by the caller.
            AppLogger.logDebug(
                "COMPLETION_CHARGE_ROLLBACK_PERSIST_FAILED: " +
                "orderId=${completed.orderId} table=${completed.tableNumber} reason=${failure.message}"
            )
        }
    }

    /**
     * Registers the ACTIVE charge keys of the given non-empty GUIDs and returns the GUIDs whose
     * key was not newly registered. Keys can be released with [releaseActiveCompletionEffect].
     */
    fun claimActiveCompletionEffect(
        completed: MobileKitchenOrder,
        contentGuids: Collection<String>,
        eventIdentity: CompletionEventIdentity? = null,
    ): Set<String> {
        // Empty guids are dropped and duplicates merged.
        val guids = contentGuids.mapNotNull { guid -> guid.takeIf(String::isNotEmpty) }.toSet()
        if (guids.isEmpty()) return emptySet()
        // Without an identity nothing can be charged, and no guid is reported.
        val identity = eventIdentity ?: CompletionEventIdentity.of(completed) ?: return emptySet()
        // One ACTIVE charge key per guid for this order and table.
        val keysByGuid = guids.associateWith { guid ->
            identity.chargeKey(
                CompletionEventIdentity.Effect.ACTIVE, completed.orderId, completed.tableNumber, guid
            )
        }
        // registerAppliedCompletionEvents returns the keys this call registered.
        val claimed = completedOrderRepository.registerAppliedCompletionEvents(keysByGuid.values)
        // Returns the guids whose keys were not newly registered, meaning an earlier call already
        // claimed them.
        return keysByGuid.filterValues { key -> key !in claimed }.keys
    }

    fun releaseActiveCompletionEffect(
        completed: MobileKitchenOrder,
        contentGuids: Collection<String>,
        eventIdentity: CompletionEventIdentity? = null,
    ) {
        // Empty guids are dropped.
        val guids = contentGuids.mapNotNull { guid -> guid.takeIf(String::isNotEmpty) }
        if (guids.isEmpty()) return
        // Without an identity there are no keys to release.
        val identity = eventIdentity ?: CompletionEventIdentity.of(completed) ?: return
        completedOrderRepository.releaseAppliedCompletionEvents(
            guids.map { guid ->
                identity.chargeKey(
                    CompletionEventIdentity.Effect.ACTIVE, completed.orderId, completed.tableNumber, guid
                )
            }
        )
    }

    /**
     * Claims only the lines whose ARCHIVE charge key is newly registered by this call.
     */
    private fun claimCompletionCharge(
        completed: MobileKitchenOrder,
        identity: CompletionEventIdentity,
        positiveLines: List<MobileKitchenOrderContent>,
    ): CompletionChargeClaim {
        // One ARCHIVE charge key per positive line, built from the line's whole guid.
        val keysByLine = positiveLines.associateWith { line ->
            identity.chargeKey(
                CompletionEventIdentity.Effect.ARCHIVE, completed.orderId, completed.tableNumber,
                line.guid.orEmpty()
            )
        }
        // Only keys not registered before come back as claimed.
        val claimed = completedOrderRepository.registerAppliedCompletionEvents(keysByLine.values)
        // Nothing newly claimed gives an empty claim, which the caller treats as a duplicate.
        if (claimed.isEmpty()) {
            return CompletionChargeClaim(emptyList(), emptySet())
        }
        // Keeps only the lines whose key was claimed now, together with those keys for a later
        // rollback.
        return CompletionChargeClaim(
            lines = positiveLines.filter { line -> keysByLine.getValue(line) in claimed },
            keys = claimed
        )
    }

    private suspend fun archiveCompletionDelta(
        completed: MobileKitchenOrder,
        chargeable: List<MobileKitchenOrderContent>,
    ) {
        // The carrier is a status-1 clone of the completed order holding only the chargeable
        // lines.
        val carrier = completedArchiveCarrier(completed, chargeable)
        for (line in chargeable) {
            // Each claimed line adds its quantity to the archive.
            mergeContentIntoArchivedOrders(carrier, line, ArchivedQuantityMerge.AddDelta)
        }
        // Projected once, after every line has been merged.
        projectArchivedQuantitiesIntoLedger(
            completed.orderId,
            completed.tableNumber,
            chargeable.mapNotNull { line -> soleGuidPartOf(line) },
            OrderLifecycleLog.Source.REMOTE_COMPLETION
        )
    }

    private fun positiveGuidLinesOf(
        completed: MobileKitchenOrder,
    ): List<MobileKitchenOrderContent> = completed.content
        ?.filter { line -> line.quantity > 0.0 && !line.guid.isNullOrEmpty() }
        .orEmpty()

    private fun completedArchiveCarrier(
        completed: MobileKitchenOrder,
        lines: List<MobileKitchenOrderContent>,
    ): MobileKitchenOrder = completed.clone().apply {
        // The carrier gets status 1, a finish time when it had none, and only the given lines.
        status = 1
        if (timeFinished <= 0L) timeFinished = System.currentTimeMillis()
        content = ArrayList(lines.map { line -> line.clone() })
    }

    /** Snapshot merge: archives every positive GUID line of the order into completed orders. */
    suspend fun mergeRemoteCompletedSnapshot(completed: MobileKitchenOrder) {
        // Lines with positive quantity and a guid only.
        val positiveLines = positiveGuidLinesOf(completed)
        if (positiveLines.isEmpty()) return

        val carrier = completedArchiveCarrier(completed, positiveLines)

        for (line in positiveLines) {
            // Each line goes through archiveOrder, so a snapshot seen again leaves the archived
            // quantities where they are.
            archiveOrder(carrier, line)
        }
        // Only lines with a sole GUID part are projected.
        projectArchivedQuantitiesIntoLedger(
            completed.orderId,
            completed.tableNumber,
            positiveLines.mapNotNull { line -> soleGuidPartOf(line) },
            OrderLifecycleLog.Source.REMOTE_COMPLETION
        )
    }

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
        // Tombstones and annulment records are cleared for the restored identifiers first.
        if (clearedIdentifiers.isNotEmpty()) {
            clearCompletedContentGuids(clearedIdentifiers)
        }
        // The ledger loses the amount the archive is about to lose, computed before the archive is
        // trimmed below.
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
        // Completion marks are cleared so the order no longer reads as recently completed.
        clearRecentlyCompletedForOrder(archivedOrderId, archivedTableNumber)
        val restoredGuids = reactivatedOrder.content
            ?.mapNotNull { contentItem ->
                contentItem.guid?.takeIf { it.isNotEmpty() }
            }
            ?.toSet()
            ?: emptySet()
        // A restore mark for the reactivated guids lets staleCompletionThresholdFor reject
        // completions that predate the restore.
        markOrderAsRecentlyRestored(
            orderId = archivedOrderId,
            tableNumber = archivedTableNumber,
            guids = restoredGuids,
        )
        // The active card with the same unique key is replaced, or the order is appended.
        replaceActiveOrderWithReactivated(reactivatedOrder)
        saveReceivedOrders()
        // With nothing remaining, every status-1 row of the order and table is removed.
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
                // Only the first matching status-1 row takes the remaining content, and later
                // matches are kept.
                var replacedFirstMatchingArchivedOrder = false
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
        // Every matching identifier of the reopened content loses its tombstones.
        val wholeOrderKeys = reopened.content.extractAllMatchingIdentifiers()
        clearCompletedContentGuids(wholeOrderKeys)
        clearRecentlyCompletedForOrder(reopened.orderId, reopened.tableNumber)
        val restoredGuids = reopened.content.extractGuids()
        // An existing restore mark is kept, so its earlier superseded time is preserved.
        if (isOrderRecentlyRestored(reopened.orderId, reopened.tableNumber, restoredGuids).not()) {
            markOrderAsRecentlyRestored(reopened.orderId, reopened.tableNumber, restoredGuids)
        }
        // Releases the reopened content's quantities from the archive and the ledger, keyed by
        // archive accounting key.
        releaseProducedQuantities(
            orderId = reopened.orderId,
            tableNumber = reopened.tableNumber,
            quantitiesByGuid = reopened.content.orEmpty().quantitiesByArchiveKey(),
            source = OrderLifecycleLog.Source.WHOLE_ORDER_REOPEN,
        )

        // An existing card is replaced. Otherwise the order goes through addOrderWithPriority and
        // its transfer and duplicate checks.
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
            // The first active card with the same unique key is replaced in place.
            val index = mutable.indexOfFirst { it.buildUniqueKey() == normalizedKey }
            if (index >= 0) {
                mutable[index] = normalized
            } else {
                mutable.add(normalized)
            }
            // The indices are rebuilt on every attempt, before the list is returned.
            rebuildIndices(mutable)
            mutable.toList()
        }
    }

    /**
     * Removes archived orders for [orderId]/[tableNumber] whose content GUIDs overlap [guids].
     */
    suspend fun removeArchivedByGuids(orderId: Int, tableNumber: Int, guids: Set<String>) {
        // An empty set removes nothing and writes nothing.
        if (guids.isEmpty()) return
        _archivedOrders.update { current ->
            current.filter { candidate ->
                val inScope = candidate.orderId == orderId &&
                    candidate.tableNumber == tableNumber &&
                    candidate.status == 1
                // Rows of other orders or tables, and rows that are not status 1, are kept.
                if (inScope.not()) {
                    true
                } else {
                    val candidateGuids = candidate.content
                        ?.mapNotNull { contentItem ->
                            contentItem.guid?.takeIf { it.isNotEmpty() }
                        }
                        .orEmpty()
                    // A row goes when any of its guids is listed.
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
        // An empty set removes nothing and writes nothing.
        if (guids.isEmpty()) return
        _archivedOrders.update { current ->
            current.mapNotNull { archivedOrder ->
                if (
                    archivedOrder.orderId == orderId &&
                    archivedOrder.tableNumber == tableNumber &&
                    archivedOrder.status == 1
                ) {
                    // Lines without a guid stay, and guid lines stay unless they are listed.
                    val remainingContent = archivedOrder.content?.filter { contentItem ->
                        val guid = contentItem.guid?.takeIf { it.isNotEmpty() }
                        guid == null || guid !in guids
                    }.orEmpty()
                    // A row with nothing left is removed.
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
        // Status-2 orders are not restored.
        if (order.status == 2) return

        // 1. Add back to received as active, merging quantities into an existing entry
        _receivedOrders.update { current ->
            val mutable = current.toMutableList()
            // Matches on orderId alone, so an active order with the same id but a different table
            // takes the merge. The merge works on a copy of that existing entry and its content,
            // which replaces it in the list.
            val found = mutable.find { it.orderId == order.orderId }
            val existing = found?.cloneWithoutContent()?.apply {
                content = found.content?.let { c -> ArrayList(c.map { it.clone() }) }
            }

            if (found != null && existing != null) {
                mutable[mutable.indexOfFirst { it === found }] = existing
                existing.status = 0
                order.content?.forEach { newContent ->
                    val existingContent = existing.content?.find { it.itemKeyId == newContent.itemKeyId }
                    if (existingContent != null) {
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
            // The indices are rebuilt from the merged list before it is published.
            rebuildIndices(mutable)
            mutable
        }

        // 2. Remove from archived
        _archivedOrders.update { current ->
            current.filter { !(it.orderId == order.orderId && it.tableNumber == order.tableNumber) }
        }
        // Both lists are saved once both updates have run.
        saveReceivedOrders()
        saveArchivedOrders()
    }

    override suspend fun updateOrder(order: MobileKitchenOrder, restoresItems: Boolean) {
        // Guid quantities that struck lines regained. The map is filled inside the lambda and
        // cleared at the start of each attempt.
        val releasedContentGuids = linkedMapOf<String, Double>()
        _receivedOrders.update { current ->
            releasedContentGuids.clear()
            val takeoutContentGuids = order.content.extractGuids()
            // A non-transfer update may take the place of a matching status-2 card.
            val takeoutMatch = if (order.isTransfer()) null else findMatchingTransferForPendingUpdate(current, order, takeoutContentGuids)
            // Transfers never replace a pending transfer target; they go straight to the regular merge path.
            val updatedByTakeout = if (order.isTransfer()) null else updateTargetReplacingTransferIfMatched(current, order, takeoutMatch)
            updatedByTakeout ?: run {
                val candidates = current.filter { it.orderId == order.orderId && it.tableNumber == order.tableNumber }
                // Without a replaced status-2 card, the update merges into the chosen card of the
                // same order and table.
                val target = resolveUpdateTargetOrder(candidates, takeoutContentGuids)
                if (target != null) {
                    // Incoming quantities overwrite the matched lines, and missing lines are added
                    // only on restores.
                    val updatedTarget = mergeIncomingLinesIntoExistingOrder(target, order, restoresItems, releasedContentGuids)
                    current.map { if (it === target) updatedTarget else it }
                        .also { rebuildIndices(it) }
                } else {
                    // With no target the list is kept, and the indices are still rebuilt.
                    rebuildIndices(current)
                    current
                }
            }
        }
        // Unstruck content loses its tombstones and releases its produced quantities.
        if (releasedContentGuids.isNotEmpty()) {
            clearCompletedContentGuids(releasedContentGuids.keys.toSet())
            releaseProducedQuantities(
                orderId = order.orderId,
                tableNumber = order.tableNumber,
                quantitiesByGuid = releasedContentGuids,
                source = OrderLifecycleLog.Source.ITEM_RESTORE,
            )
        }
        saveReceivedOrders()
    }

    override suspend fun updateResponsibleCook(
        selector: OrderCookSelector,
        cookId: Int?,
        cookName: String?,
    ): CookUpdateResult {
        // No matching active or archived order means nothing is changed.
        val match = resolveCookUpdateMatch(selector) ?: return CookUpdateResult.NoMatch
        // The selector used for storage is rebuilt from the matched order.
        val persistenceSelector = persistenceSelectorForCookUpdate(selector, match)
        // The same cook still rewrites the stored metadata, keyed by the matched order.
        if (OrderCookMatcher.hasSameCook(match.order, cookId, cookName)) {
            persistResponsibleCookMetadata(persistenceSelector, cookId, cookName)
            return CookUpdateResult.Unchanged
        }

        // The cook is applied to the list the match came from, then stored.
        applyCookUpdateToCanonicalState(selector, match, cookId, cookName)
        persistResponsibleCookMetadata(persistenceSelector, cookId, cookName)

        return CookUpdateResult.Updated(
            matchedUniqueKey = match.order.buildUniqueKey(),
            updatedArchived = match.updatedArchived,
            cookId = cookId,
            cookName = cookName,
        )
    }

    private fun resolveCookUpdateMatch(selector: OrderCookSelector): MatchedCookOrder? =
        OrderCookMatcher.findMatchingOrder(
            selector = selector,
            receivedOrders = _receivedOrders.value,
            archivedOrders = _archivedOrders.value
        )

    /**
     * Built from the matched order, so the stored selector carries its real key, table and
     * content.
     */
    private fun persistenceSelectorForCookUpdate(
        selector: OrderCookSelector,
        matched: MatchedCookOrder
    ): OrderCookSelector =
        OrderCookSelector(
            orderId = selector.orderId,
            uniqueKey = matched.order.buildUniqueKey(),
            tableNumber = matched.order.tableNumber,
            contentForMatch = matched.order.content?.toList().orEmpty()
        )

    private suspend fun persistResponsibleCookMetadata(
        persistenceSelector: OrderCookSelector,
        cookId: Int?,
        cookName: String?
    ) {
        responsibleCookLocalStore.upsert(persistenceSelector, cookId, cookName)
    }

    private suspend fun applyCookUpdateToCanonicalState(
        selector: OrderCookSelector,
        matched: MatchedCookOrder,
        cookId: Int?,
        cookName: String?
    ) {
        val targetUniqueKey = matched.order.buildUniqueKey()
        // Only archived rows are touched when the match came from the archive.
        if (matched.updatedArchived) {
            _archivedOrders.update { current ->
                current.map { order ->
                    if (order.buildUniqueKey() == targetUniqueKey && order.orderId == selector.orderId) {
                        // The matching row is changed through OrderCookMatcher, and the same
                        // instance is put back in the list.
                        OrderCookMatcher.applyCookToOrder(order, cookId, cookName)
                    }
                    order
                }
            }
            saveArchivedOrders()
            return
        }

        _receivedOrders.update { current ->
            val updated = current.map { order ->
                if (order.buildUniqueKey() == targetUniqueKey && order.orderId == selector.orderId) {
                    OrderCookMatcher.applyCookToOrder(order, cookId, cookName)
                }
                order
            }
            // The indices are rebuilt on every attempt.
            updated.also { rebuildIndices(it) }
        }
        saveReceivedOrders()
    }

    suspend fun applyRemoteStageUpdate(order: MobileKitchenOrder): Boolean {
        // Updates not shaped as remote stage updates are left to other paths.
        val update = createRemoteStageUpdate(order) ?: return false
        var consumed = false
        // The result is captured from the last attempt of the lambda.
        _receivedOrders.update { current ->
            val outcome = resolveRemoteStageUpdate(current, update)
            consumed = outcome.consumed
            outcome.orders
        }

        // Storage is written only when the update was handled here.
        if (consumed) saveReceivedOrders()
        return consumed
    }

    private fun createRemoteStageUpdate(order: MobileKitchenOrder): RemoteStageUpdate? {
        // Transfers and item-restore updates are not stage updates.
        if (order.isTransfer() || OrderReactivationSync.isItemRestoreUpdate(order)) return null
        // Stage 0 is not a stage update.
        val stageId = order.kdProductionStageId.takeIf { it != 0 } ?: return null
        val content = order.content ?: return null
        val guids = content.stageGuidSet()
        // Content without stage identities cannot be matched to any card.
        if (guids.isEmpty()) return null
        // The identities and the per-identity quantities are computed once and reused by every
        // resolver.
        return RemoteStageUpdate(order, stageId, content, guids, content.stageQuantitiesByGuid())
    }

    private fun resolveRemoteStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        update: RemoteStageUpdate,
    ): StageUpdateOutcome {
        // Candidates are cards of the same order and table that are not transfers.
        val candidates = currentOrders.filter {
            it.orderId == update.order.orderId && it.tableNumber == update.order.tableNumber && !it.isTransfer()
        }
        // With no candidate the update is left to the caller.
        if (candidates.isEmpty()) return StageUpdateOutcome(consumed = false, orders = currentOrders)

        // Resolvers are tried in this order and the first outcome wins. The last one always
        // returns one.
        resolveClearedSourceStage(currentOrders, candidates, update)?.let { return it }
        resolveIgnoredStageUpdate(currentOrders, candidates, update)?.let { return it }
        resolveReducedSourceStage(currentOrders, candidates, update)?.let { return it }
        resolveEchoedTargetStage(currentOrders, candidates, update)?.let { return it }
        return resolveContainingStageUpdate(currentOrders, candidates, update)
    }

    private fun resolveClearedSourceStage(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate,
    ): StageUpdateOutcome? {
        // Applies only to updates with no positive stage quantity, which is what a cleared source
        // looks like.
        if (update.quantities.isNotEmpty()) return null
        // The first candidate at the update's stage whose quantities for the update's identities
        // sum to 0.0001 or less.
        val clearedSource = candidates.firstOrNull { source ->
            source.matchesStageIdentityOf(update.order) && update.guids.sumOf {
                source.content.stageQuantitiesByGuid()[it] ?: 0.0
            } <= 0.0001
        } ?: return StageUpdateOutcome(consumed = true, orders = currentOrders)
        // The cleared card is removed by identity.
        val withoutSourceStage = currentOrders.filterNot { it === clearedSource }
        rebuildIndices(withoutSourceStage)
        return StageUpdateOutcome(consumed = true, orders = withoutSourceStage)
    }

    private fun resolveIgnoredStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate,
    ): StageUpdateOutcome? {
        // A replay of a stage completion already recorded is consumed without change.
        if (shouldIgnoreCompletedStageReplay(candidates, update.order, update.content)) {
            AppLogger.logDebug(
                "[StageReplayFilter] blocked active replay orderId=${update.order.orderId} table=${update.order.tableNumber} stage=${update.stageId}"
            )
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }

        // A card at the update's stage already holding enough of each quantity, for an update that
        // is not a known newer event.
        val sameStageCoverage = candidates.firstOrNull {
            it.matchesStageIdentityOf(update.order) && hasEnoughStageContentQuantities(it.content, update.content) &&
                !update.order.isKnownNewerStageEventThan(it)
        }
        if (sameStageCoverage != null) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }
        return null
    }

    private fun resolveReducedSourceStage(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate,
    ): StageUpdateOutcome? {
        // A card at the update's stage that holds more than the update, while another card at a
        // different stage shares its identities, is the source being reduced.
        val source = candidates.firstOrNull { candidate ->
            candidate.matchesStageIdentityOf(update.order) &&
                hasEnoughStageContentQuantities(candidate.content, update.content) &&
                update.quantities.hasAnyStageQuantityLessThan(
                    candidate.content.stageQuantitiesByGuid()
                ) &&
                candidates.any { target ->
                    target !== candidate &&
                        !target.matchesStageIdentityOf(update.order) &&
                        target.content.stageGuidSet().intersect(update.guids).isNotEmpty()
                }
        } ?: return null
        // A source with a newer event keeps its state.
        if (source.isNewerThan(update.order)) return StageUpdateOutcome(consumed = true, orders = currentOrders)

        // The amount the source loses is recorded as pending inbound, so the arriving target split
        // does not subtract it again.
        val reducedBy = reducedStageQuantitiesByGuid(source.content.orEmpty(), update.content)
        // The source takes the update's stage metadata and its per-line quantities.
        val sourceWithKepchotSnapshot = source.withStageContentSnapshotFrom(update.order, update.stageId)
        recordPendingInboundStageReduction(source, reducedBy)
        // The source is replaced in place.
        val updatedOrders = currentOrders.map { if (it === source) sourceWithKepchotSnapshot else it }
        rebuildIndices(updatedOrders)
        return StageUpdateOutcome(consumed = true, orders = updatedOrders)
    }

    /**
     * Handles an update whose order at the incoming stage already holds the same stage quantities
     * while a paired source snapshot still exists; only the stage metadata of that order is refreshed.
     */
    private fun resolveEchoedTargetStage(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        val alreadyAtTarget = candidates.firstOrNull { candidate ->
            candidate.matchesStageIdentityOf(update.order)
                    && hasSameStageContentQuantities(candidate.content, update.content)
                    && candidates.any { it !== candidate && it.isPairedSourceSnapshotFor(update.order) }
        } ?: return null
        if (alreadyAtTarget.isNewerThan(update.order)) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }

        val corrected = alreadyAtTarget.withStageMetadataFrom(update.order)
        val nextOrders = currentOrders.map { if (it === alreadyAtTarget) corrected else it }
        rebuildIndices(nextOrders)
        return StageUpdateOutcome(consumed = true, orders = nextOrders)
    }

    /**
     * Splits the update off the single source order (or the nearest prior-stage one) that contains
     * its stage quantities; without such a source it falls back to [resolveWholeOrderStageAdvance].
     */
    private fun resolveContainingStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome {
        // Sources are cards at another stage that hold enough for the update.
        val containingSources = candidates.filter { candidate ->
            !candidate.matchesStageIdentityOf(update.order)
                    && hasEnoughStageContentQuantities(candidate.content, update.content)
        }
        // A single source is used, otherwise the nearest earlier-stage one. With neither, the
        // whole-order advance takes over.
        val remoteSource = containingSources.singleOrNull()
            ?: containingSources.nearestPriorStageSourceFor(update.order)
            ?: return resolveWholeOrderStageAdvance(currentOrders, candidates, update)

        // A source with a newer event keeps its state.
        if (remoteSource.isNewerThan(update.order)) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }
        // An existing card at the update's stage that should absorb it, if there is one.
        val existingPartial = findExistingStagePartial(candidates, remoteSource, update.order, update.guids)
        // Moves the update's quantities from the source to the partial, or to a new card.
        val nextOrders = splitStageUpdate(currentOrders, remoteSource, existingPartial, update.order)
        rebuildIndices(nextOrders)
        return StageUpdateOutcome(consumed = true, orders = nextOrders)
    }

    /**
     * Tries the exact-quantity, covered-fragment and growable-target paths in turn. Otherwise the
     * update counts as processed only when an order at the incoming stage already holds its quantities.
     */
    private fun resolveWholeOrderStageAdvance(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome {
        // Exact quantity matches come first.
        resolveExactQuantityStageUpdate(currentOrders, candidates, update)?.let { return it }
        // Then fragments that together equal or are exceeded by the update.
        resolveCoveredStageFragments(currentOrders, candidates, update)?.let { return it }

        // An aggregate split snapshot already covered by the current cards is consumed unchanged.
        if (isAggregateSourceSnapshotAlreadyCovered(candidates, update.order, update.content)) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }
        // Then a card at the update's stage that the update grows.
        resolveGrowableStageTarget(currentOrders, candidates, update)?.let { return it }

        // Consumed only when some card at the update's stage already covers it. Otherwise the
        // caller is left to handle it.
        val identityOnlyMatch = candidates.any { candidate ->
            candidate.matchesStageIdentityOf(update.order)
                    && hasEnoughStageContentQuantities(candidate.content, update.content)
        }
        return StageUpdateOutcome(consumed = identityOnlyMatch, orders = currentOrders)
    }

    /**
     * Resolves the update against the candidates that hold exactly its stage quantities.
     */
    private fun resolveExactQuantityStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        // Candidates whose stage quantities equal the update's on every identity.
        val exactMatches = candidates.filter { candidate ->
            hasSameStageContentQuantities(candidate.content, update.content)
        }

        // A reduced source snapshot is handled before the general exact match.
        resolveReducedSourceExactMatch(currentOrders, candidates, exactMatches, update)?.let {
            return it
        }

        return resolveExactStageMatch(currentOrders, candidates, exactMatches, update)
    }

    /**
     * When an exact match is a reduced source snapshot, builds the stage partial order: it replaces
     * an unfinished order already at the incoming stage, or is appended when there is none.
     */
    private fun resolveReducedSourceExactMatch(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        exactQuantityMatches: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        // The first exact match that is a reduced source snapshot.
        val source = exactQuantityMatches.firstOrNull { candidate ->
            candidate.isReducedSourceSnapshotFor(update.order, candidates)
        } ?: return null

        // An unfinished card at the update's stage, other than the source, becomes the partial.
        val existingTarget = candidates.firstOrNull { candidate ->
            candidate !== source
                && candidate.matchesStageIdentityOf(update.order)
                && candidate.status != 1
        }
        // The partial adds the update's lines to the existing card, or is built from the update
        // itself.
        val targetPartial = buildStagePartialOrder(existingTarget, update.order)
        val nextOrders = if (existingTarget == null) {
            // Without such a card the partial is appended.
            currentOrders + targetPartial
        } else {
            currentOrders.map { current -> if (current === existingTarget) targetPartial else current }
        }
        rebuildIndices(nextOrders)
        return StageUpdateOutcome(consumed = true, orders = nextOrders)
    }

    /**
     * Applies the update to the exact match at the incoming stage or, failing that, to the single
     * exact match unless that one is already at a later stage than the update.
     */
    private fun resolveExactStageMatch(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        exactQuantityMatches: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        // An exact match at the update's stage is preferred. Otherwise a single exact match is
        // used unless it sits at a later stage than the update, for example a card at stage 3
        // against an update at stage 2.
        val exactMatch = exactQuantityMatches.firstOrNull { candidate ->
            candidate.matchesStageIdentityOf(update.order)
        } ?: exactQuantityMatches.singleOrNull()?.takeUnless { single ->
            val rejectsOlderStageReplay = single.kdProductionStageId != 0
                && update.stageId < single.kdProductionStageId
            rejectsOlderStageReplay
        }
            ?: return null

        // A match with a newer event keeps its state.
        if (exactMatch.isNewerThan(update.order)) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }

        // The match takes the update's stage, and another card already at that stage may absorb
        // it.
        val nextOrders = applyExactStageMatch(currentOrders, candidates, exactMatch, update.order, update.stageId)
        rebuildIndices(nextOrders)
        return StageUpdateOutcome(consumed = true, orders = nextOrders)
    }

    /**
     * Handles an update whose GUIDs cover at least two unfinished fragments: with the same
     * quantities the fragments are merged, with a larger quantity the update counts as processed.
     */
    private fun resolveCoveredStageFragments(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        // Unfinished cards that share any of the update's identities.
        val staleFragments = candidates.filter { candidate ->
            candidate.status != 1 && candidate.content.stageGuidSet().any { it in update.guids }
        }
        // At least two fragments are needed for a collapse.
        if (staleFragments.size < 2) return null

        val staleGuids = staleFragments.flatMap { it.content.stageGuidSet() }.toSet()
        val staleQuantities = staleFragments.flatMap { it.content.orEmpty() }.stageQuantitiesByGuid()
        return when {
            // When the update equals their combined quantities the fragments are merged. When it
            // exceeds them the update is consumed with no change.
            update.guids.containsAll(staleGuids) && update.quantities.hasSameStageQuantitiesAs(staleQuantities) -> {
                mergeCoveredStageFragments(currentOrders, staleFragments, update)
            }
            update.guids.containsAll(staleGuids) && update.quantities.hasAnyStageQuantityGreaterThan(staleQuantities) ->
                StageUpdateOutcome(consumed = true, orders = currentOrders)
            else -> null
        }
    }

    private fun mergeCoveredStageFragments(
        currentOrders: List<MobileKitchenOrder>,
        coveredFragments: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome {
        // Any fragment with a newer event keeps every fragment as it is.
        if (coveredFragments.any { it.isNewerThan(update.order) }) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }
        // A whole echo of an already split stage is ignored unless the update is a newer event or
        // a later stage than every fragment.
        if (!isGenuineForwardStageCollapse(coveredFragments, update.order, update.stageId)
            && isWholeEchoForExistingSplitStage(coveredFragments, update.order, update.stageId)
        ) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }

        // The fragments become a single card at the update's stage.
        val mergedOrders = mergeStageFragments(currentOrders, coveredFragments, update.order, update.stageId)
        rebuildIndices(mergedOrders)
        return StageUpdateOutcome(consumed = true, orders = mergedOrders)
    }

    /**
     * Grows an unfinished order at the incoming stage whose quantities the update exceeds, moving the
     * difference out of the highest lower-stage fragment that still holds it.
     */
    private fun resolveGrowableStageTarget(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        // The target is an unfinished card at the update's stage that the update fully covers and
        // exceeds.
        val targetFragment = candidates.firstOrNull { candidate ->
            candidate.status != 1
                && candidate.matchesStageIdentityOf(update.order)
                && update.quantities.containsAllStageQuantities(candidate.content.stageQuantitiesByGuid())
                && update.quantities.hasAnyStageQuantityGreaterThan(candidate.content.stageQuantitiesByGuid())
        } ?: return null

        // A newer target makes this path not apply.
        if (targetFragment.isNewerThan(update.order)) return null
        // The update beyond the target. For example, update a:3 with target a:1 leaves a:2 to come
        // from a lower fragment.
        val remainingSourceQuantities = subtractStageContentQuantities(update.content, targetFragment.content.orEmpty())
        // The highest earlier-stage or stage-0 unfinished card able to supply the rest.
        val lowerFragment = candidates
            .filter { candidate ->
                candidate !== targetFragment
                    && candidate.status != 1
                    && !candidate.matchesStageIdentityOf(update.order)
                    && (candidate.kdProductionStageId == 0 || candidate.kdProductionStageId < update.stageId)
                    && hasEnoughStageContentQuantities(candidate.content, remainingSourceQuantities)
            }
            .maxByOrNull { it.kdProductionStageId }
            ?: return null

        // When the rest is already recorded as pending inbound, it was taken earlier and the
        // update is handled with no change.
        if (hasPendingInboundStageDeltaCovering(lowerFragment, remainingSourceQuantities.stageQuantitiesByGuid())) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }

        // The lower fragment gives up the difference and the target takes the update's stage.
        val nextOrders = applyStageSnapshotToExistingPartial(
            currentOrders,
            containingOrder = lowerFragment,
            existingPartial = targetFragment,
            incomingOrder = update.order
        ) ?: return null

        rebuildIndices(nextOrders)
        return StageUpdateOutcome(consumed = true, orders = nextOrders)
    }

    /**
     * Decides whether an incoming stage update replays GUIDs already recorded as completed for the
     * incoming stage, using the event sequence ids and the quantities still held at other stages.
     */
    private fun shouldIgnoreCompletedStageReplay(
        candidates: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingContent: List<MobileKitchenOrderContent>
    ): Boolean {
        // Stage quantities of the update per identity.
        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        if (incomingQuantities.isEmpty()) return false

        // Completed-stage records for the update's identities at its area and stage, with area 0
        // tried as a fallback.
        val completed = incomingQuantities.keys
            .mapNotNull { guid ->
                completedStageContent(
                    incomingOrder.orderId,
                    incomingOrder.tableNumber,
                    incomingOrder.kdProductionAreaId,
                    incomingOrder.kdProductionStageId,
                    guid
                )?.let { guid to it }
            }
        // Without any record this cannot be a replay.
        if (completed.isEmpty()) return false

        // What the unfinished cards at the update's stage already show.
        val currentQuantities = sumStageQuantitiesByGuid(
            candidates.filter { it.status != 1 && it.matchesStageIdentityOf(incomingOrder) }
        )
        // Only identities whose incoming quantity exceeds what is shown could be a replay.
        // Otherwise the update adds nothing.
        val hasQuantityBeyondVisible = completed.any { (guid, _) ->
            val incomingQuantity = incomingQuantities[guid] ?: 0.0
            val visibleQuantity = currentQuantities[guid] ?: 0.0
            incomingQuantity > visibleQuantity + 0.0001
        }
        if (!hasQuantityBeyondVisible) return false

        // For example, incoming sequence 5 against a record of 7 is an older replay and is
        // ignored.
        val isOlderReplay = completed.any { (_, content) ->
            incomingOrder.eventSequenceId > 0
                && content.eventSequenceId > 0
                && incomingOrder.eventSequenceId <= content.eventSequenceId
        }
        if (isOlderReplay) return true

        // A newer event still counts when the GUID is pending at another stage.
        val isStillHeldAtOtherStage = completed.any { (guid, content) ->
            incomingOrder.eventSequenceId > 0
                && content.eventSequenceId > 0
                && incomingOrder.eventSequenceId > content.eventSequenceId
                && candidates.any { order ->
                    order.status != 1
                        && !order.matchesStageIdentityOf(incomingOrder)
                        && (order.content.stageQuantitiesByGuid()[guid] ?: 0.0) > 0.0001
                }
        }
        // A newer event is ignored unless an unfinished card at another stage still holds the
        // guid.
        return !isStillHeldAtOtherStage
    }

    private fun completedStageContent(
        orderId: Int,
        tableNumber: Int,
        productionAreaId: Int,
        productionStageId: Int,
        identity: String
    ): CompletedStageContent? {
        // Stage 0 or an empty identity has no record.
        if (productionStageId == 0 || identity.isEmpty()) return null
        return synchronized(stageSyncStateLock) {
            // The exact area is tried first, then area 0.
            completedStageContentKeys[stageContentKey(orderId, tableNumber, productionAreaId, productionStageId, identity)]
                ?: completedStageContentKeys[stageContentKey(orderId, tableNumber, 0, productionStageId, identity)]
        }
    }

    /**
     * For example, order 12, table 3, area 2, stage 4 and identity "guid:g" give
     * "12|3|2|4|guid:g".
     */
    private fun stageContentKey(
        orderId: Int,
        tableNumber: Int,
        productionAreaId: Int,
        productionStageId: Int,
        identity: String
    ): String = "$orderId|$tableNumber|$productionAreaId|$productionStageId|$identity"

    /**
     * Adds each card's stage quantities per identity. For example, a:1 and a:2 give a:3.
     */
    private fun sumStageQuantitiesByGuid(orders: List<MobileKitchenOrder>): Map<String, Double> {
        val totals = linkedMapOf<String, Double>()
        for (order in orders) {
            for ((guid, quantity) in order.content.stageQuantitiesByGuid()) {
                totals[guid] = (totals[guid] ?: 0.0) + quantity
            }
        }
        return totals
    }

    /**
     * True when the incoming order equals all fragments together while the fragment at the incoming
     * stage holds the same GUIDs with only part of those quantities.
     */
    private fun isWholeEchoForExistingSplitStage(
        fragments: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): Boolean {
        // For example, fragments at stage 1 {a:2} and stage 2 {a:1} with an incoming stage-2
        // update {a:3} give true.
        val stageFragment = fragments.firstOrNull {
            it.matchesStageIdentity(incomingStageId, incomingOrder.kdProductionAreaId)
        } ?: return false

        val incomingQuantities = incomingOrder.content.stageQuantitiesByGuid()
        val stageFragmentQuantities = stageFragment.content.stageQuantitiesByGuid()
        val allFragmentQuantities = fragments.flatMap { it.content.orEmpty() }.stageQuantitiesByGuid()
        return incomingQuantities.hasSameStageQuantitiesAs(allFragmentQuantities)
            && incomingQuantities.keys == stageFragmentQuantities.keys
            && incomingQuantities.containsAllStageQuantities(stageFragmentQuantities)
            && !incomingQuantities.hasSameStageQuantitiesAs(stageFragmentQuantities)
    }

    /**
     * For example, with fragments at stages 1 and 2 and sequences 4 and 6, an update at stage 3,
     * or one with sequence 7, is a genuine forward collapse.
     */
    private fun isGenuineForwardStageCollapse(
        coveredFragments: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): Boolean {
        val coveredStageId = coveredFragments.maxOf { it.kdProductionStageId }
        val coveredEventSequenceId = coveredFragments.maxOf { it.eventSequenceId }

        return (incomingOrder.eventSequenceId > 0 && incomingOrder.eventSequenceId > coveredEventSequenceId) ||
            incomingStageId > coveredStageId
    }

    private fun applyExactStageMatch(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        exactMatch: MobileKitchenOrder,
        order: MobileKitchenOrder,
        incomingStageId: Int
    ): List<MobileKitchenOrder> {
        // The match takes the update's stage, area, status, sequence and content.
        val updatedExactMatch = exactMatch.withStageFrom(
            incomingOrder = order,
            incomingStageId = incomingStageId
        )

        // Another unfinished card already at the update's stage, which would then hold the same
        // content twice.
        val otherMatchingStage = candidates.firstOrNull { candidate ->
            candidate !== exactMatch &&
                candidate.matchesStageIdentity(
                    stageId = incomingStageId,
                    areaId = order.kdProductionAreaId
                ) &&
                candidate.status != 1
        }

        // That card absorbs the updated match unless it has a newer event.
        val mergedOtherMatchingStage = if (
            otherMatchingStage != null &&
            !otherMatchingStage.isNewerThan(order)
        ) {
            buildStagePartialOrder(
                existingPartial = otherMatchingStage,
                incomingOrder = updatedExactMatch
            )
        } else {
            null
        }

        return buildList(currentOrders.size) {
            currentOrders.forEach { existing ->
                val replacement = when {
                    // Without such a card, the match is replaced in place. Otherwise the match is
                    // dropped and the other card takes the merged content.
                    mergedOtherMatchingStage == null -> {
                        if (existing === exactMatch) {
                            updatedExactMatch
                        } else {
                            existing
                        }
                    }
                    existing == exactMatch -> null
                    existing == otherMatchingStage -> mergedOtherMatchingStage
                    else -> existing
                }

                if (replacement != null) {
                    add(replacement)
                }
            }
        }
    }

    private fun findExistingStagePartial(
        candidates: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        incomingOrder: MobileKitchenOrder,
        incomingGuids: Set<String>
    ): MobileKitchenOrder? {
        // Cards at the update's stage other than the source.
        val incomingMatchingStage = candidates.filter { candidate ->
            candidate !== containingOrder && candidate.matchesStageIdentityOf(incomingOrder)
        }

        if (incomingMatchingStage.isEmpty()) {
            return null
        }

        // One sharing an identity is preferred, then the only card, then the first unfinished card
        // that is not a cancellation.
        return incomingMatchingStage.firstOrNull { candidate ->
            candidate.content.stageGuidSet().intersect(incomingGuids).isNotEmpty()
        } ?: incomingMatchingStage
            .singleOrNull()
            ?: incomingMatchingStage.firstOrNull { candidate ->
                candidate.status != 1 &&
                    !candidate.isCancellationOrder()
            }
    }

    private fun List<MobileKitchenOrder>.nearestPriorStageSourceFor(
        incomingOrder: MobileKitchenOrder
    ): MobileKitchenOrder? {
        val incomingStageId = incomingOrder.kdProductionStageId
        // Unfinished cards in the update's area at stage 0 or an earlier stage.
        val priorCandidates = filter { candidate ->
            candidate.status != 1 &&
                productionAreaMatchesScope(candidate, incomingOrder.kdProductionAreaId) &&
                (
                    candidate.kdProductionStageId == 0 ||
                        candidate.kdProductionStageId < incomingStageId
                )
        }

        if (priorCandidates.isEmpty()) {
            return null
        }

        // When a sibling is already past the update's stage, only a source with a pending delta
        // may be chosen.
        val advancedSiblingPriorGuard = this.resolveAdvancedSiblingPriorStageGuard(
            priorCandidates = priorCandidates,
            incomingStageId = incomingStageId,
            incomingQuantities = incomingOrder.content.stageQuantitiesByGuid()
        )
        // The guard may decide on a null source, which then means none.
        if (advancedSiblingPriorGuard.applies) {
            return advancedSiblingPriorGuard.source
        }

        return selectNearestPriorStageSource(priorCandidates)
    }

    private fun List<MobileKitchenOrder>.resolveAdvancedSiblingPriorStageGuard(
        priorCandidates: List<MobileKitchenOrder>,
        incomingStageId: Int,
        incomingQuantities: Map<String, Double>
    ): PriorStageGuardResult {
        // The guard applies only when some card already sits past the update's stage with
        // overlapping identities.
        val hasAdvancedTargetedSibling = any { candidate ->
            candidate.kdProductionStageId > incomingStageId &&
                candidate.content.stageGuidSet().intersect(incomingQuantities.keys).isNotEmpty()
        }

        if (!hasAdvancedTargetedSibling) {
            return PriorStageGuardResult(applies = false, source = null)
        }

        val priorQuantities = priorCandidates
            .flatMap { candidate -> candidate.content.orEmpty() }
            .stageQuantitiesByGuid()
        // When earlier-stage cards hold more than the update for any guid, normal selection is
        // used.
        val exceedsIncomingQuantities = incomingQuantities.any { (guid, qty) ->
            (priorQuantities[guid] ?: 0.0) > qty + 0.0001
        }

        if (exceedsIncomingQuantities) {
            return PriorStageGuardResult(applies = false, source = null)
        }

        // Otherwise only an earlier-stage card whose pending inbound delta covers the update may
        // be the source, the newest sequence first. With none, no source is chosen.
        val authorizingSource = priorCandidates
            .sortedByDescending { it.eventSequenceId }
            .firstOrNull { candidate ->
                hasPendingInboundStageDeltaCovering(candidate, incomingQuantities)
            }

        return PriorStageGuardResult(
            applies = true,
            source = authorizingSource
        )
    }

    private fun selectNearestPriorStageSource(
        priorCandidates: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        // A single stage-0 card wins. Several stage-0 cards give none.
        priorCandidates.singleOrNull { candidate ->
            candidate.kdProductionStageId == 0
        }?.let { return it }

        if (priorCandidates.any { candidate -> candidate.kdProductionStageId == 0 }) {
            return null
        }

        // Otherwise the highest stage, if exactly one card holds it. For example, stages 1, 2, 2
        // give none and stages 1, 2 give the stage-2 card.
        val nearestStageId = priorCandidates.maxOf { candidate -> candidate.kdProductionStageId }
        return priorCandidates.filter { candidate ->
            candidate.kdProductionStageId == nearestStageId
        }.singleOrNull()
    }

    private fun MobileKitchenOrder.matchesStageIdentityOf(
        incomingOrder: MobileKitchenOrder
    ): Boolean = matchesStageIdentity(
        stageId = incomingOrder.kdProductionStageId,
        areaId = incomingOrder.kdProductionAreaId
    )

    /**
     * The stage must match, and area 0 on either side matches any area.
     */
    private fun MobileKitchenOrder.matchesStageIdentity(
        stageId: Int,
        areaId: Int
    ): Boolean = kdProductionStageId == stageId &&
        (kdProductionAreaId == 0 || areaId == 0 || kdProductionAreaId == areaId)

    /**
     * An unknown (0) sequence id on either side never counts as newer.
     */
    private fun MobileKitchenOrder.isNewerThan(
        incomingOrder: MobileKitchenOrder
    ): Boolean = eventSequenceId > 0 &&
        incomingOrder.eventSequenceId > 0 &&
        eventSequenceId > incomingOrder.eventSequenceId

    private fun MobileKitchenOrder.isSameOrNewerEventThan(
        incomingOrder: MobileKitchenOrder
    ): Boolean = eventSequenceId > 0 &&
        incomingOrder.eventSequenceId > 0 &&
        eventSequenceId >= incomingOrder.eventSequenceId

    /**
     * Returns true only when both events carry a positive sequence ID and the receiver's is
     * strictly greater than [other]'s.
     */
    private fun MobileKitchenOrder.isKnownNewerStageEventThan(
        other: MobileKitchenOrder
    ): Boolean = eventSequenceId > 0 &&
        other.eventSequenceId > 0 &&
        eventSequenceId > other.eventSequenceId

    private fun splitStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder?,
        incomingOrder: MobileKitchenOrder
    ): List<MobileKitchenOrder> {
        // An incoming snapshot that extends the existing partial only moves the extra
        // quantities out of the source instead of subtracting the whole snapshot again.
        applyStageSnapshotToExistingPartial(
            currentOrders = currentOrders,
            containingOrder = containingOrder,
            existingPartial = existingPartial,
            incomingOrder = incomingOrder
        )?.let { return it }

        // Next, a partial that already holds the update settles it without subtracting again.
        applyAlreadyMaterializedStageUpdate(
            currentOrders,
            containingOrder,
            existingPartial,
            incomingOrder
        )?.let { return it }

        // Stage quantities the source would give up.
        val incomingQuantities = incomingOrder.content.orEmpty().stageQuantitiesByGuid()
        // If the source already had this amount taken out and recorded as pending, its content
        // stays. Otherwise the update is subtracted from it.
        val remainingContent: List<MobileKitchenOrderContent> =
            if (consumePendingInboundStageDelta(containingOrder, incomingQuantities)) {
                containingOrder.content.orEmpty().map { it.clone() }
            } else {
                subtractStageContentQuantities(
                    existingContent = containingOrder.content.orEmpty(),
                    incomingContent = incomingOrder.content.orEmpty()
                )
            }
        // The partial adds the update's lines, or is built from the update when there is none.
        val updatedPartial = buildStagePartialOrder(
            existingPartial = existingPartial,
            incomingOrder = incomingOrder
        )

        return buildList {
            currentOrders.forEach { existing ->
                when (existing) {
                    // A source left empty is dropped from the list.
                    containingOrder -> if (remainingContent.isNotEmpty()) {
                        add(
                            containingOrder.clone().apply {
                                content = ArrayList(remainingContent.map { it.clone() })
                            }
                        )
                    }
                    existingPartial -> add(updatedPartial)
                    else -> add(existing)
                }
            }
            // Without an existing partial, the new card is appended.
            if (existingPartial == null) {
                add(updatedPartial)
            }
        }
    }

    /**
     * Applies an [incomingOrder] snapshot that holds everything the [existingPartial] already
     * holds and more: only the extra quantities are taken from the source (or from its pending
     * inbound delta), and the partial takes over the incoming stage. Returns null when the
     * incoming order is not such a snapshot, so the caller falls through to the normal split path.
     */
    private fun applyStageSnapshotToExistingPartial(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder?,
        incomingOrder: MobileKitchenOrder
    ): List<MobileKitchenOrder>? {
        // Without a partial there is no snapshot to extend.
        if (existingPartial == null) {
            return null
        }

        // The amount the update holds beyond the partial, or null when the update is not such a
        // snapshot.
        val snapshotContent = resolveStageSnapshotDelta(
            containingOrder = containingOrder,
            existingPartial = existingPartial,
            incomingOrder = incomingOrder
        ) ?: return null

        // Covered by a pending delta means the source keeps its content. Otherwise the delta is
        // subtracted from it.
        val remainingContent = if (
            consumePendingInboundStageDelta(
                source = containingOrder,
                deltaQuantitiesByGuid = snapshotContent.stageQuantitiesByGuid()
            )
        ) {
            containingOrder.content.orEmpty().map { it.clone() }
        } else {
            subtractStageContentQuantities(
                existingContent = containingOrder.content.orEmpty(),
                incomingContent = snapshotContent
            )
        }
        // The partial takes the update's full content and stage.
        val updatedPartial = existingPartial.withStageFrom(
            incomingOrder = incomingOrder,
            incomingStageId = incomingOrder.kdProductionStageId
        )

        return replaceStageSourceAndPartial(
            currentOrders = currentOrders,
            containingOrder = containingOrder,
            existingPartial = existingPartial,
            updatedPartial = updatedPartial,
            remainingContent = remainingContent
        )
    }

    private fun resolveStageSnapshotDelta(
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder,
        incomingOrder: MobileKitchenOrder
    ): List<MobileKitchenOrderContent>? {
        val incomingQuantities = incomingOrder.content.orEmpty().stageQuantitiesByGuid()
        val partialQuantities = existingPartial.content.stageQuantitiesByGuid()
        // Both sides need identities.
        if (incomingQuantities.isEmpty() || partialQuantities.isEmpty()) {
            return null
        }

        // The update must hold at least what the partial holds.
        if (!incomingQuantities.containsAllStageQuantities(partialQuantities)) {
            return null
        }

        // And more than that on at least one identity.
        if (!incomingQuantities.hasAnyStageQuantityGreaterThan(partialQuantities)) {
            return null
        }

        // The delta is what the snapshot holds beyond the partial.
        val alreadyCoveredByPartialOnly = subtractStageContentQuantities(
            existingContent = incomingOrder.content.orEmpty(),
            incomingContent = existingPartial.content.orEmpty()
        )

        if (alreadyCoveredByPartialOnly.isEmpty()) {
            // Nothing beyond the partial to take from the source
            return alreadyCoveredByPartialOnly
        }

        // Only when the source still holds enough content to cover the delta; otherwise the
        // normal split path applies.
        return alreadyCoveredByPartialOnly.takeIf {
            // For example, partial a:1, incoming a:3 and source a:4 give a delta of a:2, which the
            // source covers.
            hasEnoughStageContentQuantities(
                existingContent = containingOrder.content,
                incomingContent = it
            )
        }
    }

    private fun replaceStageSourceAndPartial(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder?,
        updatedPartial: MobileKitchenOrder,
        remainingContent: List<MobileKitchenOrderContent>
    ): List<MobileKitchenOrder> = buildList {
        currentOrders.forEach { existing ->
            when (existing) {
                // A source left empty is dropped.
                containingOrder -> if (remainingContent.isNotEmpty()) {
                    add(
                        containingOrder.clone().apply {
                            content = ArrayList(remainingContent.map { it.clone() })
                        }
                    )
                }

                existingPartial -> add(updatedPartial)
                else -> add(existing)
            }
        }
    }

    /**
     * The card's sequence id is exactly one below the update's, for example 6 and 7.
     */
    private fun MobileKitchenOrder.isPairedSourceSnapshotFor(
        incomingOrder: MobileKitchenOrder
    ): Boolean = eventSequenceId > 0 &&
        incomingOrder.eventSequenceId > 0 &&
        eventSequenceId == incomingOrder.eventSequenceId - 1

    private fun MobileKitchenOrder.isReducedSourceSnapshotFor(
        incomingOrder: MobileKitchenOrder,
        candidates: List<MobileKitchenOrder>
    ): Boolean {
        // Only UserConfirmedTransferOrSplit events qualify.
        if (eventTypeId !=
            MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value
        ) {
            return false
        }

        // A card at the update's stage is not a source.
        if (matchesStageIdentityOf(incomingOrder = incomingOrder)) {
            return false
        }

        val incomingGuids = incomingOrder.content.stageGuidSet()
        if (incomingGuids.isEmpty()) {
            return false
        }

        // Another unfinished card must share the update's identities.
        return candidates.any { candidate ->
            candidate !== this &&
                candidate.status != 1 &&
                candidate.content.stageGuidSet().intersect(incomingGuids).isNotEmpty()
        }
    }

    // Helpers that compare, merge and subtract stage snapshots of kitchen orders and their
    // content lines.
    private fun isAggregateSourceSnapshotAlreadyCovered(
        candidates: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingContent: List<MobileKitchenOrderContent>
    ): Boolean {
        // Only UserConfirmedTransferOrSplit events qualify.
        if (incomingOrder.eventTypeId != MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value) {
            return false
        }

        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        if (incomingQuantities.isEmpty()) return false

        val matchingCandidates = candidates.filter { candidate ->
            candidate.status != 1 &&
                candidate.content.stageGuidSet().intersect(incomingQuantities.keys).isNotEmpty()
        }
        // At least two unfinished cards must share the update's identities.
        if (matchingCandidates.size < 2) return false

        val snapshotQuantities = matchingCandidates
            .flatMap { it.content ?: emptyList() }
            .stageQuantitiesByGuid()

        // The cards together hold strictly more than the update. For example, cards a:2 and a:1
        // against an update a:2.
        return snapshotQuantities.containsAllStageQuantities(incomingQuantities) &&
            !incomingQuantities.containsAllStageQuantities(snapshotQuantities)
    }

    private fun applyAlreadyMaterializedStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder?,
        incomingOrder: MobileKitchenOrder
    ): List<MobileKitchenOrder>? {
        val target = existingPartial ?: return null
        val incomingContent = incomingOrder.content.orEmpty()
        // The partial must already hold the update's quantities.
        if (!hasEnoughStageContentQuantities(target.content, incomingContent)) return null
        val sourceMatchesIncoming = hasSameStageContentQuantities(containingOrder.content, incomingContent)
        val targetMatchesIncoming = hasSameStageContentQuantities(target.content, incomingContent)

        return when {
            // Same quantities: the metadata is refreshed unless the partial is newer, and the
            // source is dropped when it equals the update as well.
            targetMatchesIncoming -> {
                val updatedTarget = if (target.isNewerThan(incomingOrder)) {
                    target
                } else {
                    target.withStageMetadataFrom(incomingOrder)
                }
                replaceMaterializedStageUpdate(
                    currentOrders = currentOrders,
                    containingOrder = containingOrder,
                    existingPartial = target,
                    updatedPartial = updatedTarget,
                    removeSource = sourceMatchesIncoming
                )
            }

            // A partial holding more that has a sequence id lets the normal split continue. One
            // without a sequence id keeps the list as is.
            target.eventSequenceId > 0 -> null

            else -> currentOrders.map { it }
        }
    }

    private fun replaceMaterializedStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder,
        updatedPartial: MobileKitchenOrder,
        removeSource: Boolean
    ): List<MobileKitchenOrder> {
        val next = mutableListOf<MobileKitchenOrder>()

        for (order in currentOrders) {
            val replacement: MobileKitchenOrder? = when (order) {
                // The source goes only when removeSource is set.
                containingOrder -> if (removeSource) null else order
                existingPartial -> updatedPartial
                else -> order
            }
            if (replacement != null) {
                next += replacement
            }
        }

        return next
    }

    private fun mergeStageFragments(
        currentOrders: List<MobileKitchenOrder>,
        fragments: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): List<MobileKitchenOrder> {
        val firstFragment = fragments.first()
        // The first fragment's header takes the update's content, stage, area, status and step.
        val merged = firstFragment.clone().apply {
            content = ArrayList((incomingOrder.content.orEmpty()).map { it.clone() })
            kdProductionStageId = incomingStageId
            kdProductionAreaId = incomingOrder.kdProductionAreaId
            status = incomingOrder.status
            if (incomingOrder.eventSequenceId > 0) {
                eventSequenceId = incomingOrder.eventSequenceId
            }
            setProductionStep(incomingStageId)
        }

        val next = mutableListOf<MobileKitchenOrder>()
        var inserted = false

        // The merged order takes the place of the first fragment; the other fragments are dropped.
        for (order in currentOrders) {
            // The merged card takes the first fragment's place, and the others are dropped.
            if (fragments.any { it === order }) {
                if (!inserted) {
                    next += merged
                    inserted = true
                }
            } else {
                next += order
            }
        }

        return next
    }

    private fun MobileKitchenOrder.withStageMetadataFrom(
        incomingOrder: MobileKitchenOrder
    ): MobileKitchenOrder =
        clone().apply {
            // Stage, area, status, step, sequence and event group come from the update. Content is
            // kept.
            kdProductionStageId = incomingOrder.kdProductionStageId
            kdProductionAreaId = incomingOrder.kdProductionAreaId
            status = incomingOrder.status
            setProductionStep(incomingOrder.kdProductionStageId)
            if (incomingOrder.eventSequenceId > 0) {
                eventSequenceId = incomingOrder.eventSequenceId
            }
            eventGroupId = incomingOrder.eventGroupId
        }

    private fun buildStagePartialOrder(
        existingPartial: MobileKitchenOrder?,
        incomingOrder: MobileKitchenOrder
    ): MobileKitchenOrder {
        // Starts from the existing partial or from a clone of the update.
        val order = existingPartial?.clone() ?: incomingOrder.clone()
        val lines = existingPartial?.content?.map { it.clone() }?.toMutableList()
            ?: mutableListOf()

        // Incoming lines are added on top of the matching lines already in the partial order.
        for (incomingLine in incomingOrder.content.orEmpty()) {
            // For example, partial a:1 plus incoming a:2 gives a:3, and the line takes the
            // incoming status.
            val match = findMatchingStageSnapshotLine(lines, incomingLine)
            if (match != null) {
                match.quantity = match.quantity + incomingLine.quantity
                match.status = incomingLine.status
            } else {
                lines += incomingLine.clone()
            }
        }

        // The partial is pending, has no source table and sits at the update's stage.
        order.status = 0
        order.sourceTable = 0
        order.kdProductionStageId = incomingOrder.kdProductionStageId
        order.kdProductionAreaId = incomingOrder.kdProductionAreaId
        order.setProductionStep(incomingOrder.kdProductionStageId)
        if (incomingOrder.eventSequenceId > 0) {
            order.eventSequenceId = incomingOrder.eventSequenceId
        }
        order.content = ArrayList(lines.map { it.clone() })
        return order
    }

    private fun findMatchingStageSnapshotLine(
        lines: List<MobileKitchenOrderContent>,
        incomingLine: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? =
        lines.firstOrNull { stageLinesMatch(it, incomingLine) }

    private fun MobileKitchenOrder.withStageFrom(
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): MobileKitchenOrder =
        clone().apply {
            // Stage, area, status and step come from the update.
            kdProductionStageId = incomingStageId
            kdProductionAreaId = incomingOrder.kdProductionAreaId
            status = incomingOrder.status
            setProductionStep(incomingStageId)
            if (incomingOrder.eventSequenceId > 0) {
                eventSequenceId = incomingOrder.eventSequenceId
            }
            // The update's content replaces the card's when it has any. Otherwise the card keeps
            // its own.
            incomingOrder.content?.let { incomingContent ->
                content = ArrayList(incomingContent.map { it.clone() })
            }
        }

    private fun MobileKitchenOrder.withStageContentSnapshotFrom(
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): MobileKitchenOrder {
        // Per-line quantities are then set from the update onto the card's original lines.
        val order = withStageFrom(incomingOrder, incomingStageId)
        order.content = ArrayList(
            replaceStageContentQuantities(content.orEmpty(), incomingOrder.content.orEmpty())
        )
        return order
    }

    private fun replaceStageContentQuantities(
        existingContent: List<MobileKitchenOrderContent>,
        incomingContent: List<MobileKitchenOrderContent>
    ): List<MobileKitchenOrderContent> {
        val lines = existingContent.map { it.clone() }.toMutableList()

        for (incomingLine in incomingContent) {
            // The first line matching the incoming line's stage identity takes its quantity and
            // status.
            val index = lines.indexOfFirst { stageLinesMatch(it, incomingLine) }
            if (index >= 0) {
                lines[index] = lines[index].clone().apply {
                    quantity = incomingLine.quantity
                    status = incomingLine.status
                }
                // Later lines matching the same stage identity are dropped.
                for (i in lines.size - 1 downTo index + 1) {
                    if (stageLinesMatch(lines[i], incomingLine)) {
                        lines.removeAt(i)
                    }
                }
            } else {
                // Unmatched incoming lines are appended.
                lines += incomingLine.clone()
            }
        }

        // Lines at zero after replacement are dropped.
        return lines.filter { it.quantity > 0.0001 }
    }

    private fun hasSameStageContentQuantities(
        existingContent: List<MobileKitchenOrderContent>?,
        incomingContent: List<MobileKitchenOrderContent>?
    ): Boolean {
        val existingQuantities = existingContent.stageQuantitiesByGuid()
        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        // An empty side never counts as the same.
        if (existingQuantities.isEmpty() || incomingQuantities.isEmpty()) return false
        // Same identities are required, and each quantity within 0.0001.
        if (existingQuantities.keys != incomingQuantities.keys) return false
        return existingQuantities.all { (guid, quantity) ->
            abs(quantity - incomingQuantities.getValue(guid)) <= 0.0001
        }
    }

    private fun hasEnoughStageContentQuantities(
        existingContent: List<MobileKitchenOrderContent>?,
        incomingContent: List<MobileKitchenOrderContent>?
    ): Boolean {
        val existingQuantities = existingContent.stageQuantitiesByGuid()
        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        // An empty side never counts as enough.
        if (existingQuantities.isEmpty() || incomingQuantities.isEmpty()) return false
        // For example, existing a:3 covers incoming a:2. An incoming identity missing from the
        // existing side fails.
        return incomingQuantities.all { (guid, quantity) ->
            (existingQuantities[guid] ?: 0.0) + 0.0001 >= quantity
        }
    }

    private fun Map<String, Double>.containsAllStageQuantities(
        other: Map<String, Double>
    ): Boolean =
        other.all { (guid, quantity) -> (this[guid] ?: 0.0) + 0.0001 >= quantity }

    private fun Map<String, Double>.hasSameStageQuantitiesAs(
        other: Map<String, Double>
    ): Boolean {
        // Empty maps or different identity sets are never the same.
        if (isEmpty() || other.isEmpty() || keys != other.keys) return false
        return all { (guid, quantity) -> abs(quantity - other.getValue(guid)) <= 0.0001 }
    }

    private fun Map<String, Double>.hasAnyStageQuantityGreaterThan(
        other: Map<String, Double>
    ): Boolean =
        any { (guid, quantity) -> quantity > (other[guid] ?: 0.0) + 0.0001 }

    private fun Map<String, Double>.hasAnyStageQuantityLessThan(
        other: Map<String, Double>
    ): Boolean =
        any { (guid, quantity) -> quantity + 0.0001 < (other[guid] ?: 0.0) }

    private fun subtractStageContentQuantities(
        existingContent: List<MobileKitchenOrderContent>,
        incomingContent: List<MobileKitchenOrderContent>
    ): List<MobileKitchenOrderContent> {
        // Lines are cloned before subtraction.
        val lines = existingContent.map { it.clone() }.toMutableList()

        for (incomingLine in incomingContent) {
            var remaining = incomingLine.quantity
            // A non-positive incoming line subtracts nothing.
            if (remaining <= 0.0001) continue
            var index = 0
            while (index < lines.size && remaining > 0.0001) {
                val line = lines[index]
                if (stageLinesMatch(line, incomingLine)) {
                    // Takes from matching lines in order. For example, existing a:1 and a:2 minus
                    // incoming a:2 leaves a:1 on the second line.
                    val taken = minOf(line.quantity, remaining)
                    line.quantity = line.quantity - taken
                    remaining -= taken
                    if (line.quantity <= 0.0001) {
                        lines.removeAt(index)
                        // continue skips index++, since the removal moved the next line into this
                        // index.
                        continue
                    }
                }
                index++
            }
        }

        return lines
    }

    private fun stageLinesMatch(
        existingLine: MobileKitchenOrderContent,
        incomingLine: MobileKitchenOrderContent
    ): Boolean {
        val existingParts = stageIdentityParts(existingLine)
        val incomingParts = stageIdentityParts(incomingLine)
        // With identities on both sides, any shared identity is a match.
        if (existingParts.isNotEmpty() && incomingParts.isNotEmpty()) {
            return existingParts.any { it in incomingParts }
        }
        // Without stage identities, lines match on a non-empty item key.
        val itemKeyId = incomingLine.itemKeyId?.takeIf { it.isNotEmpty() } ?: return false
        // Without identities on both sides, a non-empty item key on the incoming line must equal
        // the existing line's.
        return existingLine.itemKeyId == itemKeyId
    }

    private fun List<MobileKitchenOrderContent>?.stageGuidSet(): Set<String> =
        orEmpty().flatMapTo(LinkedHashSet()) { stageIdentityParts(it) }

    private fun List<MobileKitchenOrderContent>?.stageQuantitiesByGuid(): Map<String, Double> {
        val quantities = LinkedHashMap<String, Double>()
        for (line in orEmpty()) {
            // Lines at 0.0001 or below are ignored.
            if (line.quantity <= 0.0001) continue
            val parts = stageIdentityParts(line)
            if (parts.isEmpty()) continue
            // A line shared by several stage guids splits its quantity evenly between them.
            val share = if (parts.size > 1) line.quantity / parts.size else line.quantity
            for (guid in parts) {
                quantities[guid] = (quantities[guid] ?: 0.0) + share
            }
        }
        return quantities
    }

    /**
     * For example, guid "a;b" gives guid:a and guid:b. With no guid, item key K and id 5 give
     * item:K:id:5, and id 0 gives item:K.
     */
    private fun stageIdentityParts(line: MobileKitchenOrderContent): List<String> {
        val guidParts = stageGuidParts(line)
        if (guidParts.isNotEmpty()) return guidParts.map { "guid:$it" }
        val itemKey = line.itemKeyId?.takeIf { it.isNotEmpty() }
        if (itemKey != null) {
            val idSuffix = line.id.takeIf { it != 0 }?.let { ":id:$it" }.orEmpty()
            return listOf("item:$itemKey$idSuffix")
        }
        return emptyList()
    }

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
        // All three results are reset at the start of each attempt.
        var oldDirectModeBadgeKey: String? = null
        var migratedDirectModeBadge: Pair<String, String>? = null
        var replacedAnulationKey: Pair<Int, Int>? = null
        _receivedOrders.update { orders ->
            oldDirectModeBadgeKey = null
            migratedDirectModeBadge = null
            replacedAnulationKey = null
            // Same instance first, otherwise an order with equal id, table, status and line guids
            val orderInRepository = orders.firstOrNull { it === order }
                ?: orders.firstOrNull {
                    it.orderId == order.orderId &&
                        it.tableNumber == order.tableNumber &&
                        it.status == order.status &&
                        it.content.extractGuids() == order.content.extractGuids()
                }
                ?: return@update orders
            val oldKey = orderInRepository.buildDirectModeBadgeKey()
            // Empty content removes the card.
            val updatedOrders = if (updatedContent.isEmpty()) {
                oldDirectModeBadgeKey = oldKey
                orders.filterNot { it === orderInRepository }
            } else {
                // Otherwise the card keeps its header and takes the new lines.
                val updatedOrder = orderInRepository.cloneWithoutContent().apply {
                    content = ArrayList(updatedContent.map { it.deepCopy() })
                }
                val newKey = updatedOrder.buildDirectModeBadgeKey()
                // Badges migrate only when the key changed.
                if (newKey != oldKey) migratedDirectModeBadge = oldKey to newKey
                // The annulation badge is checked again for the replaced card's order and table.
                replacedAnulationKey = orderInRepository.orderId to orderInRepository.tableNumber
                orders.map { if (it === orderInRepository) updatedOrder else it }
            }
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
        // Saves only when a card was found.
        if (oldDirectModeBadgeKey != null || migratedDirectModeBadge != null || replacedAnulationKey != null) {
            saveReceivedOrders()
        }
    }

    private fun resolveUpdateTargetOrder(
        matchingOrders: List<MobileKitchenOrder>,
        incomingGuids: Set<String>
    ): MobileKitchenOrder? {
        // One candidate is used as is. Several need guids to decide.
        if (matchingOrders.isEmpty()) return null
        if (matchingOrders.size == 1) return matchingOrders.first()
        if (incomingGuids.isEmpty()) return null

        // An exact guid match is preferred, then the largest overlap, with ties going to the
        // earlier card.
        matchingOrders.firstOrNull { it.content.extractGuids() == incomingGuids }?.let { return it }

        return matchingOrders
            .map { existing ->
                val overlap = existing.content.extractGuids().intersect(incomingGuids).size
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
        val existingContent = existing.content?.map { it.clone() }?.toMutableList()
            ?: mutableListOf()
        // Item-restore updates and explicit restores may bring back lines and statuses.
        val itemRestoreUpdate = OrderReactivationSync.isItemRestoreUpdate(incoming)
        // Lines missing from the existing order are only added on restores
        val applyStatuses = itemRestoreUpdate || restoresItems
        for (incomingLine in incoming.content.orEmpty()) {
            // Lines are matched through OrderContentMatcher against the cloned lines.
            val existingLine = OrderContentMatcher.findMatchingContent(existingContent, incomingLine)
            if (existingLine != null) {
                // A matched line takes the incoming quantity as is.
                existingLine.quantity = incomingLine.quantity
                if (itemRestoreUpdate) {
                    // A line going from status 1 to 0 in an item restore is recorded as unstruck
                    // under its sole guid part. Repeats add up.
                    val wasUnStruck = existingLine.status == 1 && incomingLine.status == 0
                    existingLine.status = incomingLine.status
                    if (wasUnStruck) {
                        soleGuidPartOf(incomingLine)?.let { guid ->
                            unStruckQuantities[guid] = (unStruckQuantities[guid] ?: 0.0) + incomingLine.quantity
                        }
                    }
                }
            } else if (applyStatuses) {
                // A missing line is added as pending on restores only, with parentOrder set when
                // it was 0.
                val restored = incomingLine.clone().apply {
                    status = 0
                    if (parentOrder == 0) parentOrder = existing.orderId
                }
                existingContent.add(restored)
            }
        }
        return existing.cloneWithoutContent().apply {
            content = ArrayList(existingContent.map { it.clone() })
            // The sequence id is taken when positive, and the finish time only when no line is
            // live.
            if (incoming.eventSequenceId > 0) eventSequenceId = incoming.eventSequenceId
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
        if (matchingTransfer == null) return null
        // Every card of the order and table other than a different status-2 card, the matched one
        // included, is replaced by this pending copy.
        val activatedTarget = incomingOrder.clone().apply {
            status = 0
            sourceTable = 0
        }
        // Other transferred copies of the same order and table are dropped
        val updated = currentOrders.mapNotNull { existing ->
            when {
                // Cards of other orders or tables are kept.
                existing.orderId != incomingOrder.orderId || existing.tableNumber != incomingOrder.tableNumber -> existing
                // Status-2 cards of the same order and table other than the matched one are
                // dropped.
                existing.status == 2 && existing !== matchingTransfer -> null
                else -> activatedTarget
            }
        }
        rebuildIndices(updated)
        return updated
    }

    override suspend fun findOrderById(orderId: Int): MobileKitchenOrder? {
        // The first card indexed for the id, at whatever table.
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
        // Returns a copy of the indexed list, so callers cannot change the index.
        return orderByIdIndex[orderId]?.toList() ?: emptyList()
    }

    override suspend fun findOrderByTableNumber(tableNumber: Int): MobileKitchenOrder? {
        return _receivedOrders.value.firstOrNull { it.tableNumber == tableNumber }
    }

    override suspend fun getLastReceivedOrder(): MobileKitchenOrder? {
        // Picks the highest orderId across the archived and active orders.
        return (_archivedOrders.value + _receivedOrders.value).maxByOrNull { it.orderId }
    }

    /**
     * Drops the received orders missing from [orders], the list the app shows once its printer
     * filter has been applied again, so the next sync does not bring back orders the filter dropped.
     * [orders] was read before this runs: orders kept keep their current state, and none is added back.
     */
    suspend fun reconcileReceivedOrders(orders: List<MobileKitchenOrder>) {
        // Orders are matched on order id, table and source table.
        val shown = orders.mapTo(HashSet()) { Triple(it.orderId, it.tableNumber, it.sourceTable) }
        _receivedOrders.update { current ->
            current.filter { Triple(it.orderId, it.tableNumber, it.sourceTable) in shown }.also { rebuildIndices(it) }
        }
        saveReceivedOrders()
    }

    override suspend fun clearReceivedOrders() {
        // Clears the active list, the indices, queued cancellations, stage state and all badges.
        // The archive and the completion caches stay.
        _receivedOrders.value = emptyList()
        orderByIdIndex.clear()
        orderByIdAndTableIndex.clear()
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
        // Also empties the archive, the completion cache and the cook store.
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
        // With no stored cook metadata there is nothing to apply.
        if (metadata.isEmpty()) return
        // Persisted cooks are applied to the orders in place, keyed by order id and unique key.
        orders.forEach { order ->
            metadata[ResponsibleCookLocalStore.storageKey(order.orderId, order.buildUniqueKey())]?.let { persisted ->
                OrderCookMatcher.applyCookToOrder(order, persisted.cookId, persisted.cookName)
            }
        }
    }

    private suspend fun retainLiveCookMetadata(received: List<MobileKitchenOrder>, archived: List<MobileKitchenOrder>) {
        // Keys of every loaded order. The store keeps only these.
        val liveKeys = buildSet {
            received.forEach { add(ResponsibleCookLocalStore.storageKey(it.orderId, it.buildUniqueKey())) }
            archived.forEach { add(ResponsibleCookLocalStore.storageKey(it.orderId, it.buildUniqueKey())) }
        }
        responsibleCookLocalStore.retainKeys(liveKeys)
    }

    // Returns true whenever a matching transfer card existed and was touched.
    suspend fun confirmSpecificTransfer(orderId: Int, sourceTable: Int, destTable: Int): Boolean {
        var didMutateTransfer = false
        var transferHandled = false
        _receivedOrders.update { current ->
            didMutateTransfer = false
            transferHandled = false
            val updatedList = current.toMutableList()
            // transferHandled limits the change to the first matching card.
            updatedList.indexOfFirst { order ->
                !transferHandled && order.orderId == orderId && order.status == 2
                        && order.sourceTable == sourceTable && order.tableNumber == destTable
            }.takeIf { it != -1 }?.let { index ->
                didMutateTransfer = true
                transferHandled = true
                // Completed lines are dropped from the card before anything is decided.
                val transferCard = sanitizeTransferCardCompletedContent(updatedList[index])

                val cookableGuids = transferCard.content.extractGuids()
                // The destination may already show these guids on a pending card.
                val alreadyApplied = destinationPendingReflectsTransfer(updatedList, orderId, destTable, cookableGuids)

                // The card becomes a pending order only when it still has guids and the
                // destination does not already show them.
                if (!alreadyApplied && cookableGuids.isNotEmpty()) {
                    updatedList[index] = createConfirmedOrder(transferCard)
                } else {
                    // Already reflected on the destination table, or nothing left to cook.
                    updatedList.removeAt(index)
                }

                // The indices are rebuilt once the card has been replaced or removed.
                rebuildIndices(updatedList)
            }
            updatedList.toList()
        }
        // Saved only when a card was touched.
        if (didMutateTransfer) saveReceivedOrders()
        return didMutateTransfer
    }

    suspend fun confirmSpecificTransferByGuids(orderId: Int, sourceTable: Int, destTable: Int, targetGuids: Set<String>): Boolean {
        var didMutateTransfer = false
        _receivedOrders.update { current ->
            didMutateTransfer = false
            val updatedList = current.toMutableList()
            // The card matches when its guids equal the targets or share at least one with them.
            updatedList.indexOfFirst { order ->
                order.orderId == orderId
                        && order.status == 2
                        && order.sourceTable == sourceTable
                        && order.tableNumber == destTable
                        && (order.content.hasSameGuids(targetGuids) || order.content.extractGuids().intersect(targetGuids).isNotEmpty())
            }.takeIf { it != -1 }?.let { index ->
                didMutateTransfer = true
                val transferCard = sanitizeTransferCardCompletedContent(updatedList[index])
                val alreadyApplied = destinationPendingReflectsTransfer(updatedList, orderId, destTable, transferCard.content.extractGuids())

                if (!alreadyApplied && transferCard.content.extractGuids().isNotEmpty()) {
                    updatedList[index] = createConfirmedOrder(transferCard)
                } else {
                    updatedList.removeAt(index)
                }
                // The indices are rebuilt after the change.
                rebuildIndices(updatedList)
            }
            updatedList.toList()
        }
        if (didMutateTransfer) saveReceivedOrders()
        return didMutateTransfer
    }

    // Replaces the content of a matching transfer card with the incoming card's content,
    // or removes the card when no content is left after dropping completed lines.
    // Returns true when an existing card was found.
    suspend fun replaceTransferCardContentIfPresent(transferCard: MobileKitchenOrder): Boolean {
        // Incoming guids used to find the card to refresh.
        val incomingGuids = transferCard.content.extractGuids()
        var result = false

        _receivedOrders.update { current ->
            result = false
            // Match by composite key plus overlapping GUIDs.
            val index = current.indexOfFirst { existing ->
                isRefreshableTransferCard(existing, transferCard, incomingGuids)
            }.takeIf { it >= 0 }

            if (index != null) {
                result = true
                // Completed lines are dropped from the incoming card first.
                val normalizedTransferCard = sanitizeTransferCardCompletedContent(transferCard)
                val updated = current.toMutableList()
                // An incoming card with nothing left removes the existing one.
                if (normalizedTransferCard.content.isNullOrEmpty()) {
                    updated.removeAt(index)
                } else {
                    // The refreshed card stays status 2 and keeps the existing card's production
                    // stage.
                    updated[index] = normalizedTransferCard.clone().apply {
                        status = 2
                        content = normalizedTransferCard.content?.map { it.deepCopy() }?.let { ArrayList(it) }
                        adoptProductionStageFrom(current[index])
                    }
                }
                rebuildIndices(updated)
                updated.toList()
            } else {
                current
            }
        }
        if (result) saveReceivedOrders()
        return result
    }

    private fun isRefreshableTransferCard(
        existing: MobileKitchenOrder,
        incoming: MobileKitchenOrder,
        incomingGuids: Set<String>
    ): Boolean {
        // Order, destination table, source table and status 2 must all match.
        if (existing.orderId != incoming.orderId ||
            existing.tableNumber != incoming.tableNumber ||
            existing.sourceTable != incoming.sourceTable ||
            existing.status != 2
        ) return false

        val existingGuids = existing.content.extractGuids()
        // Either side without guids matches on those keys alone.
        if (existingGuids.isEmpty() || incomingGuids.isEmpty()) return true

        return existingGuids.any { incomingGuids.contains(it) }
    }

    // Drops completed lines from stored transfer cards and removes cards that have no content left.
    suspend fun sanitizeLoadedTransferCards() {
        // Set inside the lambda when any card shrank or was dropped.
        var changed = false
        _receivedOrders.update { current ->
            val sanitized = current.mapNotNull { order ->
                if (order.status != 2 || order.sourceTable == 0) return@mapNotNull order
                // Only status-2 cards with a source table are sanitized.
                val next = sanitizeTransferCardCompletedContent(order)
                if (next.content.orEmpty().size != order.content.orEmpty().size) changed = true
                if (next.content.isNullOrEmpty()) {
                    changed = true
                    null
                } else next
            }
            if (changed) {
                rebuildIndices(sanitized)
                sanitized
            } else current
        }
        // Saved only when something changed.
        if (changed) saveReceivedOrders()
    }

    // Drops content lines whose guid or tracking id is already completed.
    // Returns the order itself when nothing was dropped, otherwise a copy.
    private fun sanitizeTransferCardCompletedContent(order: MobileKitchenOrder): MobileKitchenOrder {
        // A card without content is returned as it is.
        val current = order.content ?: return order
        val remaining = current.filter { content ->
            val guids = buildList {
                content.guid?.takeIf { it.isNotEmpty() }?.let(::add)
                content.trackingId.takeIf { it.isNotEmpty() }?.let(::add)
            }
            !isAnyGuidCompleted(guids)
        }

        // The same instance is returned when nothing was dropped.
        if (remaining.size == current.size) return order
        return order.clone().apply {
            this.content = ArrayList(remaining.map { it.deepCopy() })
        }
    }

    // True when the pending order carries every transfer GUID that is not completed yet.
    private fun pendingContainsTransferGuids(
        pendingOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ): Boolean {
        val pendingGuids = pendingOrder.content.extractGuids()
        // Only transfer guids not yet completed are required.
        val cookableTransferGuids = transferGuids.filter { !isAnyGuidCompleted(listOf(it)) }.toSet()
        // None left to cook counts as contained.
        if (cookableTransferGuids.isEmpty()) return true
        if (pendingGuids.isEmpty()) return false
        return pendingGuids.containsAll(cookableTransferGuids)
    }

    // True when the destination table already has a matching pending order that holds
    // the transfer's GUIDs, either all of the cookable ones or at least one of them.
    private fun destinationPendingReflectsTransfer(
        orders: List<MobileKitchenOrder>,
        orderId: Int,
        destTable: Int,
        cookableTransferGuids: Set<String>
    ): Boolean {
        // Pending cards at the destination, of the same order, with content and no source table.
        val destinationPendingOrders = orders.filter { order ->
            order.orderId == orderId &&
                    order.status == 0 &&
                    order.sourceTable == 0 &&
                    order.tableNumber == destTable &&
                    !order.content.isNullOrEmpty()
        }

        if (destinationPendingOrders.isEmpty()) return false
        // With no cookable guid, any such card reflects the transfer.
        if (cookableTransferGuids.isEmpty()) return true

        return destinationPendingOrders.any { pending ->
            val destinationGuids = pending.content.extractGuids()
            // All cookable guids present, or at least one shared, counts as reflected.
            pendingContainsTransferGuids(pending, cookableTransferGuids) ||
                    destinationGuids.intersect(cookableTransferGuids).isNotEmpty()
        }
    }

    private fun createConfirmedOrder(order: MobileKitchenOrder): MobileKitchenOrder {
        // Completed lines are dropped again before confirming.
        val sanitizedOrder = sanitizeTransferCardCompletedContent(order)

        val confirmedOrder = sanitizedOrder.clone()
        // The confirmed card is pending with no source table, and its lines are copied as pending
        // by deepCopyContentAsPending.
        confirmedOrder.status = 0
        confirmedOrder.sourceTable = 0
        sanitizedOrder.content?.let { content ->
            confirmedOrder.content = content.deepCopyContentAsPending()
        }
        return confirmedOrder
    }

    private fun mergeTransferContentsByItem(contents: List<List<MobileKitchenOrderContent>>): List<MobileKitchenOrderContent> {
        // Only top-level lines. Quantities per mergeKey add up, negatives count as 0, and the
        // first line seen supplies the other fields. For example, 2 and 1 of the same key give 3.
        val mergedByKey = linkedMapOf<String, Pair<MobileKitchenOrderContent, Double>>()
        contents
            .map { transferContent -> transferContent.filter { it.parentId == 0 } }
            .forEach { transferContent ->
            transferContent.forEach { tc ->
                val key = tc.mergeKey()
                val currentQuantity = mergedByKey[key]?.second ?: 0.0
                val nextQuantity = currentQuantity + tc.quantity.coerceAtLeast(0.0)
                mergedByKey[key] = (mergedByKey[key]?.first ?: tc.deepCopy()) to nextQuantity
            }
        }

        return mergedByKey.values.map { (content, quantity) ->
            content.deepCopy().apply { this.quantity = quantity }
        }
    }

    /**
     * Applies the transfer card's effects on the source order as a "replay".
     * Does NOT create a new card in [_receivedOrders]; only modifies the source order and the
     * confirmed-content cache.
     */
    suspend fun applyConfirmedTransferReplayEffects(transferCard: MobileKitchenOrder) {
        // Register the confirmed content
        val transferContent = transferCard.content
        // The confirmed content is stored under source and destination, so later transfers out of
        // the destination table count it.
        if (!transferContent.isNullOrEmpty()) {
            val storeKey = confirmedTransferContentKey(transferCard.orderId, transferCard.sourceTable, transferCard.tableNumber)
            confirmedTransferContent[storeKey] = transferContent.map { it.deepCopy() }
        }

        // Subtract the transferred content from the source order
        var removedSourceKey: String? = null
        var migratedSourceKey: Pair<String, String>? = null
        _receivedOrders.update { current ->
            val result = applySourceRemoval(current, transferCard)
            removedSourceKey = result.removedSourceKey
            migratedSourceKey = result.migratedSourceKey
            result.orders
        }
        // Apply badge effects outside the CAS scope to avoid side effects in atomic updates
        migratedSourceKey?.let { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        removedSourceKey?.let { key ->
            clearDirectModeBadgeForRemovedKey(key)
        }
        // Checks the source table and every table of the order.
        clearAnulationBadgeIfNoActiveNotification(transferCard.orderId, transferCard.sourceTable)
        saveReceivedOrders()
    }

    /**
     * Atomically adds [transferCard] to the received orders and removes the transferred
     * quantities from the source order in a single [MutableStateFlow.update] call.
     */
    suspend fun addTransferCardAndRemoveFromSource(
        transferCard: MobileKitchenOrder,
        hasPriority: Boolean = false,
        onCardsConsumed: ((List<MobileKitchenOrder>) -> Unit)? = null
    ): TransferResult {
        // Store the exact content that was transferred.
        val transferContent = transferCard.content
        // Stored before the update, so getTotalTransferredContentFromOrders inside it already sees
        // this transfer.
        if (!transferContent.isNullOrEmpty()) {
            val storeKey = confirmedTransferContentKey(transferCard.orderId, transferCard.sourceTable, transferCard.tableNumber)
            confirmedTransferContent[storeKey] = transferContent.map { it.deepCopy() }
        }

        // Reset on every retry of the update loop; only the successful iteration's values remain.
        var consumedCards: List<MobileKitchenOrder> = emptyList()
        var removedSourceKey: String? = null
        var migratedSourceKey: Pair<String, String>? = null

        _receivedOrders.update { currentCollection ->
            // Always runs — the loop may retry under high contention.
            consumedCards = emptyList()
            removedSourceKey = null
            migratedSourceKey = null

            // Skip insertion if the card already exists (deduplication).
            val alreadyExists = transferCard.buildUniqueKey() in orderByIdAndTableIndex
            if (alreadyExists) return@update currentCollection

            // Add the transfer card.
            val uniqueKey = transferCard.buildUniqueKey()
            // The card is added first, so the subtraction below works on a list that includes it.
            val cardAdded = addOrderToCollection(transferCard, uniqueKey, hasPriority, currentCollection)

            // Reduce quantities of other transfer cards from the same source.
            val (afterSubtract, consumed) = subtractFromOtherTransferCards(
                cardAdded, transferCard.orderId, transferCard.sourceTable, transferCard.content
            )
            consumedCards = consumed
            // The callback runs inside the update lambda, so it can be called once per attempt.
            if (consumed.isNotEmpty()) onCardsConsumed?.invoke(consumed)

            // Remove the transferred content from the source order.
            val result = applySourceRemoval(afterSubtract, transferCard)
            removedSourceKey = result.removedSourceKey
            migratedSourceKey = result.migratedSourceKey
            result.orders
        }
        // Apply badge effects outside the CAS scope to avoid side effects in atomic updates.
        // Clear badges for any consumed transfer cards.
        consumedCards.forEach { clearDirectModeBadgeForRemovedKey(it.buildDirectModeBadgeKey()) }
        migratedSourceKey?.let { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        removedSourceKey?.let { key ->
            clearDirectModeBadgeForRemovedKey(key)
        }
        // Clear anulation badges for tables of this order that no longer hold anulled content.
        clearAnulationBadgeIfNoActiveNotification(transferCard.orderId, transferCard.sourceTable)
        saveReceivedOrders()
        return TransferResult(consumedCards)
    }

    /**
     * Clears the anulation badge of [orderId] for [sourceTable] and for every table that holds a
     * card of the order, unless a card of the order on that table still has anulled
     * (negative-quantity) content.
     */
    private fun clearAnulationBadgeIfNoActiveNotification(
        orderId: Int,
        sourceTable: Int
    ) {
        // Collect the source table and all tables with actual orders of this orderId.
        val tablesToCheck = mutableSetOf(sourceTable)
        // The source table plus every table holding a card of this order.
        _receivedOrders.value.filter { it.orderId == orderId }.forEach { tablesToCheck.add(it.tableNumber) }

        // For EACH table, check if there are any orders with anulled items.
        for (table in tablesToCheck) {
            val orderType = _receivedOrders.value.filter { it.orderId == orderId && it.tableNumber == table }
            val hasAnulledItems = orderType.any { order ->
                order.content?.any { item -> item.quantity < 0.0 } == true
            }

            // The badge is cleared only where no card of the order has a negative line.
            if (!hasAnulledItems) {
                directAnulationBadgeRepository.clearAnulationForOrder(orderId, table)
            }
        }
    }

    /**
     * Extracts the base UI key (e.g. `"{orderId}_{tableNumber}"`) from a direct-mode badge key
     * (e.g. `"{orderId}_{tableNumber}_{contentIndex}"` or `"{orderId}_{tableNumber}_{parentIndex}_{childIndex}"`).
     * Returns null if the key contains no underscore.
     */
    private fun baseKeyFromDirectModeBadgeKey(key: String): String? {
        // For example, "12_3_0_1" gives "12_3". "12_3" is returned as is, and "12" gives null.
        val firstUnderscore = key.indexOf('_')
        if (firstUnderscore < 0) return null
        val secondUnderscore = key.indexOf('_', firstUnderscore + 1)
        return if (secondUnderscore >= 0) {
            key.substring(0, secondUnderscore)
        } else {
            key
        }
    }

    /**
     * Clears badge registrations for a removed source order or transfer card.
     *
     * Clears [key] itself and, when no order with the same orderId and tableNumber remains,
     * the base-key badge (`"{orderId}_{tableNumber}"`) as well.
     */
    private fun clearDirectModeBadgeForRemovedKey(key: String) {
        // Extract the base key: everything before the second underscore.
        // direct-mode badge key format: "{orderId}_{tableNumber}_{contentIndex}" or
        // "{orderId}_{tableNumber}_{parentIndex}_{childIndex}"
        // base key format: "{orderId}_{tableNumber}"
        val baseKey = baseKeyFromDirectModeBadgeKey(key)

        // Clear the badge registrations.
        directAnulationBadgeRepository.clearKey(key)

        // Also clear the base-key badge itself when no order uses it anymore.
        if (baseKey != null) {
            // The base key is cleared only when no active card of that order and table remains.
            val stillHasOrder = _receivedOrders.value.any { order ->
                "${order.orderId}_${order.tableNumber}" == baseKey
            }
            if (!stillHasOrder) {
                directAnulationBadgeRepository.clearKey(baseKey)
            }
        }
    }

    /**
     * Scans [orders] for cards with status 2 belonging to [orderId] + [sourceTable] and subtracts
     * the transferred [outgoingContent] from them. Returns the updated orders list
     * and the list of cards that were completely consumed (removed).
     */
    private fun subtractFromOtherTransferCards(
        orders: List<MobileKitchenOrder>,
        orderId: Int,
        sourceTable: Int,
        outgoingContent: List<MobileKitchenOrderContent>?
    ): SubtractResult {
        // Nothing to subtract means the list is kept.
        if (outgoingContent.isNullOrEmpty()) return SubtractResult(orders, emptyList())

        val fullyConsumed = mutableListOf<MobileKitchenOrder>()

        val updatedOrders = mutableListOf<MobileKitchenOrder>()
        for (order in orders) {
            // Only status-2 cards of the order that sit on the transfer's source table.
            if (order.orderId != orderId || order.tableNumber != sourceTable || order.status != 2) {
                updatedOrders.add(order)
                continue
            }
            val cardContent = order.content
            if (cardContent.isNullOrEmpty()) {
                updatedOrders.add(order)
                continue
            }
            val originalSize = cardContent.size
            val cloned = order.clone().also {
                it.content = cardContent.deepCopyContent()
            }
            // Subtract from the cloned content
            subtractOutgoingFromContent(cloned.content!!, outgoingContent, keepCardNonEmpty = false)
            if (cloned.content.isNullOrEmpty()) {
                // Fully consumed — the card should be removed
                fullyConsumed.add(order)
                // Don't add to updatedOrders (card is removed)
            } else if (cloned.content!!.size < originalSize && cloned.content!!.none { it.parentId == 0 }) {
                // Modifier-only remnant: parent was removed, only children remain. Consider consumed.
                fullyConsumed.add(order)
                // Don't add to updatedOrders
            } else if (isMainItemsFullySuperseded(order.content!!, outgoingContent)) {
                // Every original main item's quantity is covered by the outgoing transfer,
                // so the card is consumed and removed.
                fullyConsumed.add(order)
            } else {
                // A card that keeps real content is replaced by its reduced copy.
                updatedOrders.add(cloned)
            }
        }
        return SubtractResult(updatedOrders, fullyConsumed)
    }

    /**
     * Returns true if every main item (parentId==0, with a description) in the card has its
     * quantity covered by the summed outgoing quantities of items with the same description.
     * Returns false if there are no such main items or no described outgoing items.
     *
     * @param cardContent   Original card items (NOT modified by previous subtractions).
     * @param outgoingContent The transferred items being subtracted from the card.
     */
    private fun isMainItemsFullySuperseded(
        cardContent: List<MobileKitchenOrderContent>,
        outgoingContent: List<MobileKitchenOrderContent>
    ): Boolean {
        // For example, a card main "Soup" of 2 with outgoing Soup 1 and 1 is covered, while
        // outgoing Soup 1 alone is not.
        val outgoingByItem: Map<String, Double> = outgoingContent
            .filter { !it.itemDescription.isNullOrEmpty() }
            .groupBy { it.itemDescription!! }
            .mapValues { (_, entries) -> entries.sumOf { it.quantity } }

        if (outgoingByItem.isEmpty()) return false

        val cardMains = cardContent
            .filter { it.parentId == 0 && !it.itemDescription.isNullOrEmpty() }

        if (cardMains.isEmpty()) return false

        for (mainItem in cardMains) {
            val mainDesc = mainItem.itemDescription!!
            // A main item with no outgoing line of the same description is not covered.
            val outgoingQty = outgoingByItem[mainDesc] ?: return false
            if (outgoingQty < mainItem.quantity) return false
        }

        return true
    }

    /**
     * Removes the transferred content from the matching source order in [currentOrders].
     * Returns:
     *  - [SourceRemovalResult.orders]: the updated orders list (source removed if fully consumed).
     *  - [SourceRemovalResult.removedSourceKey]: the badge key of the source order when it was
     *    fully consumed and removed (caller should clear its badge registrations).
     *  - [SourceRemovalResult.migratedSourceKey]: a `(oldKey, newKey)` pair when the source order
     *    was partially consumed (caller should migrate its badge registrations).
     */
    private fun applySourceRemoval(
        currentOrders: List<MobileKitchenOrder>,
        transferOrder: MobileKitchenOrder
    ): SourceRemovalResult {
        // The indices are rebuilt on every exit, including the ones that change nothing.
        val sourceTable = transferOrder.sourceTable
        if (sourceTable == 0) {
            rebuildIndices(currentOrders)
            return SourceRemovalResult(currentOrders, null, null)
        }

        // Everything transferred out of the source for this order, gathered from several records.
        val transferredContent = getTotalTransferredContentFromOrders(currentOrders, transferOrder)
        if (transferredContent.isEmpty()) {
            rebuildIndices(currentOrders)
            return SourceRemovalResult(currentOrders, null, null)
        }

        // The source card, found by order, or by tracking id when needed.
        val sourceOrder = findSourceOrderInList(currentOrders, transferOrder, sourceTable, transferredContent)
        if (sourceOrder == null) {
            rebuildIndices(currentOrders)
            return SourceRemovalResult(currentOrders, null, null)
        }

        // Works on a clone with copied content.
        val clonedSourceOrder = sourceOrder.clone().also {
            val originalContent = sourceOrder.content
            it.content = if (originalContent != null) originalContent.deepCopyContent() else null
        }
        val sourceContent = clonedSourceOrder.content
        if (sourceContent == null) {
            rebuildIndices(currentOrders)
            return SourceRemovalResult(currentOrders, null, null)
        }

        // Compute the old key BEFORE deleting/modifying so we can clear/migrate badges.
        val oldKey = sourceOrder.buildDirectModeBadgeKey()

        // Subtract: remove items from sourceContent based on transferredContent
        val itemsToRemove = collectItemsToRemove(transferredContent, sourceContent)
        // Reduces matched lines in place and removes those that reach zero, together with their
        // children.
        sourceContent.removeAll(itemsToRemove.toSet())

        // Only remove the order if ALL content was transferred.
        val updatedOrders: List<MobileKitchenOrder>
        val removedKey: String?
        val migratedKey: Pair<String, String>?
        if (sourceContent.isEmpty()) {
            // A source left empty is removed and its key returned for clearing.
            updatedOrders = currentOrders.filter { it !== sourceOrder }
            removedKey = oldKey
            migratedKey = null
        } else {
            // Otherwise the clone replaces the source and the key pair is returned for migration.
            updatedOrders = currentOrders.map { if (it === sourceOrder) clonedSourceOrder else it }
            removedKey = null
            migratedKey = Pair(oldKey, clonedSourceOrder.buildDirectModeBadgeKey())
        }

        // Rebuild indices after removal so they reflect current state.
        rebuildIndices(updatedOrders)

        return SourceRemovalResult(updatedOrders, removedKey, migratedKey)
    }

    private fun getTotalTransferredContentFromOrders(
        orders: List<MobileKitchenOrder>,
        transferOrder: MobileKitchenOrder,
    ): List<MobileKitchenOrderContent> {
        val orderId = transferOrder.orderId
        // tableNumber here is the transfer's destination. Cards that moved on from it and
        // confirmed transfers out of it are gathered too.
        val tableNumber = transferOrder.tableNumber

        val contentSets = ArrayList<List<MobileKitchenOrderContent>>()
        // The transfer's own content comes first.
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
        confirmedTransferContent.forEach { (dest, content) ->
            if (dest.startsWith(downstreamPrefix)) contentSets.add(content)
        }

        val localTransferContent = contentSets.flatten()

        // Guids already tracked are not added again from lineage rows.
        val trackedGuids = localTransferContent
            .mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            .toSet()

        // Lineage rows for untracked guids become synthetic top-level lines linked to the original
        // guid.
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
                            c.parentId = 0
                        },
                    ),
                )
            }

        // A single set is deep-copied as is, and several are merged by item key.
        return when {
            contentSets.isEmpty() -> emptyList()
            contentSets.size == 1 -> contentSets.single().map { it.deepCopy() }
            else -> mergeTransferContentsByItem(contentSets)
        }
    }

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
        
        // Several pending cards of the order on the source table: the one sharing the most guids
        // wins.
        if (candidates.size > 1) {
            // Multiple orders on same table with same id - find which one has most of the items
            val itemIds = transferredContent.mapNotNull { 
                it.linkedToGuid?.takeIf { id -> id.isNotEmpty() }
                    ?: it.guid?.takeIf { id -> id.isNotEmpty() }
            }.toSet()
            
            // Overlap is counted on linked or own guids. With no overlap at all, the first
            // candidate is still returned.
            return candidates.maxByOrNull { candidate ->
                val candidateIds = candidate.content.extractGuids()
                candidateIds.intersect(itemIds).size
            }
        }

        // Fallback: no match by orderId on the source table; match by tracking ids on that table.
        val trackingIds = transferredContent.extractTrackingIds()
        // The fallback ignores the order id: pending cards on the source table that share tracking
        // ids.
        val tableCandidates = orders.filter { order ->
            order.tableNumber == sourceTable &&
                order.status == 0 &&
                order.sourceTable == 0
        }
        if (trackingIds.isNotEmpty()) {
            tableCandidates
                .filter { c ->
                    val cTracking = c.content.extractTrackingIds()
                    cTracking.isNotEmpty() && cTracking.intersect(trackingIds).isNotEmpty()
                }
                .maxByOrNull { c -> c.content.extractTrackingIds().intersect(trackingIds).size }
                ?.let { return it }
        }

        // Otherwise the only pending card on the table, if there is exactly one.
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
        
        // Only top-level transferred lines are matched. Children follow their parent.
        val transferredMainItems = transferredContent.filter { it.parentId == 0 }

        for (transferredItem in transferredMainItems) {
            // Each source line serves at most one transferred line.
            val candidateItems = sourceContent.filterNot { it in usedMainItems }
            val matchedSourceItem = TransferItemUtils.findMatchingSourceItem(candidateItems, transferredItem) ?: continue
            
            usedMainItems.add(matchedSourceItem)

            val remainingQuantity = matchedSourceItem.quantity - transferredItem.quantity

            // The matched source line is reduced in place, for example 3 minus 1 leaves 2. At zero
            // or below, the line and its children are listed for removal.
            matchedSourceItem.quantity = remainingQuantity

            if (matchedSourceItem.quantity <= 0.0) {
                itemsToRemove.add(matchedSourceItem)
                val children = TransferItemUtils.findAllChildComplements(sourceContent, matchedSourceItem)
                itemsToRemove.addAll(children)
            }
        }

        return itemsToRemove
    }
    
    /** Persists received orders to local storage. */
    private suspend fun saveReceivedOrders() {
        // Writes the current active list.
        localDataSource.saveReceivedOrders(_receivedOrders.value)
    }

    /** Persists archived orders to local storage. */
    private suspend fun saveArchivedOrders() {
        // Writes the current archive.
        localDataSource.saveArchivedOrders(_archivedOrders.value)
    }

    // Index stays when a row was removed without a completed status, skips two when a row was kept with one.
    private fun nextIndexAfterConsumption(index: Int, completedStatus: Int?, removed: Boolean): Int = when {
        // Removal mode with the line removed: the next line has moved into this index.
        removed && completedStatus == null -> index
        // Strike mode with the line kept: skips the inserted completed copy at index + 1. Strike
        // mode with the line removed moves the copy into this index, and index + 1 steps over it.
        !removed && completedStatus != null -> index + 2
        else -> index + 1
    }

    private data class CancellationApplication(
        val orders: List<MobileKitchenOrder>,
        val result: CancellationApplicationResult,
    )

    /**
     * Collects the changes of one cancellation attempt. buildCancellationApplication makes a new
     * one per attempt.
     */
    private class CancellationApplicationCollector(private val keepNotificationLines: Boolean) {
        private var changed = false
        private val surviving = mutableListOf<Pair<Int, Int>>()
        private val survivingKeys = mutableListOf<String>()
        private val survivingKeyMigrations = mutableListOf<Pair<String, String>>()
        private val removed = mutableListOf<Pair<Int, Int>>()
        private val removedKeys = mutableListOf<String>()
        /**
         * Negative-line item keys per surviving card key, gathered only when notification lines
         * are kept.
         */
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
            val survivingKey = clonedOrder.buildDirectModeBadgeKey()
            surviving.add(originalOrder.orderId to originalOrder.tableNumber)
            survivingKeys.add(survivingKey)
            survivingKeyMigrations.add(originalKey to survivingKey)
            // Records each surviving card's negative-line keys when notification lines are kept.
            collectAnulatedItemKeys(clonedOrder, survivingKey)
            // An order with no negative lines left has all its anulations resolved.
            val content = clonedOrder.content
            if (content != null && content.none { it.quantity < 0.0 }) {
                resolvedAnulationOrders.add(originalOrder.orderId to originalOrder.tableNumber)
            }
        }

        fun changed(): Boolean = changed

        /**
         * The lists are copied, so the result no longer changes with the collector.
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
            // When notification lines are not kept there are no negative lines to report.
            if (!keepNotificationLines) return
            val keys: Set<String> = clonedOrder.content
                ?.filter { it.quantity < 0.0 }
                ?.mapTo(LinkedHashSet()) { it.directModeAnulationItemKey() }
                ?: emptySet()
            if (keys.isNotEmpty()) {
                anulatedItemKeys[survivingKey] = keys
            }
        }
    }

    /**
     * Result of one cancellation application. Keys and migrations drive the badge updates run
     * after the list update.
     */
    data class CancellationApplicationResult(
        val changed: Boolean,
        val survivingAffectedOrders: List<Pair<Int, Int>>,
        val survivingAffectedOrderKeys: List<String> = emptyList(),
        val survivingAffectedOrderKeyMigrations: List<Pair<String, String>> = emptyList(),
        val removedAffectedOrders: List<Pair<Int, Int>> = emptyList(),
        val removedAffectedOrderKeys: List<String> = emptyList(),
        val anulatedItemKeysByOrderKey: Map<String, Set<String>> = emptyMap(),
        val resolvedAnulationOrders: List<Pair<Int, Int>> = emptyList()
    )

    private data class CancellationCardRemovalResult(
        val orders: List<MobileKitchenOrder>,
        val removedKeys: Set<String>,
        val changed: Boolean
    )

    private data class CancellationNotificationUpdate(
        val orders: List<MobileKitchenOrder>,
        val removedKeys: Set<String>,
        val resolvedOrders: Set<Pair<Int, Int>>,
        val changed: Boolean
    )

    /**
     * Sequence id of the event that completed a stage identity, compared with incoming updates to
     * spot older replays.
     */
    private data class CompletedStageContent(
        val eventSequenceId: Int
    )

    /**
     * Fixed inputs of one completion pass, shared by every card in it.
     */
    private data class CompletionApplicationContext(
        val orderId: Int,
        val completedQuantities: Map<String, Double>,
        val completedStatus: Int?,
        val skipTransfers: Boolean,
        val exactStageCompletionGuids: Set<String>,
        val scope: CompletionScope
    ) {
        /**
         * The completed guids are the keys of the quantity map.
         */
        val completedGuids: Set<String>
            get() = completedQuantities.keys
    }

    /*
     * Nested helper types used for completion, removal and stage-update bookkeeping.
     */
    private data class ExactGuidFragmentRemovalResult(
        val orders: List<MobileKitchenOrder>,
        val exactRemoval: ExactFragmentRemoval,
        val stageCompletion: StageCompletionAfterRemoval,
        val removedBadgeKey: String?
    )

    /**
     * Keeps a blocked removal distinct from finding no matching fragment.
     * Only NO_MATCH triggers the larger-fragment completion. BLOCKED does not.
     */
    private enum class ExactFragmentRemoval {
        /**
         * The card holding exactly the guids was removed.
         */
        REMOVED,
        BLOCKED,
        NO_MATCH
    }

    /**
     * Mutable state shared across the cards of one completion pass. The remaining quantities
     * shrink in removal mode.
     */
    private class CompletionApplicationState(
        val remainingQuantities: MutableMap<String, Double>,
        val activeGuids: MutableSet<String>,
        val removedKeys: MutableSet<String>,
        val migratedKeys: MutableSet<Pair<String, String>>
    )

    /**
     * The lines whose charge keys this call registered, and those keys, for a rollback.
     */
    private class CompletionChargeClaim(
        val lines: List<MobileKitchenOrderContent>,
        val keys: Set<String>
    )

    /**
     * Null fields mean unscoped, and eventSequenceId 0 means unknown.
     */
    data class CompletionScope(
        val tableNumber: Int? = null,
        val productionStageId: Int? = null,
        val productionAreaId: Int? = null,
        val eventSequenceId: Int = 0
    )

    /**
     * Stage quantity already taken out of a source and awaiting its inbound split.
     */
    private data class PendingInboundStageQuantity(
        val quantity: Double
    )

    /**
     * A queued cancellation: the table it applies to and its negative lines.
     */
    private data class PendingUserConfirmedRemoval(
        val tableNumber: Int,
        val cancellationContent: List<MobileKitchenOrderContent>
    )

    /**
     * Where the walk continues, and how much this step consumed.
     */
    private data class QuantityConsumeResult(
        val nextIndex: Int,
        val consumedQuantity: Double
    )

    /**
     * Lines consumed by a local completion, returned as clones.
     */
    data class LocalCompletionEffect(
        val consumedLines: List<MobileKitchenOrderContent>
    ) {
        /**
         * True when the completion consumed no line.
         */
        fun isEmpty(): Boolean = consumedLines.isEmpty()

        /**
         * Returned when nothing was applicable.
         */
        companion object {
            // Shared effect that consumed no lines
            val NONE: LocalCompletionEffect = LocalCompletionEffect(emptyList())
        }
    }

    /**
     * Whether the advanced-sibling guard decides the source, and the source it chose, possibly
     * null.
     */
    private data class PriorStageGuardResult(
        val applies: Boolean,
        val source: MobileKitchenOrder? = null
    )

    /**
     * An incoming stage update with its content, identities and per-identity quantities computed
     * once.
     */
    private data class RemoteStageUpdate(
        val order: MobileKitchenOrder,
        val stageId: Int,
        val content: List<MobileKitchenOrderContent>,
        val guids: Set<String>,
        val quantities: Map<String, Double>
    )

    /**
     * The updated list plus the badge key to clear or the pair of keys to migrate.
     */
    private data class SourceRemovalResult(
        val orders: List<MobileKitchenOrder>,
        val removedSourceKey: String? = null,
        val migratedSourceKey: Pair<String, String>? = null
    )

    /**
     * When the restore was marked, and the newest completion time it supersedes (0 when none).
     */
    private data class RestoreMark(
        val markedAt: Long,
        val supersededCompletionTime: Long
    )

    /**
     * The card whose lines completed, and the guids that are no longer active anywhere in the
     * order.
     */
    private data class StageCompletionAfterRemoval(
        val order: MobileKitchenOrder? = null,
        val completedGuids: Set<String> = emptySet()
    )

    /**
     * Whether the update was handled, and the list to publish.
     */
    private data class StageUpdateOutcome(
        val consumed: Boolean,
        val orders: List<MobileKitchenOrder>
    )

    /**
     * Status-2 cards fully consumed by a new transfer.
     */
    data class TransferResult(
        val consumedTransferCards: List<MobileKitchenOrder> = emptyList()
    )

    /**
     * Result of subtracting items from an order card.
     * @property orders the updated orders list
     * @property consumedCards order cards that were consumed
     */
    private data class SubtractResult(
        val orders: List<MobileKitchenOrder>,
        val consumedCards: List<MobileKitchenOrder>
    )

    /**
     * Request to bring struck lines of an order and table back to pending.
     */
    private data class StruckContentReactivation(
        val orderId: Int,
        val tableNumber: Int,
        val restoredItems: List<MobileKitchenOrderContent>
    ) {
        // Guids of the restored items, skipping missing or empty ones
        val restoredGuids: Set<String> = restoredItems
            .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
            .toSet()
    }

    companion object {
        private const val MAX_ARCHIVED_ORDERS = 500
        private const val MAX_COMPLETED_QUANTITY_LEDGER_ENTRIES = 2000
        private const val COMPLETED_CACHE_EXPIRY_MS = 120_000L
        private const val COMPLETED_GUID_CACHE_EXPIRY_MS = 300_000L
        /**
         * Threshold below which persisted pending inbound quantities are not restored.
         */
        private const val QUANTITY_EPSILON = 0.0001

        /**
         * Lifetime of restore marks and reopen claims, one minute.
         */
        private const val RESTORED_CACHE_EXPIRY_MS = 60_000L

    }
}
