/*
 * Builds the kitchen display cards for the standard view by merging split order fragments, keeping
 * cancellations, and in the step-behavior path fragments with status 2, as cards of their own.
 * Every merge returns MergedCard values that pair the drawn card with the source fragments it came
 * from. The drawn card is a clone of one fragment whose content comes from deepCopyContent and
 * then absorbs the other fragments' lines through OrderContentMatcher.mergeQuantities. Lines from
 * fragments of another orderId yield item keys, which later let grouping keep those lines apart
 * from the original lines. Other helpers map a drawn card back to its fragments and collect the
 * active GUIDs of an order.
 */
package pt.xd.kitchendisplay.presentation.utils

import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.groupSimilar
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Helpers for merging split order fragments into standard view cards.
 */
internal object StandardViewOrderMerge {

    /**
     * Merges the regular fragments of a group into one card, ordered by time received and order id.
     * Cancellations stay as separate cards.
     */
    fun mergeOrdersByTableForStandardView(
        group: List<MobileKitchenOrder>
    ): List<MergedCard> {
        // An empty group throws IllegalArgumentException, so callers must pass at least one
        // fragment.
        require(group.isNotEmpty())

        // partition keeps input order in both lists, so cancellation cards follow the order they
        // had in the group.
        val (cancellations, regular) = group.partition { it.isCancellationOrder() }

        val cancellationCards = cancellations.map { order ->
            MergedCard(order.clone().apply { content = order.content?.deepCopyContent() }, listOf(order))
        }

        if (regular.isEmpty()) {
            return cancellationCards
        }
        // A single regular fragment needs no sorting or ownership tracking; its card comes first
        // and the cancellation cards follow.
        if (regular.size == 1) {
            val order = regular.first()
            return listOf(
                MergedCard(
                    order.clone().apply { content = order.content?.deepCopyContent() },
                    listOf(order)
                )
            ) + cancellationCards
        }

        // The sort is stable, so fragments with equal timeReceived and orderId keep their input
        // order. For example, fragments (t=5, id 9) and (t=3, id 12) sort with id 12 first, which
        // makes 12 the biz order.
        val sortedFragments = regular.sortedWith(
            compareBy<MobileKitchenOrder> { it.timeReceived }.thenBy { it.orderId }
        )
        // Fragments whose orderId differs from this one count as table additions.
        val bizOrderId = sortedFragments.first().orderId
        val mergedContent = sortedFragments.first().content?.deepCopyContent() ?: ArrayList()

        // Track which order each merged line came from so lines only merge with lines of the same order.
        val lineOrderIds = MutableList(mergedContent.size) { bizOrderId }
        // Collects keys from tableAdditionItemKeys for every line of every table-addition
        // fragment, even lines that later merge into an existing line.
        val newItemKeys = mutableSetOf<String>()

        // The first fragment is skipped because its content already seeds mergedContent.
        for (fragment in sortedFragments.drop(1)) {
            val isTableAddition = fragment.orderId != bizOrderId
            if (isTableAddition) {
                fragment.content.orEmpty().forEach { line ->
                    newItemKeys.addAll(tableAdditionItemKeys(line))
                }
            }
            fragment.content?.forEach { line ->
                val existing = findMatchingContentOwnedBy(mergedContent, lineOrderIds, fragment.orderId, line)
                // The match is limited to lines with the same orderId and a compatible quantity
                // sign, so a table addition never folds into a line of the original order.
                if (existing != null) {
                    OrderContentMatcher.mergeQuantities(existing, line)
                } else {
                    // The line and its owner id are appended together, which keeps lineOrderIds
                    // index-aligned with mergedContent; findMatchingContentOwnedBy reads both
                    // lists by the same index.
                    mergedContent.add(line.deepCopy())
                    lineOrderIds.add(fragment.orderId)
                }
            }
        }

        // The card is a clone of the earliest fragment, and its sources are all regular fragments
        // in sorted order.
        return listOf(
            MergedCard(
                sortedFragments.first().clone().apply { content = mergedContent },
                sortedFragments,
                newItemKeys
            )
        ) + cancellationCards
    }

