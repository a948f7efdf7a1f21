package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import pt.xd.kitchendisplay.data.local.OrdersLocalDataSource
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.local.ResponsibleCookLocalStore
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val localDataSource: OrdersLocalDataSource,
    private val completedOrderRepository: pt.xd.kitchendisplay.data.repository.CompletedOrderRepository,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository,
    private val preferencesDataSource: PreferencesDataSource,
    private val responsibleCookLocalStore: ResponsibleCookLocalStore
) : IOrdersRepository {

    private enum class ArchivedQuantityMerge {
        MaxAuthoritative,
        AddDelta,
        KeepArchived
    }

    /**
     * Null until assigned from outside. Volatile so a thread that reads it sees the assignment.
     */
    @Volatile
    var transferLineageDescendantsResolver: ((Int, String) -> Set<String>)? = null

    @Volatile
    var transferredLineageStubProvider: ((Int, Int, Int) -> List<TransferredGuidLineage>)? = null

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    override val receivedOrders: StateFlow<List<MobileKitchenOrder>> = _receivedOrders.asStateFlow()

    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    override val archivedOrders: StateFlow<List<MobileKitchenOrder>> = _archivedOrders.asStateFlow()

    private val orderByIdIndex = mutableMapOf<Int, MutableList<MobileKitchenOrder>>()
    private val orderByIdAndTableIndex = mutableMapOf<String, MobileKitchenOrder>()

    private fun confirmedTransferContentKey(orderId: Int, sourceTable: Int, destTable: Int): String =
        "${orderId}_${sourceTable}_${destTable}"

    /**
     * The trailing underscore keeps a prefix such as "7_1_" from matching keys for source table
     * 12, like "7_12_5".
     */
    private fun confirmedTransferContentPrefix(orderId: Int, sourceTableOfDownstream: Int): String =
        "${orderId}_${sourceTableOfDownstream}_"

    /**
     * An order id can appear on several tables, so the id index keeps a list. A later order with
     * the same unique key replaces the earlier one.
     */
    private fun rebuildIndices(orders: List<MobileKitchenOrder>) {
        orderByIdIndex.clear()
        orderByIdAndTableIndex.clear()
        orders.forEach { order ->
            orderByIdIndex.getOrPut(order.orderId) { mutableListOf() }.add(order)
            orderByIdAndTableIndex[order.buildUniqueKey()] = order
        }
    }

    private val recentlyCompletedOrders = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val completedContentGuids = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Read once at construction. Kotlin runs property initializers in declaration order, so this
     * must stay above the two maps seeded from it.
     */
    private val initialStageSyncState = completedOrderRepository.getStageSyncState()
    private val stageSyncStateLock = Any()
    private val completedStageContentKeys =
        java.util.concurrent.ConcurrentHashMap<String, CompletedStageContent>().apply {
            initialStageSyncState.completedStageEventSequences.forEach { (key, version) ->
                put(key, CompletedStageContent(version.toInt()))
            }
        }

    // Only quantities above the epsilon are restored from the persisted stage sync state
    private val pendingInboundStageQuantities =
        java.util.concurrent.ConcurrentHashMap<String, PendingInboundStageQuantity>().apply {
            initialStageSyncState.pendingInboundStageQuantities.forEach { (key, quantity) ->
                if (quantity > QUANTITY_EPSILON) {
                    put(key, PendingInboundStageQuantity(quantity))
                }
            }
        }

    private val completedQuantityLedgerLock = Any()
    /**
     * The LinkedHashMap constructor copies the stored quantities, so edits here leave the returned
     * map untouched. Insertion order is kept.
     */
    private val completedQuantityLedger = LinkedHashMap<String, Double>(
        completedOrderRepository.getCompletedContentQuantities()
    )

    fun markOrderAsRecentlyCompleted(orderId: Int, tableNumber: Int) {
        val orderKey = "${orderId}_$tableNumber"
        recentlyCompletedOrders[orderKey] = System.currentTimeMillis()
        completedOrderRepository.markOrderCompleted(orderId, tableNumber)
        clearStageSyncStateForOrder(orderId, tableNumber)
        clearRecentlyRestoredForOrder(orderId, tableNumber)
        cleanExpiredCompletedCache()
    }

    fun markOrderAsRecentlyCompletedWithGuids(orderId: Int, tableNumber: Int, guids: Set<String>) {
        if (guids.isEmpty()) {
            markOrderAsRecentlyCompleted(orderId, tableNumber)
            return
        }
        // Guids are sorted and cut to 8 characters, so the key does not depend on set order. For
        // example {"bbbbbbbb9", "aaaaaaaa1"} on order 12, table 3 gives "12_3_aaaaaaaa_bbbbbbbb".
        val guidSuffix = guids.sorted().joinToString("_") { it.take(8) }
        val key = "${orderId}_${tableNumber}_$guidSuffix"
        // Unlike the empty-guid path, this records only the in-memory mark.
        // isOrderRecentlyCompleted checks the plain "orderId_table" key, so it never sees this
        // entry.
        recentlyCompletedOrders[key] = System.currentTimeMillis()
        clearRecentlyRestoredForOrder(orderId, tableNumber)
        cleanExpiredCompletedCache()
    }

    private val recentlyRestoredOrders = java.util.concurrent.ConcurrentHashMap<String, RestoreMark>()
    private val appliedWholeOrderReopens = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val localCompletionMutex = Mutex()
    private val confirmedTransferContent = ConcurrentHashMap<String, List<MobileKitchenOrderContent>>()
    private val pendingUserConfirmedRemovals = ConcurrentHashMap<String, PendingUserConfirmedRemoval>()

    fun markOrderAsRecentlyRestored(orderId: Int, tableNumber: Int, guids: Set<String>) {
        val orderKey = "${orderId}_$tableNumber"
        clearStageSyncStateForGuids(orderId, tableNumber, guids)
        val now = System.currentTimeMillis()
        // Captured before the mark is stored. A later restore threshold then points at the
        // completion this restore replaced.
        val latestKnownCompletionTime = latestKnownCompletionTime(orderId, tableNumber)
        val mark = RestoreMark(
            markedAt = now,
            supersededCompletionTime = latestKnownCompletionTime
        )
        // The whole-order key is always written, and restoreMarkFor checks it first. Both keys
        // share one mark and expire together.
        recentlyRestoredOrders[orderKey] = mark
        if (guids.isNotEmpty()) {
            val guidKey = "${orderKey}_${guids.sorted().joinToString("_") { it.take(8) }}"
            recentlyRestoredOrders[guidKey] = mark
        }
        cleanExpiredRestoredCache()
    }

    private fun latestKnownCompletionTime(orderId: Int, tableNumber: Int): Long =
        (_archivedOrders.value.asSequence() + _receivedOrders.value.asSequence())
            .filter { it.orderId == orderId && it.tableNumber == tableNumber }
            .map { it.completedDateTime }
            .filter { it > 0L }
            .maxOrNull()
            ?: 0L

    fun isOrderRecentlyRestored(orderId: Int, tableNumber: Int, guids: Set<String>): Boolean {
        cleanExpiredRestoredCache()
        return restoreMarkFor(orderId, tableNumber, guids) != null
    }

    fun staleCompletionThresholdFor(orderId: Int, tableNumber: Int, guids: Set<String>): Long? {
        cleanExpiredRestoredCache()
        val mark = restoreMarkFor(orderId, tableNumber, guids) ?: return null
        // Uses the replaced completion time when one is known, otherwise the mark time. Example:
        // completion 1000 and mark 5000 give 1000. With no known completion the result is 5000.
        return mark.supersededCompletionTime.takeIf { it > 0L } ?: mark.markedAt
    }

    fun tryClaimWholeOrderReopen(eventGroupId: String): Boolean {
        cleanExpiredReopenClaims()
        // An empty id is always claimed and never recorded, so duplicates without an id are never
        // suppressed.
        if (eventGroupId.isEmpty()) return true
        val now = System.currentTimeMillis()
        // putIfAbsent is atomic, so only one caller per id gets true. After 60 s the claim expires
        // and the same id can be claimed again.
        val claimed = appliedWholeOrderReopens.putIfAbsent(eventGroupId, now) == null
        if (!claimed) {
            AppLogger.logDebug(
                "KDS_REOPEN_CLAIM: already applied, ignoring duplicate eventGroupId=$eventGroupId"
            )
        }
        return claimed
    }

    private fun cleanExpiredReopenClaims() {
        val now = System.currentTimeMillis()
        val expired = appliedWholeOrderReopens.filterValues { now - it > RESTORED_CACHE_EXPIRY_MS }.keys
        expired.forEach { appliedWholeOrderReopens.remove(it) }
    }

    // Matches the whole-order key first, then any guid-suffixed key sharing a guid prefix
    private fun restoreMarkFor(orderId: Int, tableNumber: Int, guids: Set<String>): RestoreMark? {
        val orderKey = "${orderId}_$tableNumber"
        recentlyRestoredOrders[orderKey]?.let { return it }
        if (guids.isEmpty()) return null
        val orderPrefix = "${orderKey}_"
        for ((key, mark) in recentlyRestoredOrders) {
            if (!key.startsWith(orderPrefix)) continue
            val guidSuffixSection = key.removePrefix(orderPrefix)
            // A key equal to "orderKey_" has no guid section and is not treated as a guid match.
            if (guidSuffixSection.isEmpty()) continue
            val markedSuffixes = guidSuffixSection.split("_").filter { it.isNotEmpty() }.toSet()
            if (guids.any { it.isNotEmpty() && markedSuffixes.contains(it.take(8)) }) {
                return mark
            }
        }
        return null
    }

    fun clearRecentlyRestoredForOrder(orderId: Int, tableNumber: Int) {
        val orderKey = "${orderId}_$tableNumber"
        // Matches on "orderKey_" so that order 12, table 3 never clears marks for table 31
        // ("12_31").
        val keysToRemove = recentlyRestoredOrders.keys.filter { key ->
            key == orderKey || key.startsWith("${orderKey}_")
        }
        keysToRemove.forEach { recentlyRestoredOrders.remove(it) }
    }

    private fun cleanExpiredRestoredCache() {
        val now = System.currentTimeMillis()
        val expiredKeys = recentlyRestoredOrders.filterValues {
            now - it.markedAt > RESTORED_CACHE_EXPIRY_MS
        }.keys
        expiredKeys.forEach { recentlyRestoredOrders.remove(it) }
    }


    fun isOrderRecentlyCompleted(orderId: Int, tableNumber: Int): Boolean {
        cleanExpiredCompletedCache()
        val orderKey = "${orderId}_$tableNumber"
        // The in-memory mark lasts 120 s. After that, the answer comes only from the persisted
        // completion state.
        return recentlyCompletedOrders.containsKey(orderKey) ||
            completedOrderRepository.isOrderCompleted(orderId, tableNumber)
    }

    companion object {
        private const val MAX_ARCHIVED_ORDERS = 500
        private const val MAX_COMPLETED_QUANTITY_LEDGER_ENTRIES = 2000
        private const val COMPLETED_CACHE_EXPIRY_MS = 120_000L
        private const val COMPLETED_GUID_CACHE_EXPIRY_MS = 300_000L
        private const val QUANTITY_EPSILON = 0.0001

        private const val RESTORED_CACHE_EXPIRY_MS = 60_000L

    }
}
