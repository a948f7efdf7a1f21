package pt.xd.kitchendisplay.data.repository

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.R
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Repository to track confirmed KDS-to-KDS transfers.
 *
 * Keeps the confirmed transfer keys, temporarily cancelled transfer keys and the
 * transfer-guid lineage ledger. Confirmed keys and lineage are persisted in
 * SharedPreferences.
 */
@Singleton
class TransferConfirmationRepository @Inject constructor(
    private val prefs: SharedPreferences,
    private val gson: Gson
) {
    companion object {
        /**
         * Renaming these preference keys leaves previously stored data unread.
         */
        private const val PREF_KEY_CONFIRMED_TRANSFERS = "confirmed_transfer_keys"
        private const val PREF_KEY_TRANSFER_GUID_LINEAGE = "transfer_guid_lineage"

        /** Maximum number of confirmed transfers to persist (prevents unlimited growth). */
        private const val MAX_CONFIRMED_TRANSFERS = 200

        /** Maximum number of lineage rows to persist. */
        private const val MAX_TRANSFER_GUID_LINEAGE = 1000

        /** Prefix of every lineage row. */
        private const val LINEAGE_PREFIX = "lin_"

        /** Quantities at or below this value are not recorded as lineage. */
        private const val QUANTITY_EPSILON = 0.0001

        /** TTL for cancelled transfer keys. Entries expire after 45s. */
        private const val CANCELLED_TTL_MS = 45_000L
    }

    // Key format: "orderId_sourceTableId_destTableId" or "orderId_sourceTableId_destTableId_guidFragments"
    private val _confirmedTransferKeys = MutableStateFlow<Set<String>>(emptySet())
    /** Reactive view of confirmed-transfer keys. */
    val confirmedTransferKeys = _confirmedTransferKeys.asStateFlow()

    /**
     * Keys for transfers that were marked cancelled, with the time they were marked.
     * Entries auto-expire after CANCELLED_TTL_MS.
     */
    private val cancelledTransferKeys = mutableMapOf<String, Long>()

    /**
     * Ordered lineage ledger for split transfers. Each event records:
     * original item guid -> transferred guid for a specific source -> destination route.
     *
     * Row format: "lin_orderId_sourceTableId_destTableId_originalGuid_transferredGuid_quantity".
     */
    private val _transferGuidLineage = MutableStateFlow<List<String>>(emptyList())

    /** Synchronizes in-memory mutations. */
    private val lock = Any()

    /**
     * Storage is read synchronously on the thread that first constructs the singleton.
     */
    init {
        loadFromStorage()
    }

    private fun buildTransferKeyV1(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        contentGuids: Set<String>? = null
    ): String {
        val baseKey = "${orderId}_${sourceTableId}_$destTableId"
        return if (!contentGuids.isNullOrEmpty()) {
            // Include short guid fragments to distinguish different content transfers
            val guidHash = contentGuids.sorted().joinToString("_") { it.take(8) }
            "${baseKey}_$guidHash"
        } else {
            baseKey
        }
    }

    private fun buildTransferKeyV2(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        contentGuids: Set<String>? = null
    ): String {
        // With no guids, both key builders return the same base key.
        val baseKey = "${orderId}_${sourceTableId}_$destTableId"
        return if (!contentGuids.isNullOrEmpty()) {
            // Guids are sorted so the key does not depend on set iteration order. For order 12,
            // source 3, dest 4 and guids {"bbbbbbbbXX", "aaaaaaaaYY"}, the key is
            // "12_3_4_aaaaaaaaYY_bbbbbbbbXX". V1 would give "12_3_4_aaaaaaaa_bbbbbbbb".
            val guidHash = contentGuids.sorted().joinToString("_")
            "${baseKey}_$guidHash"
        } else {
            baseKey
        }
    }

    /**
     * One try block covers both loads, so a failure while reading confirmed keys also skips the
     * lineage load. Anything not loaded stays empty.
     */
    private fun loadFromStorage() {
        try {
            val json = prefs.getString(PREF_KEY_CONFIRMED_TRANSFERS, null)
            if (!json.isNullOrEmpty()) {
                val type = object : TypeToken<Set<String>>() {}.type
                val loaded = gson.fromJson<Set<String>>(json, type)
                // Gson returns null when the stored JSON is the literal "null".
                if (loaded != null) {
                    _confirmedTransferKeys.value = loaded
                }
            }
            val lineageJson = prefs.getString(PREF_KEY_TRANSFER_GUID_LINEAGE, null)
            if (!lineageJson.isNullOrEmpty()) {
                val listType = object : TypeToken<List<String>>() {}.type
                gson.fromJson<List<String>>(lineageJson, listType)
                    ?.filter { it.isNotEmpty() }
                    ?.let { _transferGuidLineage.value = it }
            }
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_load_confirmed_transfers,
                e.message ?: e.javaClass.simpleName,
                throwable = e
            )
        }
    }

    private fun saveToStorage() {
        try {
            val json = gson.toJson(_confirmedTransferKeys.value)
            prefs.edit().putString(PREF_KEY_CONFIRMED_TRANSFERS, json).apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_confirmed_transfers,
                e.message ?: e.javaClass.simpleName,
                throwable = e
            )
        }
    }

    private fun saveLineageToStorage() {
        try {
            val json = gson.toJson(_transferGuidLineage.value)
            prefs.edit().putString(PREF_KEY_TRANSFER_GUID_LINEAGE, json).apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_confirmed_transfers,
                e.message ?: e.javaClass.simpleName,
                throwable = e
            )
        }
    }

    /**
     * Record a transfer as confirmed.
     */
    fun confirmTransfer(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        contentGuids: Set<String>? = null
    ) {
        synchronized(lock) {
            val key = buildTransferKeyV2(orderId, sourceTableId, destTableId, contentGuids)
            // toMutableSet keeps insertion order, so the iterator below removes the oldest keys
            // first. Re-confirming a key that is already present does not move it, so its age is
            // not refreshed.
            val current = _confirmedTransferKeys.value.toMutableSet()
            current.add(key)
            // Trim oldest entries when exceeding cap (set preserves insertion order)
            if (current.size > MAX_CONFIRMED_TRANSFERS) {
                val excess = current.size - MAX_CONFIRMED_TRANSFERS
                val iterator = current.iterator()
                // Usually one key is removed per call. If the set loaded from storage was already
                // over the cap, all the surplus is dropped here at once.
                repeat(excess) {
                    if (iterator.hasNext()) {
                        iterator.next()
                        iterator.remove()
                    }
                }
            }
            _confirmedTransferKeys.value = current
            // Saving inside the lock keeps the persisted set in the same order as the published
            // set. apply() writes to disk asynchronously.
            saveToStorage()
        }
    }

    /**
     * Mark a transfer as cancelled. The mark expires after CANCELLED_TTL_MS.
     */
    fun markTransferCancelled(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        contentGuids: Set<String>? = null
    ) {
        synchronized(lock) {
            // The mark's time is the wall-clock time of this call. Marking the same key again
            // restarts its TTL.
            cancelledTransferKeys[buildTransferKeyV2(orderId, sourceTableId, destTableId, contentGuids)] =
                System.currentTimeMillis()
        }
    }

    /** Remove cancelled entries that have exceeded their TTL. */
    private fun pruneExpiredCancelledKeys() {
        val now = System.currentTimeMillis()
        // Pruning only runs here. Marks added by markTransferCancelled stay in the map until the
        // next isTransferConfirmed call.
        cancelledTransferKeys.entries.removeAll { now - it.value > CANCELLED_TTL_MS }
    }

    /**
     * Check if a transfer has been confirmed.
     * Checks both the v2 content-aware key and the v1 key. A key marked cancelled
     * within the TTL is reported as confirmed.
     *
     * V2 cross-matching: when checking with specific guids, takes all stored transfer
     * keys for the same (orderId, source, dest) route and requires every requested
     * guid (or its 8-char fragment) to be contained in one of them.
     */
    fun isTransferConfirmed(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        contentGuids: Set<String>? = null
    ): Boolean {
        synchronized(lock) {
            pruneExpiredCancelledKeys()
            val cancelKey = buildTransferKeyV2(orderId, sourceTableId, destTableId, contentGuids)
            // A cancellation mark counts as confirmed only while it is younger than
            // CANCELLED_TTL_MS. It matches only the exact v2 key, so the caller must pass the same
            // guid set that was given to markTransferCancelled.
            if (cancelledTransferKeys.containsKey(cancelKey)) return true
            // Check v2 content-aware key (fast path).
            if (_confirmedTransferKeys.value.contains(cancelKey)) return true
            // Fallback: cross-match against all v2 keys for this route.
            if (!contentGuids.isNullOrEmpty()) {
                val routePrefix = "${orderId}_${sourceTableId}_$destTableId"
                val routeKeys = _confirmedTransferKeys.value.filter {
                    it == routePrefix || it.startsWith("${routePrefix}_")
                }
                if (routeKeys.isEmpty()) return false
                return contentGuids.all { guid ->
                    val short = guid.take(8)
                    // Substring match on the whole key. The 8-char fragment lets keys built by
                    // buildTransferKeyV1 match as well.
                    routeKeys.any { key -> key.contains(guid) || key.contains(short) }
                }
            }
            // No contentGuids — check v1 format (backward-compat).
            val v1Key = buildTransferKeyV1(orderId, sourceTableId, destTableId, contentGuids)
            return _confirmedTransferKeys.value.contains(v1Key)
        }
    }

    /**
     * Returns true if ANY order transferred one of the given [guids] on the given route.
     */
    fun hasConfirmedTransferForRoute(
        sourceTableId: Int,
        destTableId: Int,
        guids: Set<String>
    ): Boolean {
        if (guids.isEmpty()) return false
        val guidSet = guids.toSet()
        // For a guid of 8 characters or fewer, the fragment is the guid itself.
        val shortGuids = guidSet.map { it.take(8) }.toSet()
        // The trailing '_' keeps dest 3 from matching a key whose dest is 34.
        val routeInfix = "_${sourceTableId}_${destTableId}_"
        // Also match keys for the route without a guid tail.
        val exactPrefix = "_${sourceTableId}_${destTableId}"
        // Reads one snapshot without the lock. Writers always assign a new collection and never
        // change a published one.
        return _confirmedTransferKeys.value.any { key ->
            matchesRoute(key, routeInfix, exactPrefix) &&
                (guidSet.any { key.contains(it) } || shortGuids.any { key.contains(it) })
        }
    }

    /**
     * Returns true if ANY transfer on the given route was confirmed, regardless of which guids.
     */
    fun hasAnyConfirmedTransferForRoute(
        sourceTableId: Int,
        destTableId: Int
    ): Boolean {
        val routeInfix = "_${sourceTableId}_${destTableId}_"
        val exactPrefix = "_${sourceTableId}_${destTableId}"
        return _confirmedTransferKeys.value.any { key -> matchesRoute(key, routeInfix, exactPrefix) }
    }

    /**
     * Returns true if any transfer on the given ORDER and route was confirmed.
     * More specific than hasAnyConfirmedTransferForRoute — scoped to a single orderId.
     */
    fun hasConfirmedTransferForOrderRoute(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int
    ): Boolean {
        val prefix = "${orderId}_${sourceTableId}_${destTableId}"
        // The trailing '_' keeps dest 4 from matching dest 45.
        return _confirmedTransferKeys.value.any { it == prefix || it.startsWith("${prefix}_") }
    }

    /**
     * Returns true only when EVERY guid in [guids] is present in a confirmed transfer
     * on the specific [orderId]/[sourceTableId]/[destTableId] route.
     *
     * Unlike [hasConfirmedTransferForOrderRoute] (≥1 key) and
     * [hasConfirmedTransferForRoute] (same guids, any order), this helper requires
     * full coverage on the exact order+route.
     *
     * Returns false when [guids] is empty.
     */
    fun areAllGuidsConfirmedOnOrderRoute(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        guids: Set<String>
    ): Boolean {
        if (guids.isEmpty()) return false
        val prefix = "${orderId}_${sourceTableId}_${destTableId}"
        val routeKeys = _confirmedTransferKeys.value.filter {
            it == prefix || it.startsWith("${prefix}_")
        }
        if (routeKeys.isEmpty()) return false
        return guids.all { guid ->
            val shortGuid = guid.take(8)
            routeKeys.any { key -> key.contains(guid) || key.contains(shortGuid) }
        }
    }

    /**
     * Returns true if a confirmed transfer of [orderId] has [destTableId] as its
     * destination table.
     */
    fun isDestinationOfConfirmedTransfer(orderId: Int, destTableId: Int): Boolean {
        val prefix = "${orderId}_"
        return _confirmedTransferKeys.value.any { key ->
            if (!key.startsWith(prefix)) return@any false
            // Key format: "orderId_sourceTableId_destTableId[_guids...]"
            // After the prefix there is "sourceTableId_destTableId[_guids]"
            // Extract the dest field (2nd underscore-delimited token after source).
            val afterOrder = key.substring(prefix.length)  // "sourceTableId_destTableId[_...]"
            // For "12_3_4_abc" and prefix "12_", afterOrder is "3_4_abc" and dest is "4". A key
            // like "12_3" has no dest and is rejected.
            val firstSep = afterOrder.indexOf('_')
            if (firstSep < 0) return@any false
            val afterSource = afterOrder.substring(firstSep + 1)  // "destTableId[_...]"
            val dest = afterSource.substringBefore('_')
            dest == destTableId.toString()
        }
    }

    /**
     * Returns true when every original content guid is covered by a confirmed transfer
     * key (or by the lineage of a confirmed transferred fragment) under the same
     * orderId/source route.
     */
    fun areAllGuidsConfirmedTransferredFrom(
        orderId: Int,
        sourceTableId: Int,
        guids: Set<String>
    ): Boolean {
        if (guids.isEmpty()) return false
        // The trailing '_' keeps source 3 from matching source 34.
        val prefix = "${orderId}_${sourceTableId}_"
        val sourceKeys = _confirmedTransferKeys.value.filter { key ->
            key.startsWith(prefix)
        }
        if (sourceKeys.isEmpty()) return false
        // A key on this source without a guid tail counts as confirmation for all guids.
        if (sourceKeys.any { key -> key.removePrefix(prefix).indexOf('_') < 0 }) return true
        return guids.all { guid ->
            val shortGuid = guid.take(8)
            // An original guid also counts as covered when one of its transferred fragments
            // appears in a confirmed key from this source.
            sourceKeys.any { key -> key.contains(guid) || key.contains(shortGuid) } ||
                isOriginOfConfirmedTransferredFragment(orderId, sourceTableId, guid, sourceKeys)
        }
    }

    private fun isOriginOfConfirmedTransferredFragment(
        orderId: Int,
        sourceTableId: Int,
        originalGuid: String,
        sourceKeys: List<String>
    ): Boolean {
        val lineage = transferredGuidLineageForOrigin(orderId, sourceTableId, originalGuid)
        return lineage.any { event ->
            val shortGuid = event.transferredGuid.take(8)
            sourceKeys.any { key ->
                key.contains(event.transferredGuid) || key.contains(shortGuid)
            }
        }
    }

    /**
     * Record `linkedToGuid -> guid` lineage rows for the transferred content.
     *
     * When the ledger exceeds its cap, the oldest rows whose order is not in
     * [stillHeldOrderIds] are evicted first.
     */
    fun recordTransferLineage(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        content: List<MobileKitchenOrderContent>?,
        stillHeldOrderIds: () -> Set<Int> = { emptySet() }
    ) {
        // Routes that involve table id 0 are not recorded.
        if (sourceTableId == 0 || destTableId == 0) return
        val lines = (content.orEmpty()).mapNotNull { item ->
            val transferredGuid = item.guid?.takeIf { it.isNotEmpty() }
            val originalGuid = item.linkedToGuid?.takeIf { it.isNotEmpty() }
            // An item whose guid equals its linkedToGuid is not a split, so it gets no lineage
            // row.
            if (transferredGuid == null || originalGuid == null || transferredGuid == originalGuid) return@mapNotNull null
            if (item.quantity <= QUANTITY_EPSILON) return@mapNotNull null
            lineageKey(orderId, sourceTableId, destTableId, originalGuid, transferredGuid, item.quantity)
        }
        if (lines.isEmpty()) return
        synchronized(lock) {
            val current = _transferGuidLineage.value.toMutableList()
            lines.forEach { line ->
                current.remove(line)
                current.add(line)
            }
            if (current.size > MAX_TRANSFER_GUID_LINEAGE) {
                // If the callback throws, no order counts as held.
                val held = runCatching { stillHeldOrderIds() }.getOrDefault(emptySet())
                while (current.size > MAX_TRANSFER_GUID_LINEAGE) {
                    // Evicts the oldest row whose order is not held. Rows with an unparseable
                    // order id are also evictable. If every row belongs to a held order, the
                    // oldest row goes anyway, so the cap is always enforced and the loop always
                    // ends.
                    val firstEvictable = current.firstOrNull { line ->
                        val lineOrderId = line.removePrefix(LINEAGE_PREFIX).substringBefore('_').toIntOrNull()
                        // An unparseable order id makes the row evictable.
                        lineOrderId == null || lineOrderId !in held
                    } ?: current.first()
                    current.remove(firstEvictable)
                }
            }
            _transferGuidLineage.value = current
            saveLineageToStorage()
        }
    }

    /** Lineage rows of [originalGuid] transferred from this order source. */
    fun transferredGuidLineageForOrigin(
        orderId: Int, sourceTableId: Int, originalGuid: String
    ): List<TransferredGuidLineage> {
        if (originalGuid.isEmpty()) return emptyList()
        // The trailing '_' keeps source 3 from matching source 34.
        val prefix = "${LINEAGE_PREFIX}${orderId}_${sourceTableId}_"
        return _transferGuidLineage.value.mapNotNull { line ->
            if (!line.startsWith(prefix)) return@mapNotNull null
            val body = line.removePrefix(prefix)
            // A value of 0 or below rejects a missing field. Parsing assumes no guid contains '_'.
            val destSep = body.indexOf('_'); if (destSep <= 0) return@mapNotNull null
            val destTableId = body.substring(0, destSep).toIntOrNull() ?: return@mapNotNull null
            val tail = body.substring(destSep + 1)
            val origSep = tail.indexOf('_'); if (origSep <= 0) return@mapNotNull null
            val orig = tail.substring(0, origSep); if (orig != originalGuid) return@mapNotNull null
            val rest = tail.substring(origSep + 1)
            val transferredSep = rest.indexOf('_'); if (transferredSep <= 0) return@mapNotNull null
            // A row whose quantity does not parse is dropped here. transferredLineageForSource
            // keeps such a row with quantity 0.0.
            val qty = rest.substring(transferredSep + 1).toDoubleOrNull() ?: return@mapNotNull null
            TransferredGuidLineage(
                orderId, sourceTableId, destTableId, orig,
                rest.substring(0, transferredSep), qty
            )
        }
    }

    /** All transferred descendant guids of [rootGuid] for [orderId], across routes. */
    fun transferredDescendantGuidsOf(orderId: Int, rootGuid: String): Set<String> {
        if (rootGuid.isEmpty()) return emptySet()
        val childrenByOrigin = mutableMapOf<String, MutableSet<String>>()
        _transferGuidLineage.value.forEach { line ->
            if (!line.startsWith("${LINEAGE_PREFIX}${orderId}_")) return@forEach
            val parts = line.split('_')
            // A well-formed row splits into exactly 7 parts: "lin", order, source, dest, original,
            // transferred, quantity. Guids that contain '_' fail this check and are ignored.
            if (parts.size == 7) childrenByOrigin.getOrPut(parts[4]) { mutableSetOf() }.add(parts[5])
        }
        if (childrenByOrigin.isEmpty()) return emptySet()
        val result = mutableSetOf<String>()
        // The root starts out as visited, so it is never part of the result. visited::add also
        // stops cycles. For example, with A→B on one route and B→C on another, the result for A is
        // {B, C}.
        val visited = mutableSetOf(rootGuid)
        var frontier = listOf(rootGuid)
        while (frontier.isNotEmpty()) {
            frontier = frontier.flatMap { origin ->
                childrenByOrigin[origin].orEmpty()
                    .filter(visited::add).onEach(result::add)
            }
        }
        return result
    }

    /** Raw lineage rows for one source. */
    fun transferredLineageForSource(orderId: Int, sourceTableId: Int): List<TransferredGuidLineage> {
        val prefix = "$LINEAGE_PREFIX${orderId}_${sourceTableId}_"
        return _transferGuidLineage.value.mapNotNull { line ->
            if (!line.startsWith(prefix)) return@mapNotNull null
            val body = line.removePrefix(prefix)
            val destSep = body.indexOf('_'); if (destSep <= 0) return@mapNotNull null
            val destTableId = body.substring(0, destSep).toIntOrNull() ?: return@mapNotNull null
            val tail = body.substring(destSep + 1)
            val origSep = tail.indexOf('_'); if (origSep <= 0) return@mapNotNull null
            val orig = tail.substring(0, origSep)
            val rest = tail.substring(origSep + 1)
            val transferredSep = rest.indexOf('_'); if (transferredSep <= 0) return@mapNotNull null
            val qty = rest.substring(transferredSep + 1).toDoubleOrNull() ?: 0.0
            TransferredGuidLineage(
                orderId, sourceTableId, destTableId, orig,
                rest.substring(0, transferredSep), qty
            )
        }
    }

    private fun lineageKey(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        originalGuid: String,
        transferredGuid: String,
        quantity: Double
    ): String =
        "$LINEAGE_PREFIX${orderId}_${sourceTableId}_${destTableId}_${originalGuid}_${transferredGuid}_$quantity"

    private fun matchesRoute(key: String, routeInfix: String, exactPrefix: String): Boolean {
        // The order id is the first token. For "12_3_4_abc", routeTail is "_3_4_abc". It matches
        // routeInfix "_3_4_", or equals exactPrefix "_3_4" when there is no guid tail.
        val orderSeparator = key.indexOf('_')
        if (orderSeparator < 0) return false
        val routeTail = key.substring(orderSeparator)
        return routeTail.startsWith(routeInfix) || routeTail == exactPrefix
    }

    /**
     * Remove the confirmation for a specific transfer.
     */
    fun clearConfirmation(
        orderId: Int,
        sourceTableId: Int,
        destTableId: Int,
        contentGuids: Set<String>? = null
    ) {
        synchronized(lock) {
            val v2Key = buildTransferKeyV2(orderId, sourceTableId, destTableId, contentGuids)
            val v1Key = buildTransferKeyV1(orderId, sourceTableId, destTableId, contentGuids)
            // Removes the key in both formats, because isTransferConfirmed accepts either.
            _confirmedTransferKeys.value = _confirmedTransferKeys.value - v2Key - v1Key
            saveToStorage()
        }
    }

    /**
     * Clear all confirmations and lineage.
     */
    fun clearAll() {
        synchronized(lock) {
            _confirmedTransferKeys.value = emptySet()
            _transferGuidLineage.value = emptyList()
            // Both saves persist the now-empty collections, so the cleared state survives a
            // restart.
            saveToStorage()
            saveLineageToStorage()
        }
    }
}
