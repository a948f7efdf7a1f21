package pt.xd.kitchendisplay.data.repository

import javax.inject.Singleton
import kotlin.math.abs
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

// Helpers that compare, merge and subtract stage snapshots of kitchen orders and their
// content lines.
@Singleton
class OrdersRepository : IOrdersRepository {

    /**
     * True only for a confirmed transfer or split whose quantities are strictly contained in the
     * summed content of at least two non-status-1 candidates sharing a stage guid with it.
     */
    private fun isAggregateSourceSnapshotAlreadyCovered(
        candidates: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingContent: List<MobileKitchenOrderContent>
    ): Boolean {
        if (incomingOrder.eventTypeId != MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value) {
            return false
        }

        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        if (incomingQuantities.isEmpty()) return false

        val matchingCandidates = candidates.filter { candidate ->
            candidate.status != 1 &&
                candidate.content.stageGuidSet().intersect(incomingQuantities.keys).isNotEmpty()
        }
        if (matchingCandidates.size < 2) return false

        val snapshotQuantities = matchingCandidates
            .flatMap { it.content ?: emptyList() }
            .stageQuantitiesByGuid()

        // Coverage must hold one way only. Candidates totalling {g1:3, g2:1} cover an incoming
        // {g1:2}, but not an incoming {g1:3, g2:1}, which covers them back.
        return snapshotQuantities.containsAllStageQuantities(incomingQuantities) &&
            !incomingQuantities.containsAllStageQuantities(snapshotQuantities)
    }