    /**
     * Looks for a match in three tiers: equal guid, then equal trackingId, then equal non-zero id
     * together with itemKeyId. Each tier accepts only lines owned by ownerOrderId that pass
     * canMergeQuantities, and the first hit wins. A guid is compared whole, so "a;b" does not
     * match "a".
     */
    private fun findMatchingContentOwnedBy(
        content: List<MobileKitchenOrderContent>,
        lineOrderIds: List<Int>,
        ownerOrderId: Int,
        targetContent: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        // The return inside the inline let exits the whole function, so a guid match skips the
        // later tiers.
        targetContent.guid?.takeIf { it.isNotEmpty() }?.let { targetGuid ->
            content.indices.firstOrNull { i ->
                lineOrderIds[i] == ownerOrderId &&
                    content[i].guid == targetGuid && canMergeQuantities(content[i], targetContent)
            }?.let { return content[it] }
        }
        targetContent.trackingId.takeIf { it.isNotEmpty() }?.let { targetTrackingId ->
            content.indices.firstOrNull { i ->
                lineOrderIds[i] == ownerOrderId &&
                    content[i].trackingId == targetTrackingId && canMergeQuantities(content[i], targetContent)
            }?.let { return content[it] }
        }
        val targetItemKeyId = targetContent.itemKeyId?.takeIf { it.isNotEmpty() }
        val targetId = targetContent.id
        // An id of 0 or a null or empty itemKeyId disables the last tier, so such a line never
        // matches there and is appended instead.
        return if (targetId != 0 && targetItemKeyId != null) {
            content.indices.firstOrNull { i ->
                lineOrderIds[i] == ownerOrderId &&
                    content[i].id == targetId && content[i].itemKeyId == targetItemKeyId &&
                    canMergeQuantities(content[i], targetContent)
            }?.let { content[it] }
        } else null
    }

    /**
     * A guid of "a; b;" gives {"guid:a", "guid:b"}. With no guid parts and id 12, a null itemKeyId
     * and parentOrder 3, the result is {"item:12::3"}. An id of 0 gives an empty set, and such a
     * line can never be marked as an addition.
     */
    fun tableAdditionItemKeys(line: MobileKitchenOrderContent): Set<String> {
        val guidKeys = line.guid?.split(';')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.map { "guid:$it" }
            .orEmpty()
        if (guidKeys.isNotEmpty()) return guidKeys.toSet()
        return if (line.id != 0) {
            setOf("item:${line.id}:${line.itemKeyId.orEmpty()}:${line.parentOrder}")
        } else emptySet()
    }

    /** Non-empty GUIDs of all positive-quantity lines in [orders]. */
    fun activePositiveGuidSet(orders: Iterable<MobileKitchenOrder>): Set<String> {
        // Lines with zero or negative quantity are dropped, and so are lines with a null or empty
        // guid. A guid made of several parts is kept as one whole string.
        return orders.flatMap { it.content.orEmpty() }
            .filter { it.quantity > 0.0 }
            .mapNotNull { line -> line.guid?.takeIf { it.isNotEmpty() } }
            .toSet()
    }

    /** All positive active GUIDs on other-table fragments of the biz order (not the submitted table). */
    fun activePositiveGuidsOnOtherTables(
        orderId: Int,
        completingTableNumber: Int,
        receivedOrders: Iterable<MobileKitchenOrder>?
    ): Set<String> {
        // Fragments of the completing table and fragments with status 2 are left out; a null
        // receivedOrders gives an empty set.
        return activePositiveGuidSet(
            (receivedOrders ?: emptyList())
                .filter { it.orderId == orderId && it.tableNumber != completingTableNumber && it.status != 2 }
        )
    }

    /**
     * All positive active GUIDs for the biz order across every table fragment/source.
     */
    fun activePositiveGuidsForOrder(
        orderId: Int,
        receivedOrders: Iterable<MobileKitchenOrder>?
    ): Set<String> {
        // Same as activePositiveGuidsOnOtherTables, but across every table.
        return activePositiveGuidSet(
            (receivedOrders ?: emptyList())
                .filter { it.orderId == orderId && it.status != 2 }
        )
    }

    /** Copy of the first fragment holding the union of all fragments' content, for dialogs. */
    fun unionForDialog(fragments: List<MobileKitchenOrder>): MobileKitchenOrder {
        // first() throws on an empty list. Lines are only concatenated, so duplicate lines across
        // fragments are all kept.
        val template = fragments.first().clone()
        val content = fragments.flatMap { it.content.orEmpty() }
        template.content = ArrayList(content.map { it.deepCopy() })
        return template
    }

    /** Fragments a merged card represents. */
    fun fragmentsRepresentedBy(
        card: MobileKitchenOrder,
        mergedCards: List<MergedCard>
    ): List<MobileKitchenOrder> {
        // Returns the sources of the first merged card that matches, or an empty list when none
        // does.
        val source = mergedCards.firstOrNull { isDrawnFormOf(card, it.card) } ?: return emptyList()
        return source.sources
    }

