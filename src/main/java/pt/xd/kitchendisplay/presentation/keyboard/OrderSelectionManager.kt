package pt.xd.kitchendisplay.presentation.keyboard

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.entities.buildStageAwareKey
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Process-wide singleton that tracks which KDS order card is currently selected.
 *
 * The model is a **flat-list grid** with three concepts:
 *
 *  - [visibleOrders] – the active screen's KDS cards in display order,
 *    published via [setVisibleOrders] and reset via [clear].
 *  - [columnCount] – how many cards sit horizontally side-by-side on the
 *    active screen. `1` (default) for a single-column list.
 *  - [keyboardNavigationEnabled] – whether arrow keys actually move the
 *    selection. **Defaults to `false`**.
 *
 * Selection identity is the **stage-aware** [buildStageAwareKey]. When
 * split-cards (`splitCardsMode`) is enabled, the selection additionally
 * tracks [Region] so arrow keys can step through
 * header → body → next order's header → next order's body.
 *
 * If the tracked order drops out of the list, the manager falls back to
 * the same flat-list index (clamped to the new list size).
 */
object OrderSelectionManager {

    private const val TAG = "KdsSelection"

    /** 4-direction navigation for keyboard / D-pad input. */
    enum class Direction { UP, DOWN, LEFT, RIGHT }

    /** The two regions a card exposes when split into header/body. */
    enum class Region { HEADER, BODY }

    private val _selectedKey = MutableStateFlow<String?>(null)
    val selectedKey: StateFlow<String?> = _selectedKey.asStateFlow()

    /** Region of the selection within the active order. */
    private val _selectedRegion = MutableStateFlow(Region.BODY)
    val selectedRegion: StateFlow<Region> = _selectedRegion.asStateFlow()

    @Volatile private var keyboardNavigationEnabled: Boolean = false
    @Volatile private var lastKnownIndex: Int = 0
    @Volatile private var columnCount: Int = 1
    @Volatile private var visibleOrders: List<MobileKitchenOrder> = emptyList()
    @Volatile private var splitCardsMode: Boolean = false

    /** Exposes whether the active screen has opted into keyboard navigation. */
    fun isKeyboardNavigationEnabled(): Boolean = keyboardNavigationEnabled

    /**
     * Turns keyboard navigation on/off for the currently active KDS screen.
     * Disabling clears the selection; enabling seeds one from [visibleOrders].
     */
    fun setKeyboardNavigationEnabled(enabled: Boolean) {
        // Repeating the current value does nothing: no clearing, no reseeding and no log line.
        if (keyboardNavigationEnabled == enabled) return
        keyboardNavigationEnabled = enabled
        if (!enabled) {
            // Tear down any visible highlight.
            _selectedKey.value = null
            _selectedRegion.value = if (splitCardsMode) Region.HEADER else Region.BODY
            lastKnownIndex = 0
        } else {
            // Seed a default selection from the most recently known
            // visible-orders snapshot.
            ensureValidSelection(visibleOrders)
        }
        Log.d(TAG, "setKeyboardNavigationEnabled=$enabled")
    }

    /**
     * Configures the number of cards laid out horizontally by the currently
     * active KDS screen, so vertical (UP/DOWN) movement can step a full row
     * at a time. Values below `1` are raised to `1`.
     */
    fun setColumnCount(count: Int) {
        // A count of 0 or less would make UP and DOWN stay put or reverse, so such values become
        // 1.
        columnCount = count.coerceAtLeast(1)
    }

    fun getColumnCount(): Int = columnCount

    /**
     * Publishes the set of cards laid out by the currently active KDS screen
     * (in display order). Navigation logic walks this list in flat-2D order
     * using [columnCount] as the stride.
     */
    fun setVisibleOrders(orders: List<MobileKitchenOrder>) {
        // Publishing does not touch the selection. A key missing from the new list stays set until
        // ensureValidSelection or move resolves it.
        visibleOrders = orders
        Log.d(TAG, "setVisibleOrders size=${orders.size} columns=$columnCount split=$splitCardsMode")
    }

    fun getVisibleOrders(): List<MobileKitchenOrder> = visibleOrders

    /** Programmatic selection setter. Resets region to BODY unless split mode is on. */
    fun setSelectedKey(key: String?) {
        _selectedKey.value = key
        // In split mode the current region is kept, so a new key inherits header or body from the
        // previous selection.
        if (!splitCardsMode) _selectedRegion.value = Region.BODY
    }

    /**
     * Toggles whether order cards are rendered as two independently-selectable
     * regions (header / body).
     */
    fun setSplitCardsMode(enabled: Boolean) {
        if (splitCardsMode == enabled) return
        splitCardsMode = enabled
        // Entering split mode starts at the header, matching where move initialises. Leaving it
        // returns to BODY, the only region flat mode uses.
        _selectedRegion.value = if (enabled) Region.HEADER else Region.BODY
        Log.d(TAG, "setSplitCardsMode enabled=$enabled region=${_selectedRegion.value}")
    }

    fun isSplitCardsMode(): Boolean = splitCardsMode

