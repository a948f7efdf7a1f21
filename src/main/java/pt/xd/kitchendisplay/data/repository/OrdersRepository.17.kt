package pt.xd.kitchendisplay.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.data.local.ResponsibleCookLocalStore
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Singleton
class OrdersRepository @Inject constructor(
    private val responsibleCookLocalStore: ResponsibleCookLocalStore,
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    override suspend fun updateOrder(order: MobileKitchenOrder, restoresItems: Boolean) {
        // A linked map keeps released guids in the order the merge recorded them.
        val releasedContentGuids = linkedMapOf<String, Double>()
        _receivedOrders.update { current ->
            releasedContentGuids.clear()
            val takeoutContentGuids = extractGuids(order.content)
            // Transfers skip the transfer lookup entirely, so takeoutMatch is always null for
            // them.
            val takeoutMatch = if (isTransfer(order)) null else findMatchingTransferForPendingUpdate(current, order, takeoutContentGuids)
            // Transfers never replace a pending transfer target; they go straight to the regular merge path.
            val updatedByTakeout = if (isTransfer(order)) null else updateTargetReplacingTransferIfMatched(current, order, takeoutMatch)
            updatedByTakeout ?: run {
                val candidates = current.filter { it.orderId == order.orderId && it.tableNumber == order.tableNumber }
                val target = resolveUpdateTargetOrder(candidates, takeoutContentGuids)
                if (target != null) {
                    val updatedTarget = mergeIncomingLinesIntoExistingOrder(target, order, restoresItems, releasedContentGuids)
                    current.map { if (it === target) updatedTarget else it }
                        .also { rebuildIndices(it) }
                } else {
                    // With no matching order the list is returned unchanged, but the indices are
                    // still rebuilt from it.
                    rebuildIndices(current)
                    current
                }
            }
        }
        // Releasing runs after update has committed, so it happens once per call even if the
        // lambda ran several times.
        if (releasedContentGuids.isNotEmpty()) {
            clearCompletedContentGuids(releasedContentGuids.keys.toSet())
            releaseProducedQuantities(
                orderId = order.orderId,
                tableNumber = order.tableNumber,
                back = releasedContentGuids,
                source = OrderLifecycleLog.Source.ITEM_RESTORE,
            )
        }
        saveReceivedOrders()
    }

    override suspend fun updateResponsibleCook(
        selector: OrderCookSelector,
        cookId: Int?,
        cookName: String?,
    ): CookUpdateResult {
        // With no match nothing is stored, not even the cook metadata.
        val match = resolveCookUpdateMatch(selector) ?: return CookUpdateResult.NoMatch
        // Only orderId comes from the caller; key, table and content come from the matched order
        // so the stored record lines up with the order actually held.
        val persistenceSelector = persistenceSelectorForCookUpdate(selector, match)
        // When the cook is already the same, the metadata is still written to the local store, but
        // neither list is touched.
        if (OrderCookMatcher.hasSameCook(match.order, cookId, cookName)) {
            persistResponsibleCookMetadata(persistenceSelector, cookId, cookName)
            return CookUpdateResult.Unchanged
        }

        // In-memory state changes first; the local store is written afterwards.
        applyCookUpdateToCanonicalState(selector, match, cookId, cookName)
        persistResponsibleCookMetadata(persistenceSelector, cookId, cookName)

        return CookUpdateResult.Updated(
            uniqueOrderKey = buildUniqueKey(match.order),
            isArchived = match.updatedArchived,
            cookId = cookId,
            cookName = cookName,
        )
    }

    private fun resolveCookUpdateMatch(selector: OrderCookSelector): MatchedCookOrder? =
        OrderCookMatcher.findMatchingOrder(
            selector = selector,
            activeOrders = _receivedOrders.value,
            archivedOrders = _archivedOrders.value
        )

    private fun persistenceSelectorForCookUpdate(
        selector: OrderCookSelector,
        matched: MatchedCookOrder
    ): OrderCookSelector =
        OrderCookSelector(
            orderId = selector.orderId,
            uniqueKey = buildUniqueKey(matched.order),
            tableNumber = matched.order.tableNumber,
            content = matched.order.content?.toList().orEmpty()
        )

    private suspend fun persistResponsibleCookMetadata(
        persistenceSelector: OrderCookSelector,
        cookId: Int?,
        cookName: String?
    ) {
        responsibleCookLocalStore.upsert(persistenceSelector, cookId, cookName)
    }

    private suspend fun applyCookUpdateToCanonicalState(
        selector: OrderCookSelector,
        matched: MatchedCookOrder,
        cookId: Int?,
        cookName: String?
    ) {
        val targetUniqueKey = buildUniqueKey(matched.order)
        if (matched.updatedArchived) {
            _archivedOrders.update { current ->
                current.map { order ->
                    if (buildUniqueKey(order) == targetUniqueKey && order.orderId == selector.orderId) {
                        OrderCookMatcher.applyCookToOrder(order, cookId, cookName)
                    }
                    order
                }
            }
            saveArchivedOrders()
            return
        }

        _receivedOrders.update { current ->
            val updated = current.map { order ->
                if (buildUniqueKey(order) == targetUniqueKey && order.orderId == selector.orderId) {
                    OrderCookMatcher.applyCookToOrder(order, cookId, cookName)
                }
                order
            }
            updated.also { rebuildIndices(it) }
        }
        saveReceivedOrders()
    }

    suspend fun applyRemoteStageUpdate(order: MobileKitchenOrder): Boolean {
        val update = createRemoteStageUpdate(order) ?: return false
        // Set inside the update lambda, so the value that remains is the one from the attempt that
        // committed.
        var consumed = false
        _receivedOrders.update { current ->
            val outcome = resolveRemoteStageUpdate(current, update)
            consumed = outcome.consumed
            outcome.orders
        }

        // Nothing is saved when no resolver consumed the update.
        if (consumed) saveReceivedOrders()
        return consumed
    }

    private fun createRemoteStageUpdate(order: MobileKitchenOrder): RemoteStageUpdate? {
        if (isTransfer(order) || OrderReactivationSync.isItemRestoreUpdate(order)) return null
        // A stage id of 0 means the order carries no stage, so it is not a stage update.
        val stageId = order.kdProductionStageId.takeIf { it != 0 } ?: return null
        val content = order.content ?: return null
        val guids = stageGuidSet(content)
        // Content with no stage guids is left to the regular update path.
        if (guids.isEmpty()) return null
        return RemoteStageUpdate(order, stageId, content, guids, stageQuantitiesByGuid(content))
    }

    private fun resolveRemoteStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        update: RemoteStageUpdate,
    ): StageUpdateOutcome {
        val candidates = currentOrders.filter {
            it.orderId == update.order.orderId && it.tableNumber == update.order.tableNumber && !isTransfer(it)
        }
        // Not consumed, so applyRemoteStageUpdate returns false and nothing is saved.
        if (candidates.isEmpty()) return StageUpdateOutcome(consumed = false, orders = currentOrders)

        // The resolvers run in this order and the first non-null outcome wins; moving one changes
        // which case claims an update that fits several.
        resolveClearedSourceStage(currentOrders, candidates, update)?.let { return it }
        resolveIgnoredStageUpdate(currentOrders, candidates, update)?.let { return it }
        resolveReducedSourceStage(currentOrders, candidates, update)?.let { return it }
        resolveEchoedTargetStage(currentOrders, candidates, update)?.let { return it }
        return resolveContainingStageUpdate(currentOrders, candidates, update)
    }

    private fun resolveClearedSourceStage(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate,
    ): StageUpdateOutcome? {
        // Only an update that carries no stage quantities can clear a source stage.
        if (update.quantities.isNotEmpty()) return null
        val clearedSource = candidates.firstOrNull { source ->
            source.matchesStageIdentityOf(update.order) && update.guids.sumOf {
                stageQuantitiesByGuid(source.content)[it] ?: 0.0
            } <= 0.0001
        } ?: return StageUpdateOutcome(consumed = true, orders = currentOrders)
        val withoutSourceStage = currentOrders.filterNot { it === clearedSource }
        rebuildIndices(withoutSourceStage)
        return StageUpdateOutcome(consumed = true, orders = withoutSourceStage)
    }

    private fun resolveIgnoredStageUpdate(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate,
    ): StageUpdateOutcome? {
        if (shouldIgnoreCompletedStageReplay(candidates, update.order, update.content)) {
            AppLogger.logDebug(
                "[StageReplayFilter] blocked active replay orderId=${update.order.orderId} table=${update.order.tableNumber} stage=${update.stageId}"
            )
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }

        // An order of the same stage that already holds at least these quantities, and is not
        // older than the update, absorbs it without change.
        val sameStageCoverage = candidates.firstOrNull {
            it.matchesStageIdentityOf(update.order) && hasEnoughStageContentQuantities(it.content, update.content) &&
                !isKnownNewerStageEventThan(update.order, it)
        }
        if (sameStageCoverage != null) {
            return StageUpdateOutcome(consumed = true, orders = currentOrders)
        }
        return null
    }

    private fun resolveReducedSourceStage(
        currentOrders: List<MobileKitchenOrder>,
        candidates: List<MobileKitchenOrder>,
        update: RemoteStageUpdate,
    ): StageUpdateOutcome? {
        // A reduction only counts when another candidate of a different stage shares some of the
        // update's guids.
        val source = candidates.firstOrNull { candidate ->
            candidate.matchesStageIdentityOf(update.order) &&
                hasEnoughStageContentQuantities(candidate.content, update.content) &&
                hasAnyStageQuantityLessThan(
                    update.quantities,
                    stageQuantitiesByGuid(candidate.content)
                ) &&
                candidates.any { target ->
                    target !== candidate &&
                        !target.matchesStageIdentityOf(update.order) &&
                        stageGuidSet(target.content).intersect(update.guids).isNotEmpty()
                }
        } ?: return null
        // An update older than the source is consumed without applying anything.
        if (isNewerThan(source, update.order)) return StageUpdateOutcome(consumed = true, orders = currentOrders)

        val reducedBy = reducedStageQuantitiesByGuid(source.content, update.content)
        val sourceWithKepchotSnapshot = withStageContentSnapshotFrom(source, update.order, update.stageId)
        recordPendingInboundStageReduction(source, reducedBy)
        val updatedOrders = currentOrders.map { if (it === source) sourceWithKepchotSnapshot else it }
        rebuildIndices(updatedOrders)
        return StageUpdateOutcome(consumed = true, orders = updatedOrders)
    }
}
