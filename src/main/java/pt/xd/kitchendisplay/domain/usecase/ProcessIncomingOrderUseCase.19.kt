package pt.xd.kitchendisplay.domain.usecase

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository
) {

    companion object {
        /**
         * How long a recorded transfer card counts as recently created.
         */
        private const val TRANSFER_PROTECTION_WINDOW_MS = 5_000L

        /**
         * How long a table stays flagged as recently transferred.
         */
        private const val TRANSFER_RECENT_TRANSFER_SUPPRESS_MS = 30_000L

        /**
         * Maximum age for protection timestamps. Entries older than this are pruned.
         */
        private const val TRANSFER_PROTECTION_MAX_AGE_MS = 5 * 60 * 1000L

        /**
         * Transfer cards keyed by "orderId_sourceTable_destTable".
         */
        private val activeTransferCards = ConcurrentHashMap<String, Long>() // value = creation timestamp

        /**
         * Tables recently involved in a transfer, keyed by "orderId_table", valued by timestamp.
         */
        private val recentlyTransferredTables = ConcurrentHashMap<String, Long>()

        /**
         * Keys join the three ids with underscores, so parseTransferCardKey and the prefix match
         * in isSourceOfActiveTransfer depend on this exact format.
         */
        private fun transferCardKey(orderId: Int, sourceTable: Int, destTable: Int): String {
            return "${orderId}_${sourceTable}_${destTable}"
        }

        private fun parseTransferCardKey(key: String): Triple<Int, Int, Int>? {
            val parts = key.split("_")
            if (parts.size != 3) return null
            val orderId = parts[0].toIntOrNull() ?: return null
            val sourceTable = parts[1].toIntOrNull() ?: return null
            val destTable = parts[2].toIntOrNull() ?: return null
            return Triple(orderId, sourceTable, destTable)
        }

        /**
         * Records the creation time of a transfer card, pruning expired entries first.
         */
        fun recordTransferCardCreation(orderId: Int, sourceTable: Int, destTable: Int) {
            // Pruning runs only here, so old cards persist between recordings.
            pruneExpiredTransferCards()
            val key = transferCardKey(orderId, sourceTable, destTable)
            activeTransferCards[key] = System.currentTimeMillis()
        }

        /**
         * Returns true while a transfer card with this exact (orderId, sourceTable, destTable)
         * key is recorded.
         */
        fun isTransferCardProtected(orderId: Int, sourceTable: Int, destTable: Int): Boolean {
            // This ignores age. An entry stays protected until it is cleared, or until a later
            // recordTransferCardCreation prunes it once it is older than five minutes.
            return activeTransferCards.containsKey(transferCardKey(orderId, sourceTable, destTable))
        }

        /**
         * Returns true only when a transfer card for this exact identity was recorded within
         * the last [TRANSFER_PROTECTION_WINDOW_MS] ms. This is narrower than [isTransferCardProtected].
         */
        fun isTransferCardRecentlyCreated(orderId: Int, sourceTable: Int, destTable: Int): Boolean {
            val createdAt = activeTransferCards[transferCardKey(orderId, sourceTable, destTable)] ?: return false
            // The comparison is strict, so a card exactly 5,000 ms old no longer counts.
            return System.currentTimeMillis() - createdAt < TRANSFER_PROTECTION_WINDOW_MS
        }

        /**
         * Returns true if ANY recorded transfer card involves the given table (as source or
         * destination) for this orderId.
         */
        fun isAnyTransferActiveAtTable(orderId: Int, tableNumber: Int): Boolean {
            // Keys that do not split into three integers are skipped rather than matched.
            return activeTransferCards.keys.any { key ->
                val t = parseTransferCardKey(key) ?: return@any false
                t.first == orderId && (t.second == tableNumber || t.third == tableNumber)
            }
        }

        /**
         * Returns true when a recorded transfer card for this order has [tableNumber] as its
         * **source**.
         */
        fun isSourceOfActiveTransfer(orderId: Int, tableNumber: Int): Boolean {
            // The trailing underscore keeps table 1 from matching table 12. For order 7, "7_1_"
            // does not match the key "7_12_3".
            val prefix = "${orderId}_${tableNumber}_"
            return activeTransferCards.keys.any { it.startsWith(prefix) }
        }

        /**
         * Removes the timestamp recorded for this transfer card.
         */
        fun clearTransferCardTimestamp(orderId: Int, sourceTable: Int, destTable: Int) {
            activeTransferCards.remove(transferCardKey(orderId, sourceTable, destTable))
        }

        /**
         * Immediately removes the recently-transferred flag for [tableNumber] under [orderId].
         */
        fun clearRecentlyTransferredForTable(orderId: Int, tableNumber: Int) {
            recentlyTransferredTables.remove("${orderId}_${tableNumber}")
        }

        /**
         * Records the same timestamp for both the source and destination table of [orderId],
         * pruning expired entries first.
         */
        fun recordTransferTables(orderId: Int, sourceTable: Int, destTable: Int) {
            // The prune cutoff equals the suppress window, so it drops only entries that
            // isRecentlyTransferred would already reject.
            pruneExpiredRecentlyTransferred()
            val now = System.currentTimeMillis()
            // When source and destination are the same table, both writes hit one key.
            recentlyTransferredTables["${orderId}_${sourceTable}"] = now
            recentlyTransferredTables["${orderId}_${destTable}"] = now
        }

        /**
         * Clears both transfer tracking maps.
         */
        fun clearAllTransferProtectionWindows() {
            activeTransferCards.clear()
            recentlyTransferredTables.clear()
        }

        /**
         * Returns true if [tableNumber] under [orderId] was involved in a transfer within the
         * last [TRANSFER_RECENT_TRANSFER_SUPPRESS_MS] ms.
         */
        fun isRecentlyTransferred(orderId: Int, tableNumber: Int): Boolean {
            val key = "${orderId}_${tableNumber}"
            val ts = recentlyTransferredTables[key] ?: return false
            return System.currentTimeMillis() - ts < TRANSFER_RECENT_TRANSFER_SUPPRESS_MS
        }

        private fun pruneExpiredTransferCards() {
            // Entries older than 300,000 ms (five minutes) are dropped. ConcurrentHashMap
            // iterators allow removal while other threads write.
            val cutoff = System.currentTimeMillis() - TRANSFER_PROTECTION_MAX_AGE_MS
            val it = activeTransferCards.entries.iterator()
            while (it.hasNext()) {
                if (it.next().value < cutoff) it.remove()
            }
        }

        private fun pruneExpiredRecentlyTransferred() {
            val cutoff = System.currentTimeMillis() - TRANSFER_RECENT_TRANSFER_SUPPRESS_MS
            val it = recentlyTransferredTables.entries.iterator()
            while (it.hasNext()) {
                if (it.next().value < cutoff) it.remove()
            }
        }
    }

    /** True when the repository already holds a completion for the item's guid or, for non-negative quantities, its tracking id. */
    private fun isContentItemMarkedCompleted(item: MobileKitchenOrderContent): Boolean {
        val guid = item.guid
        // An empty guid counts as no guid, so it never matches a completion.
        val gNorm = guid?.ifEmpty { null }
        val negativeQty = item.quantity < 0.0
        // Negative-quantity entries are matched by guid only.
        if (negativeQty) return gNorm != null && ordersRepository.isAnyGuidCompleted(listOf(gNorm))
        val tId = item.trackingId.ifEmpty { null }
        // The tracking id is looked up through the same guid-completion check as the guid itself.
        val idMatch = (gNorm != null && ordersRepository.isAnyGuidCompleted(listOf(gNorm))) ||
            (tId != null && ordersRepository.isAnyGuidCompleted(listOf(tId)))
        return idMatch
    }

    private fun buildCompletedIdentifiers(kitchenOrder: MobileKitchenOrder): Set<String> {
        // When every content line has a negative quantity, only guids are collected.
        val skipTracking = kitchenOrder.content?.all { item ->
            item.quantity < 0.0
        } == true
        return buildSet {
            kitchenOrder.content?.forEach { item ->
                item.guid?.ifEmpty { null }?.let { add(it) }
                if (!skipTracking) {
                    item.linkedToGuid.ifEmpty { null }?.let { add(it) }
                    item.trackingId.ifEmpty { null }?.let { add(it) }
                }
            }
        }
    }

    /**
     * True when the order finished more than an hour ago, or when all of its content has a
     * non-zero status and the order has a finish time.
     */
    private fun isHistoricalCompletedOrder(order: MobileKitchenOrder): Boolean {
        // One hour is 3,600,000 ms. A timeFinished of zero or less counts as not finished.
        val oneHourAgoMs = System.currentTimeMillis() - (1 * 60 * 60 * 1000L)
        if (order.timeFinished > 0 && order.timeFinished < oneHourAgoMs) return true
        val content = order.content
        if (content.isNullOrEmpty()) return false
        // Any non-zero status counts as done, and an order with no content is never historical by
        // this rule.
        val contentFullyCompleted = content.all { it.status != 0 }
        val hasOrderLevelCompletionTimestamp = order.timeFinished > 0
        return contentFullyCompleted && hasOrderLevelCompletionTimestamp
    }

    private data class ExistingIdentifiers(
        val guids: Set<String?>,
        val sourceGuids: Set<String?>,
        val itemKeyIds: Set<String?>
    )

    private data class CarriedMovedFragment(
        val rootLine: MobileKitchenOrderContent,
        val currentGuid: String,
        val currentTable: Int
    )

    internal data class ContentActions(
        val positiveGuidsToRemove: List<String> = emptyList(),
        val negativeGuidsToRemove: List<String> = emptyList(),
        val guidsToReduce: Map<String, Double> = emptyMap()
    ) {
        /**
         * This is true when any of the three collections is non-empty. An all-default instance has
         * no changes.
         */
        val hasChanges: Boolean
            get() = positiveGuidsToRemove.isNotEmpty() || negativeGuidsToRemove.isNotEmpty() || guidsToReduce.isNotEmpty()
    }

}