    fun clear() {
        _selectedKey.value = null
        _selectedRegion.value = if (splitCardsMode) Region.HEADER else Region.BODY
        visibleOrders = emptyList()
        lastKnownIndex = 0
    }

    /**
     * Keeps the selection valid for [orders]. Clears it when navigation is
     * disabled or [orders] is empty; otherwise, if the tracked key is no
     * longer present, selects the order at the last known index (clamped).
     */
    fun ensureValidSelection(orders: List<MobileKitchenOrder>) {
        if (!keyboardNavigationEnabled) {
            if (_selectedKey.value != null) _selectedKey.value = null
            lastKnownIndex = 0
            return
        }
        if (orders.isEmpty()) {
            _selectedKey.value = null
            _selectedRegion.value = if (splitCardsMode) Region.HEADER else Region.BODY
            lastKnownIndex = 0
            return
        }

        // Fast path: tracked key still in list.
        val currentKey = _selectedKey.value
        val existing = currentKey?.let { key -> orders.indexOfFirst { it.buildStageAwareKey() == key } } ?: -1
        if (existing >= 0) {
            lastKnownIndex = existing
            return
        }

        // Tracked key is gone: stay on the same flat-list slot.
        val idx = lastKnownIndex.coerceIn(0, orders.lastIndex)
        _selectedKey.value = orders[idx].buildStageAwareKey()
        _selectedRegion.value = if (splitCardsMode) Region.HEADER else Region.BODY
        lastKnownIndex = idx
    }

    /** Returns the order whose [buildStageAwareKey] matches the current selection. */
    fun getSelectedOrder(orders: List<MobileKitchenOrder>?): MobileKitchenOrder? {
        if (orders == null) return null
        val key = _selectedKey.value ?: return null
        return orders.firstOrNull { it.buildStageAwareKey() == key }
    }

    /** Convenience overload that resolves against the published [visibleOrders]. */
    fun getSelectedOrder(): MobileKitchenOrder? = getSelectedOrder(visibleOrders)

    /**
     * Moves the selection one slot in [direction] over the published
     * [visibleOrders]. When [splitCardsMode] is active, walks the route
     *   header(N) → body(N) → header(N+1) → body(N+1) → …
     *
     * Returns `true` when the selection actually changed; `false` when at
     * a grid edge (no-op). Logs every move with old -> new index.
     */
    fun move(direction: Direction): Boolean = move(direction, visibleOrders)

    /**
     * Same as [move], but resolves selection against an explicit [orders]
     * list rather than the published [visibleOrders].
     */
    fun move(direction: Direction, orders: List<MobileKitchenOrder>): Boolean {
        if (!keyboardNavigationEnabled) return false
        if (orders.isEmpty()) return false
        val stride = columnCount.coerceAtLeast(1)

        val currentKey = _selectedKey.value
        val currentIndex =
            currentKey?.let { key -> orders.indexOfFirst { it.buildStageAwareKey() == key } } ?: -1

        // A key that matches no order selects the last known slot (clamped) without moving in the
        // given direction, and still returns true.
        if (currentIndex < 0) {
            // No prior selection -> initialise to the first card (header
            // region) in split mode, or the first card (body region) in flat mode.
            val idx = if (currentKey != null) lastKnownIndex.coerceIn(0, orders.lastIndex) else 0
            val first = orders.getOrNull(idx) ?: return false
            _selectedKey.value = first.buildStageAwareKey()
            _selectedRegion.value = if (splitCardsMode) Region.HEADER else Region.BODY
            lastKnownIndex = idx
            Log.d(
                TAG,
                "move dir=$direction: initialised selection to index $idx region=${_selectedRegion.value}"
            )
            return true
        }

        return if (splitCardsMode) {
            moveWithSplit(direction, orders, currentIndex, stride)
        } else {
            moveFlat(direction, orders, currentIndex, stride)
        }
    }

    /** Flat 4-directional grid navigation. */
    private fun moveFlat(
        direction: Direction,
        orders: List<MobileKitchenOrder>,
        currentIndex: Int,
        stride: Int
    ): Boolean {
        val total = orders.size
        val newIndex = computeFlatTargetIndex(currentIndex, direction, total, stride)
        if (newIndex == currentIndex) {
            Log.d(TAG, "moveFlat dir=$direction: kept at index=$currentIndex (edge)")
            return false
        }
        _selectedKey.value = orders[newIndex].buildStageAwareKey()
        // Flat mode always selects the body region.
        _selectedRegion.value = Region.BODY
        lastKnownIndex = newIndex
        Log.d(TAG, "moveFlat dir=$direction: $currentIndex -> $newIndex")
        return true
    }

