/*
 * Reorders kitchen order content lines so each top-level article is followed by its non-complement
 * children, taken recursively, and then by its own complements. Any line not reached that way is
 * appended in input order. normalizeReactivatedContent clones the lines and sorts them by id,
 * reattaches complements whose parentId matches no line through relinkOrphanComplements and
 * resolveComplementParent, and then runs the reorder. Lines are tracked by reference. When
 * deduplication is on, a non-empty guid that has already been emitted suppresses any later line
 * carrying it. samePhysicalOrder treats a parentOrder of 0 on either side as matching anything.
 */
package pt.xd.kitchendisplay.domain.utils

import java.util.Collections
import java.util.IdentityHashMap
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Reordena linhas de conteúdo para que complementos apareçam logo após o artigo pai
 * (com os artigos filhos adicionados recursivamente antes dos complementos).
 */
object ComplementContentOrder {
    fun normalizeReactivatedContent(content: List<MobileKitchenOrderContent>): ArrayList<MobileKitchenOrderContent> {
        if (content.isEmpty()) return arrayListOf()
        // Relinking assigns parentId and parentOrder on these cloned lines. Sorting by id sets the
        // order that the nearest-earlier-article fallback in resolveComplementParent walks.
        val sortedById = content.map { it.clone() }.sortedBy { it.id }.toMutableList()
        relinkOrphanComplements(sortedById)
        return ArrayList(reorderItemsWithComplements(sortedById))
    }

    fun reorderItemsWithComplements(
            content: List<MobileKitchenOrderContent>,
            deduplicateGuids: Boolean = true,
    ): List<MobileKitchenOrderContent> {
        val reordered = mutableListOf<MobileKitchenOrderContent>()
        val processedGuids = mutableSetOf<String>()
        // This is an identity set, so two distinct lines that compare equal are tracked
        // separately; only the exact instance already emitted is skipped.
        val processedLines = Collections.newSetFromMap(IdentityHashMap<MobileKitchenOrderContent, Boolean>())

        // Complements are emitted per parent in ascending id order. A complement whose parentId
        // matches no top-level walk is left for the final sweep.
        val complementsByParent =
                content
                        .filter { isComplementLine(it) }
                        .groupBy { it.parentId }
                        .mapValues { entry -> entry.value.sortedBy { it.id } }

        fun addItemWithChildren(item: MobileKitchenOrderContent) {
            val guid = item.guid?.takeIf { it.isNotEmpty() }
            // The reference check comes first, so a line reached both as a child and as a
            // top-level article is emitted once.
            if (processedLines.contains(item)) return
            if (shouldSkipProcessedGuid(guid, processedGuids, deduplicateGuids)) return

            reordered.add(item)
            processedLines.add(item)
            markGuidProcessed(guid, processedGuids, deduplicateGuids)

            // Artigos filhos (não complementos) do mesmo pedido físico.
            val children =
                    content
                            .filter {
                                val childGuid = it.guid?.takeIf { g -> g.isNotEmpty() }
                                it.parentId == item.id &&
                                        !isComplementLine(it) &&
                                        samePhysicalOrder(it, item) &&
                                        !processedLines.contains(it) &&
                                        !shouldSkipProcessedGuid(childGuid, processedGuids, deduplicateGuids)
                            }
                            .sortedBy { it.id }

            // Children are emitted depth-first, each with its own children and complements, before
            // this item's complements. Example: article 1, child 2 (parent 1), complement 3
            // (parent 1) and complement 4 (parent 2) give 1, 2, 4, 3.
            children.forEach { child -> addItemWithChildren(child) }

            complementsByParent[item.id]?.forEach { line ->
                val childGuid = line.guid?.takeIf { it.isNotEmpty() }
                // A complement whose non-zero parentOrder differs from the parent's is not placed
                // here and falls through to the remainder sweep.
                if (samePhysicalOrder(line, item) &&
                    !processedLines.contains(line) &&
                    !shouldSkipProcessedGuid(childGuid, processedGuids, deduplicateGuids)
                ) {
                    reordered.add(line)
                    processedLines.add(line)
                    markGuidProcessed(childGuid, processedGuids, deduplicateGuids)
                }
            }
        }

        // The walk starts only from non-complement lines with parentId <= 0, taken in input order.
        content.filter { isTopLevelArticle(it) }.forEach { addItemWithChildren(it) }

        // This appends in input order any lines not reachable from a top-level article, such as
        // children whose parent id is absent.
        content
                .filter {
                    val guid = it.guid?.takeIf { g -> g.isNotEmpty() }
                    it !in processedLines && !shouldSkipProcessedGuid(guid, processedGuids, deduplicateGuids)
                }
                .forEach { remaining ->
                    val guid = remaining.guid?.takeIf { it.isNotEmpty() }
                    // The filter ran before any of these lines were added, so this re-check stops
                    // two leftover lines with the same guid from both being added.
                    if (shouldSkipProcessedGuid(guid, processedGuids, deduplicateGuids)) return@forEach
                    reordered.add(remaining)
                    processedLines.add(remaining)
                    markGuidProcessed(guid, processedGuids, deduplicateGuids)
                }

        return reordered
    }

