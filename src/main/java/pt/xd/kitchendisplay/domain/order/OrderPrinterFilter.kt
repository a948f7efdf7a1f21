package pt.xd.kitchendisplay.domain.order

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Filters order lines against a 20-slot printer whitelist (`allowedPrinters`).
 *
 * Rules:
 * - Empty whitelist (no slot allowed) → every line is excluded.
 * - Null line bitmap (`printers == null`) on a top-level line → retained when every slot
 *   is allowed or the quantity is negative.
 * - Empty bitmap (`booleanArrayOf()`) on a routed item → excluded.
 * - COMPLEMENT / MENU_LINE children are retained when the parent row ([MobileKitchenOrderContent.id])
 *   is retained and the child has no bitmap or passes the whitelist.
 * - Retained lines whose parent was excluded are detached from it (`parentId = 0`).
 */
object OrderPrinterFilter {

    /** Result of [filter]: retained lines and the GUIDs of excluded lines, by reason. */
    data class FilteredContent(
        val retained: List<MobileKitchenOrderContent>,
        val excludedUnknownOrEmptyBitmapGuids: List<String>,
        val excludedNotOnWhitelistGuids: List<String>,
    ) {
        val excludedCount: Int
            get() = excludedUnknownOrEmptyBitmapGuids.size + excludedNotOnWhitelistGuids.size
    }

    class Whitelist(
        val allowedSlots: Set<Int>,
        val acceptsUnroutedLines: Boolean,
    )

    fun whitelistOf(allowedPrinters: List<Boolean>): Whitelist {
        val allowedSlots = allowedPrinterIdsFromWhitelist(allowedPrinters)
        return Whitelist(
            allowedSlots = allowedSlots,
            acceptsUnroutedLines = allowedSlots.size == MAX_PRINTERS,
        )
    }

    /**
     * Allowed printer slot indices 0..19 from a printer whitelist.
     * An empty or fully-off list yields an empty set.
     */
    fun allowedPrinterIdsFromWhitelist(allowedPrinters: List<Boolean>): Set<Int> {
        // Entries beyond index 19 are ignored. A shorter list leaves the missing slots disallowed.
        val slots = minOf(MAX_PRINTERS, allowedPrinters.size)
        if (slots <= 0) return emptySet()
        return buildSet {
            for (i in 0 until slots) {
                if (allowedPrinters[i]) add(i)
            }
        }
    }

    /** Printer slot indices flagged on the line bitmap (empty bitmap → empty). */
    fun itemPrinterSlotIndices(item: MobileKitchenOrderContent): Set<Int> {
        val bitmap = item.printers ?: return emptySet()
        // Flags past index 19 are ignored, so a bitmap set only at index 25 yields an empty set
        // and the line is excluded.
        val maxIdx = minOf(MAX_PRINTERS, bitmap.size)
        if (maxIdx <= 0) return emptySet()
        return buildSet {
            for (i in 0 until maxIdx) {
                if (bitmap[i]) add(i)
            }
        }
    }

    fun isItemAllowed(
        item: MobileKitchenOrderContent,
        whitelist: Whitelist,
    ): Boolean {
        if (whitelist.allowedSlots.isEmpty()) return false
        // Null bitmap is decided here without the top-level or quantity checks that shouldRetain
        // applies.
        if (item.printers == null) return whitelist.acceptsUnroutedLines
        val count = itemPrinterSlotIndices(item)
        if (count.isEmpty()) return false
        return count.any { whitelist.allowedSlots.contains(it) }
    }

    /**
     * Returns true if an order still has ticket lines after KDS printer filtering.
     */
    fun hasVisibleLines(order: MobileKitchenOrder, allowedPrinters: List<Boolean>): Boolean {
        val content = order.content ?: return false
        return filter(content, whitelistOf(allowedPrinters)).retained.isNotEmpty()
    }

    /**
     * Immutable retained lines for KDS display helpers. Does not mutate [MobileKitchenOrder.content].
     */
    fun retainedContentForDisplay(
        content: Iterable<MobileKitchenOrderContent>,
        allowedPrinters: List<Boolean>,
    ): List<MobileKitchenOrderContent> =
        filter(content, whitelistOf(allowedPrinters)).retained

    /**
     * Returns filtered copies of the orders. Orders with no visible lines are omitted entirely.
     */
    fun filterOrdersForDisplay(
        orders: Iterable<MobileKitchenOrder>,
        allowedPrinters: List<Boolean>,
    ): List<MobileKitchenOrder> {
        val whitelist = whitelistOf(allowedPrinters)
        return orders.mapNotNull { order ->
            val raw = order.content ?: return@mapNotNull null
            val retained = filter(raw, whitelist).retained
            if (retained.isEmpty()) return@mapNotNull null
            // Content is set on clones, not on the input order.
            order.clone().apply {
                content = ArrayList(retained.map { it.clone() })
            }
        }
    }

