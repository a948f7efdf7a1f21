/*
 * Tracks which kitchen-order items are struck through as a map from order key to item keys,
 * published to observers through a StateFlow. Every change goes through updateState, which
 * replaces the whole map and then writes it to encrypted shared preferences as one delimited
 * string. init reads that string back once. Changes made before init update memory only, and init
 * then overwrites them with what was stored. Display checks combine the stored keys with each
 * item's status and a check that its GUID stands for a single unit in the order.
 */
package pt.xd.kitchendisplay.presentation.utils

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.utils.SecurePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Per-item strike-through/completion state for kitchen orders.
 *
 * Strike is stored per item (not per-item-per-station).
 */
object StrikethroughManager {

    private const val KEY_STATE = "struck_map"
    /**
     * Control characters delimit the persisted string, so keys must not contain them or they will
     * be split apart on load.
     */
    private const val ENTRY_SEPARATOR = "\u001E"   // RS - between "orderKey<GS>itemKeys" entries
    private const val KEY_VALUE_SEPARATOR = "\u001D" // GS - between orderKey and item keys
    private const val ITEM_SEPARATOR = "\u001C"    // FS - between item keys
    /**
     * With this tolerance, a quantity of 1.00001 still counts as one unit, because it is below
     * 1.0001.
     */
    private const val QUANTITY_EPSILON = 0.0001

