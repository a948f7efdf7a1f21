package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository : IOrdersRepository {

    /**
     * Both lookups in completedStageContent run under this lock, so the area-specific lookup and
     * the area-0 fallback see one consistent state of the map.
     */
    private val stageSyncStateLock = Any()
    /**
     * Keyed by stageContentKey, e.g. order 12, table 4, area 2, stage 3, GUID "g1" gives
     * "12|4|2|3|g1".
     */
    private val completedStageContentKeys = ConcurrentHashMap<String, CompletedStageContent>()

    /**
     * Handles an update whose order at the incoming stage already holds the same stage quantities
     * while a paired source snapshot still exists; only the stage metadata of that order is refreshed.
     */
    private fun resolveEchoedTargetStage(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        // The paired source must be a different object than the match itself, hence the identity
        // check.
        val alreadyAtTarget = candidates.firstOrNull { candidate ->
            candidate.matchesStageIdentityOf(update.order)
                    && candidate.content.hasSameStageContentQuantities(update.content)
                    && candidates.any { it !== candidate && it.isPairedSourceSnapshotFor(update.order) }
        } ?: return null
        // A newer local order wins; the update is consumed without changing anything.
        if (alreadyAtTarget.isNewerThan(update.order)) {
            return StageUpdateOutcome(processed = true, orders = currentOrders)
        }

        val corrected = alreadyAtTarget.withStageMetadataFrom(update.order)
        // Replaces by reference, so an equal but distinct order is left untouched.
        val nextOrders = currentOrders.map { if (it === alreadyAtTarget) corrected else it }
        rebuildIndices(nextOrders)
        return StageUpdateOutcome(processed = true, orders = nextOrders)
    }

    /**
     * Splits the update off the single source order (or the nearest prior-stage one) that contains
     * its stage quantities; without such a source it falls back to [resolveWholeOrderStageAdvance].
     */
    private fun resolveContainingStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        val containingSources = candidates.filter { candidate ->
            !candidate.matchesStageIdentityOf(update.order)
                    && candidate.content.hasEnoughStageContentQuantities(update.content)
        }
        // Prefers the single containing source; with several, the nearest prior stage decides;
        // with none, falls back to the whole-order paths.
        val remoteSource = containingSources.singleOrNull()
            ?: containingSources.nearestPriorStageSourceFor(update.order)
            ?: return resolveWholeOrderStageAdvance(currentOrders, candidates, update)

        if (remoteSource.isNewerThan(update.order)) {
            return StageUpdateOutcome(processed = true, orders = currentOrders)
        }
        val existingPartial = candidates.findExistingStagePartial(remoteSource, update.order, update.guids)
        val nextOrders = currentOrders.splitStageUpdate(remoteSource, existingPartial, update.order)
        rebuildIndices(nextOrders)
        return StageUpdateOutcome(processed = true, orders = nextOrders)
    }

    /**
     * Tries the exact-quantity, covered-fragment and growable-target paths in turn. Otherwise the
     * update counts as processed only when an order at the incoming stage already holds its quantities.
     */
    private fun resolveWholeOrderStageAdvance(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        // Order matters: the covered-snapshot check must run before resolveGrowableStageTarget, or
        // an aggregate already covered would be grown again.
        resolveExactQuantityStageUpdate(currentOrders, candidates, update)?.let { return it }
        resolveCoveredStageFragments(currentOrders, candidates, update)?.let { return it }

        if (candidates.isAggregateSourceSnapshotAlreadyCovered(update.order, update.content)) {
            return StageUpdateOutcome(processed = true, orders = currentOrders)
        }
        resolveGrowableStageTarget(currentOrders, candidates, update)?.let { return it }

        val identityOnlyMatch = candidates.any { candidate ->
            candidate.matchesStageIdentityOf(update.order)
                    && candidate.content.hasEnoughStageContentQuantities(update.content)
        }
        // Always yields an outcome; this is the only place processed can be false.
        return StageUpdateOutcome(processed = identityOnlyMatch, orders = currentOrders)
    }

    /**
     * Resolves the update against the candidates that hold exactly its stage quantities.
     */
    private fun resolveExactQuantityStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        val exactMatches = candidates.filter { candidate ->
            candidate.content.hasSameStageContentQuantities(update.content)
        }

        // A reduced source snapshot takes precedence over a plain exact match.
        resolveReducedSourceExactMatch(currentOrders, candidates, exactMatches, update)?.let {
            return it
        }

        return resolveExactStageMatch(currentOrders, candidates, exactMatches, update)
    }

    /**
     * When an exact match is a reduced source snapshot, builds the stage partial order: it replaces
     * an unfinished order already at the incoming stage, or is appended when there is none.
     */
    private fun resolveReducedSourceExactMatch(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        exactQuantityMatches: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        val source = exactQuantityMatches.firstOrNull { candidate ->
            candidate.isReducedSourceSnapshotFor(update.order, candidates)
        } ?: return null

        // Orders with status 1 are never replaced by the partial.
        val existingTarget = candidates.firstOrNull { candidate ->
            candidate !== source
                && candidate.matchesStageIdentityOf(update.order)
                && candidate.status != 1
        }
        val targetPartial = buildStagePartialOrder(existingTarget, update.order)
        val nextOrders = if (existingTarget == null) {
            currentOrders + targetPartial
        } else {
            currentOrders.map { current -> if (current === existingTarget) targetPartial else current }
        }
        rebuildIndices(nextOrders)
        return StageUpdateOutcome(processed = true, orders = nextOrders)
    }

    /**
     * Applies the update to the exact match at the incoming stage or, failing that, to the single
     * exact match unless that one is already at a later stage than the update.
     */
    private fun resolveExactStageMatch(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        exactQuantityMatches: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        // A lone match with stage 0 is always accepted; one at stage 3 rejects an update for stage
        // 2.
        val exactMatch = exactQuantityMatches.firstOrNull { candidate ->
            candidate.matchesStageIdentityOf(update.order)
        } ?: exactQuantityMatches.singleOrNull()?.takeUnless { single ->
            val rejectsOlderStageReplay = single.kdProductionStageId != 0
                && update.stageId < single.kdProductionStageId
            rejectsOlderStageReplay
        }
            ?: return null

        if (exactMatch.isNewerThan(update.order)) {
            return StageUpdateOutcome(processed = true, orders = currentOrders)
        }

        val nextOrders = applyExactStageMatch(currentOrders, candidates, exactMatch, update.order, update.stageId)
        rebuildIndices(nextOrders)
        return StageUpdateOutcome(processed = true, orders = nextOrders)
    }

    /**
     * Handles an update whose GUIDs cover at least two unfinished fragments: with the same
     * quantities the fragments are merged, with a larger quantity the update counts as processed.
     */
    private fun resolveCoveredStageFragments(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        val staleFragments = candidates.filter { candidate ->
            candidate.status != 1 && candidate.content.stageGuidSet().any { it in update.guids }
        }
        // Fewer than two fragments leaves nothing to merge.
        if (staleFragments.size < 2) return null

        val staleGuids = staleFragments.flatMap { it.content.stageGuidSet() }.toSet()
        val staleQuantities = staleFragments.flatMap { it.content.orEmpty() }.stageQuantitiesByGuid()
        return when {
            // Both branches require the update GUIDs to cover every fragment GUID.
            update.guids.containsAll(staleGuids) && update.quantities.hasSameStageQuantitiesAs(staleQuantities) -> {
                mergeCoveredStageFragments(currentOrders, staleFragments, update)
            }
            update.guids.containsAll(staleGuids) && update.quantities.hasAnyStageQuantityGreaterThan(staleQuantities) ->
                StageUpdateOutcome(processed = true, orders = currentOrders)
            else -> null
        }
    }

    private fun mergeCoveredStageFragments(
        currentOrders: List<MobileKitchenOrder>,
        coveredFragments: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome {
        // A single newer fragment blocks the whole merge.
        if (coveredFragments.any { it.isNewerThan(update.order) }) {
            return StageUpdateOutcome(processed = true, orders = currentOrders)
        }
        // A whole-order echo of an existing split is skipped unless it is a genuine forward
        // collapse.
        if (!coveredFragments.isGenuineForwardStageCollapse(update.order, update.stageId)
            && isWholeEchoForExistingSplitStage(coveredFragments, update.order, update.stageId)
        ) {
            return StageUpdateOutcome(processed = true, orders = currentOrders)
        }

        val mergedOrders = currentOrders.mergeStageFragments(coveredFragments, update.order, update.stageId)
        rebuildIndices(mergedOrders)
        return StageUpdateOutcome(processed = true, orders = mergedOrders)
    }

    /**
     * Grows an unfinished order at the incoming stage whose quantities the update exceeds, moving the
     * difference out of the highest lower-stage fragment that still holds it.
     */
    private fun resolveGrowableStageTarget(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate
    ): StageUpdateOutcome? {
        val targetFragment = candidates.firstOrNull { candidate ->
            candidate.status != 1
                && candidate.matchesStageIdentityOf(update.order)
                && update.quantities.containsAllStageQuantities(candidate.content.stageQuantitiesByGuid())
                && update.quantities.hasAnyStageQuantityGreaterThan(candidate.content.stageQuantitiesByGuid())
        } ?: return null

        // Returns null rather than processed, so the caller still reaches the identity-only check.
        if (targetFragment.isNewerThan(update.order)) return null
        // The quantity to move, e.g. update 5 minus target 3 leaves 2.
        val remainingSourceQuantities = update.content.subtractStageContentQuantities(targetFragment.content.orEmpty())
        // A stage-0 fragment counts as lower; among eligible fragments the highest stage id is
        // taken.
        val lowerFragment = candidates
            .filter { candidate ->
                candidate !== targetFragment
                    && candidate.status != 1
                    && !candidate.matchesStageIdentityOf(update.order)
                    && (candidate.kdProductionStageId == 0 || candidate.kdProductionStageId < update.stageId)
                    && candidate.content.hasEnoughStageContentQuantities(remainingSourceQuantities)
            }
            .maxByOrNull { it.kdProductionStageId }
            ?: return null

        // When the lower fragment already has an inbound delta covering the difference, nothing is
        // moved, avoiding a double transfer.
        if (lowerFragment.hasPendingInboundStageDeltaCovering(remainingSourceQuantities.stageQuantitiesByGuid())) {
            return StageUpdateOutcome(processed = true, orders = currentOrders)
        }

        // A null result falls through as unresolved.
        val nextOrders = currentOrders.applyStageSnapshotToExistingPartial(
            realOrder = lowerFragment,
            partial = targetFragment,
            incomingOrder = update.order
        ) ?: return null

        rebuildIndices(nextOrders)
        return StageUpdateOutcome(processed = true, orders = nextOrders)
    }

    /**
     * Decides whether an incoming stage update replays GUIDs already recorded as completed for the
     * incoming stage, using the event sequence ids and the quantities still held at other stages.
     */
    private fun shouldIgnoreCompletedStageReplay(
        candidates: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingContent: List<MobileKitchenOrderContent>
    ): Boolean {
        val incomingQuantities = incomingContent.stageQuantitiesByGuid()
        // With no stage quantities there is nothing to compare, so the update is never ignored.
        if (incomingQuantities.isEmpty()) return false

        val completed = incomingQuantities.keys
            .mapNotNull { guid ->
                completedStageContent(
                    incomingOrder.orderId,
                    incomingOrder.tableNumber,
                    incomingOrder.kdProductionAreaId,
                    incomingOrder.kdProductionStageId,
                    guid
                )?.let { guid to it }
            }
        if (completed.isEmpty()) return false

        val currentQuantities = sumStageQuantitiesByGuid(
            candidates.filter { it.status != 1 && it.matchesStageIdentityOf(incomingOrder) }
        )
        // Ignoring is considered only when the update asks for more than the unfinished orders at
        // this stage already show.
        val hasQuantityBeyondVisible = completed.any { (guid, _) ->
            val incomingQuantity = incomingQuantities[guid] ?: 0.0
            val visibleQuantity = currentQuantities[guid] ?: 0.0
            // The 0.0001 tolerance keeps floating-point noise from counting as extra, e.g.
            // incoming 2.0 against visible 1.99995 is not beyond.
            incomingQuantity > visibleQuantity + 0.0001
        }
        if (!hasQuantityBeyondVisible) return false

        // An eventSequenceId of 0 or less on either side never counts as an older replay.
        val isOlderReplay = completed.any { (_, content) ->
            incomingOrder.eventSequenceId > 0
                && content.eventSequenceId > 0
                && incomingOrder.eventSequenceId <= content.eventSequenceId
        }
        if (isOlderReplay) return true

        // A newer event still counts when the GUID is pending at another stage.
        val isStillHeldAtOtherStage = completed.any { (guid, content) ->
            incomingOrder.eventSequenceId > 0
                && content.eventSequenceId > 0
                && incomingOrder.eventSequenceId > content.eventSequenceId
                && candidates.any { order ->
                    order.status != 1
                        && !order.matchesStageIdentityOf(incomingOrder)
                        && (order.content.stageQuantitiesByGuid()[guid] ?: 0.0) > 0.0001
                }
        }
        // Returns true (ignore) when the replay is neither older nor still held elsewhere, which
        // includes every case where either sequence id is 0 or less.
        return !isStillHeldAtOtherStage
    }

    private fun completedStageContent(
        orderId: Int,
        tableNumber: Int,
        productionAreaId: Int,
        productionStageId: Int,
        identity: String
    ): CompletedStageContent? {
        // Stage 0 and an empty GUID never have a completed record.
        if (productionStageId == 0 || identity.isEmpty()) return null
        return synchronized(stageSyncStateLock) {
            // Tries the exact production area first, then the record stored under area 0.
            completedStageContentKeys[stageContentKey(orderId, tableNumber, productionAreaId, productionStageId, identity)]
                ?: completedStageContentKeys[stageContentKey(orderId, tableNumber, 0, productionStageId, identity)]
        }
    }

    private fun stageContentKey(
        orderId: Int,
        tableNumber: Int,
        productionAreaId: Int,
        productionStageId: Int,
        identity: String
    ): String = "$orderId|$tableNumber|$productionAreaId|$productionStageId|$identity"

    private fun sumStageQuantitiesByGuid(orders: List<MobileKitchenOrder>): Map<String, Double> {
        // Keeps the first-seen GUID order.
        val totals = linkedMapOf<String, Double>()
        for (order in orders) {
            for ((guid, quantity) in order.content.stageQuantitiesByGuid()) {
                totals[guid] = (totals[guid] ?: 0.0) + quantity
            }
        }
        return totals
    }

    /**
     * True when the incoming order equals all fragments together while the fragment at the incoming
     * stage holds the same GUIDs with only part of those quantities.
     */
    private fun isWholeEchoForExistingSplitStage(
        fragments: List<MobileKitchenOrder>,
        incomingOrder: MobileKitchenOrder,
        incomingStageId: Int
    ): Boolean {
        // Example: fragments at stage 2 with g1=1 and at stage 1 with g1=2; incoming g1=3 for
        // stage 2 returns true.
        val stageFragment = fragments.firstOrNull {
            it.matchesStageIdentity(incomingStageId, incomingOrder.kdProductionAreaId)
        } ?: return false

        val incomingQuantities = incomingOrder.content.stageQuantitiesByGuid()
        val stageFragmentQuantities = stageFragment.content.stageQuantitiesByGuid()
        val allFragmentQuantities = fragments.flatMap { it.content.orEmpty() }.stageQuantitiesByGuid()
        return incomingQuantities.hasSameStageQuantitiesAs(allFragmentQuantities)
            && incomingQuantities.keys == stageFragmentQuantities.keys
            && incomingQuantities.containsAllStageQuantities(stageFragmentQuantities)
            && !incomingQuantities.hasSameStageQuantitiesAs(stageFragmentQuantities)
    }
}