    /**
     * Refaz vínculos pai/complemento quando os IDs já não existem no pedido.
     */
    fun relinkOrphanComplements(content: List<MobileKitchenOrderContent>) {
        val articleIds = content.map { it.id }.toSet()
        content.forEachIndexed { index, line ->
            if (!isComplementLine(line)) return@forEachIndexed
            // A parentId of 0 is treated as no parent, even if some line has id 0.
            val parentExists = line.parentId != 0 && articleIds.contains(line.parentId)
            if (parentExists) return@forEachIndexed
            val parent = resolveComplementParent(line, content, index) ?: return@forEachIndexed
            line.parentId = parent.id
            // An existing non-zero parentOrder is kept; only an unset one is copied from the
            // resolved parent.
            if (line.parentOrder == 0) {
                line.parentOrder = parent.parentOrder
            }
        }
    }

    /**
     * Returns the line with the complement's parentId if one exists, preferring a
     * same-physical-order match. Otherwise it tries parentOrder matched against an article id, and
     * finally the nearest top-level article before complementIndex.
     */
    fun resolveComplementParent(
        complement: MobileKitchenOrderContent,
        content: List<MobileKitchenOrderContent>,
        complementIndex: Int,
    ): MobileKitchenOrderContent? {
        val articleIds = content.map { it.id }.toSet()
        if (complement.parentId != 0 && articleIds.contains(complement.parentId)) {
            return content.firstOrNull {
                it.id == complement.parentId && samePhysicalOrder(complement, it)
            } ?: content.firstOrNull { it.id == complement.parentId }
        }
        content.firstOrNull {
            it.id == complement.parentId &&
                    it.id != 0 &&
                    isTopLevelArticle(it) &&
                    samePhysicalOrder(complement, it)
        }?.let { return it }
        if (complement.parentOrder != 0) {
            content.firstOrNull {
                isTopLevelArticle(it) &&
                        it.parentOrder == complement.parentOrder &&
                        it.id == complement.parentId
            }?.let { return it }
            // Here the complement's parentOrder value is compared against article ids.
            content.firstOrNull {
                isTopLevelArticle(it) && it.id == complement.parentOrder
            }?.let { return it }
        }
        // Negative indices become an empty sublist, giving null. Example: [article id 1,
        // complement id 2] with index 1 returns article 1.
        return content.subList(0, complementIndex.coerceAtLeast(0))
                .lastOrNull { isTopLevelArticle(it) }
    }

    /**
     * Example: parentOrder 0 and 5 match, and 5 and 5 match, but 2 and 5 do not.
     */
    fun samePhysicalOrder(
            child: MobileKitchenOrderContent,
            parent: MobileKitchenOrderContent,
    ): Boolean =
            child.parentOrder == 0 ||
                    parent.parentOrder == 0 ||
                    child.parentOrder == parent.parentOrder

    // Tipos de linha 3 e 8 são complementos.
    fun isComplementLine(line: MobileKitchenOrderContent): Boolean =
            line.itemType == 3 ||
                    line.itemType == 8

    /**
     * Any non-positive parentId, including negatives, counts as having no parent.
     */
    fun isTopLevelArticle(line: MobileKitchenOrderContent): Boolean =
            !isComplementLine(line) && line.parentId <= 0

    private fun shouldSkipProcessedGuid(
            guid: String?,
            processedGuids: Set<String>,
            deduplicateGuids: Boolean,
    ): Boolean = deduplicateGuids && guid != null && processedGuids.contains(guid)

    private fun markGuidProcessed(
            guid: String?,
            processedGuids: MutableSet<String>,
            deduplicateGuids: Boolean,
    ) {
        if (deduplicateGuids && guid != null) {
            processedGuids.add(guid)
        }
    }
}
