package pt.xd.kitchendisplay.data.repository

import javax.inject.Singleton
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository : IOrdersRepository {

    private fun isGenuineForwardStageCollapse(
        coveredFragments: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): Boolean {
        // maxOf throws on an empty list, so callers must pass at least one covered fragment.
        val coveredStageId = coveredFragments.maxOf { it.kdProductionStageId }
        val coveredEventSequenceId = coveredFragments.maxOf { it.eventSequenceId }

        // The incoming order counts as moving forward when its sequence ID is known (positive) and
        // beyond every covered fragment's, or, failing that, when its stage is past the highest
        // covered stage.
        return (incomingOrder.eventSequenceId > 0 && incomingOrder.eventSequenceId > coveredEventSequenceId) ||
            incomingStageId > coveredStageId
    }

    private fun applyExactStageMatch(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        exactMatch: MobileKitchenOrder,
        order: MobileKitchenOrder,
        incomingStageId: Int
    ): List<MobileKitchenOrder> {
        val updatedExactMatch = exactMatch.withStageFrom(
            incomingOrder = order,
            incomingStageId = incomingStageId
        )

        // Looks for a second order at the incoming stage, excluding status 1, that the updated
        // exact match can be folded into.
        val otherMatchingStage = candidates.firstOrNull { candidate ->
            candidate !== exactMatch &&
                candidate.matchesStageIdentity(
                    stageId = incomingStageId,
                    areaId = order.kdProductionAreaId
                ) &&
                candidate.status != 1
        }

        val mergedOtherMatchingStage = if (
            otherMatchingStage != null &&
            !otherMatchingStage.isNewerThan(order)
        ) {
            buildStagePartialOrder(
                existingPartial = otherMatchingStage,
                incomingOrder = updatedExactMatch
            )
        } else {
            null
        }

        // When a merge target exists, the exact match is dropped and its updated form lives on
        // inside the merged partial. Otherwise the exact match is replaced in place and the list
        // size is unchanged.
        return buildList(currentOrders.size) {
            currentOrders.forEach { existing ->
                val replacement = when {
                    mergedOtherMatchingStage == null -> {
                        if (existing === exactMatch) {
                            updatedExactMatch
                        } else {
                            existing
                        }
                    }
                    existing == exactMatch -> null
                    existing == otherMatchingStage -> mergedOtherMatchingStage
                    else -> existing
                }

                if (replacement != null) {
                    add(replacement)
                }
            }
        }
    }

    private fun findExistingStagePartial(
        candidates: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        incomingOrder: MobileKitchenOrder,
        incomingGuids: Set<String>
    ): MobileKitchenOrder? {
        val incomingMatchingStage = candidates.filter { candidate ->
            candidate !== containingOrder && candidate.matchesStageIdentityOf(incomingOrder)
        }

        if (incomingMatchingStage.isEmpty()) {
            return null
        }

        // Picks in this order: a candidate sharing a content GUID with the incoming order, then
        // the only candidate, then the first one that is not status 1 and not a cancellation. If
        // none qualifies, the result is null.
        return incomingMatchingStage.firstOrNull { candidate ->
            candidate.content.stageGuidSet().intersect(incomingGuids).isNotEmpty()
        } ?: incomingMatchingStage
            .singleOrNull()
            ?: incomingMatchingStage.firstOrNull { candidate ->
                candidate.status != 1 &&
                    !candidate.isCancellationOrder()
            }
    }

    private fun List<MobileKitchenOrder>.nearestPriorStageSourceFor(
        incomingOrder: MobileKitchenOrder
    ): MobileKitchenOrder? {
        val incomingStageId = incomingOrder.kdProductionStageId
        val priorCandidates = filter { candidate ->
            candidate.status != 1 &&
                productionAreaMatchesScope(candidate, incomingOrder.kdProductionAreaId) &&
                (
                    candidate.kdProductionStageId == 0 ||
                        candidate.kdProductionStageId < incomingStageId
                )
        }

        if (priorCandidates.isEmpty()) {
            return null
        }

        val advancedSiblingPriorGuard = this.resolveAdvancedSiblingPriorStageGuard(
            priorCandidates = priorCandidates,
            incomingStageId = incomingStageId,
            incomingQuantities = incomingOrder.content.stageQuantitiesByGuid()
        )
        if (advancedSiblingPriorGuard.applies) {
            return advancedSiblingPriorGuard.source
        }

        return selectNearestPriorStageSource(priorCandidates)
    }

    private fun List<MobileKitchenOrder>.resolveAdvancedSiblingPriorStageGuard(
        priorCandidates: List<MobileKitchenOrder>,
        incomingStageId: Int,
        incomingQuantities: Map<String, Double>
    ): PriorStageGuardResult {
        val hasAdvancedTargetedSibling = any { candidate ->
            candidate.kdProductionStageId > incomingStageId &&
                candidate.content.stageGuidSet().intersect(incomingQuantities.keys).isNotEmpty()
        }

        // With no later-stage sibling sharing a GUID with the incoming content, the guard does not
        // apply and the normal nearest-prior selection runs.
        if (!hasAdvancedTargetedSibling) {
            return PriorStageGuardResult(applies = false, source = null)
        }

        val priorQuantities = priorCandidates
            .flatMap { candidate -> candidate.content.orEmpty() }
            .stageQuantitiesByGuid()
        val exceedsIncomingQuantities = incomingQuantities.any { (guid, qty) ->
            (priorQuantities[guid] ?: 0.0) > qty + 0.0001
        }

        if (exceedsIncomingQuantities) {
            return PriorStageGuardResult(applies = false, source = null)
        }

        val authorizingSource = priorCandidates
            .sortedByDescending { it.eventSequenceId }
            .firstOrNull { candidate ->
                hasPendingInboundStageDeltaCovering(candidate, incomingQuantities)
            }

        // applies = true with a null source still ends the search, so the caller returns null
        // instead of falling back to the nearest prior stage.
        return PriorStageGuardResult(
            applies = true,
            source = authorizingSource
        )
    }

    private fun selectNearestPriorStageSource(
        priorCandidates: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        // A single stage-0 candidate wins outright. Several stage-0 candidates are ambiguous and
        // give null. Otherwise the highest prior stage is used only if exactly one candidate holds
        // it: stages [2, 3, 3] give null, and [2, 3] give the stage-3 order.
        priorCandidates.singleOrNull { candidate ->
            candidate.kdProductionStageId == 0
        }?.let { return it }

        if (priorCandidates.any { candidate -> candidate.kdProductionStageId == 0 }) {
            return null
        }

        val nearestStageId = priorCandidates.maxOf { candidate -> candidate.kdProductionStageId }
        return priorCandidates.filter { candidate ->
            candidate.kdProductionStageId == nearestStageId
        }.singleOrNull()
    }

    private fun MobileKitchenOrder.matchesStageIdentityOf(
        incomingOrder: MobileKitchenOrder
    ): Boolean = matchesStageIdentity(
        stageId = incomingOrder.kdProductionStageId,
        areaId = incomingOrder.kdProductionAreaId
    )

    private fun MobileKitchenOrder.matchesStageIdentity(
        stageId: Int,
        areaId: Int
    ): Boolean = kdProductionStageId == stageId &&
        (kdProductionAreaId == 0 || areaId == 0 || kdProductionAreaId == areaId)

    private fun MobileKitchenOrder.isNewerThan(
        incomingOrder: MobileKitchenOrder
    ): Boolean = eventSequenceId > 0 &&
        incomingOrder.eventSequenceId > 0 &&
        eventSequenceId > incomingOrder.eventSequenceId

    private fun MobileKitchenOrder.isSameOrNewerEventThan(
        incomingOrder: MobileKitchenOrder
    ): Boolean = eventSequenceId > 0 &&
        incomingOrder.eventSequenceId > 0 &&
        eventSequenceId >= incomingOrder.eventSequenceId

    /**
     * Returns true only when both events carry a positive sequence ID and the receiver's is
     * strictly greater than [other]'s.
     */
    private fun MobileKitchenOrder.isKnownNewerStageEventThan(
        other: MobileKitchenOrder
    ): Boolean = eventSequenceId > 0 &&
        other.eventSequenceId > 0 &&
        eventSequenceId > other.eventSequenceId

    private fun splitStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder?,
        incomingOrder: MobileKitchenOrder
    ): List<MobileKitchenOrder> {
        // An incoming snapshot that extends the existing partial only moves the extra
        // quantities out of the source instead of subtracting the whole snapshot again.
        applyStageSnapshotToExistingPartial(
            currentOrders = currentOrders,
            containingOrder = containingOrder,
            existingPartial = existingPartial,
            incomingOrder = incomingOrder
        )?.let { return it }

        applyAlreadyMaterializedStageUpdate(
            currentOrders,
            containingOrder,
            existingPartial,
            incomingOrder
        )?.let { return it }

        val incomingQuantities = incomingOrder.content.orEmpty().stageQuantitiesByGuid()
        val remainingContent: List<MobileKitchenOrderContent> =
            if (consumePendingInboundStageDelta(containingOrder, incomingQuantities)) {
                containingOrder.content.orEmpty().map { it.clone() }
            } else {
                subtractStageContentQuantities(
                    existingContent = containingOrder.content.orEmpty(),
                    incomingContent = incomingOrder.content.orEmpty()
                )
            }
        val updatedPartial = buildStagePartialOrder(
            existingPartial = existingPartial,
            incomingOrder = incomingOrder
        )

        return buildList {
            currentOrders.forEach { existing ->
                when (existing) {
                    // A source with nothing left is dropped from the list, not kept empty.
                    containingOrder -> if (remainingContent.isNotEmpty()) {
                        add(
                            containingOrder.clone().apply {
                                // Content items are cloned so the returned order shares no content
                                // objects with the input.
                                content = ArrayList(remainingContent.map { it.clone() })
                            }
                        )
                    }
                    existingPartial -> add(updatedPartial)
                    else -> add(existing)
                }
            }
            // A new partial is appended after all existing orders, since there was no slot to
            // replace.
            if (existingPartial == null) {
                add(updatedPartial)
            }
        }
    }

    /**
     * Applies an [incomingOrder] snapshot that holds everything the [existingPartial] already
     * holds and more: only the extra quantities are taken from the source (or from its pending
     * inbound delta), and the partial takes over the incoming stage. Returns null when the
     * incoming order is not such a snapshot, so the caller falls through to the normal split path.
     */
    private fun applyStageSnapshotToExistingPartial(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder?,
        incomingOrder: MobileKitchenOrder
    ): List<MobileKitchenOrder>? {
        // Without an existing partial there is nothing for a snapshot to extend.
        if (existingPartial == null) {
            return null
        }

        val snapshotContent = resolveStageSnapshotDelta(
            containingOrder = containingOrder,
            existingPartial = existingPartial,
            incomingOrder = incomingOrder
        ) ?: return null

        val remainingContent = if (
            consumePendingInboundStageDelta(
                source = containingOrder,
                deltaQuantitiesByGuid = snapshotContent.stageQuantitiesByGuid()
            )
        ) {
            containingOrder.content.orEmpty().map { it.clone() }
        } else {
            subtractStageContentQuantities(
                existingContent = containingOrder.content.orEmpty(),
                incomingContent = snapshotContent
            )
        }
        val updatedPartial = existingPartial.withStageFrom(
            incomingOrder = incomingOrder,
            incomingStageId = incomingOrder.kdProductionStageId
        )

        return replaceStageSourceAndPartial(
            currentOrders = currentOrders,
            containingOrder = containingOrder,
            existingPartial = existingPartial,
            updatedPartial = updatedPartial,
            remainingContent = remainingContent
        )
    }

    private fun resolveStageSnapshotDelta(
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder,
        incomingOrder: MobileKitchenOrder
    ): List<MobileKitchenOrderContent>? {
        val incomingQuantities = incomingOrder.content.orEmpty().stageQuantitiesByGuid()
        val partialQuantities = existingPartial.content.stageQuantitiesByGuid()
        // Null means the incoming order is not an extending snapshot. That holds when either side
        // is empty, when the partial holds something the incoming order lacks, or when no quantity
        // grows.
        if (incomingQuantities.isEmpty() || partialQuantities.isEmpty()) {
            return null
        }

        if (!incomingQuantities.containsAllStageQuantities(partialQuantities)) {
            return null
        }

        if (!incomingQuantities.hasAnyStageQuantityGreaterThan(partialQuantities)) {
            return null
        }

        // The delta is what the snapshot holds beyond the partial.
        val alreadyCoveredByPartialOnly = subtractStageContentQuantities(
            existingContent = incomingOrder.content.orEmpty(),
            incomingContent = existingPartial.content.orEmpty()
        )

        // An empty delta is returned as is rather than null, so the partial still takes the
        // incoming stage without taking anything from the source.
        if (alreadyCoveredByPartialOnly.isEmpty()) {
            // Nothing beyond the partial to take from the source
            return alreadyCoveredByPartialOnly
        }

        // Only when the source still holds enough content to cover the delta; otherwise the
        // normal split path applies.
        return alreadyCoveredByPartialOnly.takeIf {
            hasEnoughStageContentQuantities(
                existingContent = containingOrder.content,
                incomingContent = it
            )
        }
    }

    private fun replaceStageSourceAndPartial(
        currentOrders: List<MobileKitchenOrder>,
        containingOrder: MobileKitchenOrder,
        existingPartial: MobileKitchenOrder?,
        updatedPartial: MobileKitchenOrder,
        remainingContent: List<MobileKitchenOrderContent>
    ): List<MobileKitchenOrder> = buildList {
        currentOrders.forEach { existing ->
            when (existing) {
                // Orders keep their original positions; only the source and the partial are
                // swapped out.
                containingOrder -> if (remainingContent.isNotEmpty()) {
                    add(
                        containingOrder.clone().apply {
                            content = ArrayList(remainingContent.map { it.clone() })
                        }
                    )
                }

                existingPartial -> add(updatedPartial)
                else -> add(existing)
            }
        }
    }

    private fun MobileKitchenOrder.isPairedSourceSnapshotFor(
        incomingOrder: MobileKitchenOrder
    ): Boolean = eventSequenceId > 0 &&
        incomingOrder.eventSequenceId > 0 &&
        eventSequenceId == incomingOrder.eventSequenceId - 1

    private fun MobileKitchenOrder.isReducedSourceSnapshotFor(
        incomingOrder: MobileKitchenOrder,
        candidates: List<MobileKitchenOrder>
    ): Boolean {
        // Only a user-confirmed transfer or split can be a reduced source snapshot.
        if (eventTypeId !=
            MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value
        ) {
            return false
        }

        // A same-stage order is the partial itself, not a reduced source.
        if (matchesStageIdentityOf(incomingOrder = incomingOrder)) {
            return false
        }

        val incomingGuids = incomingOrder.content.stageGuidSet()
        if (incomingGuids.isEmpty()) {
            return false
        }

        // Some other order that is not status 1 must already hold at least one of the incoming
        // GUIDs.
        return candidates.any { candidate ->
            candidate !== this &&
                candidate.status != 1 &&
                candidate.content.stageGuidSet().intersect(incomingGuids).isNotEmpty()
        }
    }

}
