/*
 * Strips finished items, and every item nested under them through parentId, from kitchen orders
 * before they are replayed. An item counts as finished when its timeFinished is positive or the
 * caller's local-completion check says so, unless a protection check exempts it. shouldFilter
 * first decides whether any work is needed. withoutFinishedSubtrees then drops the items, either
 * into a cloned order or by rewriting the order's own content list.
 */
package pt.xd.kitchendisplay.domain.utils

import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

object SourceFinishedContentFilter {

    fun copyWithoutFinishedContent(
        order: MobileKitchenOrder,
        isLocallyCompleted: (MobileKitchenOrderContent) -> Boolean = { false }
    ): MobileKitchenOrder? {
        // No protection check applies here, so every source-finished or locally completed item is
        // dropped.
        val isProtectedContent: (MobileKitchenOrderContent) -> Boolean = { false }
        // When nothing needs filtering, the same order instance comes back, not a copy.
        if (!shouldFilter(order, isLocallyCompleted, isProtectedContent)) return order

        val allContent = order.content.orEmpty()
        val filteredContent = withoutFinishedSubtrees(allContent, isLocallyCompleted, isProtectedContent)
        // Null means every item was finished, so nothing is left to send.
        if (filteredContent.isEmpty()) return null

        return order.clone().apply { content = ArrayList(filteredContent.map { it.clone() }) }
    }

    fun removeFinishedContentInPlace(
        order: MobileKitchenOrder,
        isLocallyCompleted: (MobileKitchenOrderContent) -> Boolean = { false },
        isProtectedContent: (MobileKitchenOrderContent) -> Boolean = { false }
    ): Boolean {
        if (!shouldFilter(order, isLocallyCompleted, isProtectedContent)) return false

        val mutableContent = order.content ?: return false
        val remainingContent = withoutFinishedSubtrees(mutableContent, isLocallyCompleted, isProtectedContent)
        mutableContent.clear()
        mutableContent.addAll(remainingContent)
        // True only when filtering emptied the list; an order left untouched reports false.
        return mutableContent.isEmpty()
    }

    fun isSourceFinished(content: MobileKitchenOrderContent): Boolean = content.timeFinished > 0

    fun completionIdentifiers(content: MobileKitchenOrderContent): List<String> {
        return listOfNotNull(
            content.guid?.takeIf { it.isNotEmpty() },
            content.trackingId.takeIf { it.isNotEmpty() }
        )
    }

    private fun shouldFilter(
        order: MobileKitchenOrder,
        isLocallyCompleted: (MobileKitchenOrderContent) -> Boolean,
        isProtectedContent: (MobileKitchenOrderContent) -> Boolean
    ): Boolean {
        val content = order.content ?: return false
        if (content.isEmpty()) return false
        // Orders with status 1, cancellations and item-restore updates pass through unfiltered.
        if (order.status == 1) return false
        if (order.isCancellationOrder()) return false
        if (OrderReactivationSync.isItemRestoreUpdate(order)) return false
        return content.any { isFinishedForReplay(it, isLocallyCompleted, isProtectedContent) }
    }

    private fun withoutFinishedSubtrees(
        content: List<MobileKitchenOrderContent>,
        isLocallyCompleted: (MobileKitchenOrderContent) -> Boolean,
        isProtectedContent: (MobileKitchenOrderContent) -> Boolean
    ): List<MobileKitchenOrderContent> {
        // Only finished items with a non-zero id seed removal, because id 0 is treated as absent,
        // both here and as a parentId.
        val rootIds = content
            .filter { isFinishedForReplay(it, isLocallyCompleted, isProtectedContent) && it.id != 0 }
            .mapTo(mutableSetOf()) { it.id }
        val removedIds = mutableSetOf<Int>()

        // Recolhe todos os descendentes (via parentId) dos itens finalizados
        var changed: Boolean
        // The loop repeats until a pass adds nothing, because a child can come before its parent
        // in the list. For example, if item 1 is finished, item 3 sits under item 2 and item 2
        // under item 1, listed as 3 then 2, the first pass removes 2 and the second removes 3.
        do {
            changed = false
            content.forEach { node ->
                if (node.id == 0 || node.id in removedIds) return@forEach
                if (node.parentId != 0 && (node.parentId in rootIds || node.parentId in removedIds)) {
                    removedIds.add(node.id)
                    changed = true
                }
            }
        } while (changed)

        return content.filter { !isFinishedForReplay(it, isLocallyCompleted, isProtectedContent) && it.id !in removedIds }
    }

    private fun isFinishedForReplay(
        content: MobileKitchenOrderContent,
        isLocallyCompleted: (MobileKitchenOrderContent) -> Boolean,
        isProtectedContent: (MobileKitchenOrderContent) -> Boolean
    ): Boolean {
        // Protection overrides both finished checks.
        if (isProtectedContent(content)) return false
        return isSourceFinished(content) || isLocallyCompleted(content)
    }
}