    /**
     * Null means the update was not handled: no partial order, the partial holds less than the
     * incoming quantities, or its content differs and it already has a positive sequence id.
     */
    private fun applyAlreadyMaterializedStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder?,
        incomingOrder: MobileKitchenOrder
    ): List<MobileKitchenOrder>? {
        val target = existingPartial ?: return null
        val incomingContent = incomingOrder.content.orEmpty()
        if (!hasEnoughStageContentQuantities(target.content, incomingContent)) return null
        val sourceMatchesIncoming = hasSameStageContentQuantities(containingOrder.content, incomingContent)
        val targetMatchesIncoming = hasSameStageContentQuantities(target.content, incomingContent)

        return when {
            targetMatchesIncoming -> {
                // A newer target is kept as is, so an older update cannot overwrite it.
                val updatedTarget = if (target.isNewerThan(incomingOrder)) {
                    target
                } else {
                    target.withStageMetadataFrom(incomingOrder)
                }
                replaceMaterializedStageUpdate(
                    currentOrders = currentOrders,
                    containingOrder = containingOrder,
                    existingPartial = target,
                    updatedPartial = updatedTarget,
                    removeSource = sourceMatchesIncoming
                )
            }

            target.eventSequenceId > 0 -> null

            else -> currentOrders.map { it }
        }
    }

    private fun replaceMaterializedStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder,
        updatedPartial: MobileKitchenOrder,
        removeSource: Boolean
    ): List<MobileKitchenOrder> {
        val next = mutableListOf<MobileKitchenOrder>()

        for (order in currentOrders) {
            // Matching uses equals, not identity. If one order equals both, the containing-order
            // branch wins.
            val replacement: MobileKitchenOrder? = when (order) {
                // The source is dropped only when its content equals the incoming content too.
                containingOrder -> if (removeSource) null else order
                existingPartial -> updatedPartial
                else -> order
            }
            if (replacement != null) {
                next += replacement
            }
        }

        return next
    }

    private fun mergeStageFragments(
        currentOrders: List<MobileKitchenOrder>,
        fragments: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): List<MobileKitchenOrder> {
        // Throws on an empty fragment list.
        val firstFragment = fragments.first()
        val merged = firstFragment.clone().apply {
            content = ArrayList((incomingOrder.content.orEmpty()).map { it.clone() })
            kdProductionStageId = incomingStageId
            kdProductionAreaId = incomingOrder.kdProductionAreaId
            status = incomingOrder.status
            // A non-positive incoming sequence id keeps the existing one.
            if (incomingOrder.eventSequenceId > 0) {
                eventSequenceId = incomingOrder.eventSequenceId
            }
            setProductionStep(incomingStageId)
        }

        val next = mutableListOf<MobileKitchenOrder>()
        var inserted = false

        // The merged order takes the place of the first fragment; the other fragments are dropped.
        for (order in currentOrders) {
            // Fragments are matched by identity. If no fragment is in currentOrders, the merged
            // order is never added.
            if (fragments.any { it === order }) {
                if (!inserted) {
                    next += merged
                    inserted = true
                }
            } else {
                next += order
            }
        }

        return next
    }

    private fun MobileKitchenOrder.withStageMetadataFrom(
        incomingOrder: MobileKitchenOrder
    ): MobileKitchenOrder =
        clone().apply {
            kdProductionStageId = incomingOrder.kdProductionStageId
            kdProductionAreaId = incomingOrder.kdProductionAreaId
            status = incomingOrder.status
            setProductionStep(incomingOrder.kdProductionStageId)
            if (incomingOrder.eventSequenceId > 0) {
                eventSequenceId = incomingOrder.eventSequenceId
            }
            eventGroupId = incomingOrder.eventGroupId
        }

    private fun buildStagePartialOrder(
        existingPartial: MobileKitchenOrder?,
        incomingOrder: MobileKitchenOrder
    ): MobileKitchenOrder {
        val order = existingPartial?.clone() ?: incomingOrder.clone()
        val lines = existingPartial?.content?.map { it.clone() }?.toMutableList()
            ?: mutableListOf()

        // Incoming lines are added on top of the matching lines already in the partial order.
        for (incomingLine in incomingOrder.content.orEmpty()) {
            val match = findMatchingStageSnapshotLine(lines, incomingLine)
            if (match != null) {
                // Quantities accumulate: an existing 2 plus an incoming 1 gives 3. Only the first
                // matching line receives the addition.
                match.quantity = match.quantity + incomingLine.quantity
                match.status = incomingLine.status
            } else {
                lines += incomingLine.clone()
            }
        }

        // The partial order is reset to status 0 and no source table, whatever the cloned order
        // carried.
        order.status = 0
        order.sourceTable = 0
        order.kdProductionStageId = incomingOrder.kdProductionStageId
        order.kdProductionAreaId = incomingOrder.kdProductionAreaId
        order.setProductionStep(incomingOrder.kdProductionStageId)
        if (incomingOrder.eventSequenceId > 0) {
            order.eventSequenceId = incomingOrder.eventSequenceId
        }
        order.content = ArrayList(lines.map { it.clone() })
        return order
    }

    private fun findMatchingStageSnapshotLine(
        lines: List<MobileKitchenOrderContent>,
        incomingLine: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? =
        lines.firstOrNull { stageLinesMatch(it, incomingLine) }

    private fun MobileKitchenOrder.withStageFrom(
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): MobileKitchenOrder =
        clone().apply {
            kdProductionStageId = incomingStageId
            kdProductionAreaId = incomingOrder.kdProductionAreaId
            status = incomingOrder.status
            setProductionStep(incomingStageId)
            if (incomingOrder.eventSequenceId > 0) {
                eventSequenceId = incomingOrder.eventSequenceId
            }
            // A null incoming content leaves the cloned order's content unchanged.
            incomingOrder.content?.let { incomingContent ->
                content = ArrayList(incomingContent.map { it.clone() })
            }
        }

    private fun MobileKitchenOrder.withStageContentSnapshotFrom(
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): MobileKitchenOrder {
        // Here `content` is the receiver's own content, not the copy taken from the incoming
        // order, so incoming quantities overwrite the existing lines.
        val order = withStageFrom(incomingOrder, incomingStageId)
        order.content = ArrayList(
            replaceStageContentQuantities(content.orEmpty(), incomingOrder.content.orEmpty())
        )
        return order
    }

    private fun replaceStageContentQuantities(
        existingContent: List<MobileKitchenOrderContent>,
        incomingContent: List<MobileKitchenOrderContent>
    ): List<MobileKitchenOrderContent> {
        val lines = existingContent.map { it.clone() }.toMutableList()

        for (incomingLine in incomingContent) {
            val index = lines.indexOfFirst { stageLinesMatch(it, incomingLine) }
            if (index >= 0) {
                lines[index] = lines[index].clone().apply {
                    quantity = incomingLine.quantity
                    status = incomingLine.status
                }
                // Later lines matching the same stage identity are dropped.
                for (i in lines.size - 1 downTo index + 1) {
                    if (stageLinesMatch(lines[i], incomingLine)) {
                        lines.removeAt(i)
                    }
                }
            } else {
                lines += incomingLine.clone()
            }
        }

        // Lines set to zero by the incoming snapshot are removed.
        return lines.filter { it.quantity > 0.0001 }
    }

    private fun hasSameStageContentQuantities(
        existingContent: List<MobileKitchenOrderContent>?,
        incomingContent: List<MobileKitchenOrderContent>?
    ): Boolean {
        val existingQuantities = existingContent.stageQuantitiesByGuid()
        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        // Empty quantity maps never compare as equal, so an empty snapshot cannot match another
        // empty one.
        if (existingQuantities.isEmpty() || incomingQuantities.isEmpty()) return false
        if (existingQuantities.keys != incomingQuantities.keys) return false
        return existingQuantities.all { (guid, quantity) ->
            abs(quantity - incomingQuantities.getValue(guid)) <= 0.0001
        }
    }

    private fun hasEnoughStageContentQuantities(
        existingContent: List<MobileKitchenOrderContent>?,
        incomingContent: List<MobileKitchenOrderContent>?
    ): Boolean {
        val existingQuantities = existingContent.stageQuantitiesByGuid()
        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        if (existingQuantities.isEmpty() || incomingQuantities.isEmpty()) return false
        // A guid missing from the existing content counts as 0. The 0.0001 tolerance absorbs
        // rounding from the split shares.
        return incomingQuantities.all { (guid, quantity) ->
            (existingQuantities[guid] ?: 0.0) + 0.0001 >= quantity
        }
    }

    private fun Map<String, Double>.containsAllStageQuantities(
        other: Map<String, Double>
    ): Boolean =
        other.all { (guid, quantity) -> (this[guid] ?: 0.0) + 0.0001 >= quantity }

    private fun Map<String, Double>.hasSameStageQuantitiesAs(
        other: Map<String, Double>
    ): Boolean {
        if (isEmpty() || other.isEmpty() || keys != other.keys) return false
        return all { (guid, quantity) -> abs(quantity - other.getValue(guid)) <= 0.0001 }
    }

    /**
     * A guid absent from other counts as 0.
     */
    private fun Map<String, Double>.hasAnyStageQuantityGreaterThan(
        other: Map<String, Double>
    ): Boolean =
        any { (guid, quantity) -> quantity > (other[guid] ?: 0.0) + 0.0001 }

    private fun Map<String, Double>.hasAnyStageQuantityLessThan(
        other: Map<String, Double>
    ): Boolean =
        any { (guid, quantity) -> quantity + 0.0001 < (other[guid] ?: 0.0) }

    private fun subtractStageContentQuantities(
        existingContent: List<MobileKitchenOrderContent>,
        incomingContent: List<MobileKitchenOrderContent>
    ): List<MobileKitchenOrderContent> {
        val lines = existingContent.map { it.clone() }.toMutableList()

        for (incomingLine in incomingContent) {
            var remaining = incomingLine.quantity
            if (remaining <= 0.0001) continue
            var index = 0
            // Quantity is taken from matching lines in list order. Example: [a:1, a:2] minus a:2
            // gives [a:1]. Any amount left once the lines run out is discarded.
            while (index < lines.size && remaining > 0.0001) {
                val line = lines[index]
                if (stageLinesMatch(line, incomingLine)) {
                    val taken = minOf(line.quantity, remaining)
                    line.quantity = line.quantity - taken
                    remaining -= taken
                    if (line.quantity <= 0.0001) {
                        lines.removeAt(index)
                        // Skipping index++ is required because removeAt shifts the next line into
                        // this slot.
                        continue
                    }
                }
                index++
            }
        }

        return lines
    }

    private fun stageLinesMatch(
        existingLine: MobileKitchenOrderContent,
        incomingLine: MobileKitchenOrderContent
    ): Boolean {
        val existingParts = existingLine.stageIdentityParts()
        val incomingParts = incomingLine.stageIdentityParts()
        // One shared stage guid is enough. If either side has none, lines match on the item key
        // instead.
        if (existingParts.isNotEmpty() && incomingParts.isNotEmpty()) {
            return existingParts.any { it in incomingParts }
        }
        // Without stage identities, lines match on a non-empty item key.
        val itemKeyId = incomingLine.itemKeyId?.takeIf { it.isNotEmpty() } ?: return false
        return existingLine.itemKeyId == itemKeyId
    }

    private fun List<MobileKitchenOrderContent>?.stageGuidSet(): Set<String> =
        orEmpty().flatMapTo(LinkedHashSet()) { it.stageIdentityParts() }

    private fun List<MobileKitchenOrderContent>?.stageQuantitiesByGuid(): Map<String, Double> {
        val quantities = LinkedHashMap<String, Double>()
        for (line in orEmpty()) {
            if (line.quantity <= 0.0001) continue
            val parts = line.stageIdentityParts()
            if (parts.isEmpty()) continue
            // A line shared by several stage guids splits its quantity evenly between them.
            val share = if (parts.size > 1) line.quantity / parts.size else line.quantity
            for (guid in parts) {
                quantities[guid] = (quantities[guid] ?: 0.0) + share
            }
        }
        return quantities
    }
}
