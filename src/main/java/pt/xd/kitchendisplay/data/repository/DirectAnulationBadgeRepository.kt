/*
 * Tracks which order cards on a kitchen display carry an anulation or a transfer badge, which item
 * keys on each card were anulated or transferred, and source labels for transfers. Five
 * MutableStateFlows hold this state; each is exposed read-only and mirrored as a JSON string in
 * SharedPreferences under its own key. Construction loads all five once. Every mutation builds a
 * new collection under one lock, publishes it to the flow and then writes it back, while reads
 * take the current flow value without locking. Per-order operations match card keys against an
 * `{orderId}_{tableNumber}` base key, and per-key operations act on one exact card key.
 */
package pt.xd.kitchendisplay.data.repository

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Repositório que controla quais pedidos têm badge de anulação/transferência activo na KDS.
 * O estado é persistido em SharedPreferences como JSON.
 */
@Singleton
class DirectAnulationBadgeRepository @Inject constructor(
    private val prefs: SharedPreferences,
    private val gson: Gson
) {

    companion object {
        /**
         * Each collection is stored as its own JSON string under one of these preference names, so
         * one collection can be rewritten without touching the others.
         */
        private const val PREF_KEY_ANULATION = "direct_mode_anulation_keys"
        private const val PREF_KEY_TRANSFER = "direct_mode_transfer_keys"
        private const val PREF_KEY_TRANSFER_SOURCES = "direct_mode_transfer_sources"
        private const val PREF_KEY_ANULATED_ITEMS = "direct_mode_anulated_item_keys"
        private const val PREF_KEY_TRANSFERRED_ITEMS = "direct_mode_transferred_item_keys"

        /**
         * Cap on how many keys / entries are kept in each tracked set or item map.
         * SharedPreferences holds a single JSON string per key, so an unbounded
         * collection would eventually become a large write.
         */
        private const val MAX_TRACKED_ORDERS = 500
    }

    /**
     * Card keys with an anulation badge. The set is replaced on each change, never mutated in
     * place, so the StateFlow receives a new value every time.
     */
    private val _markedKeys = MutableStateFlow<Set<String>>(emptySet())
    val markedKeys: StateFlow<Set<String>> = _markedKeys.asStateFlow()

    /**
     * Card keys with a transfer badge, kept apart from anulation so one card can carry both
     * badges.
     */
    private val _transferMarkedKeys = MutableStateFlow<Set<String>>(emptySet())
    val transferMarkedKeys: StateFlow<Set<String>> = _transferMarkedKeys.asStateFlow()

    /**
     * Origin descriptions for the TRANSF badge, keyed by either the
     * card key or the base key (`{orderId}_{tableNumber}`).
     */
    private val _transferSourceDescriptions = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * markTransfer writes each label under both the card key and the base key, so the label can be
     * found with either key.
     */
    val transferSourceDescriptions: StateFlow<Map<String, String>> = _transferSourceDescriptions.asStateFlow()

    /**
     * Per-card-key set of item keys that were marked as anulated.
     */
    private val _anulatedItemKeys = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val anulatedItemKeys: StateFlow<Map<String, Set<String>>> = _anulatedItemKeys.asStateFlow()

    /**
     * Same shape as the anulated map, but for transferred items. clearAnulationForOrder leaves it
     * untouched, while clear removes its entries for the order.
     */
    private val _transferredItemKeys = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val transferredItemKeys: StateFlow<Map<String, Set<String>>> = _transferredItemKeys.asStateFlow()

    /**
     * Single monitor guarding every read-modify-write on the five flows, so two concurrent updates
     * cannot both start from the same old value and lose one change.
     */
    private val lock = Any()

    init {
        // Reads SharedPreferences synchronously during construction, so the flows hold persisted
        // state before any caller reads them.
        loadFromStorage()
    }

    /**
     * Marca um pedido com anulação pendente, usando o conteúdo
     * como parte da chave.
     */
    fun mark(orderId: Int, tableNumber: Int, content: List<MobileKitchenOrderContent>? = null) {
        val key = buildKey(orderId, tableNumber, content)
        // Returns without writing when the key is already present.
        addKey(_markedKeys, PREF_KEY_ANULATION, key)
    }

    /**
     * Marca um pedido com anulação usando uma chave já construída
     * (para chamadas que têm a key preconstruída).
     */
    fun markKey(key: String) {
        // The key is stored as given. Per-order queries such as isMarked find it only if it equals
        // the base key or begins with the base key followed by an underscore.
        addKey(_markedKeys, PREF_KEY_ANULATION, key)
    }

    /**
     * Remove o marcador de anulação de um pedido, bem como os itens
     * anulados e transferidos registados para o mesmo pedido.
     */
    fun clear(orderId: Int, tableNumber: Int) {
        val baseKey = buildBaseKey(orderId, tableNumber)
        // Removes every anulation key for the order, not just one card. Transfer markers and
        // source labels stay; clearAllFor also drops those.
        removeKeysForOrder(_markedKeys, PREF_KEY_ANULATION, baseKey)
        // Each removal takes the lock and persists on its own, so collectors can see the anulation
        // set updated before the item maps.
        removeAnulatedItemsForOrder(baseKey)
        removeTransferredItemsForOrder(baseKey)
    }

    fun clearKey(key: String) {
        // Exact-match removal across all five collections, so other cards of the same order keep
        // their markers. Each step locks separately, so collectors may briefly see some
        // collections cleared before others.
        removeSingleKey(_markedKeys, PREF_KEY_ANULATION, key)
        removeSingleKey(_transferMarkedKeys, PREF_KEY_TRANSFER, key)
        removeTransferSourceKey(key)
        removeAnulatedItemKey(key)
        removeTransferredItemKey(key)
    }

    /**
     * Remove o marcador de anulação e os itens anulados de um pedido,
     * mantendo os itens transferidos.
     */
    fun clearAnulationForOrder(orderId: Int, tableNumber: Int) {
        val baseKey = buildBaseKey(orderId, tableNumber)
        // Transferred item keys, transfer markers and source labels are kept.
        removeKeysForOrder(_markedKeys, PREF_KEY_ANULATION, baseKey)
        removeAnulatedItemsForOrder(baseKey)
    }

    /**
     * Moves all markers from an old card key to a new card key
     * (e.g. after the card content changed).
     */
    fun migrateKey(fromKey: String, toKey: String) {
        // Equal keys leave nothing to move, and returning here also avoids rewriting storage.
        if (fromKey == toKey) return
        // The whole migration runs under one lock, so the five collections move together relative
        // to other mutators.
        synchronized(lock) {
            val anulation = _markedKeys.value
            val transfer = _transferMarkedKeys.value
            val sources = _transferSourceDescriptions.value
            val anulatedItems = _anulatedItemKeys.value
            val transferredItems = _transferredItemKeys.value

            // If toKey is already marked, the set simply loses fromKey, because adding an existing
            // element changes nothing.
            val newAnulation = migrateKeyInSet(anulation, fromKey, toKey)
            val newTransfer = migrateKeyInSet(transfer, fromKey, toKey)
            // A label already stored on toKey is overwritten by the fromKey label. For example,
            // {A: T1, B: T2} migrated from A to B gives {B: T1}.
            val newSources = migrateKeyInMap(sources, fromKey, toKey)
            // Item sets are merged instead of overwritten. For example, {A: {x}, B: {y}} migrated
            // from A to B gives {B: {x, y}}.
            val newAnulatedItems = migrateItemKeysInMap(anulatedItems, fromKey, toKey)
            val newTransferredItems = migrateItemKeysInMap(transferredItems, fromKey, toKey)

            // The helpers return the same instance when fromKey is absent, so untouched
            // collections are neither re-emitted nor rewritten; only changed ones are saved.
            if (newAnulation != anulation) {
                _markedKeys.value = newAnulation
                saveToStorage(PREF_KEY_ANULATION, newAnulation)
            }
            if (newTransfer != transfer) {
                _transferMarkedKeys.value = newTransfer
                saveToStorage(PREF_KEY_TRANSFER, newTransfer)
            }
            if (newSources != sources) {
                _transferSourceDescriptions.value = newSources
                saveMapToStorage(PREF_KEY_TRANSFER_SOURCES, newSources)
            }
            if (newAnulatedItems != anulatedItems) {
                _anulatedItemKeys.value = newAnulatedItems
                saveAnulatedItemKeysToStorage(newAnulatedItems)
            }
            if (newTransferredItems != transferredItems) {
                _transferredItemKeys.value = newTransferredItems
                saveTransferredItemKeysToStorage(newTransferredItems)
            }
        }
    }

    fun isMarked(orderId: Int, tableNumber: Int): Boolean {
        val baseKey = buildBaseKey(orderId, tableNumber)
        // True when any card of the order is marked, whichever content produced that card's key.
        return containsKeyForOrder(_markedKeys.value, baseKey)
    }

    /**
     * Marca um pedido com transferência pendente, usando o conteúdo
     * como parte da chave. Quando a descrição da origem não está vazia,
     * é guardada tanto para a chave do cartão como para a chave base.
     */
    fun markTransfer(
        orderId: Int,
        tableNumber: Int,
        content: List<MobileKitchenOrderContent>? = null,
        sourceDescription: String? = null
    ) {
        val key = buildKey(orderId, tableNumber, content)
        addKey(_transferMarkedKeys, PREF_KEY_TRANSFER, key)
        // A null or blank label only marks the card. Otherwise two separately locked writes store
        // the label, so the base-key entry holds the label from the most recent transfer marked
        // for that order.
        sourceDescription
            ?.takeIf { it.isNotBlank() }
            ?.also { label ->
                saveTransferSource(key, label)
                saveTransferSource(buildBaseKey(orderId, tableNumber), label)
            }
    }

    fun markTransfer(orderId: Int, tableNumber: Int, sourceDescription: String?) {
        // Delegates with null content, so the card key is built as for an order without content.
        markTransfer(orderId, tableNumber, null, sourceDescription)
    }

    /**
     * Remove o marcador de transferência de um pedido e as descrições
     * de origem associadas ao mesmo pedido.
     */
    fun clearTransfer(orderId: Int, tableNumber: Int) {
        val baseKey = buildBaseKey(orderId, tableNumber)
        // Transferred item keys are not removed here; only clear and clearKey drop them.
        removeKeysForOrder(_transferMarkedKeys, PREF_KEY_TRANSFER, baseKey)
        // Removes both the base-key label and every card-key label of the order, because
        // matchesOrderKey accepts an exact base-key match too.
        removeTransferSourcesForOrder(baseKey)
    }

    fun isTransferMarked(orderId: Int, tableNumber: Int): Boolean {
        val baseKey = buildBaseKey(orderId, tableNumber)
        return containsKeyForOrder(_transferMarkedKeys.value, baseKey)
    }

    /**
     * Record that `itemKeys` were flagged as anulated on `cardKey`.
     * Accumulates with any prior keys for the same cardKey. No-op when
     * the resulting union is unchanged.
     */
    fun markAnulatedItems(cardKey: String, itemKeys: Set<String>) {
        // An empty set cannot change the union, so the method returns before taking the lock.
        if (itemKeys.isEmpty()) return
        synchronized(lock) {
            val current = _anulatedItemKeys.value
            val merged = current[cardKey].orEmpty() + itemKeys
            // When cardKey is absent, current[cardKey] is null and never equals merged, so a first
            // mark always writes. When every item was already recorded, the union equals the
            // stored set and nothing is saved.
            if (merged == current[cardKey]) return
            // Map plus keeps an existing key at its original position and appends a new key at the
            // end. Trimming therefore drops the earliest-added card keys, not the least recently
            // updated ones.
            val next = trimToMaxTracked(current + (cardKey to merged))
            _anulatedItemKeys.value = next
            saveAnulatedItemKeysToStorage(next)
        }
    }

    /**
     * Record that `itemKeys` were flagged as transferred on `cardKey`.
     * No-op when the resulting union is unchanged.
     */
    fun markTransferredItems(cardKey: String, itemKeys: Set<String>) {
        if (itemKeys.isEmpty()) return
        synchronized(lock) {
            val current = _transferredItemKeys.value
            val merged = current[cardKey].orEmpty() + itemKeys
            if (merged == current[cardKey]) return
            // Same merge, early return and trimming as markAnulatedItems, applied to the
            // transferred-item map.
            val next = trimToMaxTracked(current + (cardKey to merged))
            _transferredItemKeys.value = next
            saveTransferredItemKeysToStorage(next)
        }
    }

    /**
     * Acknowledge both markers for an order.
     */
    fun clearAllFor(orderId: Int, tableNumber: Int) {
        // Clears anulation markers and both item maps, then transfer markers and labels for the
        // order. Each part locks on its own.
        clear(orderId, tableNumber)
        clearTransfer(orderId, tableNumber)
    }

    /**
     * Limpa todos os markers.
     */
    fun clearAll() {
        synchronized(lock) {
            // The flags are taken before clearing, so only collections that held data are
            // rewritten.
            val hadAnulation = (_markedKeys.value.isNotEmpty())
            val hadTransfer = (_transferMarkedKeys.value.isNotEmpty())
            val hadSources = (_transferSourceDescriptions.value.isNotEmpty())
            val hadAnulatedItems = (_anulatedItemKeys.value.isNotEmpty())
            val hadTransferredItems = (_transferredItemKeys.value.isNotEmpty())
            // When everything is already empty, nothing is emitted or written.
            if (!hadAnulation && !hadTransfer && !hadSources &&
                !hadAnulatedItems && !hadTransferredItems) return
            _markedKeys.value = emptySet()
            _transferMarkedKeys.value = emptySet()
            _transferSourceDescriptions.value = emptyMap()
            _anulatedItemKeys.value = emptyMap()
            _transferredItemKeys.value = emptyMap()
            // Writes happen only after all five flows are cleared, so collectors see the cleared
            // state even if a save fails.
            if (hadAnulation) saveToStorage(PREF_KEY_ANULATION, _markedKeys.value)
            if (hadTransfer) saveToStorage(PREF_KEY_TRANSFER, _transferMarkedKeys.value)
            if (hadSources) saveMapToStorage(PREF_KEY_TRANSFER_SOURCES, _transferSourceDescriptions.value)
            if (hadAnulatedItems) saveAnulatedItemKeysToStorage(_anulatedItemKeys.value)
            if (hadTransferredItems) saveTransferredItemKeysToStorage(_transferredItemKeys.value)
        }
    }

    /**
     * Prune marker state whose keys are not contained in `liveSerialized`,
     * persisting only the collections that actually changed.
     */
    fun pruneStaleKeys(liveSerialized: Set<String>) {
        synchronized(lock) {
            val anulation = _markedKeys.value
            val transfer = _transferMarkedKeys.value
            val sources = _transferSourceDescriptions.value
            val anulantedItems = _anulatedItemKeys.value
            val transferredItems = _transferredItemKeys.value

            // Every collection is matched on exact keys, not by order prefix. A base-key source
            // label therefore survives only when the base key itself is in liveSerialized.
            val newAnulation = anulation.filterTo(HashSet()) { it in liveSerialized }
            val newTransfer = transfer.filterTo(HashSet()) { it in liveSerialized }
            val newSources = sources.filter { it.key in liveSerialized }
            val newAnulatedItems = anulantedItems.filter { it.key in liveSerialized }
            val newTransferredItems = transferredItems.filter { it.key in liveSerialized }

            // Filtering can only remove entries, so equal sizes mean the collection is unchanged
            // and no write happens. For example, {A, B} with live {B} gives {B}; the sizes are 2
            // and 1, so the new set is saved.
            if (newAnulation.size != anulation.size) {
                _markedKeys.value = newAnulation
                saveToStorage(PREF_KEY_ANULATION, newAnulation)
            }
            if (newTransfer.size != transfer.size) {
                _transferMarkedKeys.value = newTransfer
                saveToStorage(PREF_KEY_TRANSFER, newTransfer)
            }
            if (newSources.size != sources.size) {
                _transferSourceDescriptions.value = newSources
                saveMapToStorage(PREF_KEY_TRANSFER_SOURCES, newSources)
            }
            if (newAnulatedItems.size != anulantedItems.size) {
                _anulatedItemKeys.value = newAnulatedItems
                saveAnulatedItemKeysToStorage(newAnulatedItems)
            }
            if (newTransferredItems.size != transferredItems.size) {
                _transferredItemKeys.value = newTransferredItems
                saveTransferredItemKeysToStorage(newTransferredItems)
            }
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────

    private fun saveTransferSource(key: String, sourceDescription: String) {
        synchronized(lock) {
            val current = _transferSourceDescriptions.value
            // If the same label is already stored, the emission and the write are skipped.
            if (current[key] == sourceDescription) return
            val next = current + (key to sourceDescription)
            _transferSourceDescriptions.value = next
            saveMapToStorage(PREF_KEY_TRANSFER_SOURCES, next)
        }
    }

    private fun removeTransferSourcesForOrder(baseKey: String) {
        synchronized(lock) {
            val current = _transferSourceDescriptions.value
            // Drops the base-key entry and every card-key entry of the order in one pass.
            val filtered = current.filter { !matchesOrderKey(it.key, baseKey) }
            if (filtered.size == current.size) return
            _transferSourceDescriptions.value = filtered
            saveMapToStorage(PREF_KEY_TRANSFER_SOURCES, filtered)
        }
    }

    private fun removeTransferSourceKey(key: String) {
        synchronized(lock) {
            val current = _transferSourceDescriptions.value
            // Removing an absent key would leave the map unchanged, so the method returns without
            // emitting or writing.
            if (key !in current) return
            val next = current - key
            _transferSourceDescriptions.value = next
            saveMapToStorage(PREF_KEY_TRANSFER_SOURCES, next)
        }
    }

    private fun removeAnulatedItemKey(key: String) {
        synchronized(lock) {
            val current = _anulatedItemKeys.value
            if (key !in current) return
            val next = current - key
            _anulatedItemKeys.value = next
            saveAnulatedItemKeysToStorage(next)
        }
    }

    private fun removeAnulatedItemsForOrder(baseKey: String) {
        synchronized(lock) {
            val current = _anulatedItemKeys.value
            // Matches the base key exactly or by prefix plus an underscore. Equal sizes after
            // filtering mean nothing belonged to the order.
            val filtered = current.filter { !matchesOrderKey(it.key, baseKey) }
            if (filtered.size == current.size) return
            _anulatedItemKeys.value = filtered
            saveAnulatedItemKeysToStorage(filtered)
        }
    }

    private fun removeTransferredItemKey(key: String) {
        synchronized(lock) {
            val current = _transferredItemKeys.value
            if (key !in current) return
            val next = current - key
            _transferredItemKeys.value = next
            saveTransferredItemKeysToStorage(next)
        }
    }

    private fun removeTransferredItemsForOrder(baseKey: String) {
        synchronized(lock) {
            val current = _transferredItemKeys.value
            // Same per-order filtering as the anulated map, applied to transferred items.
            val filtered = current.filter { !matchesOrderKey(it.key, baseKey) }
            if (filtered.size == current.size) return
            _transferredItemKeys.value = filtered
            saveTransferredItemKeysToStorage(filtered)
        }
    }

    private fun addKey(flow: MutableStateFlow<Set<String>>, prefKey: String, key: String) {
        synchronized(lock) {
            val current = flow.value
            // A duplicate leaves both the set and storage untouched.
            if (key in current) return
            // toMutableSet copies into a LinkedHashSet that keeps the current iteration order, and
            // the new key is appended last.
            val next = current.toMutableSet()
            next.add(key)
            // Bound the set to MAX_TRACKED_ORDERS to avoid unbounded SharedPreferences growth.
            if (next.size > MAX_TRACKED_ORDERS) {
                // Drops whichever keys come first in iteration order. For example, 500 stored keys
                // plus one new key gives 501, so toRemove is 1 and the first iterated key is
                // removed. Sets rebuilt by filterTo(HashSet()) iterate in hash order, not
                // insertion order.
                val iterator = next.iterator()
                val toRemove = next.size - MAX_TRACKED_ORDERS
                repeat(toRemove) {
                    if (iterator.hasNext()) {
                        iterator.next()
                        iterator.remove()
                    }
                }
            }
            // The flow is updated before the write, so memory stays current even when saving
            // fails.
            flow.value = next
            saveToStorage(prefKey, next)
        }
    }

    private fun removeSingleKey(flow: MutableStateFlow<Set<String>>, prefKey: String, key: String) {
        synchronized(lock) {
            val current = flow.value
            if (key !in current) return
            val next = current - key
            flow.value = next
            saveToStorage(prefKey, next)
        }
    }

    private fun migrateKeyInSet(
        current: Set<String>,
        fromKey: String,
        toKey: String
    ): Set<String> {
        if (fromKey !in current) return current
        // Returns a new set only when fromKey is present, so migrateKey's equality check can see
        // that nothing changed.
        return current.toMutableSet()
            .apply { remove(fromKey); add(toKey) }
    }

    private fun migrateKeyInMap(
        current: Map<String, String>,
        fromKey: String,
        toKey: String
    ): Map<String, String> {
        // A missing fromKey returns the same map instance, so migrateKey sees no change.
        val value = current[fromKey] ?: return current
        return current.toMutableMap()
            .apply { remove(fromKey); put(toKey, value) }
    }

    private fun migrateItemKeysInMap(
        current: Map<String, Set<String>>,
        fromKey: String,
        toKey: String
    ): Map<String, Set<String>> {
        val value = current[fromKey] ?: return current
        return current.toMutableMap()
            .apply { remove(fromKey); put(toKey, this[toKey].orEmpty() + value) }
    }

    private fun removeKeysForOrder(flow: MutableStateFlow<Set<String>>, prefKey: String, baseKey: String) {
        synchronized(lock) {
            val current = flow.value
            // Rebuilds into a HashSet, so after this call the set iterates in hash order, which
            // affects which keys addKey trims first.
            val filtered = current.filterTo(HashSet()) { !matchesOrderKey(it, baseKey) }
            if (filtered.size == current.size) return
            flow.value = filtered
            saveToStorage(prefKey, filtered)
        }
    }

    /**
     * Build the content-aware per-card key via the shared
     * [buildDirectModeBadgeKey] helper.
     */
    private fun buildKey(orderId: Int, tableNumber: Int, content: List<MobileKitchenOrderContent>?): String {
        return buildDirectModeBadgeKey(orderId, tableNumber, content)
    }

    /** Builds the order+table base key used for prefix-matching per-card keys. */
    private fun buildBaseKey(orderId: Int, tableNumber: Int): String = "${orderId}_${tableNumber}"

    private fun containsKeyForOrder(keys: Set<String>, baseKey: String): Boolean {
        // Linear scan over all stored keys; with at most MAX_TRACKED_ORDERS keys each check is
        // bounded.
        return keys.any { matchesOrderKey(it, baseKey) }
    }

    private fun matchesOrderKey(key: String, baseKey: String): Boolean {
        // The trailing underscore keeps one order from matching another with a longer id that
        // shares a prefix. For example, base key 12_3 matches 12_3 and 12_3_x but not 12_30.
        return key == baseKey || key.startsWith("${baseKey}_")
    }

    private fun loadFromStorage() {
        // Any collection that is missing or unreadable loads as empty, without affecting the
        // others.
        val anulationRaw = readKeys(PREF_KEY_ANULATION)
        val transferRaw = readKeys(PREF_KEY_TRANSFER)
        val sourcesRaw = readMap(PREF_KEY_TRANSFER_SOURCES)
        val anulatedRaw = readAnulatedItemKeys()
        val transferredRaw = readTransferredItemKeys()

        // Assigned outside the lock because this runs only from init, before the instance is
        // visible to other callers.
        _markedKeys.value = anulationRaw
        _transferMarkedKeys.value = transferRaw
        _transferSourceDescriptions.value = sourcesRaw
        _anulatedItemKeys.value = anulatedRaw
        _transferredItemKeys.value = transferredRaw
    }

    private fun readKeys(prefKey: String): Set<String> {
        return try {
            // A missing or empty value gives an empty set. Malformed JSON or any other exception
            // also falls back to empty, so bad stored data resets that collection instead of
            // failing construction.
            val stored = prefs.getString(prefKey, null)
            if (stored.isNullOrEmpty()) emptySet()
            else {
                // The anonymous TypeToken subclass carries the generic Set<String> type Gson
                // needs. A stored JSON null parses to null, which is mapped to empty.
                val type = object : TypeToken<Set<String>>() {}.type
                gson.fromJson<Set<String>>(stored, type) ?: emptySet()
            }
        } catch (_: Exception) {
            emptySet()
        }
    }

    private fun saveToStorage(prefKey: String, keys: Set<String>) {
        try {
            // apply() updates the preferences in memory at once and writes to disk asynchronously,
            // without reporting a failed disk write.
            prefs.edit().putString(prefKey, gson.toJson(keys)).apply()
        } catch (_: Exception) {
            // Silent failure — in-memory state continues.
        }
    }

    private fun readMap(prefKey: String): Map<String, String> {
        return try {
            val stored = prefs.getString(prefKey, null)
            if (stored.isNullOrEmpty()) emptyMap()
            else {
                val type = object : TypeToken<Map<String, String>>() {}.type
                // Same fallback as readKeys: null, empty or unparsable data gives an empty map.
                gson.fromJson<Map<String, String>>(stored, type) ?: emptyMap()
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveMapToStorage(prefKey: String, values: Map<String, String>) {
        try {
            prefs.edit().putString(prefKey, gson.toJson(values)).apply()
        } catch (_: Exception) {
            // Silent failure — in-memory state continues.
        }
    }

    private fun readAnulatedItemKeys(): Map<String, Set<String>> = readItemKeysMap(PREF_KEY_ANULATED_ITEMS)
    private fun readTransferredItemKeys(): Map<String, Set<String>> = readItemKeysMap(PREF_KEY_TRANSFERRED_ITEMS)

    private fun readItemKeysMap(prefKey: String): Map<String, Set<String>> {
        return try {
            val stored = prefs.getString(prefKey, null)
            if (stored.isNullOrEmpty()) emptyMap()
            else {
                val type = object : TypeToken<Map<String, Set<String>>>() {}.type
                // Parses a map from card key to item-key set. Any failure yields an empty map, so
                // item badges reset instead of breaking startup.
                gson.fromJson<Map<String, Set<String>>>(stored, type) ?: emptyMap()
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveAnulatedItemKeysToStorage(values: Map<String, Set<String>>) =
        saveItemKeysMapToStorage(PREF_KEY_ANULATED_ITEMS, values)

    private fun saveTransferredItemKeysToStorage(values: Map<String, Set<String>>) =
        saveItemKeysMapToStorage(PREF_KEY_TRANSFERRED_ITEMS, values)

    private fun saveItemKeysMapToStorage(prefKey: String, values: Map<String, Set<String>>) {
        try {
            // Serializes the whole map on every save, so write size grows with the number of
            // tracked cards, which trimToMaxTracked bounds.
            prefs.edit().putString(prefKey, gson.toJson(values)).apply()
        } catch (_: Exception) {
            // Silent failure — in-memory state continues.
        }
    }

    /**
     * Trim the item-marker map to its last [MAX_TRACKED_ORDERS] entries,
     * dropping the oldest ones.
     */
    private fun trimToMaxTracked(current: Map<String, Set<String>>): Map<String, Set<String>> {
        // For example, 501 entries drop the first one in iteration order. associate rebuilds a
        // LinkedHashMap, so the remaining order is kept for later trims.
        if (current.size <= MAX_TRACKED_ORDERS) return current
        return current.entries
            .drop(current.size - MAX_TRACKED_ORDERS)
            .associate { it.key to it.value }
    }
}