    private fun isDrawnFormOf(drawn: MobileKitchenOrder, merged: MobileKitchenOrder): Boolean {
        // All five header fields must be equal before any content is compared.
        if (drawn.orderId != merged.orderId || drawn.tableNumber != merged.tableNumber ||
            drawn.sourceTable != merged.sourceTable || drawn.status != merged.status ||
            drawn.kdProductionStageId != merged.kdProductionStageId
        ) return false
        // A drawn card with no guid parts never matches, so fragmentsRepresentedBy returns an
        // empty list for it.
        val drawnParts = drawn.content.orEmpty().flatMap { OrderCompletionRules.guidPartsOf(it) }.toSet()
        if (drawnParts.isEmpty()) return false
        // This is a containment test, so a drawn card that shows only some of the merged lines
        // still matches.
        return merged.content.extractGuids().containsAll(drawnParts)
    }

    fun groupSimilarBySubmissionBoundary(
        content: ArrayList<MobileKitchenOrderContent>,
        isTableAddition: (MobileKitchenOrderContent) -> Boolean
    ) {
        // Each side is filtered into its own list before grouping, so groupSimilar can never
        // combine an original line with an addition line.
        val originals = ArrayList(content.filter { !isTableAddition(it) })
        originals.groupSimilar()
        val additions = ArrayList(content.filter { isTableAddition(it) })
        additions.groupSimilar()
        content.clear()
        // Original lines always come before addition lines in the rebuilt content.
        content.addAll(originals)
        content.addAll(additions)
    }

    fun groupSimilarPreservingTableAdditions(
        content: ArrayList<MobileKitchenOrderContent>,
        newItemKeys: Set<String>
    ) {
        // With no addition keys there is no boundary to keep, so the whole list is grouped at
        // once.
        if (newItemKeys.isEmpty()) {
            content.groupSimilar()
            return
        }
        groupSimilarBySubmissionBoundary(content) { isTableAdditionLine(it, newItemKeys) }
    }

    /**
     * card is what is drawn, sources are the fragments it was built from, and newItemKeys is
     * non-empty only for table merges with additions.
     */
    data class MergedCard(
        val card: MobileKitchenOrder,
        val sources: List<MobileKitchenOrder>,
        val newItemKeys: Set<String> = emptySet()
    )

    /**
     * Merges regular fragments, ordered by production step, into one card; cancellations stay separate.
     */
    fun mergeSplitOrdersForStandardViewWithoutStepBehavior(
        group: List<MobileKitchenOrder>,
        steps: List<ProductionStep>
    ): List<MobileKitchenOrder> {
        return mergeWithoutStepBehaviorWithProvenance(group, steps).map { it.card }
    }

    fun mergeWithoutStepBehaviorWithProvenance(
        group: List<MobileKitchenOrder>,
        steps: List<ProductionStep>
    ): List<MergedCard> {
        require(group.isNotEmpty())

        val (cancellations, regular) = group.partition { it.isCancellationOrder() }
        val result = cancellations.map {
            MergedCard(it.clone().apply { content = it.content?.deepCopyContent() }, listOf(it))
        }
        if (regular.isEmpty()) return result
        if (regular.size == 1) {
            val order = regular.first()
            return listOf(
                MergedCard(
                    order.clone().apply { content = order.content?.deepCopyContent() },
                    listOf(order)
                )
            ) + result
        }

        // Fragments with no production step sort last through Int.MAX_VALUE. The sort is stable,
        // so fragments with the same step keep their input order.
        val orderedRegular = regular.sortedBy { fragment ->
            ProductionStep
                .getStepForOrderOrNull(fragment, steps)?.order ?: Int.MAX_VALUE
        }

        val template = orderedRegular.first().clone()
        val mergedContent = orderedRegular.first().content?.deepCopyContent() ?: ArrayList()
        template.content = mergedContent

        // Unlike the table merge, matching here ignores which orderId owns a line, so lines from
        // different fragments can merge with each other.
        orderedRegular.drop(1).forEach { order ->
            mergeContentInto(template, order)
        }

        return listOf(MergedCard(template, orderedRegular)) + result
    }

    /**
     * Merges fragments sharing order, table, source table and stage into one card each.
     */
    fun mergeSplitOrdersForStandardViewWithStepBehavior(
        orders: List<MobileKitchenOrder>
    ): List<MobileKitchenOrder> {
        return mergeWithStepBehaviorWithProvenance(orders).map { it.card }
    }