    /** Flat-mode neighbour index for a single arrow-key press. */
    private fun computeFlatTargetIndex(
        currentIndex: Int,
        direction: Direction,
        total: Int,
        stride: Int
    ): Int = when (direction) {
        // Horizontal moves walk the flat list, so they wrap across rows. With stride 3, RIGHT from
        // index 2 goes to 3, and LEFT from 3 goes back to 2.
        Direction.LEFT  -> if (currentIndex == 0) currentIndex else currentIndex - 1
        Direction.RIGHT -> if (currentIndex + 1 >= total) currentIndex else currentIndex + 1
        // Vertical moves step a whole row and stop at a partial last row. With 7 orders and stride
        // 3, DOWN from 5 stays (8 >= 7) and UP from 5 goes to 2.
        Direction.UP    -> if (currentIndex - stride < 0) currentIndex else currentIndex - stride
        Direction.DOWN  -> if (currentIndex + stride >= total) currentIndex else currentIndex + stride
    }

    /**
     * Split-cards target: the next (orderIndex, region).
     *
     * DOWN/RIGHT from a header go to the same order's body, and from a body
     * to the next order's header. UP/LEFT from a body go to the same order's
     * header, and from a header to the previous order's body. At the grid
     * edges the selection stays where it is.
     */
    private data class SplitTarget(val orderIndex: Int, val region: Region)

    /**
     * total is passed only to DOWN and RIGHT, the directions that can run past the end.
     */
    private fun computeSplitTarget(
        currentIndex: Int,
        currentRegion: Region,
        direction: Direction,
        total: Int,
        stride: Int
    ): SplitTarget = when (direction) {
        Direction.DOWN  -> targetDown(currentIndex, currentRegion, total, stride)
        Direction.UP    -> targetUp(currentIndex, currentRegion, stride)
        Direction.RIGHT -> targetRight(currentIndex, currentRegion, total)
        Direction.LEFT  -> targetLeft(currentIndex, currentRegion)
    }

    /**
     * LEFT and RIGHT step one order at a time, so they pass through every header and body in
     * flat-list order regardless of stride.
     */
    private fun targetLeft(currentIndex: Int, currentRegion: Region): SplitTarget {
        if (currentRegion == Region.BODY) {
            return SplitTarget(currentIndex, Region.HEADER)   // body -> own header
        }
        val leftIdx = currentIndex - 1
        return if (leftIdx < 0) {
            SplitTarget(currentIndex, Region.HEADER)         // edge: clamp
        } else {
            SplitTarget(leftIdx, Region.BODY)                // header -> left's body
        }
    }

    private fun targetRight(currentIndex: Int, currentRegion: Region, total: Int): SplitTarget {
        if (currentRegion == Region.HEADER) {
            return SplitTarget(currentIndex, Region.BODY)     // header -> own body
        }
        val rightIdx = currentIndex + 1
        return if (rightIdx >= total) {
            SplitTarget(currentIndex, Region.BODY)           // edge: clamp
        } else {
            SplitTarget(rightIdx, Region.HEADER)             // body -> right's header
        }
    }

    /**
     * UP from a header lands on the body of the card one row above, so going up visits body before
     * header. With stride 3, header(4) goes to body(1).
     */
    private fun targetUp(currentIndex: Int, currentRegion: Region, stride: Int): SplitTarget {
        if (currentRegion == Region.BODY) {
            return SplitTarget(currentIndex, Region.HEADER)  // body -> own header
        }
        val upIdx = currentIndex - stride
        return if (upIdx < 0) {
            SplitTarget(currentIndex, Region.HEADER)         // edge: clamp
        } else {
            SplitTarget(upIdx, Region.BODY)                  // header -> up's body
        }
    }

    /**
     * DOWN from a body skips a full row to that card's header. With stride 3, body(1) goes to
     * header(4); a row past the end keeps the selection.
     */
    private fun targetDown(currentIndex: Int, currentRegion: Region, total: Int, stride: Int): SplitTarget =
        if (currentRegion == Region.HEADER) {
            SplitTarget(currentIndex, Region.BODY)           // header -> own body
        } else {
            val downIdx = currentIndex + stride
            if (downIdx >= total) {
                SplitTarget(currentIndex, Region.BODY)       // edge: stay on body
            } else {
                SplitTarget(downIdx, Region.HEADER)          // body -> next's header
            }
        }

    private fun moveWithSplit(
        direction: Direction,
        orders: List<MobileKitchenOrder>,
        currentIndex: Int,
        stride: Int
    ): Boolean {
        val total = orders.size
        val currentRegion = _selectedRegion.value
        val target = computeSplitTarget(currentIndex, currentRegion, direction, total, stride)
        // Only a change of index or region counts as a move. An unchanged target publishes nothing
        // and returns false.
        if (target.orderIndex == currentIndex && target.region == currentRegion) {
            Log.d(TAG, "moveSplit dir=$direction: kept at index=$currentIndex region=$currentRegion (edge)")
            return false
        }
        // Key and region are two separate flows written one after the other, so a collector of
        // both can briefly see the new key with the old region.
        _selectedKey.value = orders[target.orderIndex].buildStageAwareKey()
        _selectedRegion.value = target.region
        lastKnownIndex = target.orderIndex
        Log.d(
            TAG,
            "moveSplit dir=$direction: ($currentIndex,$currentRegion) -> (${target.orderIndex},${target.region})"
        )
        return true
    }
}