    // Backing map: orderKey -> set of itemKeys
    private val _state = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val state: StateFlow<Map<String, Set<String>>> = _state.asStateFlow()

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call has any effect, and later calls leave the loaded state alone.
        if (prefs != null) return
        val appContext = context.applicationContext
        prefs = SecurePreferences.getEncryptedPreferences(appContext)
        _state.value = loadFromPrefs()
    }

    /** Stable per-order key combining orderId and table number. */
    fun orderKey(order: MobileKitchenOrder): String =
        "${order.orderId}|${order.tableNumber}"

    /**
     * Stable per-item key. Prefers [MobileKitchenOrderContent.guid] when it is present and not blank;
     * otherwise falls back to a composite key of id, itemKeyId and parent order.
     */
    fun itemKey(item: MobileKitchenOrderContent): String {
        // A blank GUID falls through to the composite key, for example id 5, no itemKeyId and
        // parentOrder 3 give "item:5::3".
        item.guid?.takeIf { it.isNotBlank() }?.let { return "guid:$it" }
        return "item:${item.id}:${item.itemKeyId ?: ""}:${item.parentOrder}"
    }

    fun markItems(order: MobileKitchenOrder, items: Collection<MobileKitchenOrderContent>) {
        if (items.isEmpty()) return
        val key = orderKey(order)
        // Keys are merged into any existing set, so marking an item twice leaves the set unchanged
        // but still persists it.
        val guids = items.map { itemKey(it) }.toSet()
        updateState { current ->
            val existing = current[key] ?: emptySet()
            current + (key to (existing + guids))
        }
    }

    fun clearOrder(order: MobileKitchenOrder) {
        val key = orderKey(order)
        updateState { current ->
            if (current.containsKey(key)) current - key else current
        }
    }

    /**
     * This matches the "orderId|" prefix built by orderKey, so every table for the id is removed:
     * 12 removes "12|4" but not "123|4".
     */
    fun clearOrderById(orderId: Int) {
        updateState { current ->
            current.filterKeys { !it.startsWith("$orderId|") }
        }
    }

    fun unstrikeItems(order: MobileKitchenOrder, itemKeys: Set<String>) {
        if (itemKeys.isEmpty()) return
        val key = orderKey(order)
        updateState { current ->
            val existing = current[key] ?: emptySet()
            // An order with no struck keys is left as it is.
            if (existing.isEmpty()) return@updateState current
            val next = existing - itemKeys
            // Orders with no keys left are removed, so the map never holds an empty set.
            if (next.isEmpty()) current - key else current + (key to next)
        }
    }

    /** Unstrike items by itemKey regardless of order. */
    fun unstrikeItemsGlobal(itemKeys: Set<String>) {
        if (itemKeys.isEmpty()) return
        // Each order loses the given keys, and any order left empty is dropped.
        updateState { current ->
            current.mapValues { (_, existing) -> existing - itemKeys }
                .filterValues { it.isNotEmpty() }
        }
    }

    fun struckItemsFor(order: MobileKitchenOrder): Set<String> =
        _state.value[orderKey(order)] ?: emptySet()

    fun isStruck(order: MobileKitchenOrder, item: MobileKitchenOrderContent): Boolean =
        struckItemsFor(order).contains(itemKey(item))

    /**
     * Display-only strike state. Items with a non-zero status stay struck; other items count as
     * struck when their key is in the struck set and their GUID is not ambiguous within the order.
     */
    fun isStruckForDisplay(
        item: MobileKitchenOrderContent,
        struckItemKeys: Set<String> = emptySet()
    ): Boolean = item.status != 0 || struckItemKeys.contains(itemKey(item))

    /**
     * A non-zero status always shows as struck, while a locally struck key shows only when its
     * GUID is not ambiguous.
     */
    fun isStruckForDisplay(
        order: MobileKitchenOrder,
        item: MobileKitchenOrderContent,
        struckItemKeys: Set<String> = struckItemsFor(order)
    ): Boolean =
        item.status != 0 ||
            (struckItemKeys.contains(itemKey(item)) && !hasAmbiguousActiveGuid(order, item))

    /**
     * Null content yields an empty set, and only keys of items currently in the order can appear.
     */
    fun struckKeysForDisplay(
        order: MobileKitchenOrder,
        struckItemKeys: Set<String> = struckItemsFor(order)
    ): Set<String> =
        order.content.orEmpty()
            .mapNotNull { item -> itemKey(item).takeIf { isStruckForDisplay(order, item, struckItemKeys) } }
            .toSet()

    fun hasAnyStruckFor(order: MobileKitchenOrder): Boolean =
        struckItemsFor(order).isNotEmpty()

    /** All currently struck item keys across all orders. */
    fun allStruckItemKeys(): Set<String> =
        _state.value.values.flatMapTo(LinkedHashSet()) { it }

    fun clearAll() {
        updateState { emptyMap() }
    }

    private fun hasAmbiguousActiveGuid(
        order: MobileKitchenOrder,
        item: MobileKitchenOrderContent
    ): Boolean {
        // Items without a GUID are never ambiguous, so their own key alone decides.
        val guid = item.guid?.takeIf { it.isNotBlank() } ?: return false
        if (item.quantity > 1.0 + QUANTITY_EPSILON) return true

        // For example, two rows sharing GUID g with quantity 1 each give two active rows, so the
        // strike is hidden.
        val activeRowsForGuid = order.content.orEmpty()
            .filter { sibling -> sibling.quantity > 0.0 && sibling.guid == guid }
        return activeRowsForGuid.size > 1 || activeRowsForGuid.any { it.quantity > 1.0 + QUANTITY_EPSILON }
    }

    private fun updateState(transform: (Map<String, Set<String>>) -> Map<String, Set<String>>) {
        // The state is set before persisting, so observers see the change even when prefs is not
        // yet initialised.
        val next = transform(_state.value)
        _state.value = next
        persist(next)
    }

    private fun persist(map: Map<String, Set<String>>) {
        val p = prefs ?: return
        // The stored key is removed rather than left holding an empty string.
        if (map.isEmpty()) {
            p.edit().remove(KEY_STATE).apply()
            return
        }
        // The encoded form is orderKey, GS, then item keys joined by FS, with RS between orders.
        val encoded = map.entries.joinToString(ENTRY_SEPARATOR) { (orderKeyStr, items) ->
            "$orderKeyStr$KEY_VALUE_SEPARATOR${items.joinToString(ITEM_SEPARATOR)}"
        }
        p.edit().putString(KEY_STATE, encoded).apply()
    }

    private fun loadFromPrefs(): Map<String, Set<String>> {
        val raw = prefs?.getString(KEY_STATE, null) ?: return emptyMap()
        if (raw.isEmpty()) return emptyMap()
        return raw.split(ENTRY_SEPARATOR)
            .asSequence()
            .mapNotNull { entry ->
                val parts = entry.split(KEY_VALUE_SEPARATOR, limit = 2)
                // Entries without a separator or with an empty order key are skipped.
                if (parts.size != 2 || parts[0].isEmpty()) return@mapNotNull null
                val items = parts[1].split(ITEM_SEPARATOR)
                    .filter { it.isNotEmpty() }
                    .toSet()
                parts[0] to items
            }.filter { it.second.isNotEmpty() }
            .toMap()
    }
}
