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
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.domain.utils.StrikethroughSync
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Durable store for every "we already handled this" ledger: completion keys, content-GUID tombstones,
 * stage-sync state, per-charge completion-event keys, and the content quantity registers
 * (completed and annulated).
 *
 * Key families:
 * - Order-level (key = `"${orderId}_${tableNumber}"`): [markOrderCompleted] / [isOrderCompleted] /
 *   [completedOrderKeys].
 * - Per-charge completion event ([registerAppliedCompletionEvents] / [releaseAppliedCompletionEvents]).
 * - Content-GUID tombstones ([markContentGuidsCompleted] / [isAnyContentGuidCompleted] /
 *   [clearContentGuids]) and the separate annulation set ([markContentGuidsAnnulated] /
 *   [isAnyContentGuidAnnulated] / [clearAnnulatedContentGuids]).
 *
 * Plus content-quantity maps ([saveCompletedContentQuantities] for completions;
 * [recordAnnulatedQuantity] / [releaseAnnulatedQuantitiesForGuids] for removals) and [clearAll].
 *
 * Uses SharedPreferences + Gson. Bounded caps keep the stored collections small; eviction of content
 * tombstones past the cap is logged ([OrderLifecycleLog.eviction]).
 */
@Singleton
class CompletedOrderRepository @Inject constructor(
    private val prefs: SharedPreferences,
    private val gson: Gson
) {

    /**
     * Stream of completed order keys (format: "${orderId}_${tableNumber}").
     */
    private val _completedOrderKeys = MutableStateFlow(LinkedHashSet<String>())
    /**
     * This is a read-only view; each change publishes a new set.
     */
    val completedOrderKeys: StateFlow<Set<String>> = _completedOrderKeys.asStateFlow()

    /**
     * In-memory backing for the completion tombstone methods, loaded from storage at construction.
     */
    private var completedContentGuids = linkedSetOf<String>()

    /**
     * Content GUIDs marked as annulated. Kept separate from [completedContentGuids] and cleared with
     * all other in-memory state in [clearAll].
     */
    private var annulatedContentGuids = linkedSetOf<String>()

    /** Annulated quantity per `orderId_tableNumber_guid`. */
    private var annulatedContentQuantities = LinkedHashMap<String, Double>()

    /**
     * Persisted together with pendingInboundStageQuantities as one JSON value under
     * PREF_KEY_STAGE_SYNC_STATE.
     */
    private var completedStageEventSequences = LinkedHashMap<String, Int>()

    private var pendingInboundStageQuantities = LinkedHashMap<String, Double>()

    private var completedContentQuantities = LinkedHashMap<String, Double>()

    /**
     * Insertion order lets the oldest keys go first when the cap is reached.
     */
    private var appliedCompletionEvents = LinkedHashSet<String>()

    /**
     * Guards every mutable collection here. Reads of the StateFlow value do not take it.
     */
    private val lock = Any()

    companion object {
        private const val PREF_KEY_COMPLETED_ORDERS = "completed_order_keys"

        /** GUID-level completion tombstones — see [markContentGuidsCompleted]. */
        const val PREF_KEY_COMPLETED_CONTENT_GUIDS = "completed_content_guids"

        /** GUID-level annulation tombstones — see [markContentGuidsAnnulated]. */
        private const val PREF_KEY_ANNULATED_CONTENT_GUIDS = "annulated_content_guids"

        private const val PREF_KEY_STAGE_SYNC_STATE = "stage_sync_state"

        private const val PREF_KEY_COMPLETED_CONTENT_QUANTITIES = "completed_content_quantities"

        /**
         * Durable dedupe keys for applied completion charges, covering both the ACTIVE and the ARCHIVE
         * charge (see [CompletionEventIdentity]). Pruned only by [MAX_APPLIED_COMPLETION_EVENTS].
         */
        private const val PREF_KEY_APPLIED_COMPLETION_EVENTS = "applied_completion_events"

        /**
         * Cap on retained completion tombstones (also used for annulation tombstones). Eviction past
         * this cap is logged — see [evictTombstonesPastCap].
         */
        const val MAX_COMPLETED_CONTENT_GUIDS = 10_000

        private const val MAX_APPLIED_COMPLETION_EVENTS = 8_000

        private const val MAX_COMPLETED_ORDERS = 500

        /** Cap on the completed and annulated quantity registers; oldest entries are dropped first. */
        const val MAX_COMPLETED_CONTENT_QUANTITIES = 2_000

        /** Tolerance for quantity comparisons. */
        private const val QUANTITY_EPSILON = 0.0001

        private const val PREF_KEY_ANNULATED_QUANTITIES = "annulated_content_quantities"
    }

    /** Result of an eviction pass over the completion tombstones. */
    private class EvictionOutcome(val remainingEntries: Int, val victimWasWorthKeeping: Boolean)

    /** On-disk shape of the stage sync state. */
    private data class PersistedStageSyncState(
        val completedStageEventSequences: Map<String, Int>? = null,
        val pendingInboundStageQuantities: Map<String, Double>? = null
    )

    /**
     * Storage is read synchronously when the singleton is created.
     */
    init {
        loadFromStorage()
    }

    /**
     * One try block covers order keys, completion tombstones, annulation tombstones, annulated
     * quantities and stage sync state. A failure partway through leaves the later ones at their
     * empty defaults. The last two registers load in their own steps.
     */
    private fun loadFromStorage() {
        try {
            val json = prefs.getString(PREF_KEY_COMPLETED_ORDERS, null)
            if (!json.isNullOrEmpty()) {
                val listType = object : TypeToken<List<String>>() {}.type
                gson.fromJson<List<String>>(json, listType)?.let {
                    _completedOrderKeys.value = LinkedHashSet(it)
                }
            }
            prefs.getString(PREF_KEY_COMPLETED_CONTENT_GUIDS, null)
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type)
                        ?.let { guids ->
                            // Drop empty entries from the persisted list
                            completedContentGuids = guids.filterTo(linkedSetOf()) { g -> g.isNotEmpty() }
                        }
                }
            prefs.getString(PREF_KEY_ANNULATED_CONTENT_GUIDS, null)
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type)
                        ?.let { guids ->
                            annulatedContentGuids = guids.filterTo(linkedSetOf()) { g -> g.isNotEmpty() }
                        }
                }
            prefs.getString(PREF_KEY_ANNULATED_QUANTITIES, null)?.takeIf { it.isNotEmpty() }
                ?.let {
                    gson.fromJson<Map<String, Double>>(it, object : TypeToken<Map<String, Double>>() {}.type)
                        ?.let { map ->
                            annulatedContentQuantities = LinkedHashMap(
                                map.filterKeys { k -> k.isNotEmpty() }
                                    .filterValues { v -> v > QUANTITY_EPSILON }
                            )
                        }
                }
            prefs.getString(PREF_KEY_STAGE_SYNC_STATE, null)?.takeIf { it.isNotEmpty() }?.let { json ->
                val persisted = gson.fromJson(json, PersistedStageSyncState::class.java)
                // Fields absent from the stored JSON come back null from Gson, hence the nullable
                // types and the empty-map fallbacks.
                completedStageEventSequences = LinkedHashMap(persisted?.completedStageEventSequences ?: emptyMap())
                pendingInboundStageQuantities = LinkedHashMap(persisted?.pendingInboundStageQuantities ?: emptyMap())
            }
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_load_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }

        loadCompletedContentQuantitiesFromStorage()
        loadAppliedCompletionEventsFromStorage()
    }

    /**
     * Loaded as its own step so a failure here resets only this register and is logged separately.
     */
    private fun loadCompletedContentQuantitiesFromStorage() {
        try {
            val json = prefs.getString(PREF_KEY_COMPLETED_CONTENT_QUANTITIES, null)
            // A missing or empty value leaves the register empty.
            if (json.isNullOrEmpty()) return
            val persisted: Map<String, Double> =
                gson.fromJson<Map<String, Double>>(json, object : TypeToken<Map<String, Double>>() {}.type)
                    ?: emptyMap()
            completedContentQuantities = LinkedHashMap(
                persisted.filterKeys { it.isNotEmpty() }
                    .filterValues { it > QUANTITY_EPSILON }
            )
        } catch (e: Exception) {
            // A register that cannot be parsed is reset to empty instead of being left partially
            // loaded.
            completedContentQuantities = linkedMapOf()
            AppLogger.logError(
                R.string.log_failed_load_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    private fun loadAppliedCompletionEventsFromStorage() {
        try {
            val json = prefs.getString(PREF_KEY_APPLIED_COMPLETION_EVENTS, null)
            if (json.isNullOrEmpty()) return
            val persisted: List<String> =
                gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type).orEmpty()
            appliedCompletionEvents = persisted.filterTo(linkedSetOf()) { it.isNotEmpty() }
        } catch (e: Exception) {
            // A ledger that cannot be parsed is reset to empty, so every event is treated as not
            // yet applied.
            appliedCompletionEvents = linkedSetOf()
            AppLogger.logError(
                R.string.log_failed_load_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    /**
     * Save failures are logged and swallowed, so in-memory state can be ahead of storage until the
     * next successful save.
     */
    private fun saveToStorage() {
        try {
            val keys = _completedOrderKeys.value.toList()
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            prefs.edit().putString(PREF_KEY_COMPLETED_ORDERS, gson.toJson(keys)).apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    private fun saveCompletedContentGuidsToStorage() {
        try {
            prefs.edit()
                .putString(PREF_KEY_COMPLETED_CONTENT_GUIDS, gson.toJson(completedContentGuids.toList()))
                .apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    private fun saveAnnulatedContentGuidsToStorage() {
        try {
            prefs.edit()
                .putString(PREF_KEY_ANNULATED_CONTENT_GUIDS, gson.toJson(annulatedContentGuids.toList()))
                .apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    private fun saveStageSyncStateToStorage() {
        try {
            val payload = PersistedStageSyncState(
                completedStageEventSequences = completedStageEventSequences,
                pendingInboundStageQuantities = pendingInboundStageQuantities
            )
            prefs.edit()
                .putString(PREF_KEY_STAGE_SYNC_STATE, gson.toJson(payload))
                .apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    private fun saveCompletedContentQuantitiesToStorage() {
        try {
            prefs.edit()
                .putString(PREF_KEY_COMPLETED_CONTENT_QUANTITIES, gson.toJson(completedContentQuantities))
                .apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    private fun saveAppliedCompletionEventsToStorage() {
        try {
            prefs.edit()
                .putString(PREF_KEY_APPLIED_COMPLETION_EVENTS, gson.toJson(appliedCompletionEvents.toList()))
                .apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    /**
     * Atomically claims [keys] for completion side-effect application. Returns only the keys that were
     * not registered before; an empty result means every key had already been applied.
     */
    fun registerAppliedCompletionEvents(keys: Collection<String>): Set<String> {
        // Empty keys are never registered.
        val candidates = keys.filter { it.isNotEmpty() }
        if (candidates.isEmpty()) return emptySet()
        return synchronized(lock) {
            // Collecting into a set collapses duplicate keys. Because the check and the add happen
            // under one lock, a key is returned to at most one caller.
            val reserved = candidates.filterTo(linkedSetOf()) { it !in appliedCompletionEvents }
            // When nothing is new, the set is not rewritten to storage.
            if (reserved.isEmpty()) return@synchronized emptySet()
            appliedCompletionEvents.addAll(reserved)
            // Oldest keys go first. If one call reserves more than 8000 keys, its own earliest
            // keys are dropped as well, even though they are still returned.
            while (appliedCompletionEvents.size > MAX_APPLIED_COMPLETION_EVENTS) {
                appliedCompletionEvents.remove(appliedCompletionEvents.first())
            }
            saveAppliedCompletionEventsToStorage()
            reserved
        }
    }

    /**
     * Registers the active and archive completion-event keys of a final-status order sent by this
     * device, so the same completion arriving back is not applied again.
     */
    fun registerSelfEmittedCompletionEffects(order: MobileKitchenOrder) {
        // Only orders with status 1 are registered. Removal confirmations and strikethrough
        // messages are skipped.
        if (order.status != 1 ||
            order.eventTypeId == MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value ||
            StrikethroughSync.isStrikethroughMessage(order)
        ) return
        val guids = order.content
            ?.filter { it.quantity > 0.0 }
            ?.mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
            .orEmpty()
        if (guids.isEmpty()) return
        // Nothing is registered when no identity can be built for the order.
        val identity = CompletionEventIdentity.of(order) ?: return
        // Two keys are built per guid, so three guids give six keys.
        val keys = buildSet {
            guids.forEach { guid ->
                add(identity.chargeKey(CompletionEventIdentity.Effect.ACTIVE, order.orderId, order.tableNumber, guid))
                add(identity.chargeKey(CompletionEventIdentity.Effect.ARCHIVE, order.orderId, order.tableNumber, guid))
            }
        }
        registerAppliedCompletionEvents(keys)
    }

    /** Removes the given keys from the applied completion-event ledger. */
    fun releaseAppliedCompletionEvents(keys: Collection<String>) {
        val release = keys.filter { it.isNotEmpty() }
        if (release.isEmpty()) return
        synchronized(lock) {
            // removeAll returns true only when something was removed, so storage is written only
            // then.
            if (appliedCompletionEvents.removeAll(release.toSet())) {
                saveAppliedCompletionEventsToStorage()
            }
        }
    }

    /** Detached snapshot of the completed quantity register. */
    fun getCompletedContentQuantities(): Map<String, Double> =
        synchronized(lock) { LinkedHashMap(completedContentQuantities) }

    fun getCompletedContentGuids(): Set<String> =
        synchronized(lock) { LinkedHashSet(completedContentGuids) }

    fun getAppliedCompletionEvents(): Set<String> =
        synchronized(lock) { LinkedHashSet(appliedCompletionEvents) }

    /**
     * Replaces the completed quantity register, keeping only non-empty keys with a positive quantity.
     */
    fun saveCompletedContentQuantities(quantitiesByGuid: Map<String, Double>) {
        synchronized(lock) {
            completedContentQuantities = linkedMapOf<String, Double>().apply {
                // Entries at or below the 0.0001 tolerance are dropped, for example 0.00005.
                quantitiesByGuid.filterTo(this) { it.key.isNotEmpty() && it.value > QUANTITY_EPSILON }
                // Drops from the front (oldest-inserted first) if over budget.
                while (size > MAX_COMPLETED_CONTENT_QUANTITIES) {
                    // The oldest entry is taken from the iteration order of the given map.
                    remove(keys.first())
                }
            }
            saveCompletedContentQuantitiesToStorage()
        }
    }

    fun getStageSyncState(): StageSyncState =
        synchronized(lock) {
            StageSyncState(
                completedStageEventSequences = LinkedHashMap(completedStageEventSequences),
                pendingInboundStageQuantities = LinkedHashMap(pendingInboundStageQuantities)
            )
        }

    /** Replaces the stage sync state, dropping empty keys and non-positive pending quantities. */
    fun saveStageSyncState(
        completedStageEventSequences: Map<String, Int>,
        pendingInboundStageQuantities: Map<String, Double>
    ) {
        synchronized(lock) {
            this.completedStageEventSequences =
                LinkedHashMap(completedStageEventSequences.filterKeys { it.isNotEmpty() })
            this.pendingInboundStageQuantities =
                LinkedHashMap(pendingInboundStageQuantities.filter { it.key.isNotEmpty() && it.value > 0.0 })
            saveStageSyncStateToStorage()
        }
    }

    /**
     * Builds a unique key from orderId and tableNumber.
     */
    fun buildCompletedOrderKey(orderId: Int, tableNumber: Int): String = "${orderId}_${tableNumber}"

    /**
     * Marks an order as completed for its table, moving it to the newest position and dropping the
     * oldest keys past [MAX_COMPLETED_ORDERS].
     */
    fun markOrderCompleted(orderId: Int, tableNumber: Int) {
        synchronized(lock) {
            val key = buildCompletedOrderKey(orderId, tableNumber)
            // A new set is built instead of mutating the current one. StateFlow compares values by
            // equality, so changing the published set in place would not notify collectors.
            // Lock-free readers rely on the published set never being changed after it is
            // assigned.
            val updated = LinkedHashSet(_completedOrderKeys.value).apply {
                // Remove-then-add moves an existing key to the newest position; adding an element
                // that is already in a LinkedHashSet keeps its old position.
                remove(key)
                add(key)
                while (size > MAX_COMPLETED_ORDERS) {
                    remove(first())
                }
            }
            _completedOrderKeys.value = updated
            saveToStorage()
        }
    }

    /**
     * This reads without the lock, because the published set is replaced whole and never mutated.
     */
    fun isOrderCompleted(orderId: Int, tableNumber: Int): Boolean {
        val key = buildCompletedOrderKey(orderId, tableNumber)
        return _completedOrderKeys.value.contains(key)
    }

    /**
     * The key must have the format produced by buildCompletedOrderKey.
     */
    fun isOrderCompletedByKey(key: String): Boolean = _completedOrderKeys.value.contains(key)

    /**
     * Removes the completion mark of one order/table.
     */
    fun clearCompletion(orderId: Int, tableNumber: Int) {
        synchronized(lock) {
            val key = buildCompletedOrderKey(orderId, tableNumber)
            val updated = LinkedHashSet(_completedOrderKeys.value).apply { remove(key) }
            _completedOrderKeys.value = updated
            saveToStorage()
        }
    }

    /**
     * Records completion tombstones for [guids]. [stillHeldLocally] is evaluated under the lock ONLY
     * when eviction past [MAX_COMPLETED_CONTENT_GUIDS] is needed; the guids it returns are skipped as
     * eviction victims where possible.
     */
    fun markContentGuidsCompleted(guids: Collection<String>, stillHeldLocally: () -> Set<String> = { emptySet() }) {
        val candidates = guids.filter { it.isNotEmpty() }
        if (candidates.isEmpty()) return
        val outcome = synchronized(lock) {
            // The just-marked guids are protected from eviction in this same call.
            val candidateSet = candidates.toSet()
            candidates.forEach { guid ->
                // Re-insert so an already-seen guid moves to the newest position.
                completedContentGuids.remove(guid)
                completedContentGuids.add(guid)
            }
            evictTombstonesPastCap(candidateSet, stillHeldLocally).also {
                saveCompletedContentGuidsToStorage()
            }
        }
        // The eviction is logged after the lock is released. A null outcome means no eviction
        // happened, so nothing is logged.
        outcome?.let {
            OrderLifecycleLog.eviction(
                OrderLifecycleLog.BoundedCollection.CONTENT_TOMBSTONE,
                it.remainingEntries,
                it.victimWasWorthKeeping
            )
        }
    }

    /**
     * Evicts the oldest tombstones past the cap, skipping guids still held locally and those just
     * marked. When no such victim exists the oldest entry is removed anyway and the outcome reports
     * that a victim worth keeping was evicted.
     */
    private fun evictTombstonesPastCap(justMarked: Set<String>, stillHeldLocally: () -> Set<String>): EvictionOutcome? {
        // No eviction is needed at or below the cap, so the method returns null.
        if (completedContentGuids.size <= MAX_COMPLETED_CONTENT_GUIDS) return null
        // Falls back to an empty set if the lookup throws.
        val heldElsewhere = runCatching(stillHeldLocally).getOrDefault(emptySet())
        var vippedAny = false
        @Suppress("LoopWithTooManyJumpStatements")
        while (completedContentGuids.size > MAX_COMPLETED_CONTENT_GUIDS) {
            // At 10002 entries, the two oldest eligible tombstones are removed.
            val victim = completedContentGuids.firstOrNull {
                it !in heldElsewhere && it !in justMarked
            } ?: completedContentGuids.first().also { vippedAny = true }
            completedContentGuids.remove(victim)
        }
        return EvictionOutcome(completedContentGuids.size, vippedAny)
    }

    /**
     * Removes completion tombstones for [guids].
     */
    fun clearContentGuids(guids: Collection<String>) {
        val candidates = guids.filter { it.isNotEmpty() }
        if (candidates.isEmpty()) return
        synchronized(lock) {
            // Storage is rewritten even when none of the guids were present.
            candidates.forEach(completedContentGuids::remove)
            saveCompletedContentGuidsToStorage()
        }
    }

    /**
     * Marks content items as annulated. Kept apart from the completion tombstones of
     * [markContentGuidsCompleted]; capped at [MAX_COMPLETED_CONTENT_GUIDS]. Empty [guids] is a no-op.
     */
    fun markContentGuidsAnnulated(guids: Collection<String>) {
        val candidates = guids.filterTo(linkedSetOf()) { it.isNotEmpty() }
        if (candidates.isEmpty()) return
        synchronized(lock) {
            // Re-insert so an already-seen guid moves to the newest position.
            candidates.forEach { guid ->
                annulatedContentGuids.remove(guid)
                annulatedContentGuids.add(guid)
            }
            // Evict the oldest entries that were not just marked; fall back to the oldest overall.
            while (annulatedContentGuids.size > MAX_COMPLETED_CONTENT_GUIDS) {
                val evictCandidate =
                    annulatedContentGuids.firstOrNull { it !in candidates } ?: annulatedContentGuids.first()
                annulatedContentGuids.remove(evictCandidate)
            }
            saveAnnulatedContentGuidsToStorage()
        }
    }

    /**
     * True if ANY non-empty guid of [guids] is annulated (see [markContentGuidsAnnulated]).
     */
    fun isAnyContentGuidAnnulated(guids: Collection<String>): Boolean =
        synchronized(lock) { guids.any { it.isNotEmpty() && it in annulatedContentGuids } }

    /**
     * Adds [quantity] to the annulated quantity of one guid on one order/table.
     */
    fun recordAnnulatedQuantity(orderId: Int, tableNumber: Int, guid: String, quantity: Double) {
        // Empty guids and quantities at or below 0.0001 are ignored.
        if (guid.isEmpty() || quantity <= QUANTITY_EPSILON) return
        synchronized(lock) {
            val key = "${orderId}_${tableNumber}_$guid"
            val map = annulatedContentQuantities.toMutableMap()
            // Move the key to the newest position before increment/prune so it is not evicted on its own write.
            map.remove(key)
            // The previous total is read from the field, because the key was already removed from
            // the copy. Recording 0.5 and then 1.5 for the same guid stores 2.0.
            map[key] = (annulatedContentQuantities[key] ?: 0.0) + quantity
            // The loop evicts the oldest key other than the one just written, and falls back to
            // the oldest overall only if no other key exists. With the cap at 2000, a map at 2001
            // entries loses its oldest entry, never the key being incremented.
            while (map.size > MAX_COMPLETED_CONTENT_QUANTITIES) map.keys.firstOrNull { it != key }?.let(map::remove)
                ?: map.keys.first().let(map::remove)
            annulatedContentQuantities = LinkedHashMap(map)
            saveAnnulatedQuantitiesToStorage()
        }
    }

    /** Total annulated quantity recorded for one guid on one order/table. */
    fun annulatedQuantityFor(orderId: Int, tableNumber: Int, guid: String): Double =
        if (guid.isEmpty()) {
            // An empty guid always reports 0.0 without taking the lock.
            0.0
        } else {
            synchronized(lock) { annulatedContentQuantities["${orderId}_${tableNumber}_$guid"] ?: 0.0 }
        }

    /**
     * Drops every annulated quantity entry whose key ends with one of [guids].
     */
    fun releaseAnnulatedQuantitiesForGuids(guids: Collection<String>) {
        val candidates = guids.filter { it.isNotEmpty() }
        if (candidates.isEmpty()) return
        synchronized(lock) {
            val updated =
                annulatedContentQuantities.filterKeys { key ->
                    candidates.none { key.endsWith("_$it") }
                }
            // Storage is written only when at least one entry was dropped.
            if (updated.size != annulatedContentQuantities.size) {
                annulatedContentQuantities = LinkedHashMap(updated)
                saveAnnulatedQuantitiesToStorage()
            }
        }
    }

    private fun saveAnnulatedQuantitiesToStorage() {
        try {
            prefs.edit()
                .putString(PREF_KEY_ANNULATED_QUANTITIES, gson.toJson(annulatedContentQuantities))
                .apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_completed_orders,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    /** Counterpart to [clearContentGuids] for the annulation set. */
    fun clearAnnulatedContentGuids(guids: Collection<String>) {
        val candidates = guids.filter { it.isNotEmpty() }
        if (candidates.isEmpty()) return
        synchronized(lock) {
            candidates.forEach(annulatedContentGuids::remove)
            saveAnnulatedContentGuidsToStorage()
        }
    }

    /**
     * True only when EVERY non-empty guid has a completion mark (see [markContentGuidsCompleted]).
     * False when no non-empty guid is given.
     */
    fun areAllContentGuidsCompleted(guids: Collection<String>): Boolean {
        val candidates = guids.filter { it.isNotEmpty() }
        // Kotlin's all() returns true on an empty collection, so this check keeps the documented
        // false result.
        if (candidates.isEmpty()) return false
        return synchronized(lock) { candidates.all(completedContentGuids::contains) }
    }

    /** ANY-guid twin of [isAnyContentGuidAnnulated] for the completion tombstones. */
    fun isAnyContentGuidCompleted(guids: Collection<String>): Boolean =
        synchronized(lock) { guids.any { it.isNotEmpty() && it in completedContentGuids } }

    /**
     * Clears all stored state and persists the empty collections.
     */
    fun clearAll() {
        synchronized(lock) {
            // Every collection is reset under the lock and each one is then persisted by its own
            // save.
            _completedOrderKeys.value = linkedSetOf()
            completedContentGuids = linkedSetOf()
            annulatedContentGuids = linkedSetOf()
            annulatedContentQuantities = linkedMapOf()
            completedStageEventSequences = linkedMapOf()
            pendingInboundStageQuantities = linkedMapOf()
            completedContentQuantities = linkedMapOf()
            appliedCompletionEvents = linkedSetOf()
            saveToStorage()
            saveCompletedContentGuidsToStorage()
            saveAnnulatedContentGuidsToStorage()
            saveAnnulatedQuantitiesToStorage()
            saveStageSyncStateToStorage()
            saveCompletedContentQuantitiesToStorage()
            saveAppliedCompletionEventsToStorage()
        }
    }

    /**
     * Removes order completion keys whose order id is at least [minOrderId]. Keys whose order id
     * cannot be parsed are kept. Content tombstones are not touched.
     */
    fun removeCompletionKeysForOrdersWithIdAtLeast(minOrderId: Int) {
        synchronized(lock) {
            _completedOrderKeys.value =
                linkedSetOf<String>().also { keys ->
                    _completedOrderKeys.value.forEach { key ->
                        val orderId = key.substringBefore('_').toIntOrNull()
                        // Keys whose prefix does not parse as an integer are kept.
                        if (orderId == null || orderId < minOrderId) keys.add(key)
                    }
                }
            saveToStorage()
        }
    }

    /**
     * Gets the count of completed orders.
     */
    fun getCompletedCount(): Int = _completedOrderKeys.value.size

    /**
     * A detached copy returned by getStageSyncState; changing it does not affect the stored state.
     */
    data class StageSyncState(
        val completedStageEventSequences: Map<String, Int>,
        val pendingInboundStageQuantities: Map<String, Double>
    )
}