    fun filter(
        content: Iterable<MobileKitchenOrderContent>,
        whitelist: Whitelist,
    ): FilteredContent {
        val list = content.toList()
        val retained = ArrayList<MobileKitchenOrderContent>(list.size)
        val excludedUnknownOrEmptyBitmapGuids = ArrayList<String>()
        val excludedNotOnWhitelistGuids = ArrayList<String>()
        // Parent ids are resolved for the whole list before the main loop, so each line's decision
        // does not depend on where its parent sits.
        val retainedIds = retainedIdsFor(list, whitelist)

        for (item in list) {
            // A null or blank guid is recorded as an empty string, so excludedCount still counts
            // the line.
            val lineId = item.guid?.trim()?.takeIf { it.isNotEmpty() } ?: ""

            // An empty whitelist counts every line, including unrouted ones, as not on the
            // whitelist.
            if (whitelist.allowedSlots.isEmpty()) {
                excludedNotOnWhitelistGuids.add(lineId)
                continue
            }

            if (shouldRetain(item, whitelist, retainedIds)) {
                retained.add(withoutOrphanParent(item, retainedIds))
                continue
            }

            when {
                item.printers == null -> excludedUnknownOrEmptyBitmapGuids.add(lineId)
                hasOrphanComplementParent(item, retainedIds) -> excludedNotOnWhitelistGuids.add(lineId)
                itemPrinterSlotIndices(item).isEmpty() -> excludedUnknownOrEmptyBitmapGuids.add(lineId)
                else -> excludedNotOnWhitelistGuids.add(lineId)
            }
        }

        return FilteredContent(retained, excludedUnknownOrEmptyBitmapGuids, excludedNotOnWhitelistGuids)
    }

    /**
     * Mutates [MobileKitchenOrder.content] in place (legacy call sites).
     * Prefer [retainedContentForDisplay] or [filterOrdersForDisplay] for KDS UI.
     */
    @Deprecated(
        "Mutates order content in repository; use retainedContentForDisplay for KDS views",
    )
    fun filterOrderContentInPlace(order: MobileKitchenOrder, allowedPrinters: List<Boolean>): Boolean =
        retainVisibleContentForLegacyInPlace(order, allowedPrinters)

    /**
     * Orders with status 1 are kept untouched; the others are filtered in place and
     * dropped when they have no content or no remaining lines.
     */
    fun filterReceivedOrdersInPlace(
        orders: List<MobileKitchenOrder>,
        allowedPrinters: List<Boolean>,
    ): List<MobileKitchenOrder> {
        // Status 1 orders pass unfiltered, even with null content. Other orders with null content
        // are dropped.
        return orders.filter { order ->
            order.status == 1 ||
                (order.content != null && retainVisibleContentForLegacyInPlace(order, allowedPrinters))
        }
    }

    private fun retainVisibleContentForLegacyInPlace(
        order: MobileKitchenOrder,
        allowedPrinters: List<Boolean>,
    ): Boolean {
        val filtered = retainedContentForDisplay(order.content ?: emptyList(), allowedPrinters)
        // The order's content is replaced with a new list holding the retained lines.
        order.content = ArrayList(filtered)
        return filtered.isNotEmpty()
    }

    /** Ids of retained lines, repeated until stable so children of retained parents are included. */
    private fun retainedIdsFor(
        items: List<MobileKitchenOrderContent>,
        whitelist: Whitelist,
    ): Set<Int> {
        val retainedIds = mutableSetOf<Int>()
        var changed: Boolean
        // A child may come before its parent in the list, so one pass can miss it. The loop
        // repeats until a pass adds no id, which takes at most one pass per line plus one.
        do {
            changed = false
            for (item in items) {
                // Lines with id 0 can still be retained but never count as parents.
                if (item.id == 0 || retainedIds.contains(item.id)) continue
                if (shouldRetain(item, whitelist, retainedIds)) {
                    retainedIds.add(item.id)
                    changed = true
                }
            }
        } while (changed)
        return retainedIds
    }

    private fun shouldRetain(
        item: MobileKitchenOrderContent,
        whitelist: Whitelist,
        retainedIds: Set<Int>,
    ): Boolean {
        if (whitelist.allowedSlots.isEmpty()) return false
        // A complement or menu line with no bitmap follows its parent's decision. With a bitmap,
        // it must also pass the whitelist.
        if (item.isComplementLine && !item.isTopLevelLine) {
            return retainedIds.contains(item.parentId) &&
                (item.printers == null || isItemAllowed(item, whitelist))
        }
        if (item.printers == null) {
            // Unrouted top-level lines need a full whitelist, but a negative quantity keeps them
            // under a partial one too.
            return item.isTopLevelLine &&
                (whitelist.acceptsUnroutedLines || item.quantity < 0)
        }
        return isItemAllowed(item, whitelist)
    }

    private fun withoutOrphanParent(
        item: MobileKitchenOrderContent,
        retainedIds: Set<Int>,
    ): MobileKitchenOrderContent =
        if (item.isTopLevelLine || retainedIds.contains(item.parentId)) {
            item
        } else {
            // parentId is cleared on a clone, leaving the input line's parent link as it was.
            item.clone().apply { parentId = 0 }
        }

    private fun hasOrphanComplementParent(
        item: MobileKitchenOrderContent,
        retainedIds: Set<Int>,
    ): Boolean =
        !item.isTopLevelLine && !retainedIds.contains(item.parentId) &&
            item.isComplementLine

    private val MobileKitchenOrderContent.isTopLevelLine: Boolean
        get() = parentId == 0 || parentId <= 0

    private val MobileKitchenOrderContent.isComplementLine: Boolean
        get() = itemType == TYPE_COMPLEMENT || itemType == TYPE_MENU_LINE

    private const val MAX_PRINTERS = 20
    private const val TYPE_COMPLEMENT = 3
    private const val TYPE_MENU_LINE = 8
}