    fun mergeWithStepBehaviorWithProvenance(
        orders: List<MobileKitchenOrder>
    ): List<MergedCard> {
        if (orders.isEmpty()) return emptyList()

        // mergedMap maps a group key to an index that is shared by mergedOrders and mergedSources,
        // so those two lists must always grow together.
        val mergedMap = mutableMapOf<String, Int>()
        val mergedOrders = mutableListOf<MobileKitchenOrder>()
        val mergedSources = mutableListOf<MutableList<MobileKitchenOrder>>()

        orders.forEach { order ->
            if (order.status == 2) {
                mergedOrders.add(order.clone().apply { content = order.content?.deepCopyContent() })
                mergedSources.add(mutableListOf(order))
                return@forEach
            }
            if (order.isCancellationOrder()) {
                mergedOrders.add(order.clone().apply { content = order.content?.deepCopyContent() })
                mergedSources.add(mutableListOf(order))
                return@forEach
            }

            // For orderId 7, table 4, sourceTable 2 and stage 0 the key is "7_4_2_0". Cards appear
            // in the order in which each key was first seen.
            val groupKey = "${order.orderId}_${order.tableNumber}_${order.sourceTable}_${stageGroupKey(order)}"
            val existingIdx = mergedMap[groupKey]
            if (existingIdx == null) {
                mergedMap[groupKey] = mergedOrders.size
                // A null content becomes an empty list, so later fragments of the same key have a
                // list to merge into.
                mergedOrders.add(order.clone().apply { content = order.content?.deepCopyContent() ?: ArrayList() })
                mergedSources.add(mutableListOf(order))
            } else {
                mergeContentInto(mergedOrders[existingIdx], order)
                // The source is recorded even when every one of its lines merged into existing
                // lines.
                mergedSources[existingIdx].add(order)
            }
        }

        return mergedOrders.mapIndexed { index, card ->
            MergedCard(card, mergedSources[index])
        }
    }

    /**
     * Each incoming line either adds its quantity to a matching target line or is appended as a
     * deepCopy, so the source's own lines are never added directly.
     */
    private fun mergeContentInto(target: MobileKitchenOrder, source: MobileKitchenOrder) {
        source.content?.forEach { newItem ->
            val existing = findMatchingContent(target, newItem)
            if (existing != null) {
                OrderContentMatcher.mergeQuantities(existing, newItem)
            } else {
                // The target is given a list when it has none, so that lines can be appended to
                // it.
                if (target.content == null) {
                    target.content = ArrayList()
                }
                target.content!!.add(newItem.deepCopy())
            }
        }
    }

    private fun findMatchingContent(
        order: MobileKitchenOrder,
        targetContent: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        val list = order.content.orEmpty()
        return findMatchingContentIn(list, targetContent)
    }

    /**
     * True when any of [line]'s item keys is among [newItemKeys].
     */
    fun isTableAdditionLine(line: MobileKitchenOrderContent, newItemKeys: Set<String>): Boolean {
        // An empty key set returns false right away, so keys are not built for each line in that
        // case.
        if (newItemKeys.isEmpty()) return false
        return tableAdditionItemKeys(line).any { it in newItemKeys }
    }

    /**
     * Uses the same three tiers as findMatchingContentOwnedBy, but searches the whole list
     * regardless of owner.
     */
    private fun findMatchingContentIn(
        content: List<MobileKitchenOrderContent>,
        targetContent: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        targetContent.guid?.takeIf { it.isNotEmpty() }?.let { targetGuid ->
            content.find { it.guid == targetGuid && canMergeQuantities(it, targetContent) }
                ?.let { return it }
        }
        targetContent.trackingId.takeIf { it.isNotEmpty() }?.let { targetTrackingId ->
            content.find { it.trackingId == targetTrackingId && canMergeQuantities(it, targetContent) }
                ?.let { return it }
        }
        val targetItemKeyId = targetContent.itemKeyId?.takeIf { it.isNotEmpty() }
        val targetId = targetContent.id
        return if (targetId != 0 && targetItemKeyId != null) {
            content.find { it.id == targetId && it.itemKeyId == targetItemKeyId && canMergeQuantities(it, targetContent) }
        } else null
    }

    // Lines merge unless their quantities have opposite signs; a zero quantity merges with anything.
    private fun canMergeQuantities(existing: MobileKitchenOrderContent, incoming: MobileKitchenOrderContent): Boolean =
        existing.quantity == 0.0 || incoming.quantity == 0.0 ||
            kotlin.math.sign(existing.quantity) == kotlin.math.sign(incoming.quantity)

    /**
     * Uses kdProductionStageId when it is non-zero; otherwise it falls back to the value from
     * getProductionStep, or to 0 when that is null. For example, stage 0 and step 3 give 3.
     */
    private fun stageGroupKey(order: MobileKitchenOrder): Int {
        if (order.kdProductionStageId != 0) return order.kdProductionStageId
        val step = order.getProductionStep()
        return if (step != null && step != 0) step else 0
    }
}
