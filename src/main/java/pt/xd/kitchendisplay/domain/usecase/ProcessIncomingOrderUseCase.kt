package pt.xd.kitchendisplay.domain.usecase

import android.media.AudioManager
import android.media.ToneGenerator
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.DirectAnulationBadgeRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.kitchendisplay.domain.order.CompletedQuantityReconciliationPolicy
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.kitchendisplay.domain.sync.KitchenOrderContentGuids
import pt.xd.kitchendisplay.domain.sync.ResyncCursorAdvancer
import pt.xd.kitchendisplay.domain.sync.StaleRestoreEchoPolicy
import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.kitchendisplay.domain.utils.LocalCompletedOrderEchoGuard
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.domain.utils.SourceFinishedContentFilter
import pt.xd.kitchendisplay.domain.utils.StrikethroughSync
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.entities.adoptProductionStageFrom
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.directModeAnulationItemKey
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.extractLinkedToGuids
import pt.xd.kitchendisplay.entities.extractTrackingIds
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.kitchendisplay.presentation.utils.OrderContentMatcher
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderMerge
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Caso de uso para processar pedidos recebidos.
 *
 * Processes incoming orders from the network. handleNewOrder runs the individual checks in turn
 * and stops as soon as one of them finishes the order.
 *
 * Entry point for incoming kitchen orders. It applies transfers and cancellations according to the
 * transfer and anulation modes read from preferences.
 *
 * Singleton use case that routes an incoming transfer order into local card state, badge tracking
 * and backend confirmation.
 */
@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource,
    private val transferConflictDetector: TransferConflictDetector,
    private val transferConfirmationRepository: TransferConfirmationRepository,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
    /**
     * Advanced on every successfully processed event and told to reject every failed one.
     * Defaults to the no-op advancer.
     */
    private val resyncCursor: ResyncCursorAdvancer = ResyncCursorAdvancer.NoOp
) {

    init {
        // Supplies the repository with the transferred lineages of a source that landed on the given table.
        val lineageLookup = { orderGuid: Int, storeCode: Int, terminalCode: Int ->
            val sourceLineages = transferConfirmationRepository.transferredLineageForSource(orderGuid, storeCode)
            sourceLineages.filter { it.destTable == terminalCode }
        }
        // Registered once at construction, so it is in place before any invoke runs; the third
        // argument is matched against destTable.
        ordersRepository.transferredLineageStubProvider = lineageLookup
    }

    /**
     * Processes an incoming order on the IO dispatcher.
     *
     * Completed payloads (status 1) go through the completed path, all others through the
     * pending path.
     *
     * @param kitchenOrder The order received
     * @param completionIdentity Identity of the completion event, if known
     * @return Result indicating success or failure
     */
    suspend operator fun invoke(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity? = null
    ): Result<OrderProcessingResult> =
        withContext(ioDispatcher) {
            // Advance the cursor only on success; a failed event is rejected instead.
            processAndPersist(kitchenOrder, completionIdentity).also { result ->
                if (result.isSuccess) {
                    resyncCursor.advance(kitchenOrder.eventSequenceId)
                } else {
                    resyncCursor.reject(kitchenOrder.eventSequenceId)
                }
            }
        }

    /** Routes the payload by status; any exception is logged and returned as a failed Result. */
    private suspend fun processAndPersist(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity?
    ): Result<OrderProcessingResult> =
        try {
            // Only status 1 takes the completed path; every other value, including unexpected
            // ones, is handled as pending.
            if (kitchenOrder.status == 1) {
                processCompletedPayload(kitchenOrder, completionIdentity)
            } else {
                processPendingPayload(kitchenOrder)
            }
        } catch (e: Exception) {
            // Falls back to the class name so the log always gets a non-null message.
            val message = e.message ?: e.javaClass.simpleName
            AppLogger.logError(
                R.string.log_failed_process_incoming_order,
                kitchenOrder.orderId, message,
                throwable = e
            )
            // The exception is returned, not rethrown, so invoke still completes and rejects the
            // event's sequence id.
            Result.failure(e)
        }

    private suspend fun processCompletedPayload(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity?
    ): Result<OrderProcessingResult> =
        if (isStaleRestoreEcho(kitchenOrder)) {
            // A filtered echo still counts as success, so the resync cursor advances past it
            // instead of rejecting it.
            Result.success(OrderProcessingResult.Filtered)
        } else {
            handleCompletedOrder(kitchenOrder, completionIdentity)
            Result.success(OrderProcessingResult.Processed)
        }

    /**
     * Order matters: null content, then zones, then relinking, then user removals, then
     * whole-order reopen, and only then replay filtering. A whole-order reopen returns before any
     * replay filter runs.
     */
    private suspend fun processPendingPayload(
        kitchenOrder: MobileKitchenOrder
    ): Result<OrderProcessingResult> {
        // Buscar as impressoras e zonas permitidas
        val allowedPrinters = ArrayList(preferencesDataSource.getAllowedPrinters())
        val zoneFilters = preferencesDataSource.getAllowedZones()
        val allowedZones = zoneFilters?.let { ArrayList(it) }

        // Se não houver linhas de conteúdo, paramos.
        val contentOrder = kitchenOrder.content ?: return Result.success(OrderProcessingResult.Filtered)

        // Filtro de Zonas (Impressoras)
        if (!kitchenOrder.respectsZones(allowedZones)) {
            return Result.success(OrderProcessingResult.Filtered)
        }
        // This runs after the zone check and before every replay check, so the removal and replay
        // steps below see the relinked content.
        ComplementContentOrder.relinkOrphanComplements(contentOrder)

        if (applyUserConfirmedRemovalFromReplay(kitchenOrder)) {
            return Result.success(OrderProcessingResult.Processed)
        }

        if (OrderReactivationSync.isWholeOrderReopen(kitchenOrder)) {
            handleWholeOrderReopenFromNetwork(kitchenOrder)
            return Result.success(OrderProcessingResult.Processed)
        }

        return applyReplayFiltersAndPersist(kitchenOrder, allowedPrinters)
    }

    /**
     * Applies content-based replay filtering then persists the (possibly trimmed) order.
     * Returns [OrderProcessingResult.Filtered] when all content was replay or when no visible
     * lines remain after filtering; otherwise delegates to the completion filters and
     * handleNewOrder.
     */
    private suspend fun applyReplayFiltersAndPersist(
        kitchenOrder: MobileKitchenOrder,
        allowedPrinters: ArrayList<Boolean>
    ): Result<OrderProcessingResult> {
        // This is captured before the in-place removal below mutates content, so the later
        // comparison can detect trimming.
        val initialLineCount = kitchenOrder.content?.size ?: 0
        val sourceIdentifiersForTransfer = sourceIdentifiersForReplayFilter(kitchenOrder)
        val isLocallyCompletedReplay: (MobileKitchenOrderContent) -> Boolean = { content ->
            isContentCompletedForTransfer(content)
        }
        // Lines of a transfer that still match a cookable source line are kept.
        val isProtectedTransferContent: (MobileKitchenOrderContent) -> Boolean = { content ->
            !isContentCompletedForTransfer(content)
                && sourceIdentifiersForTransfer.isNotEmpty()
                && matchingIdentifiers(content).any { it in sourceIdentifiersForTransfer }
        }
        val allContentFinished = SourceFinishedContentFilter.removeFinishedContentInPlace(
            kitchenOrder,
            isLocallyCompletedReplay,
            isProtectedTransferContent
        )
        if (allContentFinished) {
            AppLogger.logDebug(
                "[OrderReplayFilter] blocked orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber}" +
                    "; all lines were already completed by source timestamp or local GUID tombstone"
            )
            // Only transfers are finalized when fully completed. Other orders are just dropped.
            if (kitchenOrder.isTransfer()) {
                finalizeFullyCompletedTransferReplay(kitchenOrder)
            }
            return Result.success(OrderProcessingResult.Filtered)
        }

        val remainingLines = kitchenOrder.content?.size ?: 0
        if (remainingLines < initialLineCount) {
            AppLogger.logDebug(
                "[OrderReplayFilter] trimmed orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber}" +
                    "; remainingLines=$remainingLines"
            )
        }

        // After trimming, check whether any lines remain for the configured printers.
        // Transfers skip this check.
        if (!kitchenOrder.isTransfer()) {
            // The printable-line check applies only to orders not yet stored. An update to a known
            // key is persisted even with no visible lines for these printers.
            val key = kitchenOrder.buildUniqueKey()
            val keyExists = ordersRepository.containsOrderKey(key)
            if (!keyExists) {
                // New order: verify it has at least one printable line before persisting.
                if (!OrderPrinterFilter.hasVisibleLines(kitchenOrder, allowedPrinters)) {
                    return Result.success(OrderProcessingResult.Filtered)
                }
            }
        }

        // A null result means no completion guard matched, so the order is stored.
        return checkCompletionFilters(kitchenOrder)
            ?: run {
                handleNewOrder(kitchenOrder)
                Result.success(OrderProcessingResult.Processed)
            }
    }

    /**
     * Non-transfers get an empty set, which turns off transfer protection in the replay filter.
     */
    private fun sourceIdentifiersForReplayFilter(kitchenOrder: MobileKitchenOrder): Set<String> {
        if (!kitchenOrder.isTransfer()) return emptySet()
        return getCookableSourceLines(kitchenOrder)
            .flatMap { matchingIdentifiers(it) }
            .toSet()
    }

    /**
     * Checks all completion/reactivation guards in order.
     * Returns a non-null [Result] if the order should be filtered;
     * returns null to signal that handleNewOrder should proceed.
     */
    private fun checkCompletionFilters(kitchenOrder: MobileKitchenOrder): Result<OrderProcessingResult>? {
        val orderId = kitchenOrder.orderId
        val contentGuids = kitchenOrder.content.extractGuids()
        val linkedToGuids = kitchenOrder.content.extractLinkedToGuids()
        val cancellationOrder = kitchenOrder.isCancellationOrder()
        val itemRestoreUpdate = isItemRestoreOverActiveOrder(kitchenOrder, contentGuids)
        // Item restores, whole-order reopens and transfers count as reactivations and skip all
        // four replay guards below. The historical check still applies to them.
        val isReactivation = itemRestoreUpdate
                || OrderReactivationSync.isWholeOrderReopen(kitchenOrder)
                || kitchenOrder.isTransfer()

        // Restore/reactivation packets skip the replay tombstone and recently-completed checks.
        if (!isReactivation && isCompletedContentReplay(orderId, contentGuids)) return Result.success(OrderProcessingResult.Filtered)
        // Cancellations skip this check. Their linked targets are handled by the next guard.
        if (!isReactivation && !cancellationOrder && isCompletedLinkedContentReplay(orderId, linkedToGuids)) return Result.success(OrderProcessingResult.Filtered)
        if (!isReactivation && cancellationOrder && dropCancellationLinesForFinishedTargets(kitchenOrder)) {
            // The cancellation's own GUIDs are tombstoned so that a repeat of the same packet is
            // caught by the content-replay check.
            ordersRepository.markContentGuidsAsCompleted(contentGuids)
            return Result.success(OrderProcessingResult.Filtered)
        }
        if (!isReactivation && isRecentlyCompletedReplay(kitchenOrder, cancellationOrder)) return Result.success(OrderProcessingResult.Filtered)

        // This applies only when sourceTable is 0. Marking the order recently completed lets the
        // recently-completed guard drop later copies.
        val isHistoricalCompletedFull = kitchenOrder.sourceTable == 0 && isHistoricalCompletedOrder(kitchenOrder)
        if (isHistoricalCompletedFull) {
            ordersRepository.markOrderAsRecentlyCompleted(kitchenOrder.orderId, kitchenOrder.tableNumber)
            return Result.success(OrderProcessingResult.Filtered)
        }

        return null
    }

    /**
     * Returns `true` when the incoming order is an item-restore update with content GUIDs
     * **and** a content GUID or the table maps to an active local order.
     */
    private fun isItemRestoreOverActiveOrder(
        kitchenOrder: MobileKitchenOrder,
        contentGuids: Set<String>
    ): Boolean {
        if (!OrderReactivationSync.isItemRestoreUpdate(kitchenOrder)) return false
        // Without content GUIDs, an item restore is not treated as a reactivation.
        if (contentGuids.isEmpty()) return false
        return hasActiveOrderWithAnyGuidOverlap(kitchenOrder.orderId, contentGuids) ||
                hasActiveOrderAtTable(kitchenOrder.orderId, kitchenOrder.tableNumber)
    }

    /**
     * Example: with local content {a,b} and incoming {a,b,c}, the local version matches, so this
     * is not a replay even if all three GUIDs are tombstoned.
     */
    private fun isCompletedContentReplay(orderId: Int, contentGuids: Set<String>): Boolean =
        contentGuids.isNotEmpty()
            && !hasActiveOrderWithSameContentGuids(orderId, contentGuids)
            && ordersRepository.areAllGuidsCompleted(contentGuids)

    private fun isCompletedLinkedContentReplay(orderId: Int, linkedGuids: Set<String>): Boolean =
        linkedGuids.isNotEmpty()
            && !hasActiveOrderWithSameLinkedGuids(orderId, linkedGuids)
            && ordersRepository.areAllGuidsCompleted(linkedGuids)

    private fun hasActiveOrderWithSameLinkedGuids(
        orderId: Int,
        linkedGuids: Set<String>
    ): Boolean {
        val localVersions = ordersRepository.receivedOrders.value
            .filter { it.orderId == orderId }
        // With no local version of this orderId, only the tombstones decide.
        if (localVersions.isEmpty()) return false

        return localVersions.any { localOrder ->
            val localGuids = localOrder.content.extractLinkedToGuids()
            // A local version with no linked GUIDs never counts as a match.
            localGuids.isNotEmpty() && localGuids.all(linkedGuids::contains)
        }
    }

    private fun hasActiveOrderWithSameContentGuids(
        orderId: Int,
        contentGuids: Set<String>
    ): Boolean {
        val localVersions = ordersRepository.receivedOrders.value
            .filter { it.orderId == orderId }
        if (localVersions.isEmpty()) return false

        return localVersions.any { localOrder ->
            val localGuids = localOrder.content.extractGuids()
            // The local GUIDs must be a subset of the incoming ones. Incoming may add lines but
            // not drop any.
            localGuids.isNotEmpty() && localGuids.all(contentGuids::contains)
        }
    }


    /**
     * Checks whether this ticket replays an order that was recently completed. When the ticket
     * carries GUIDs, the check is made by GUID overlap; otherwise by order id and table only.
     */
    private fun isRecentlyCompletedReplay(
        kitchenOrder: MobileKitchenOrder,
        isCancellationOrder: Boolean
    ): Boolean {
        // Cancellations match on content GUIDs only; other orders also match linked-to GUIDs
        // and tracking ids.
        val kitchenGuids = if (isCancellationOrder) {
            kitchenOrder.content.extractGuids()
        } else {
            kitchenOrder.content.extractGuids() +
                kitchenOrder.content.extractLinkedToGuids() +
                kitchenOrder.content.extractTrackingIds()
        }
        // Without GUIDs the match falls back to order id and table alone, so any recent completion
        // at that table counts.
        return if (kitchenGuids.isNotEmpty()) {
            ordersRepository.isOrderRecentlyCompletedWithGuids(
                kitchenOrder.orderId,
                kitchenOrder.tableNumber,
                kitchenGuids
            )
        } else {
            ordersRepository.isOrderRecentlyCompleted(kitchenOrder.orderId, kitchenOrder.tableNumber)
        }
    }

    /**
     * Is there a received order with the same order id whose content shares at least one GUID
     * with [guids]?
     */
    private fun hasActiveOrderWithAnyGuidOverlap(
        orderId: Int,
        guids: Set<String>
    ): Boolean {
        val active = ordersRepository.receivedOrders.value
            .filter { it.orderId == orderId }
        return active.any { o ->
            val g = o.content.extractGuids()
            // Orders whose content has no GUIDs never count as overlapping.
            g.isNotEmpty() && g.any { it in guids }
        }
    }

    /**
     * Is there a received order with this order id at this table whose status is not 2?
     */
    private fun hasActiveOrderAtTable(orderId: Int, tableNumber: Int): Boolean {
        return ordersRepository.receivedOrders.value.any {
            it.orderId == orderId &&
                it.tableNumber == tableNumber &&
                it.status != 2
        }
    }

    /**
     * Reopens a whole order received from the network:
     * - archived fragments for the order and table are reactivated;
     * - otherwise the ticket's GUIDs are removed from archived content and the order is
     *   published as reopened.
     */
    private suspend fun handleWholeOrderReopenFromNetwork(kitchenOrder: MobileKitchenOrder) {
        // Checked before claiming, so a skipped ticket does not consume the claim.
        if (hasActiveOrderAtTable(kitchenOrder.orderId, kitchenOrder.tableNumber)) {
            return
        }
        // The reopen for this event group is handled only once.
        if (!ordersRepository.tryClaimWholeOrderReopen(kitchenOrder.eventGroupId)) {
            return
        }
        val relatedArchivedRows = OrderReactivationSync.archivedFragmentsForOrder(
            ordersRepository.archivedOrders.value,
            kitchenOrder.orderId,
            kitchenOrder.tableNumber
        )
        if (relatedArchivedRows.isNotEmpty()) {
            ordersRepository.reactivateArchivedOrders(
                relatedArchivedRows,
                kitchenOrder.kdProductionAreaId,
                kitchenOrder.kdProductionStageId,
                getProductionStep(kitchenOrder) ?: 0
            )
            // Reactivating the archived fragments replaces publishing, so the order is not
            // reopened twice.
            return
        }
        val touchedContentGuids = kitchenOrder.content.extractGuids()
        // Lines of this ticket are taken out of the archive before publishing, so they are not
        // held both archived and reopened.
        if (touchedContentGuids.isNotEmpty()) {
            ordersRepository.removeArchivedContentByGuids(
                kitchenOrder.orderId,
                kitchenOrder.tableNumber,
                touchedContentGuids
            )
        }
        val reopenedOrder = OrderReactivationSync.prepareOutgoingReactivationOrder(kitchenOrder)
        ordersRepository.publishReopenedOrder(reopenedOrder, checkPriority(reopenedOrder))
    }

    /**
     * Checks whether the ticket is a stale echo of a completed order, logging it when skipped.
     */
    private fun isStaleRestoreEcho(kitchenOrder: MobileKitchenOrder): Boolean {
        val kitchenGuids = KitchenOrderContentGuids.nonEmptyGuids(kitchenOrder)
        if (StaleRestoreEchoPolicy.isStaleCompletedEcho(
                ordersRepository,
                kitchenOrder,
                kitchenGuids
            )
        ) {
            StaleRestoreEchoPolicy.logCompletedSkipped(kitchenOrder)
            return true
        }
        return false
    }

    /**
     * Keeps only the content lines whose completion has not been claimed yet for this event.
     * Returns true when lines were dropped and nothing remains.
     */
    private fun dropAlreadyAppliedCompletionLines(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity?
    ): Boolean {
        // Null or empty content has nothing to drop and never stops the ticket.
        val lines = kitchenOrder.content ?: return false
        if (lines.isEmpty()) return false
        // Only lines with positive quantity and a GUID are offered to the claim, so repeated lines
        // of the same completion event are recognised per line.
        val remaining = ordersRepository.claimActiveCompletionEffect(
            kitchenOrder,
            lines.filter { it.quantity > 0.0 }.mapNotNull { it.guid },
            completionIdentity
        )
        // Lines with zero or negative quantity, or with a null or empty GUID, are always kept,
        // since they never enter the claim.
        val filtered = lines.filter { it.quantity <= 0.0 || it.guid?.takeIf(String::isNotEmpty) !in remaining }
        // Nothing dropped: no log and the content stays as it was.
        if (filtered.size == lines.size) return false
        OrderLifecycleLog.duplicateCompletion(
            kitchenOrder.buildUniqueKey(),
            kitchenOrder.orderId, kitchenOrder.tableNumber,
            kitchenOrder.eventSequenceId, kitchenOrder.eventGroupId,
            lines.size - filtered.size, filtered.size
        )
        // The ticket itself is changed, so later steps see only the remaining lines.
        kitchenOrder.content = ArrayList(filtered)
        // True only when every line was dropped, so a partly duplicated ticket still goes on with
        // its remaining lines.
        return filtered.isEmpty()
    }


    /**
     * Handle orders signed as completed. Messages whose lines are all negative
     * skip the echo and strikethrough handling.
     */
    private suspend fun handleCompletedOrder(kitchenOrder: MobileKitchenOrder, completionIdentity: CompletionEventIdentity?) {
        // Null content gives false here, but an empty list gives true, because all() on an empty
        // list is true.
        val allLinesNegative = kitchenOrder.content?.all { it.quantity < 0.0 } == true

        // When the already-applied check returns true, the message is fully consumed and nothing
        // else runs.
        if (!allLinesNegative && dropAlreadyAppliedCompletionLines(kitchenOrder, completionIdentity)) return
        if (!allLinesNegative) {
            val unapplied = filterStruckItemsFromEcho(kitchenOrder)
            if (unapplied.isNotEmpty()) {
                releaseUnappliedCardClaim(kitchenOrder, completionIdentity, unapplied)
                // Content is checked again after filtering. When no lines are left, there is
                // nothing to complete.
                if (kitchenOrder.content.isNullOrEmpty()) return
            }
        }

        // Strikethrough messages are handled as partial pickups, not full completions.
        if (!allLinesNegative && StrikethroughSync.isStrikethroughMessage(kitchenOrder)) {
            if (preferencesDataSource.shouldStrikethroughOnComplete()
                && kitchenOrder.content?.any { it.quantity > 0.0 } == true
            ) {
                // autoClose = false keeps the card open after a strikethrough pickup.
                applyPartialCompletedAsStrikethrough(kitchenOrder, autoClose = false, completionIdentity)
            } else {
                // Without a strikethrough, the claim is released for every positive line, using
                // the default argument.
                releaseUnappliedCardClaim(kitchenOrder, completionIdentity)
            }
            return
        }

        // Get current orders
        val currentOrders = ordersRepository.receivedOrders.value
        val shouldAlsoRemoveOriginal = preferencesDataSource.shouldAlsoRemoveOriginal()

        // Identifiers of the completed lines
        val completedIdentifiers = buildCompletedIdentifiers(kitchenOrder)
        // Non-empty GUIDs of the completed lines
        val completedGuids = kitchenOrder.content
            ?.mapNotNull { it.guid.takeUnless { g -> g.isNullOrEmpty() } }
            ?.toSet() ?: emptySet()

        val targetOrders = findCompletedCandidates(currentOrders, kitchenOrder)

        val targetOrder = findTargetForCompleted(targetOrders, kitchenOrder, completedGuids)

        // A cancellation ends processing before any full or partial completion is applied.
        if (applyCompletedCancellationIfNeeded(kitchenOrder, shouldAlsoRemoveOriginal)) return

        val isFullCompletion = targetOrder != null && isFullCompletion(kitchenOrder, targetOrder)

        // Full completion: mark the identifiers, apply the delta and remove the whole order.
        if (isFullCompletion && targetOrder != null) {
            // A full completion passes no GUID fallback identifiers. The whole order is removed
            // instead.
            markCompletedIdentifiers(kitchenOrder, emptySet(), completedIdentifiers)
            if (kitchenOrder.content?.any { it.quantity > 0.0 } == true) {
                ordersRepository.applyRemoteCompletionDelta(kitchenOrder, completionIdentity)
            }
            removeFullyCompletedOrder(kitchenOrder, targetOrder, completedGuids)
            return
        }

        // Partial completion + parodos: keep the card, show the picked-up lines
        // in grey so the waiter sees what left the kitchen.
        if (!allLinesNegative
            && !isFullCompletion
            && preferencesDataSource.shouldStrikethroughOnComplete()
            && kitchenOrder.content?.any { it.quantity > 0.0 } == true
        ) {
            applyPartialCompletedAsStrikethrough(kitchenOrder, completionIdentity = completionIdentity)
            return
        }

        // A found target narrows the removal to that single order.
        val removalTargets = if (targetOrder != null) listOf(targetOrder) else targetOrders

        val removedIdentifiers: Set<String>
        val removedGuids: Set<String>

        if (removalTargets.isNotEmpty()) {
            // This is captured before removal, so GUIDs still active in other local orders can be
            // subtracted afterwards.
            val activeGuidsBeforeRemoval = activePositiveGuidsForOrderExcludingTargets(
                orderId = kitchenOrder.orderId,
                receivedOrders = ordersRepository.receivedOrders.value,
                targets = removalTargets
            )
            removedGuids = processCompletedOrderContentOptimized(
                kitchenOrder = kitchenOrder,
                receivedOrders = removalTargets,
                shouldAlsoRemoveOriginal = shouldAlsoRemoveOriginal
            )
                            // Example: removed {a, b} while b is still active elsewhere gives {a}.
                            val repositoryRemovedGuids = removedGuids - activeGuidsBeforeRemoval
            // GUIDs still active in other local orders are not treated as fully removed.
            removedIdentifiers = if (repositoryRemovedGuids.isEmpty()) {
                emptySet()
            } else {
                filterIdentifiersForFullyRemovedGuids(
                    kitchenOrder = kitchenOrder,
                    fullyRemovedGuids = repositoryRemovedGuids
                )
            }
        } else {
            // Fallback: no local order for this table.
            // Use content exclusion to prevent marking previously-active identifiers as removed.
            removedIdentifiers = filterIdentifiersNotActiveInRepository(kitchenOrder, completedIdentifiers)

            // With no local target, no GUIDs were removed from any order.
            removedGuids = emptySet()
        }

        // Only removed identifiers that are also GUIDs of the completed order are removed
        // from the stored orders, so lines of other orders sharing the buffer stay.
        val guidFallbackIdentifiers = removedIdentifiers.intersect(completedGuids)
        markCompletedIdentifiers(kitchenOrder, guidFallbackIdentifiers, removedIdentifiers)
        if (guidFallbackIdentifiers.isNotEmpty()) {
            ordersRepository.removeCompletedContentFromAllOrders(
                kitchenOrder.orderId,
                completedGuids = guidFallbackIdentifiers,
                skipTransfers = kitchenOrder.content?.all { it.quantity < 0.0 } == true,
                scopeTableNumber = kitchenOrder.tableNumber
            )
        }

        // All-negative messages carry no positive lines, so they never apply a completion delta.
        if (kitchenOrder.content?.any { it.quantity > 0.0 } == true) {
            ordersRepository.applyRemoteCompletionDelta(kitchenOrder, completionIdentity)
        }
    }

    /**
     * Only lines with a positive quantity and a non-null GUID are released. Negative lines and
     * lines without a GUID are dropped.
     */
    private fun releaseUnappliedCardClaim(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity?,
        unappliedLines: List<MobileKitchenOrderContent> = kitchenOrder.content ?: emptyList()
    ) {
        ordersRepository.releaseActiveCompletionEffect(
            completed = kitchenOrder,
            contentGuids = unappliedLines.filter { it.quantity > 0.0 }.mapNotNull { it.guid },
            eventIdentity = completionIdentity
        )
    }


    /**
     * Marca como riscadas as linhas com quantidade positiva da comanda recebida e, com `autoClose`,
     * remove as comandas cujas linhas ficaram todas concluídas.
     */
    private suspend fun applyPartialCompletedAsStrikethrough(
        kitchenOrder: MobileKitchenOrder,
        autoClose: Boolean = true,
        completionIdentity: CompletionEventIdentity? = null,
    ) {
        // Only lines with a positive quantity count as completions. Zero and negative lines are
        // dropped here, and if none remain nothing is marked, cleared or closed.
        val completionLines = kitchenOrder.content
            ?.filter { it.quantity > 0.0 }
            .orEmpty()
        if (completionLines.isEmpty()) return

        val completionScope = OrdersRepository.CompletionScope(
            tableNumber = kitchenOrder.tableNumber,
            productionStageId = kitchenOrder.kdProductionStageId.takeIf { it != 0 },
            productionAreaId = kitchenOrder.kdProductionAreaId.takeIf { it != 0 },
            eventSequenceId = kitchenOrder.eventSequenceId,
        )
        val affectedGuids = ordersRepository.markCompletedContentQuantitiesInAllOrders(
            orderId = kitchenOrder.orderId,
            completedLines = completionLines,
            completedStatus = 1,
            scope = completionScope,
        )
        // Clearing runs only when the marking touched at least one GUID.
        if (affectedGuids.isNotEmpty()) {
            ordersRepository.clearCompletedContentGuids(affectedGuids)
        }
        // The remote delta is applied even when no local GUID was affected.
        ordersRepository.applyRemoteCompletionDelta(kitchenOrder, completionIdentity)

        if (autoClose) {
            // Removal runs after marking, so it sees the lines that were just completed.
            ordersRepository.removeOrdersIfAllLinesCompleted(kitchenOrder.orderId, kitchenOrder.tableNumber)
        }
    }

    /**
     * Retira da comanda recebida os itens já riscados localmente (identificados por GUID) e
     * devolve as linhas retiradas; devolve lista vazia se nada foi retirado.
     */
    private fun filterStruckItemsFromEcho(kitchenOrder: MobileKitchenOrder): List<MobileKitchenOrderContent> {
        val content = kitchenOrder.content ?: return emptyList()
        if (content.isEmpty()) return emptyList()
        // An order already completed locally keeps its full content, with nothing filtered.
        if (isAlreadyLocallyCompleted(kitchenOrder)) return emptyList()
        val struck = StrikethroughManager.allStruckItemKeys()
        if (struck.isEmpty()) return emptyList()
        val (suppressed, remaining) = content.partition { item ->
            item.guid?.takeIf { it.isNotEmpty() }?.let { "guid:$it" } in struck
        }
        if (suppressed.isEmpty()) return emptyList()
        AppLogger.logDebug(
            "COMPLETED_ECHO_FILTERED_STRUCK_ITEMS_USECASE: orderId=${kitchenOrder.orderId} " +
                "table=${kitchenOrder.tableNumber} dropped=${suppressed.size}"
        )
        // The incoming order is changed in place, and only when at least one item was dropped.
        kitchenOrder.content = ArrayList(remaining)
        return suppressed
    }

    private fun isAlreadyLocallyCompleted(kitchenOrder: MobileKitchenOrder): Boolean {
        return LocalCompletedOrderEchoGuard.isAlreadyLocallyCompleted(
            kitchenOrder = kitchenOrder,
            receivedOrders = ordersRepository.receivedOrders.value,

            archivedOrders = ordersRepository.archivedOrders.value,
        )
    }

    private fun findCompletedCandidates(
        receivedOrders: List<MobileKitchenOrder>,
        kitchenOrder: MobileKitchenOrder,
    ): List<MobileKitchenOrder> {
        // First pass: same order and table, skipping status 2.
        val orderOnly = receivedOrders.filter {
            it.orderId == kitchenOrder.orderId &&
                it.tableNumber == kitchenOrder.tableNumber &&
                it.status != 2
        }
        if (orderOnly.isNotEmpty()) return orderOnly

        // Second pass: same order and table at any status.
        val fallbackOrderOnly = receivedOrders.filter {
            it.orderId == kitchenOrder.orderId &&
                it.tableNumber == kitchenOrder.tableNumber
        }
        if (fallbackOrderOnly.isNotEmpty()) return fallbackOrderOnly

        // Último recurso: comandas da mesma encomenda, sem mesa de origem, que partilhem algum GUID.
        val completedGuids = kitchenOrder.content.extractGuids()
        if (completedGuids.isEmpty()) return emptyList()

        // Last pass ignores the table number. It needs sourceTable 0, a status other than 2 and at
        // least one shared GUID.
        return receivedOrders.filter { existing ->
            existing.orderId == kitchenOrder.orderId &&
                existing.status != 2 &&
                existing.sourceTable == 0 &&
                existing.content.extractGuids().any { guid -> guid in completedGuids }
        }
    }

    private suspend fun applyCompletedCancellationIfNeeded(
        kitchenOrder: MobileKitchenOrder,
        shouldAlsoRemoveOriginal: Boolean,
    ): Boolean {
        val items = kitchenOrder.content ?: return false
        // all() is true on an empty list, so empty content is handled as a full cancellation.
        val isFullCancellation = items.all { it.quantity < 0.0 }

        if (!isFullCancellation) return false
        return ordersRepository.acknowledgeCancellation(
            cancellationContent = items,
            tableNumber = kitchenOrder.tableNumber,
            quantityAlreadyApplied = preferencesDataSource.getAnulationActionMode() == "show_notification_with_label",
            alsoRemoveOriginal = shouldAlsoRemoveOriginal,
        )
    }

    private suspend fun applyDirectCancellation(
        kitchenOrder: MobileKitchenOrder,
        content: List<MobileKitchenOrderContent>,
        addNotificationWhenNoSurvivor: Boolean,
    ): Boolean {
        // Se todas as linhas anuladas já estão concluídas, não há nada a aplicar.
        val cancelledGuids = content.mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
        // Lines without a GUID skip this check. If no line has one, the cancellation always goes
        // on to be applied.
        if (cancelledGuids.isNotEmpty() && ordersRepository.areAllGuidsCompleted(cancelledGuids)) {
            return true
        }
        return if (preferencesDataSource.getAnulationActionMode() == "show_notification_with_label") {
            applyLabelledCancellation(kitchenOrder, content, cancelledGuids, addNotificationWhenNoSurvivor)
        } else {
            ordersRepository.applyCancellationToMatchingOrders(
                cancellationContent = content,
                tableNumber = kitchenOrder.tableNumber,
            ).also { changed ->
                if (changed) {
                    // GUIDs are marked as applied only when some order actually changed.
                    markCancellationAsApplied(cancelledGuids)
                }
            }
        }
    }

    private suspend fun applyLabelledCancellation(
        kitchenOrder: MobileKitchenOrder,
        content: List<MobileKitchenOrderContent>,
        cancellationGuids: List<String>,
        addNotificationWhenNoSurvivor: Boolean,
    ): Boolean {
        val result = ordersRepository.applyCancellationAndCollectAffected(
            cancellationContent = content,
            tableNumber = kitchenOrder.tableNumber,
            keepNotificationLines = true,

        )
        // Badges and item marks are set from the result even when nothing changed.
        markSurvivingDirectAnulationBadges(result)
        markDirectAnulatedItems(result)
        if (result.changed) {
            markCancellationAsApplied(cancellationGuids)
            return true
        }
        // With no change and no notification requested, this reports false.
        if (!addNotificationWhenNoSurvivor) {
            return false
        }
        return applyCancellationWithoutSurvivor(
            kitchenOrder,
            content,
            cancellationGuids,
            result,
        )
    }

    /**
     * Always returns true. The removal is queued for user confirmation rather than applied
     * directly, unless the target is already finished.
     */
    private suspend fun applyCancellationWithoutSurvivor(
        kitchenOrder: MobileKitchenOrder,
        content: List<MobileKitchenOrderContent>,
        cancellationGuids: List<String>,
        applied: OrdersRepository.CancellationApplicationResult
    ): Boolean {
        // Target already finished: nothing left to cancel, just mark it as applied
        if (isCancellationTargetAlreadyFinished(kitchenOrder.tableNumber, content.extractLinkedToGuids())) {
            markCancellationAsApplied(cancellationGuids)
            return true
        }
        ordersRepository.enqueuePendingUserConfirmedRemoval(
            kitchenOrder.orderId,
            kitchenOrder.tableNumber,
            kitchenOrder.sourceTable,
            content
        )
        addDirectModeAnulationNotification(kitchenOrder)
        // The cancellation guids are marked completed only when some affected card was actually
        // removed. Otherwise they stay open.
        if (applied.removedAffectedOrders.isNotEmpty()) {
            markCancellationAsApplied(cancellationGuids)
        }
        return true
    }

    private fun markCancellationAsApplied(cancellationGuids: List<String>) {
        if (cancellationGuids.isEmpty()) {
            return
        }
        ordersRepository.markContentGuidsAsCompleted(cancellationGuids)
    }

    /**
     * Drops cancellation lines whose targets are already finished.
     *
     * @return true if every line was dropped, false otherwise
     */
    private fun dropCancellationLinesForFinishedTargets(kitchenOrder: MobileKitchenOrder): Boolean {
        // Null or empty content returns false, so false does not mean any line was kept. Each line
        // is checked on its own linked guids.
        val content = kitchenOrder.content ?: return false
        if (content.isEmpty()) {
            return false
        }
        val remaining = content.filter { item ->
            !isCancellationTargetAlreadyFinished(kitchenOrder.tableNumber, listOf(item).extractLinkedToGuids())
        }
        if (remaining.size == content.size) {
            return false
        }
        AppLogger.logDebug(
            "[CancellationTargetFilter] orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber} dropped=${content.size - remaining.size}"
        )
        // When every line is dropped, content is left untouched and the caller gets true.
        if (remaining.isEmpty()) {
            return true
        }
        // This replaces the incoming order's content, so later steps see only the surviving lines.
        kitchenOrder.content = ArrayList(remaining)
        return false
    }

    /**
     * A target counts as finished only if all linked guids are completed and none is still active
     * at the same table. An empty set is never finished.
     */
    private fun isCancellationTargetAlreadyFinished(tableNumber: Int, linkedGuids: Set<String>): Boolean {
        if (linkedGuids.isEmpty() || !ordersRepository.areAllGuidsCompleted(linkedGuids)) {
            return false
        }
        val activeGuids = activePositiveGuidsAtTable(tableNumber)
        return linkedGuids.none { it in activeGuids }
    }

    /**
     * Cards with status 2 are left out, so their guids never keep a target active.
     */
    private fun activePositiveGuidsAtTable(tableNumber: Int): Set<String> {
        return StandardViewOrderMerge.activePositiveGuidSet(
            ordersRepository.receivedOrders.value.filter { it.tableNumber == tableNumber && it.status != 2 }
        )
    }

    private fun markSurvivingDirectAnulationBadges(applied: OrdersRepository.CancellationApplicationResult) {
        // Prefer the card keys when present, otherwise fall back to (orderId, table) pairs
        if (applied.survivingAffectedOrderKeys.isNotEmpty()) {
            for (key in applied.survivingAffectedOrderKeys) {
                directAnulationBadgeRepository.markKey(key)
            }
            return
        }
        for ((orderId, tableNumber) in applied.survivingAffectedOrders) {
            directAnulationBadgeRepository.mark(orderId, tableNumber)
        }
    }

    private fun markDirectAnulatedItems(applied: OrdersRepository.CancellationApplicationResult) {
        for ((orderKey, itemKeys) in applied.anulatedItemKeysByOrderKey) {
            directAnulationBadgeRepository.markAnulatedItems(orderKey, itemKeys)
        }
    }

    private suspend fun removeFullyCompletedOrder(
        kitchenOrder: MobileKitchenOrder,
        targetOrder: MobileKitchenOrder,
        completedGuids: Set<String>
    ) {
        val tableNumber = targetOrder.tableNumber
        // A status 2 card first has its transfer protection released, then is removed by orderId,
        // ignoring completedGuids.
        if (targetOrder.status == 2) {
            releaseTransferProtectionForCard(targetOrder)
            ordersRepository.removeAnyOrderFromTable(kitchenOrder.orderId, tableNumber)
            return
        }
        // With completed guids only those lines are removed. With none, the whole order leaves the
        // table.
        if (completedGuids.isNotEmpty()) {
            ordersRepository.removeSpecificOrderByGuids(
                kitchenOrder.orderId,
                tableNumber,
                completedGuids,
                true,
                kitchenOrder.kdProductionStageId
            )
            return
        }
        ordersRepository.removeOrderFromTable(kitchenOrder.orderId, tableNumber)
    }

    private fun releaseTransferProtectionForCard(transferCard: MobileKitchenOrder) {
        val sourceTable = transferCard.sourceTable
        val tableNumber = transferCard.tableNumber
        val orderId = transferCard.orderId
        clearTransferCardTimestamp(orderId, sourceTable, tableNumber)
        // Both the source and the destination table are cleared, since the card can be tracked
        // under either.
        clearRecentlyTransferredForTable(orderId, sourceTable)
        clearRecentlyTransferredForTable(orderId, tableNumber)
        val guids = transferCard.content.extractGuids()
        transferConflictDetector.clearTransfer(orderId, sourceTable, tableNumber, guids)
        transferConfirmationRepository.markTransferCancelled(orderId, sourceTable, tableNumber, guids)
    }

    private fun markCompletedIdentifiers(
        kitchenOrder: MobileKitchenOrder,
        destructiveGuids: Set<String>,
        relationalIdentifiers: Set<String>
    ) {
        // Relational identifiers take precedence. The fallback marks the whole order only when no
        // line has positive quantity, and null content counts as that.
        if (relationalIdentifiers.isNotEmpty()) {
            ordersRepository.markOrderAsRecentlyCompletedWithGuids(
                kitchenOrder.orderId,
                kitchenOrder.tableNumber,
                relationalIdentifiers
            )
        } else if (kitchenOrder.content?.any { it.quantity > 0.0 } != true) {
            ordersRepository.markOrderAsRecentlyCompleted(kitchenOrder.orderId, kitchenOrder.tableNumber)
        }
        if (destructiveGuids.isNotEmpty()) {
            // Only guids no longer active in any remaining card of this order are marked as completed
            val inactiveGuids = destructiveGuids - StandardViewOrderMerge.activePositiveGuidsForOrder(
                kitchenOrder.orderId,
                ordersRepository.receivedOrders.value
            )
            if (inactiveGuids.isNotEmpty()) {
                ordersRepository.markContentGuidsAsCompleted(inactiveGuids.toList())
            }
        }
    }

    private fun filterIdentifiersForFullyRemovedGuids(
        kitchenOrder: MobileKitchenOrder,
        fullyRemovedGuids: Set<String>
    ): Set<String> {
        // A matching line adds its guid plus its non-empty linkedToGuid and trackingId, so three
        // ids can come from one line.
        return buildSet {
            kitchenOrder.content?.forEach { item ->
                val guid = item.guid?.takeIf { it.isNotEmpty() }
                if (guid != null && guid in fullyRemovedGuids) {
                    add(guid)
                    item.linkedToGuid?.takeIf { it.isNotEmpty() }?.let { add(it) }
                    item.trackingId?.takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }
        }
    }

    private fun activePositiveGuidsForOrderExcludingTargets(
        orderId: Int,
        receivedOrders: Iterable<MobileKitchenOrder>?,
        targets: List<MobileKitchenOrder>
    ): Set<String> {
        // Targets are excluded by identity (===), so an equal but separate copy stays counted. A
        // null list is treated as empty.
        val orders = (receivedOrders ?: emptyList()).filter { order ->
            order.orderId == orderId && order.status != 2 && targets.none { it === order }
        }
        return StandardViewOrderMerge.activePositiveGuidSet(orders)
    }

    private fun filterIdentifiersNotActiveInRepository(
        kitchenOrder: MobileKitchenOrder,
        allIdentifiers: Set<String>
    ): Set<String> {
        if (allIdentifiers.isEmpty()) {
            return emptySet()
        }
        // Active means positive quantity in any received card, on any table and with any status.
        val activeGuids = ordersRepository.receivedOrders.value.flatMap { order ->
            order.content?.mapNotNull { item ->
                item.guid?.takeIf { it.isNotEmpty() && item.quantity > 0.0 }
            } ?: emptyList()
        }.toSet()
        return buildSet {
            kitchenOrder.content?.forEach { item ->
                val guid = item.guid?.takeIf { it.isNotEmpty() }
                // A line whose guid is still active adds nothing, not even its linked or tracking
                // ids.
                if (guid == null || guid in activeGuids) {
                    return@forEach
                }
                if (guid in allIdentifiers) {
                    add(guid)
                }
                item.linkedToGuid?.takeIf { it.isNotEmpty() && it in allIdentifiers }?.let { add(it) }
                item.trackingId?.takeIf { it.isNotEmpty() && it in allIdentifiers }?.let { add(it) }
            }
        }
    }

    private fun findTargetForCompleted(
        candidates: List<MobileKitchenOrder>,
        kitchenOrder: MobileKitchenOrder,
        completedGuids: Set<String>
    ): MobileKitchenOrder? {
        // Candidates in the same production stage, when the incoming order has one
        val sameStage = kitchenOrder.kdProductionStageId.takeIf { it != 0 }
            ?.let { stageId -> candidates.filter { it.kdProductionStageId == stageId } }
            ?: emptyList()
        // Priority runs eventGroupId match, then most shared completed guids, then the first
        // same-stage card, then the first candidate. A stage id of 0 disables the stage filter.
        if (kitchenOrder.eventGroupId.isNotEmpty()) {
            val pool = sameStage.ifEmpty { candidates }
            // When same-stage cards exist, only they are searched, and with no match the search
            // falls through to the next rule.
            pool.firstOrNull { it.eventGroupId == kitchenOrder.eventGroupId }?.let { return it }
        }
        if (completedGuids.isNotEmpty()) {
            // Pick the candidate sharing the most completed guids
            return sameStage.ifEmpty { candidates }
                .maxByOrNull { it.content.extractGuids().intersect(completedGuids).size }
        }
        if (sameStage.isNotEmpty()) {
            return sameStage.firstOrNull()
        }
        return candidates.firstOrNull()
    }

    private fun isFullCompletion(kitchenOrder: MobileKitchenOrder, targetOrder: MobileKitchenOrder): Boolean {
        // Null content is never a full completion.
        val content = kitchenOrder.content ?: return false
        return OrderCompletionRules.isRemoteFullCompletionForTarget(content, targetOrder)
    }

    private suspend fun processCompletedOrderContentOptimized(
        kitchenOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>,
        shouldAlsoRemoveOriginal: Boolean
    ): Set<String> {
        // Collected across every received order, so a guid finished in any order is returned.
        val fullyRemovedGuids = mutableSetOf<String>()
        val content = kitchenOrder.content ?: return emptySet()
        if (content.isEmpty()) return emptySet()

        val positiveCompletedByGuid = buildPositiveCompletedQuantitiesByGuid(content)
        // Only negative lines are kept here; if two share a guid, the later one wins in toMap.
        val completedByGuid = content
            .filter { it.quantity < 0.0 }
            .mapNotNull { completedContent ->
                val completedGuid = completedContent.guid
                if (completedGuid.isNullOrEmpty()) null else completedGuid to completedContent
            }
            .toMap()

        if (positiveCompletedByGuid.isEmpty() && completedByGuid.isEmpty()) return emptySet()

        receivedOrders.forEach { originalOrder ->
            val originalContent = originalOrder.content ?: return@forEach

            // Work on deep copies so the stored order is only changed through the repository, and
            // only when something actually changed.
            val orderCopy = ArrayList(originalContent.map { content -> content.deepCopy() })
            val contentChanged = applyPositiveCompletionQuantities(
                content = orderCopy,
                positiveQuantitiesByGuid = positiveCompletedByGuid,
                fullyRemovedGuids = fullyRemovedGuids
            )

            val actions = classifyContentActions(
                contents = orderCopy,
                completedByGuid = completedByGuid,
                shouldAlsoRemoveOriginal = shouldAlsoRemoveOriginal,
                fullyRemovedGuids = fullyRemovedGuids
            )

            val actionsChanged = applyContentActions(orderCopy, actions)

            if (actionsChanged || contentChanged) {
                ordersRepository.replaceOrderContentAfterCompletedAction(originalOrder, orderCopy)
            }
        }

        return fullyRemovedGuids
    }

    private fun buildPositiveCompletedQuantitiesByGuid(
        completedContents: Iterable<MobileKitchenOrderContent>
    ): Map<String, Double> {
        val result = mutableMapOf<String, Double>()
        completedContents.forEach { content ->
            val guid = content.guid
            if (guid.isNullOrEmpty() || content.quantity <= 0.0) return@forEach
            result[guid] = (result[guid] ?: 0.0) + content.quantity
        }
        return result
    }

    private fun applyPositiveCompletionQuantities(
        content: ArrayList<MobileKitchenOrderContent>,
        positiveQuantitiesByGuid: Map<String, Double>,
        fullyRemovedGuids: MutableSet<String>
    ): Boolean {
        if (positiveQuantitiesByGuid.isEmpty()) return false
        // Each received order starts again from the full totals, because this copy is made per
        // call; completion quantities are not shared out across orders.
        val remainingPositiveQuantities = positiveQuantitiesByGuid.toMutableMap()
        val completedGuids = mutableSetOf<String>()
        var changed = false
        var index = 0

        while (index < content.size) {
            val line = content[index]
            if (line.quantity <= 0.0) {
                index++
                continue
            }

            val guid = line.guid
            if (guid.isNullOrEmpty()) {
                index++
                continue
            }

            // Quantities within 0.0001 are treated as exhausted
            val availableCompleted = remainingPositiveQuantities[guid]
            if (availableCompleted == null || availableCompleted <= 0.0001) {
                index++
                continue
            }

            val appliedQuantity = kotlin.math.min(line.quantity, availableCompleted)
            remainingPositiveQuantities[guid] = (availableCompleted - appliedQuantity).coerceAtLeast(0.0)
            changed = true
            completedGuids.add(guid)

            // A line counts as used up once the applied amount is within 0.0001 of its quantity,
            // so 2.0 against 1.99995 available removes the line instead of leaving a 0.00005
            // remainder.
            if (appliedQuantity + 0.0001 >= line.quantity) {
                // Removing shifts the next line into this index, so the index is not advanced
                // here.
                content.removeAt(index)
            } else {
                line.quantity -= appliedQuantity
                index++
            }
        }

        // A guid is reported as fully removed only when no line with that guid and more than
        // 0.0001 left remains in this order.
        completedGuids.forEach { completedGuid ->
            val stillPresent = content.any { it.guid == completedGuid && it.quantity > 0.0001 }
            if (!stillPresent) fullyRemovedGuids.add(completedGuid)
        }

        return changed
    }

    private fun classifyContentActions(
        contents: ArrayList<MobileKitchenOrderContent>,
        completedByGuid: Map<String, MobileKitchenOrderContent>,
        shouldAlsoRemoveOriginal: Boolean,
        fullyRemovedGuids: MutableSet<String>
    ): ContentActions {
        val positiveGuidsToRemove = mutableListOf<String>()
        val negativeGuidsToRemove = mutableListOf<String>()
        val guidsToReduce = mutableMapOf<String, Double>()

        for (content in contents) {
            val completedContent = resolveCompletedContentForLine(content, completedByGuid) ?: continue
            val contentGuid = content.guid ?: continue

            classifySingleContent(
                content = content,
                completedContent = completedContent,
                contentGuid = contentGuid,
                shouldAlsoRemoveOriginal = shouldAlsoRemoveOriginal,
                positiveGuidsToRemove = positiveGuidsToRemove,
                negativeGuidsToRemove = negativeGuidsToRemove,
                guidsToReduce = guidsToReduce,
                fullyRemovedGuids = fullyRemovedGuids
            )
        }

        return ContentActions(positiveGuidsToRemove, negativeGuidsToRemove, guidsToReduce)
    }

    private fun resolveCompletedContentForLine(
        content: MobileKitchenOrderContent,
        completedByGuid: Map<String, MobileKitchenOrderContent>
    ): MobileKitchenOrderContent? {
        val contentGuid = content.guid
        if (contentGuid.isNullOrEmpty()) return null

        // A direct guid match is tried first, and it applies to negative lines too.
        val directMatch = completedByGuid[contentGuid]
        if (directMatch != null) return directMatch

        // Only positive lines may fall back to a negative completed line whose linkedToGuid points
        // at them.
        if (content.quantity <= 0.0) return null

        // Fall back to a negative completed line linked to this line
        return completedByGuid.values.find { completed ->
            completed.quantity < 0.0 && completed.linkedToGuid == contentGuid
        }
    }

    private fun classifySingleContent(
        content: MobileKitchenOrderContent,
        completedContent: MobileKitchenOrderContent,
        contentGuid: String,
        shouldAlsoRemoveOriginal: Boolean,
        positiveGuidsToRemove: MutableList<String>,
        negativeGuidsToRemove: MutableList<String>,
        guidsToReduce: MutableMap<String, Double>,
        fullyRemovedGuids: MutableSet<String>
    ) {
        val shouldRemoveCompleted = completedContent.quantity < 0.0
        val shouldRemoveOriginal = shouldAlsoRemoveOriginal && shouldRemoveCompleted

        when {
            // A negative completed line removes the original only when the caller asks for it.
            // With completed -2, a line of 2 is removed and a line of 3 is reduced by 2 to 1.
            shouldRemoveOriginal -> when {
                // Negative original lines are removed whole, whatever the completed quantity.
                content.quantity < 0.0 -> negativeGuidsToRemove.add(contentGuid)
                else -> {
                    val completedQuantityToRemove = kotlin.math.abs(completedContent.quantity)
                    when {
                        content.quantity <= completedQuantityToRemove -> {
                            positiveGuidsToRemove.add(contentGuid)
                            // A zero-quantity line is removed but not reported as fully removed.
                            if (content.quantity > 0.0) fullyRemovedGuids.add(contentGuid)
                        }
                        else -> guidsToReduce[contentGuid] = completedQuantityToRemove
                    }
                }
            }
            completedContent.quantity > 0.0 && completedContent.quantity < content.quantity ->
                guidsToReduce[contentGuid] = completedContent.quantity
            content.quantity == completedContent.quantity && content.quantity > 0.0 -> {
                positiveGuidsToRemove.add(contentGuid)
                fullyRemovedGuids.add(contentGuid)
            }
        }
    }

    private fun applyContentActions(
        content: ArrayList<MobileKitchenOrderContent>,
        actions: ContentActions
    ): Boolean {
        if (!actions.hasChanges) return false

        val positiveGuidsToRemove = actions.positiveGuidsToRemove.toSet()
        val negativeGuidsToRemove = actions.negativeGuidsToRemove.toSet()

        // Removal is by guid, so every line that shares a removed guid goes, and this happens
        // before any reduction.
        content.removeAll { it.guid in negativeGuidsToRemove }
        content.removeAll { it.guid in positiveGuidsToRemove }

        val itemsToRemove = mutableListOf<MobileKitchenOrderContent>()
        content.forEach { contentItem ->
            val contentGuid = contentItem.guid ?: return@forEach
            val quantityToReduce = actions.guidsToReduce[contentGuid] ?: return@forEach

            // Reductions only touch positive lines; a line that falls to zero or below is dropped
            // after the loop, so the list is not changed while it is being iterated.
            if (contentItem.quantity <= 0.0) return@forEach
            contentItem.quantity -= quantityToReduce
            if (contentItem.quantity <= 0.0) itemsToRemove.add(contentItem)
        }

        if (itemsToRemove.isNotEmpty()) {
            content.removeAll(itemsToRemove.toSet())
        }
        // True whenever any action was classified, even if no line matched it.
        return true
    }

    private suspend fun tryReactivateStruckContentFromNetwork(kitchenOrder: MobileKitchenOrder): Boolean {
        if (!OrderReactivationSync.isItemRestoreUpdate(kitchenOrder)) return false

        val guids = kitchenOrder.content.orEmpty()
            .mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            .toSet()
        if (guids.isEmpty()) return false

        // Each guid is checked on its own so that only the annulled ones are cleared and released.
        val annulledGuids = guids.filter { guid ->
            ordersRepository.isAnyGuidAnnulated(listOf(guid))
        }
        // Annulment is cleared and its quantities released before struck lines are searched for,
        // so a line can be reactivated in the same update.
        if (annulledGuids.isNotEmpty()) {
            ordersRepository.clearAnnulatedContentGuids(annulledGuids)
            ordersRepository.releaseAnnulatedQuantitiesForGuids(annulledGuids)
        }

        // Struck lines are looked for only in orders with the same id and table number, skipping
        // orders whose status is 2, and only lines with status 1 whose guid was sent.
        val struckLines = ordersRepository.findAllOrdersById(kitchenOrder.orderId)
            .filter { order ->
                order.tableNumber == kitchenOrder.tableNumber &&
                    order.status != 2
            }
            .flatMap { order -> order.content.orEmpty() }
            .filter { line -> line.status == 1 && line.guid?.let { guid -> guid in guids } == true }
        if (struckLines.isEmpty()) return false

        val reactivatedContent = struckLines.map { line ->
            line.clone()
        }
        ordersRepository.reactivateStruckContent(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            restoredItems = reactivatedContent
        )
        return true
    }

    private data class ContentActions(
        val positiveGuidsToRemove: MutableList<String> = mutableListOf(),
        val negativeGuidsToRemove: MutableList<String> = mutableListOf(),
        val guidsToReduce: MutableMap<String, Double> = mutableMapOf()
    ) {
        /**
         * This is true when any of the three collections is non-empty. An all-default instance has
         * no changes.
         */
        val hasChanges: Boolean
            get() = positiveGuidsToRemove.isNotEmpty() ||
                    negativeGuidsToRemove.isNotEmpty() ||
                    guidsToReduce.isNotEmpty()
    }

    /**
     * The checks run in a fixed order. Each early return skips every later step, including
     * insertion.
     */
    private suspend fun handleNewOrder(kitchenOrder: MobileKitchenOrder) {
        /**
         * Remoção confirmada pelo utilizador vinda do replay: se for aplicada, o pedido termina aqui.
         */
        if (applyUserConfirmedRemovalFromReplay(kitchenOrder)) return

        /**
         * Regista a anulação durável dos artigos ativos de pedidos não-transferidos.
         */
        if (!kitchenOrder.isTransfer()) {
            // This runs before the transfer and direct-mode checks, so the annulation is recorded
            // even when a later check ends processing.
            recordDurableAnnulationForActiveArticles(kitchenOrder)
        }

        /**
         * Pedidos de transferência seguem para o handler de transferências.
         */
        if (kitchenOrder.isTransfer() && handleIncomingTransfer(kitchenOrder)) return

        /**
         * Anulação em modo direto (só para pedidos não-transferidos).
         * Se o handler retornar true, aplica as remoções pendentes confirmadas pelo utilizador
         * e termina.
         */
        if (!kitchenOrder.isTransfer()) {
            // A true result applies the pending confirmed removals and stops, without inserting
            // this order.
            val shouldConfirmTransfer = handleDirectModeAnulationIfApplicable(kitchenOrder)

            if (shouldConfirmTransfer) {
                val alsoRemove = preferencesDataSource.shouldAlsoRemoveOriginal()
                ordersRepository.tryApplyPendingUserConfirmedRemovals(alsoRemove)
                return
            }
        }

        /**
         * Defesa contra re-entrega: corta o pedido antes de qualquer processamento seguinte.
         */
        if (!kitchenOrder.isTransfer() && shouldBlockPendingOrder(kitchenOrder)) return

        /**
         * Atualização de estágio num pedido já existente (só para pedidos não-transferidos).
         */
        if (!kitchenOrder.isTransfer() && applyStageUpdateToExistingOrder(kitchenOrder)) return

        /**
         * Reativação de conteúdo riscado por update de rede.
         */
        if (tryReactivateStruckContentFromNetwork(kitchenOrder)) return

        /** Reconciliação de quantidades concluídas. */
        if (reconcileCompletedQuantities(kitchenOrder)) return

        // The archived orders are read once here and passed to filtering, so filtering works on
        // this single snapshot.
        val currentArchived = ordersRepository.archivedOrders.value
        val originalContent = kitchenOrder.content?.toList() ?: emptyList()

        /**
         * Filtra e prepara o conteúdo do pedido com base nos pedidos arquivados.
         */
        val filteredContent = filterAndPrepareContent(kitchenOrder, currentArchived)

        // If filtering leaves nothing, the order is never added as a new order. Its original
        // content only updates existing splits.
        if (filteredContent.isNotEmpty()) {
            kitchenOrder.content = ArrayList(filteredContent)
            applyOrderPreferences(kitchenOrder, filteredContent)
            // Pedidos com estado 2 não são fundidos com pedidos existentes
            if (kitchenOrder.status != 2) {
                // A successful merge means the order is not also inserted as a new one.
                if (tryMergeWithExistingOrder(kitchenOrder, filteredContent)) return
            }
        } else {
            // Sem conteúdo filtrado: aplicar o conteúdo echo aos splits existentes do display
            tryApplyEchoUpdatesToExistingSplits(kitchenOrder, originalContent)
            return
        }

        val hasPriority = checkPriority(kitchenOrder)
        ordersRepository.addOrderWithPriority(kitchenOrder, hasPriority)

        // Aplica as remoções pendentes confirmadas pelo utilizador depois de inserir o pedido.
        val alsoRemove = preferencesDataSource.shouldAlsoRemoveOriginal()
        ordersRepository.tryApplyPendingUserConfirmedRemovals(alsoRemove)

        // Recupera fragmentos transferidos confirmados a partir do snapshot.
        recoverConfirmedTransferredFragmentsFromSnapshot(kitchenOrder)
    }

    /**
     * Re-creates the transfers of confirmed-transferred fragments of [order] whose transferred
     * quantity is not yet charged on the destination table, walking the destination chain table by
     * table for up to eight levels.
     *
     * Best-effort only: a failure is logged and never propagates, leaving the snapshot untouched so
     * that a later replay retries.
     */
    private suspend fun recoverConfirmedTransferredFragmentsFromSnapshot(order: MobileKitchenOrder) {
        // Only plain orders are replayed. Transfers and cancellations are themselves the result of
        // this recovery or of its undoing.
        if (order.isTransfer() || order.isCancellationOrder()) return
        if (order.status == 1) return
        val orderId = order.orderId
        val contentCopy = order.content ?: emptyList()
        val seeds = contentCopy
            .filter { it.quantity > 0.0001 }
            .mapNotNull { line ->
                val guid = line.guid?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                CarriedMovedFragment(
                    rootLine = line.clone(),
                    currentGuid = guid,
                    currentTable = order.tableNumber
                )
            }
        // Only seeds with a confirmed transfer out of their table can have transferred fragments.
        var parents = seeds.filter { seed ->
            transferConfirmationRepository.areAllGuidsConfirmedTransferredFrom(
                orderId, seed.currentTable, setOf(seed.currentGuid)
            )
        }
        if (parents.isEmpty()) return
        // The cap of eight levels bounds the walk even if the lineage data leads back to a table
        // already visited.
        for (destinationLevel in 0 until 8) {
            val nextParents = mutableListOf<CarriedMovedFragment>()
            for ((parentTable, parentGroup) in parents.groupBy { it.currentTable }) {
                val fragments = parentGroup.flatMap { parent ->
                    transferConfirmationRepository.transferredGuidLineageForOrigin(
                        orderId = orderId,
                        sourceTableId = parentTable,
                        originalGuid = parent.currentGuid
                    )
                        .filter { it.transferredQuantity > 0.0001 }
                        // Only a confirmed transfer proves the quantity was charged.
                        .filter { lineage ->
                            transferConfirmationRepository.isTransferConfirmed(
                                orderId = orderId,
                                sourceTableId = lineage.sourceTable,
                                destTableId = lineage.destTable,
                                contentGuids = setOf(lineage.transferredGuid)
                            )
                        }
                        .map { lineage -> parent to lineage }
                }
                // All fragments bound for the same destination are restored in one recovery order
                // per origin and destination pair.
                for ((destTable, destFragments) in fragments.groupBy { it.second.destTable }) {
                    val restoredContent = ArrayList<MobileKitchenOrderContent>()
                    for ((fragment, lineage) in destFragments) {
                        val charged = confirmedFragmentChargedQuantity(
                            orderId, lineage.destTable, lineage.transferredGuid
                        )
                        // A fragment is skipped once its charged quantity covers the transferred
                        // one, within 0.0001. For example, 2 transferred and 1.99995 charged is
                        // skipped, while 2 transferred and 1 charged is restored.
                        if (lineage.transferredQuantity - charged <= 0.0001) continue
                        val line = fragment.rootLine.clone()
                        line.guid = lineage.transferredGuid
                        // This links the restored line to the GUID it had on the origin table,
                        // which is what it was moved from.
                        line.linkedToGuid = fragment.currentGuid
                        line.quantity = lineage.transferredQuantity
                        restoredContent.add(line)
                    }
                    if (restoredContent.isEmpty()) continue
                    val recoveryOrder = order.clone().apply {
                        status = 2
                        sourceTable = parentTable
                        tableNumber = destTable
                        setTableDescription("")
                        tableFirstNomenclatureDescription = null
                        tableSecondNomenclatureDescription = null
                        content = ArrayList(restoredContent)
                    }
                    // Each destination is tried on its own, so one failing table neither aborts
                    // the others nor escapes this method.
                    val recovered = runCatching {
                        val handled = handleTransferAccordingToPreferences(recoveryOrder)
                        if (handled) {
                            applyRemoteTransferReadConfirmation(
                                recoveryOrder, recoveryOrder.content.extractGuids()
                            )
                            // The cleanup runs only when the transfer was handled, so an unhandled
                            // attempt leaves the card timestamp and the recently-transferred state
                            // for the next replay.
                            clearTransferCardTimestamp(orderId, parentTable, destTable)
                            clearRecentlyTransferredForTable(orderId, parentTable)
                            clearRecentlyTransferredForTable(orderId, destTable)
                        }
                        handled
                    }
                    recovered.exceptionOrNull()?.let { e ->
                        AppLogger.logDebug(
                            "[TransferRecovery] snapshot recovery failed for orderId=$orderId " +
                                "$parentTable->$destTable " +
                                "(${e.message}); the snapshot stays untouched and a later replay retries"
                        )
                    }
                    // Only tables whose recovery was handled without an exception feed the next
                    // level, so a deeper table is never recreated when the table that feeds it was
                    // not.
                    if (recovered.getOrDefault(false)) {
                        for ((fragment, lineage) in destFragments) {
                            nextParents.add(
                                CarriedMovedFragment(
                                    rootLine = fragment.rootLine,
                                    currentGuid = lineage.transferredGuid,
                                    currentTable = lineage.destTable
                                )
                            )
                        }
                    }
                }
            }
            // A fragment carries on only if it was itself confirmed as transferred out of its new
            // table. Otherwise the chain ends there.
            parents = nextParents.filter { parent ->
                transferConfirmationRepository.areAllGuidsConfirmedTransferredFrom(
                    orderId, parent.currentTable, setOf(parent.currentGuid)
                )
            }
            if (parents.isEmpty()) break
        }
    }

    /**
     * Quantity of a GUID on a table already charged: completed, completed through transfers,
     * annulated and annulated through transfers.
     */
    private fun confirmedFragmentChargedQuantity(
        orderId: Int,
        tableNumber: Int,
        guid: String
    ): Double {
        val completed = ordersRepository.completedQuantityForGuid(orderId, tableNumber, guid)
        val completedByTransfer =
            transferredCompletionQuantityForOrigin(orderId, tableNumber, guid)
        val annulated = ordersRepository.annulatedQuantityForGuid(orderId, tableNumber, guid)
        val annulatedByTransfer =
            transferredAnnulationQuantityForOrigin(orderId, tableNumber, guid)
        // For example, 1 completed, 0.5 completed by transfer and 1 annulated give 2.5 charged.
        return completed + completedByTransfer + annulated + annulatedByTransfer
    }


    /**
     * Accounts for quantities already completed or annulated for the incoming
     * content lines, unless [CompletedQuantityReconciliationPolicy] excludes the
     * order. Lines the policy drops are removed from the order; lines it reduces
     * get the reduced quantity in place.
     *
     * @return true only when a line was dropped and the order has no content left.
     */
    private fun reconcileCompletedQuantities(kitchenOrder: MobileKitchenOrder): Boolean {
        // Excluded orders are left exactly as received.
        if (CompletedQuantityReconciliationPolicy.exclusionFor(kitchenOrder) != null) {
            return false
        }
        val lines = kitchenOrder.content
        if (lines.isNullOrEmpty()) return false
        var changed = false
        val keptLines = lines.mapNotNull { line ->
            val rootGuid = CompletedQuantityReconciliationPolicy.accountableGuidOf(line)
                ?: return@mapNotNull line
            when (val decision = decideFor(kitchenOrder, line, rootGuid)) {
                is CompletedQuantityReconciliationPolicy.Decision.Drop -> {
                    changed = true
                    null
                }
                is CompletedQuantityReconciliationPolicy.Decision.Reduce -> {
                    line.apply { quantity = decision.quantity }
                }
                else -> line
            }
        }
        if (!changed) return false
        // Content is reassigned only when a line was dropped, because Reduce already changed its
        // line in place. An order whose lines were all dropped ends up with empty content and
        // reports true.
        kitchenOrder.content = ArrayList(keptLines)
        return keptLines.isEmpty()
    }

    /**
     * Runs one line through [CompletedQuantityReconciliationPolicy], counting the
     * quantity completed or annulated for its GUID, including what was reached
     * through transfers. Lines with nothing accounted are kept without a log
     * entry; every other decision is logged through [OrderLifecycleLog].
     */
    private fun decideFor(
        kitchenOrder: MobileKitchenOrder,
        line: MobileKitchenOrderContent,
        rootGuid: String
    ): CompletedQuantityReconciliationPolicy.Decision {
        val authorized = line.quantity
        // All four sources are added together. For example, 1 completed here, 2 completed through
        // transfers and 1 annulated gives 4 against the authorized quantity.
        val completedQuantity = ordersRepository.completedQuantityForGuid(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            guid = rootGuid
        ) + transferredCompletionQuantityForOrigin(
            orderId = kitchenOrder.orderId,
            sourceTable = kitchenOrder.tableNumber,
            originalGuid = rootGuid
        ) + ordersRepository.annulatedQuantityForGuid(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            guid = rootGuid
        ) + transferredAnnulationQuantityForOrigin(
            orderId = kitchenOrder.orderId,
            sourceTable = kitchenOrder.tableNumber,
            originalGuid = rootGuid
        )
        // The small tolerance absorbs floating-point residue in the sum. No decision is needed
        // when nothing is accounted, so activeQuantity is never queried for such lines.
        if (completedQuantity <= 0.0001) {
            return CompletedQuantityReconciliationPolicy.Decision.Keep
        }
        val activeQuantity = ordersRepository.activeQuantityForGuid(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            guid = rootGuid
        )
        val decision = CompletedQuantityReconciliationPolicy.decide(
            remoteQuantity = authorized,
            completedQuantity = completedQuantity,
            previousActiveQuantity = activeQuantity
        )
        // Drop emits 0 and Keep emits the authorized quantity. Only Reduce emits a new quantity.
        val (action, emittedQuantity, reason) = when (decision) {
            is CompletedQuantityReconciliationPolicy.Decision.Drop -> Triple(
                OrderLifecycleLog.Action.DROP,
                0.0,
                "whole incoming quantity was already produced"
            )
            is CompletedQuantityReconciliationPolicy.Decision.Reduce -> Triple(
                OrderLifecycleLog.Action.REDUCE,
                decision.quantity,
                "incoming total reduced by the quantity already produced"
            )
            is CompletedQuantityReconciliationPolicy.Decision.Keep -> Triple(
                OrderLifecycleLog.Action.KEEP,
                authorized,
                "produced quantity is already covered by the active quantity"
            )
        }
        OrderLifecycleLog.reconciliation(
            source = OrderLifecycleLog.Source.INCOMING_SNAPSHOT,
            order = OrderLifecycleLog.OrderRef(
                orderKey = kitchenOrder.buildUniqueKey(),
                orderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber
            ),
            identity = OrderLifecycleLog.ContentIdentity(
                contentGuid = rootGuid,
                trackingId = line.trackingId,
                linkedToGuid = line.linkedToGuid
            ),
            quantities = OrderLifecycleLog.Quantities(
                remote = authorized,
                completedLedger = completedQuantity,
                previousActive = activeQuantity,
                resultingActive = emittedQuantity
            ),
            action = action,
            reason = reason
        )
        return decision
    }

    /**
     * Completed quantity reached by the transferred copies of [originalGuid],
     * following the transfer lineage recursively. Lineage entries are grouped
     * by destination table and transferred GUID; [visitedGuids] stops cycles.
     */
    private fun transferredCompletionQuantityForOrigin(
        orderId: Int,
        sourceTable: Int,
        originalGuid: String,
        visitedGuids: MutableSet<String> = mutableSetOf()
    ): Double {
        // The same set is passed down the whole recursion, so a GUID reached twice, or through a
        // cycle, contributes 0 the second time.
        if (!visitedGuids.add(originalGuid)) return 0.0

        return transferConfirmationRepository.transferredGuidLineageForOrigin(
            orderId = orderId,
            sourceTableId = sourceTable,
            originalGuid = originalGuid
        ).groupBy { it.destTable to it.transferredGuid }
            .values
            .sumOf { edges ->
                val edge = edges.first()
                // Completion at the destination counts at most up to the
                // quantity that was transferred there.
                val transferredAuthorization = edges.sumOf { it.transferredQuantity }
                val ownCompleted = ordersRepository.completedQuantityForGuid(
                    orderId,
                    edge.destTable,
                    edge.transferredGuid
                ) + transferredCompletionQuantityForOrigin(
                    orderId,
                    edge.destTable,
                    edge.transferredGuid,
                    visitedGuids
                )

                // The cap applies per destination table and GUID. For example, 2 and 1 transferred
                // to table 5 under one GUID, with 4 completed there, counts as 3.
                minOf(ownCompleted, transferredAuthorization)
            }
    }

    private suspend fun handleIncomingTransfer(kitchenOrder: MobileKitchenOrder): Boolean {
        // Lineage is recorded before any branching, so every incoming transfer event records it,
        // confirmed or not.
        transferConfirmationRepository.recordTransferLineage(
            orderId = kitchenOrder.orderId,
            sourceTableId = kitchenOrder.sourceTable,
            destTableId = kitchenOrder.tableNumber,
            content = kitchenOrder.content,
            stillHeldOrderIds = {
                (ordersRepository.receivedOrders.value.map { it.orderId } +
                    ordersRepository.archivedOrders.value.map { it.orderId }).toSet()
            }
        )

        // Events other than a user confirmation either recover a lost effect, when the destination
        // is already confirmed, or follow the transfer preferences.
        if (kitchenOrder.eventTypeId != MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value) {
            val destinationAlreadyConfirmed = normalizeTransferIfAlreadyConfirmed(kitchenOrder)
            return if (destinationAlreadyConfirmed) {
                recoverConfirmedTransferEffectIfLost(kitchenOrder)
            } else {
                handleTransferAccordingToPreferences(kitchenOrder)
            }
        }

        recordTransferTables(kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber)

        val guids = kitchenOrder.content.extractGuids()
        // This is read before confirmTransfer runs; reading it afterwards would always report
        // true.
        val wasAlreadyConfirmed = transferConfirmationRepository.isTransferConfirmed(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            guids
        )
        transferConfirmationRepository.confirmTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            guids
        )
        clearTransferCardTimestamp(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber
        )

        clearRecentlyTransferredForTable(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable
        )
        clearRecentlyTransferredForTable(
            kitchenOrder.orderId,
            kitchenOrder.tableNumber
        )
        val transferReadShouldOpen = applyRemoteTransferReadConfirmation(kitchenOrder, guids)
        // Copies of the incoming lines, taken before processTransfer runs.
        val transferredSourceLines = kitchenOrder.content?.map { content ->
            content.deepCopy()
        }

        kitchenOrder.status = 2
        processTransfer(kitchenOrder)
        // Replay effects run in full only for a first confirmation whose read confirmation does
        // not open. An already confirmed transfer replays only the filtered lines below.
        if (!transferReadShouldOpen && !wasAlreadyConfirmed) {
            ordersRepository.applyConfirmedTransferReplayEffects(kitchenOrder)
        } else if (wasAlreadyConfirmed) {
            // For a transfer that was already confirmed, replay only the lines
            // whose GUID was already completed or annulated and that no
            // received order still holds with a positive quantity.
            val transferredReplay = transferredSourceLines.orEmpty().mapNotNull { content ->
                val rootGuid = content.guid?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // A GUID that is neither completed nor annulated above the tolerance has nothing
                // to replay.
                if (!ordersRepository.isAnyGuidCompleted(listOf(rootGuid)) &&
                    !(ordersRepository.annulatedQuantityForGuid(
                        kitchenOrder.orderId,
                        kitchenOrder.tableNumber,
                        rootGuid
                    ) > 0.0001)
                ) {
                    return@mapNotNull null
                }
                // This check spans every received order, whatever its order id or table.
                val targetOwnsOpenWork = ordersRepository.receivedOrders.value.any { order ->
                    (order.content ?: emptyList()).any {
                        it.guid == rootGuid && it.quantity > 0.0
                    }
                }
                if (targetOwnsOpenWork) null else content
            }
            if (transferredReplay.isNotEmpty()) {
                // The replay runs on a clone, so the content of kitchenOrder stays as
                // processTransfer left it.
                ordersRepository.applyConfirmedTransferReplayEffects(
                    kitchenOrder.clone().also { replayed ->
                        replayed.content = ArrayList(transferredReplay)
                    }
                )
            }
        }
        // The conflict is cleared only after confirmation and replay effects are applied.
        transferConflictDetector.clearTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            guids
        )
        // The confirmed path always reports true.
        return true
    }

    private suspend fun recoverConfirmedTransferEffectIfLost(kitchenOrder: MobileKitchenOrder): Boolean {
        val existingOrders = ordersRepository.receivedOrders.value.filter { it.orderId == kitchenOrder.orderId }
        // Already applied if a copy sits at the target table, or at a table that is neither source
        // nor target. Re-applying happens only when every copy of the order is at the source
        // table, or there are none.
        val effectApplied = existingOrders.any { it.tableNumber == kitchenOrder.tableNumber } ||
            existingOrders.any { it.tableNumber != kitchenOrder.sourceTable && it.tableNumber != kitchenOrder.tableNumber }
        if (effectApplied) return true

        AppLogger.logDebug(
            "[TransferRecovery] confirmed transfer orderId=${kitchenOrder.orderId} " +
                "${kitchenOrder.sourceTable}->${kitchenOrder.tableNumber} replayed with its effect absent " +
                "(cleared board); re-applying as confirmed"
        )
        // On failure nothing is confirmed and no transfer markers are cleared, so a later replay
        // can try again.
        if (!handleTransferAccordingToPreferences(kitchenOrder)) {
            return false
        }

        val transferGuids = kitchenOrder.content.extractGuids()
        applyRemoteTransferReadConfirmation(kitchenOrder, transferGuids)
        clearTransferCardTimestamp(kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber)
        // Markers are cleared for both ends so neither the source nor the target table keeps
        // blocking pending cards of this order.
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.tableNumber)
        return true
    }

    private suspend fun applyRemoteTransferReadConfirmation(
        kitchenOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ): Boolean {
        // Without item guids the whole transfer between the two tables is confirmed. Otherwise
        // only the listed guids are.
        val confirmationApplied = if (transferGuids.isEmpty()) {
            ordersRepository.confirmSpecificTransfer(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destTable = kitchenOrder.tableNumber
            )
        } else {
            ordersRepository.confirmSpecificTransferByGuids(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destTable = kitchenOrder.tableNumber,
                targetGuids = transferGuids
            )
        }

        AppLogger.logDebug(
            "[TransferSync] Remote read-confirmation applied=$confirmationApplied " +
                "orderId=${kitchenOrder.orderId} " +
                "${kitchenOrder.sourceTable}->${kitchenOrder.tableNumber} " +
                "guids=${transferGuids.size}"
        )
        return confirmationApplied
    }

    /**
     * True if this pending card must not become visible because it belongs to a transfer.
     * When it is not blocked, stale pending copies of the same order at other tables are removed.
     */
    private suspend fun shouldBlockPendingOrder(kitchenOrder: MobileKitchenOrder): Boolean {
        if (handlePendingWithExistingTransfer(kitchenOrder)) return true
        // Pending card for a table that is the source of an active transfer is stale.
        if (isSourceOfActiveTransfer(kitchenOrder.orderId, kitchenOrder.tableNumber)) return true
        if (isAnyTransferActiveAtTable(kitchenOrder.orderId, kitchenOrder.tableNumber)) return true
        if (isRecentlyTransferred(kitchenOrder.orderId, kitchenOrder.tableNumber)) return true

        // A confirmed transfer from this table whose transfer card (status 2) is still present.
        if (isPartOfActiveTransferChain(kitchenOrder.orderId, kitchenOrder.tableNumber)) return true
        // No transfer context: the card is shown, and pending copies of this order left at
        // other tables are purged. Reached only after every block check above has passed.
        removeStaleCardsAtOtherTables(kitchenOrder)
        return false
    }

    private fun isPartOfActiveTransferChain(orderId: Int, targetTable: Int): Boolean {
        // The trailing underscore keeps the match exact: for order 12 at table 3 the prefix
        // "12_3_" does not match "12_30_".
        val prefix = "${orderId}_${targetTable}_"
        if (!transferConfirmationRepository.confirmedTransferKeys.value.any { it.startsWith(prefix) }) {
            return false
        }
        // Any status-2 copy of the order counts, whatever table it is at.
        return ordersRepository.receivedOrders.value.any { it.orderId == orderId && it.status == 2 }
    }

    private suspend fun removeStaleCardsAtOtherTables(kitchenOrder: MobileKitchenOrder) {
        val pendingGuids = kitchenOrder.content.extractGuids()
        // Without guids there is no way to tell which cached cards this one covers, so nothing is
        // removed.
        if (pendingGuids.isEmpty()) return
        ordersRepository.findAllOrdersById(kitchenOrder.orderId)
            .filter { cached ->
                val cachedGuids = cached.content.extractGuids()
                // Only pending, non-transfer copies at other tables are removed, and only when all
                // their guids are in the new card. With a new card of {a,b,c}, a copy with {a,b}
                // is removed and one with {a,d} is kept.
                cached.tableNumber != kitchenOrder.tableNumber &&
                    cached.status == 0 &&
                    cached.sourceTable == 0 &&
                    cachedGuids.isNotEmpty() &&
                    cachedGuids.all { it in pendingGuids }
            }
            .forEach { cached ->
                val cachedGuids = cached.content.extractGuids()
                if (cachedGuids.isNotEmpty()) {
                    ordersRepository.removeSpecificOrderByGuids(
                        cached.orderId,
                        cached.tableNumber,
                        cachedGuids,
                        false
                    )
                } else {
                    ordersRepository.removeOrderFromTable(cached.orderId, cached.tableNumber)
                }
            }
    }

    private suspend fun applyStageUpdateToExistingOrder(kitchenOrder: MobileKitchenOrder): Boolean {
        // Item restore updates are not handled as stage updates.
        if (OrderReactivationSync.isItemRestoreUpdate(kitchenOrder)) return false
        if (kitchenOrder.kdProductionStageId == 0) return false

        // The remote stage can only be matched to items by guid or itemKeyId. Null content gives
        // false.
        val hasIdentifiableItem = kitchenOrder.content.orEmpty().any { product ->
            !product.guid.isNullOrEmpty() || !product.itemKeyId.isNullOrEmpty()
        }
        if (!hasIdentifiableItem) return false

        return ordersRepository.applyRemoteStageUpdate(kitchenOrder)
    }


    /**
     * Merges incoming content into the active rows (status != 2) of the same order on the
     * same table.
     *
     * If every non-empty incoming GUID already exists locally, the payload is treated as an
     * **Echo** and handed to [applyEchoUpdatesToOwners].
     *
     * Otherwise the items that are not known locally (and, outside an item restore, not
     * already marked completed) are merged one by one:
     * - into the local row that already owns the item's GUID, updating its quantity;
     * - on an item restore, into the row matching the incoming production stage and area
     *   (or the first active row), reset to pending;
     * - otherwise into a new split order created from the incoming order.
     *
     * @return `false` if there is no active local row; the echo result on the echo path;
     *   `true` otherwise.
     */
    private suspend fun tryMergeWithExistingOrder(
        kitchenOrder: MobileKitchenOrder,
        filteredContent: List<MobileKitchenOrderContent>,
    ): Boolean {
        val incomingOrder = kitchenOrder
        val existingOrders = ordersRepository.findAllOrdersById(kitchenOrder.orderId)
            .filter { it.tableNumber == kitchenOrder.tableNumber && it.status != 2 }

        if (existingOrders.isEmpty()) return false

        val existingGuids = existingOrders
            .flatMap { it.content.orEmpty() }
            .mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            .toSet()
        val incomingGuids = filteredContent
            .mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            .toSet()

        // An incoming set made only of empty or missing GUIDs is never an echo, because `all` on
        // an empty set would be true. Such payloads fall through to the merge path.
        if (incomingGuids.isNotEmpty() && incomingGuids.all { it in existingGuids }) {
            return applyEchoUpdatesToOwners(
                existingOrders,
                filteredContent,
                incomingOrder.eventSequenceId,
                // Status restore is only allowed when the incoming order is an item restore.
                allowStatusRestore = OrderReactivationSync.isItemRestoreUpdate(incomingOrder),
            )
        }

        val isRestoreForMerge = OrderReactivationSync.isItemRestoreUpdate(incomingOrder)
        // Known GUIDs are always dropped here. On an item restore, completed items are kept so
        // they can be reactivated.
        val newContentItems = filteredContent.filterNot { c ->
            val guid = c.guid?.takeIf { it.isNotEmpty() }
            when {
                // An item without a GUID can't be matched to a local row. Outside an item restore
                // it is dropped only when already completed; otherwise it is merged.
                guid == null -> !isRestoreForMerge && isContentItemMarkedCompleted(c)
                guid in existingGuids -> true
                !isRestoreForMerge && isContentItemMarkedCompleted(c) -> true
                else -> false
            }
        }
        // Nothing new is left to merge, yet the payload was for an existing active order, so it
        // still counts as handled.
        if (newContentItems.isEmpty()) return true

        // Items whose GUID is not known locally (or that have no GUID) are merged here.
        var anyMerged = false
        for (newContent in newContentItems) {
            val cGuid = newContent.guid?.takeIf { it.isNotEmpty() }
            val ownerByGuid = cGuid?.let { guid ->
                existingOrders.firstOrNull { existing ->
                    existing.content.orEmpty().any { it.guid == guid }
                }
            }

            if (ownerByGuid != null) {
                val updatedContent = ownerByGuid.content
                    ?.map { it.clone() }?.toMutableList() ?: mutableListOf()
                val match = OrderContentMatcher.findMatchingContent(updatedContent, newContent)
                if (match != null) {
                    match.quantity = newContent.quantity
                } else {
                    updatedContent.add(newContent.clone())
                }
                ordersRepository.updateOrder(ownerByGuid.clone().apply {
                    content = ArrayList(updatedContent.map { it.clone() })
                })
                anyMerged = true
                continue
            }

            // Item restore: append to the row of the same production stage and area,
            // falling back to the first active row.
            if (OrderReactivationSync.isItemRestoreUpdate(incomingOrder)) {
                // `first()` can't throw here: at least one active row exists past the early return
                // above.
                val ownerByScope = existingOrders.firstOrNull {
                    it.kdProductionStageId == incomingOrder.kdProductionStageId &&
                        it.kdProductionAreaId == incomingOrder.kdProductionAreaId
                } ?: existingOrders.first()

                val updatedContent = ownerByScope.content
                    ?.map { it.clone() }?.toMutableList() ?: mutableListOf()
                // The restored item goes back to pending. When its `parentOrder` is 0, it is set
                // to the owning row's `orderId`.
                updatedContent.add(newContent.clone().apply {
                    status = 0
                    if (parentOrder == 0) parentOrder = ownerByScope.orderId
                })
                val mergedOwner = ownerByScope.clone().apply {
                    content = ArrayList(updatedContent.map { it.clone() })
                    // Keep the incoming event sequence when it carries one.
                    if (incomingOrder.eventSequenceId > 0) {
                        // A non-positive incoming sequence leaves the owner's `eventSequenceId`
                        // unchanged.
                        eventSequenceId = incomingOrder.eventSequenceId
                    }
                    // The owning row itself becomes pending again, because it now holds a pending
                    // item.
                    status = 0
                }
                ordersRepository.updateOrder(mergedOwner, true)
                // For an item without a GUID, the restore mark carries an empty GUID set.
                ordersRepository.markOrderAsRecentlyRestored(
                    ownerByScope.orderId,
                    ownerByScope.tableNumber,
                    setOfNotNull(cGuid)
                )
                // Clearing completed GUIDs and releasing produced quantities are both keyed by
                // GUID, so items without one skip them.
                if (cGuid != null) {
                    ordersRepository.clearCompletedContentGuids(setOf(cGuid))
                    // Release the produced quantity tracked for the restored item.
                    ordersRepository.releaseProducedQuantities(
                        incomingOrder.orderId,
                        incomingOrder.tableNumber,
                        mapOf(cGuid to newContent.quantity),
                        OrderLifecycleLog.Source.ITEM_RESTORE,
                    )
                }
            } else {
                // Criar split novo com o item.
                val newChildOrder = incomingOrder.cloneWithoutContent().apply {
                    status = 0
                    // A new split starts at status 0 with `sourceTable` 0, and it holds only this
                    // one item.
                    sourceTable = 0
                    content = arrayListOf(newContent.clone())
                }

                val mixedPriority = checkPriority(newChildOrder)
                ordersRepository.addOrderWithPriority(newChildOrder, mixedPriority)
            }
            anyMerged = true
        }

        // After any merge, apply removals that are pending user confirmation.
        if (anyMerged) {
            // Pending user-confirmed removals are attempted only after something was merged.
            val shouldAlsoRemoveOriginal = preferencesDataSource.shouldAlsoRemoveOriginal()
            ordersRepository.tryApplyPendingUserConfirmedRemovals(
                shouldAlsoRemoveOriginal,
            )
        }
        return anyMerged
    }

    /**
     * Applies incoming statuses (echo) to the active local rows of this order on this table.
     */
    private suspend fun tryApplyEchoUpdatesToExistingSplits(
        kitchenOrder: MobileKitchenOrder,
        echoContent: List<MobileKitchenOrderContent>,
    ): Boolean {
        // This uses the same filter as the merge path: rows with status 2 and rows on other tables
        // are never echo targets.
        val existingOrders = ordersRepository.findAllOrdersById(kitchenOrder.orderId)
            .filter { it.tableNumber == kitchenOrder.tableNumber && it.status != 2 }
        return applyEchoUpdatesToOwners(
            existingOrders,
            echoContent,
            kitchenOrder.eventSequenceId,
            allowStatusRestore = OrderReactivationSync.isItemRestoreUpdate(kitchenOrder),
        )
    }

    /**
     * Applies remote echo deltas onto owner orders by GUID.
     * Returns whether any owner order was updated.
     */
    private suspend fun applyEchoUpdatesToOwners(
        existingOrders: List<MobileKitchenOrder>,
        echoContent: List<MobileKitchenOrderContent>,
        eventSequenceId: Int,
        allowStatusRestore: Boolean
    ): Boolean {
        // With nothing to match on either side, the repository is never touched.
        if (existingOrders.isEmpty() || echoContent.isEmpty()) return false

        var hasOrderInfoChanges = false
        val serverRestoredGuids = mutableSetOf<String>()
        // Keyed by (orderId, tableNumber), with quantities summed per GUID. For example, two
        // restored echo rows with the same GUID and quantities 1.0 and 2.0 release 3.0 for that
        // table.
        val serverRestoredQuantities = mutableMapOf<Pair<Int, Int>, MutableMap<String, Double>>()
        // Each updated owner replaces its snapshot here, so the next line of the same update
        // builds on the lines already applied instead of writing their old quantities back.
        val owners = existingOrders.toMutableList()
        for (echoItem in echoContent) {
            val echoGuid = echoItem.guid
            if (echoGuid.isNullOrEmpty()) continue

            // Owner is the order holding this GUID; with status restore allowed, fall back to the first non-transfer order.
            val owner = owners.firstOrNull { order ->
                (order.content ?: emptyList()).any { it.guid == echoGuid }
            } ?: (if (!allowStatusRestore) null else owners.firstOrNull { order ->
                order.status != 2
            }) ?: continue

            // Owner rows are cloned before matching, so edits reach the stored order only through
            // updateOrder. An owner with null content is skipped.
            val updatedOwnerContent = owner.content?.map { it.clone() }?.toMutableList() ?: continue
            val matchedItem = OrderContentMatcher.findMatchingContent(updatedOwnerContent, echoItem)
            var contentChanged = false
            val restoredHere = mutableSetOf<String>()
            val tableKeyHere = owner.orderId to owner.tableNumber
            // The per-table map is created even when nothing is restored here, so
            // releaseProducedQuantities can receive an empty map for that table.
            val tableRestoredQuantities = serverRestoredQuantities.getOrPut(tableKeyHere) { mutableMapOf() }

            if (matchedItem == null) {
                // No existing row: only add it when status restore is allowed.
                if (!allowStatusRestore) continue
                val newItem = echoItem.clone()
                newItem.status = 0 // Reset status for the restored item
                // A parentOrder of 0 is replaced with the owner's orderId, so the added row points
                // at its owner.
                if (newItem.parentOrder == 0) {
                    newItem.parentOrder = owner.orderId
                }
                updatedOwnerContent.add(newItem)
                contentChanged = true
                serverRestoredGuids.add(echoGuid)
                tableRestoredQuantities[echoGuid] =
                    (tableRestoredQuantities[echoGuid] ?: 0.0) + echoItem.quantity
                restoredHere.add(echoGuid)
            } else {
                val qtyChanged = matchedItem.quantity != echoItem.quantity
                // Without status restore, only the quantity is synced and status differences are
                // ignored.
                val stsChanged = allowStatusRestore && matchedItem.status != echoItem.status
                if (qtyChanged || stsChanged) {
                    if (qtyChanged) matchedItem.quantity = echoItem.quantity
                    if (stsChanged) matchedItem.status = echoItem.status
                    contentChanged = true
                    // Only a status change to 0 counts as a restore. Other status changes update
                    // the row but release nothing.
                    if (stsChanged && echoItem.status == 0) {
                        serverRestoredGuids.add(echoGuid)
                        tableRestoredQuantities[echoGuid] =
                            (tableRestoredQuantities[echoGuid] ?: 0.0) + echoItem.quantity
                        restoredHere.add(echoGuid)
                    }
                }
            }

            if (contentChanged) {
                val updatedOwner = owner.clone()
                // Rows are cloned again so the stored order shares no item objects with the
                // working list.
                updatedOwner.content = ArrayList(updatedOwnerContent.map { it.clone() })
                // A sequence id of zero or less leaves the owner's existing eventSequenceId
                // unchanged.
                if (eventSequenceId > 0) {
                    updatedOwner.eventSequenceId = eventSequenceId
                }
                ordersRepository.updateOrder(updatedOwner)
                owners[owners.indexOf(owner)] = updatedOwner
                if (restoredHere.isNotEmpty()) {
                    ordersRepository.markOrderAsRecentlyRestored(
                        owner.orderId,
                        owner.tableNumber,
                        restoredHere
                    )
                }
                hasOrderInfoChanges = true
            }
        }

        // When nothing changed, pending removals are not applied and the preference is not read.
        if (!hasOrderInfoChanges) return false

        if (serverRestoredGuids.isNotEmpty()) {
            // Completed GUIDs are cleared before the produced quantities for the same items are
            // released.
            ordersRepository.clearCompletedContentGuids(serverRestoredGuids)
            // Items the server returns as waiting are treated as pending again.
            for ((tableKey, perTableQty) in serverRestoredQuantities) {
                ordersRepository.releaseProducedQuantities(
                    tableKey.first,
                    tableKey.second,
                    perTableQty,
                    OrderLifecycleLog.Source.ITEM_RESTORE
                )
            }
        }
        val shouldAlsoRemoveOriginal = preferencesDataSource.shouldAlsoRemoveOriginal()
        ordersRepository.tryApplyPendingUserConfirmedRemovals(shouldAlsoRemoveOriginal)

        return true
    }

    /**
     * Handles an incoming order while a Transfer card (status 2) exists for the same order and table.
     * Returns true when a recently created Transfer card is kept; otherwise the transfer is
     * auto-confirmed from the other screen unless it is already confirmed, and false is returned.
     */
    private suspend fun handlePendingWithExistingTransfer(kitchenOrder: MobileKitchenOrder): Boolean {
        // Only the first status-2 card for this order and table is considered.
        val existingTransferCard = ordersRepository.receivedOrders.value.firstOrNull {
            it.orderId == kitchenOrder.orderId && it.tableNumber == kitchenOrder.tableNumber && it.status == 2
        }
        if (existingTransferCard != null) {
            val existingTransferGuids = existingTransferCard.content.extractGuids()
            val incomingGuids = kitchenOrder.content.extractGuids()

            val alreadyConfirmed = transferConfirmationRepository.isTransferConfirmed(
                existingTransferCard.orderId,
                existingTransferCard.sourceTable,
                existingTransferCard.tableNumber,
                existingTransferGuids
            )
            // An already-confirmed transfer returns false without re-running the auto-confirm.
            if (alreadyConfirmed) {
                AppLogger.logDebug(
                    "[TransferSync] handlePendingWithExistingTransfer: alreadyConfirmed=true, orderId=${existingTransferCard.orderId}, ${existingTransferCard.sourceTable}->${existingTransferCard.tableNumber}"
                )
                return false
            }

            // This check runs after the confirmation check, so a confirmed transfer is never kept
            // by the recent-creation window.
            if (isTransferCardRecentlyCreated(existingTransferCard.orderId, existingTransferCard.sourceTable, existingTransferCard.tableNumber)) {
                AppLogger.logDebug(
                    "[TransferSync] handlePendingWithExistingTransfer: guarded by recently-created window (<5000ms), keeping Transfer card. orderId=${existingTransferCard.orderId}, ${existingTransferCard.sourceTable}->${existingTransferCard.tableNumber}"
                )
                return true
            }

            // Auto-confirm the transfer from the other screen.
            AppLogger.logDebug(
                "[TransferSync] handlePendingWithExistingTransfer: auto-confirming from other screen. orderId=${existingTransferCard.orderId}, ${existingTransferCard.sourceTable}->${existingTransferCard.tableNumber}, transferGuids=${existingTransferGuids.size}, incomingGuids=${incomingGuids.size}"
            )
            autoConfirmTransferFromOtherScreen(existingTransferCard, existingTransferGuids)
        } else {
            AppLogger.logDebug(
                "[TransferSync] handlePendingWithExistingTransfer: no Transfer card at table orderId=${kitchenOrder.orderId}, table=${kitchenOrder.tableNumber}"
            )
        }
        // Reached both when no Transfer card exists and after auto-confirming.
        return false
    }


    /**
     * Auto-confirms a transfer card that was triggered from another screen.
     * Clears the card's transfer tracking, confirms the transfer and removes the
     * transfer card locally (only the given GUIDs when there are any).
     */
    private suspend fun autoConfirmTransferFromOtherScreen(
        transferCard: MobileKitchenOrder,
        transferGuids: Set<String>
    ) {
        // Transfer tracking for the card is cleared before the transfer is confirmed and the card
        // is removed.
        clearTransferCardTimestamp(transferCard.orderId, transferCard.sourceTable, transferCard.tableNumber)
        clearRecentlyTransferredForTable(transferCard.orderId, transferCard.tableNumber)

        transferConfirmationRepository.confirmTransfer(
            transferCard.orderId, transferCard.sourceTable, transferCard.tableNumber,
            transferGuids
        )

        // An empty GUID set means the whole order is removed from the destination table. Otherwise
        // only the items with those GUIDs are removed.
        if (transferGuids.isNotEmpty()) {
            ordersRepository.removeSpecificOrderByGuids(
                transferCard.orderId, transferCard.tableNumber, transferGuids, false
            )
        } else {
            ordersRepository.removeOrderFromTable(transferCard.orderId, transferCard.tableNumber)
        }

        AppLogger.logDebug("[TransferSync] autoConfirmTransferFromOtherScreen: Transfer card removed. orderId=${transferCard.orderId}, ${transferCard.sourceTable}->${transferCard.tableNumber}, guids=${transferGuids.size}")
    }

    /**
     * Confirms the transfer locally with all GUIDs of the replayed order and, when the
     * order has a source table, removes the order from that source table.
     */
    private suspend fun finalizeFullyCompletedTransferReplay(kitchenOrder: MobileKitchenOrder) {
        transferConfirmationRepository.confirmTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            kitchenOrder.content.extractGuids()
        )

        // A sourceTable of 0 is treated as having no source table, so nothing is removed there.
        if (kitchenOrder.sourceTable != 0) {
            ordersRepository.removeOrderFromTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        }
    }

    /**
     * Returns true if the transfer was already confirmed (fully, for all of its GUIDs on the
     * order route, or through a chained transfer), so the caller can skip processing.
     */
    private fun normalizeTransferIfAlreadyConfirmed(kitchenOrder: MobileKitchenOrder): Boolean {
        val guids = kitchenOrder.content.extractGuids()
        if (transferConfirmationRepository.isTransferConfirmed(
                kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber,
                guids
            )
        ) return true

        if (transferConfirmationRepository.hasConfirmedTransferForOrderRoute(
                kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber
            )
        ) {
            // Once the route has a confirmed transfer, an order without GUIDs has nothing left to
            // check, so it counts as already confirmed.
            if (guids.isEmpty() || transferConfirmationRepository.areAllGuidsConfirmedOnOrderRoute(
                    kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber, guids
                )
            ) {
                return true
            }
        }

        // This also catches a transfer that was already moved on, e.g. A->B confirmed while B->C
        // is already received.
        if (isConsumedByChainedTransfer(kitchenOrder)) {
            return true
        }

        return false
    }

    /**
     * In direct mode (show_notification_with_label) cancellation orders are applied
     * through [applyDirectCancellation].
     *
     * @return false if this is not a cancellation order, the mode is not direct or the
     *         order has no content; otherwise the result of [applyDirectCancellation].
     */
    private suspend fun handleDirectModeAnulationIfApplicable(kitchenOrder: MobileKitchenOrder): Boolean {
        if (!kitchenOrder.isCancellationOrder()) return false
        val mode = preferencesDataSource.getAnulationActionMode()
        if (mode != "show_notification_with_label") return false

        val content = kitchenOrder.content

            ?: return false

        return applyDirectCancellation(kitchenOrder, content, addNotificationWhenNoSurvivor = true)
    }

    /**
     * Adds a copy of the cancellation order (with deep-copied items) as a notification
     * and marks its items with the direct anulation badge.
     */
    private suspend fun addDirectModeAnulationNotification(kitchenOrder: MobileKitchenOrder) {
        // The content is rebuilt item by item into a new list, so marking the badge does not
        // modify the incoming order's content list.
        val markedSnapshot = kitchenOrder.clone()
        markedSnapshot.content = kitchenOrder.content?.map { content ->
            content.deepCopy()
        }?.let { ArrayList(it) }
        directAnulationBadgeRepository.mark(
            markedSnapshot.orderId,
            markedSnapshot.tableNumber,
            markedSnapshot.content
        )
        ordersRepository.addOrderWithPriority(markedSnapshot, checkPriority(markedSnapshot))
    }

    /**
     * Applies a replayed UserConfirmedOrderRemoval user-acknowledgement.
     * If all content GUIDs of this event are completed, the cancellation is acknowledged
     * with the items marked. Otherwise it is acknowledged according to the anulation mode,
     * and enqueued for later when that fails.
     * @return true if the event was handled here.
     */
    private suspend fun applyUserConfirmedRemovalFromReplay(kitchenOrder: MobileKitchenOrder): Boolean {
        if (!kitchenOrder.isCancellationOrder()) return false
        if (kitchenOrder.eventTypeId != MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value) return false

        val content = kitchenOrder.content ?: return false
        // Null and empty GUIDs are dropped. If every item lacks a GUID, the completed branch is
        // skipped.
        val guids = content.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }

        val markItemsForTooltip = preferencesDataSource.getAnulationActionMode() == "show_notification_with_label"

        if (guids.isNotEmpty() && ordersRepository.areAllGuidsCompleted(guids)) {
            // When all items are completed, they are marked regardless of the anulation mode.
            ordersRepository.acknowledgeCancellation(content, kitchenOrder.tableNumber, true, preferencesDataSource.shouldAlsoRemoveOriginal())
            ordersRepository.removePendingUserConfirmedRemovalForKey(
                kitchenOrder.orderId,
                kitchenOrder.tableNumber,
                kitchenOrder.sourceTable,
                content
            )
            return true
        }

        // Items are marked for the tooltip only in show_notification_with_label mode.
        val processed = ordersRepository.acknowledgeCancellation(content, kitchenOrder.tableNumber, markItemsForTooltip, preferencesDataSource.shouldAlsoRemoveOriginal())
        if (processed) {
            ordersRepository.removePendingUserConfirmedRemovalForKey(
                kitchenOrder.orderId,
                kitchenOrder.tableNumber,
                kitchenOrder.sourceTable,
                content
            )
            return true
        }

        // When acknowledgement fails, the removal is queued for later. It still returns true, so
        // the caller treats the event as handled.
        ordersRepository.enqueuePendingUserConfirmedRemoval(
            kitchenOrder.orderId,
            kitchenOrder.tableNumber,
            kitchenOrder.sourceTable,
            content
        )
        return true
    }

    /**
     * Returns true if the order's route has a confirmed transfer and a received order with
     * the same orderId and status 2 already leaves from this order's destination table,
     * meaning the order was moved on through a chain of transfers.
     */
    private fun isConsumedByChainedTransfer(kitchenOrder: MobileKitchenOrder): Boolean {
        if (!transferConfirmationRepository.hasConfirmedTransferForOrderRoute(
                kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber
            )
        ) return false

        val snapshot = ordersRepository.receivedOrders.value
        // Status 2 is the value handleTransferAccordingToPreferences sets on transfers. A match
        // whose sourceTable equals this order's destination means the order left that table again.
        return snapshot.any { existing ->
            existing.orderId == kitchenOrder.orderId &&
                existing.sourceTable == kitchenOrder.tableNumber &&
                existing.status == 2
        }
    }

    /**
     * Records the transfer, marks it with status 2 and dispatches it by transferActionMode.
     * Returns the result of the chosen handler.
     */
    private suspend fun handleTransferAccordingToPreferences(kitchenOrder: MobileKitchenOrder): Boolean {
        recordTransferTables(kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber)
        kitchenOrder.status = 2

        val transferActionMode = preferencesDataSource.getTransferActionMode()
        return when (transferActionMode) {
            "hide_transfers" -> processHiddenTransfer(kitchenOrder)
            else -> {
                val requiresUserConfirmation =
                    transferActionMode == "require_reading_confirmation"
                val isNotification =
                    transferActionMode == "show_notification_with_label"

                // The second argument is true for every mode except require_reading_confirmation.
                // For example, show_notification_with_label and any unrecognised mode give true.
                var result = handleTransferOrder(kitchenOrder, isNotification || !requiresUserConfirmation)


                if (isNotification) {
                    // Notification mode also confirms the transfer right after handling. The
                    // handler's result is returned unchanged.
                    autoConfirmDirectModeTransfer(kitchenOrder)
                }

                result
            }
        }
    }

    /**
     * Processa transferência SILENCIOSA (modo direto):
     * - Cria transferência temporária
     * - NÃO cria entrada de anulação
     * - Confirmação automática imediata
     */
    private suspend fun processHiddenTransfer(kitchenOrder: MobileKitchenOrder): Boolean {
        // Manter transferência silenciosa, mas sempre processar (temporário antes de confirmar)
        processTransfer(kitchenOrder)

        val transferredGuids = kitchenOrder.content.extractGuids()

        // Cópia do pedido como pendente, sem mesa de origem
        val pendingCopy = kitchenOrder.clone()
        // The copy is pending with no source table, and its content is a separate copy rather than
        // the incoming list.
        pendingCopy.status = 0
        pendingCopy.sourceTable = 0
        pendingCopy.content = kitchenOrder.content?.deepCopyContentAsPending()

        // Aplicar a transferência em pendentes via repository (não mutar o StateFlow local).
        ordersRepository.applyConfirmedTransferReplayEffects(kitchenOrder)

        // With null or empty content no pending card is added, but confirmation still happens.
        if (!pendingCopy.content.isNullOrEmpty()) {
            ordersRepository.addOrderWithPriority(pendingCopy, checkPriority(pendingCopy))
        }

        // Confirmação automática no backend
        transferConfirmationRepository.confirmTransfer(
            orderId = kitchenOrder.orderId,
            sourceTableId = kitchenOrder.sourceTable,
            destTableId = kitchenOrder.tableNumber,
            contentGuids = transferredGuids
        )

        // The conflict tracker is cleared only when GUIDs exist, while confirmTransfer runs either
        // way.
        if (transferredGuids.isNotEmpty()) {
            transferConflictDetector.clearTransfer(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destTable = kitchenOrder.tableNumber,
                contentGuids = transferredGuids
            )
        }

        // Limpar timestamps/tracking
        clearTransferCardTimestamp(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber
        )
        // Tracking is cleared for both the source and the destination table.
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.tableNumber)

        // This path always reports the order as processed.
        return true
    }

    private suspend fun autoConfirmDirectModeTransfer(kitchenOrder: MobileKitchenOrder) {
        val transferredGuids = kitchenOrder.content.extractGuids()

        // ✅ MARCAR TRANSFERÊNCIA PARA BADGE (antes de confirmar)
        val sourceTableStr = if (kitchenOrder.sourceTable > 0) kitchenOrder.sourceTable.toString() else null
        // The badge is marked before any confirmation. A source table of 0 or less is passed as a
        // null name.
        directAnulationBadgeRepository.markTransfer(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            content = kitchenOrder.content,
            sourceDescription = sourceTableStr
        )

        // ✅ QUEBRAR CARD: nunca usar confirmação por cartão inteiro quando o backend envia array parcial de GUIDs
        if (transferredGuids.isNotEmpty()) {
            ordersRepository.confirmSpecificTransferByGuids(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destTable = kitchenOrder.tableNumber,
                targetGuids = transferredGuids
            )
        } else {
            // fallback (modo sem array de GUIDs)
            ordersRepository.confirmSpecificTransfer(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destTable = kitchenOrder.tableNumber
            )
        }

        // This runs after the local confirmation, so it marks the card as it looks after the
        // transfer.
        markDestinationTransferredItems(kitchenOrder, transferredGuids)

        // Confirmação automática no backend
        transferConfirmationRepository.confirmTransfer(
            orderId = kitchenOrder.orderId,
            sourceTableId = kitchenOrder.sourceTable,
            destTableId = kitchenOrder.tableNumber,
            contentGuids = transferredGuids
        )

        if (transferredGuids.isNotEmpty()) {
            transferConflictDetector.clearTransfer(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destTable = kitchenOrder.tableNumber,
                contentGuids = transferredGuids
            )
        }

        clearTransferCardTimestamp(kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber)
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.tableNumber)
    }

    /**
     * Marca os itens transferidos no cartão já existente na mesa de destino
     * (mesmo pedido, não transferido e com conteúdo).
     * Se ainda não existir cartão na mesa de destino, nada é marcado.
     */
    private fun markDestinationTransferredItems(
        kitchenOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ) {
        // With no GUIDs from the transfer, the non-empty GUIDs of the order content are used
        // instead.
        val guids = if (transferGuids.isNotEmpty()) {
            transferGuids
        } else {
            kitchenOrder.content
                ?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }
                ?.toSet()
                .orEmpty()
        }
        if (guids.isEmpty()) return

        // Cards with status 2 count as already transferred, so they are excluded along with cards
        // that have no content.
        val currentOrders = ordersRepository.receivedOrders.value.filter {
            it.orderId == kitchenOrder.orderId &&
            it.tableNumber == kitchenOrder.tableNumber &&
            it.status != 2 &&
            !it.content.isNullOrEmpty()
        }
        // A destination card that shares a GUID with the transfer is preferred. Otherwise the
        // first matching card is used, and with none nothing is marked.
        val destinationOrder = currentOrders.firstOrNull { existing ->
            existing.content.extractGuids().intersect(guids).isNotEmpty()
        } ?: currentOrders.firstOrNull() ?: return

        // The filter above already dropped null or empty content. Keys are the direct-mode item
        // keys the card reads back (guid first, then linked guid, tracking id, item key).
        val transferredKeys = destinationOrder.content!!
            .asSequence()
            .filter { it.guid in guids }
            .map { item -> item.directModeAnulationItemKey() }
            .toSet()

        if (transferredKeys.isEmpty()) return

        directAnulationBadgeRepository.markTransferredItems(
            cardKey = destinationOrder.buildDirectModeBadgeKey(),
            itemKeys = transferredKeys
        )
    }

    /**
     * Processa um pedido de transferência
     * Retorna true se foi processado, false se foi ignorado
     */
    private suspend fun handleTransferOrder(
        kitchenOrder: MobileKitchenOrder,
        skipWhenDestinationAlreadyHasOrder: Boolean
    ): Boolean {
        // processTransfer runs before every branch below, so the early returns still have it
        // applied.
        processTransfer(kitchenOrder)

        val transferredGuids = kitchenOrder.content.extractGuids()
        // One snapshot is read here, and all later checks use it, even after
        // prepareReverseTransfer has changed state.
        val currentOrders = ordersRepository.receivedOrders.value

        // Sem GUIDs ou sem conteúdo -> apenas confirmar
        if (transferredGuids.isEmpty() || kitchenOrder.content.isNullOrEmpty()) {
            return confirmEmptyCookableTransfer(kitchenOrder, transferredGuids)
        }

        // RETORNO: se existe uma transferência "oposta" já transferida (status=2) do mesmo pedido,
        // da mesa destino para a mesa origem, então esta é a volta
        val oppositeCards = currentOrders.filter { card ->
            card.orderId == kitchenOrder.orderId &&
            card.status == 2 &&
            card.sourceTable == kitchenOrder.tableNumber &&
            card.tableNumber == kitchenOrder.sourceTable
        }
        // A return cycle is an earlier card of the same order with status 2 that went from this
        // destination back to this source.
        val isReturnCycle = oppositeCards.isNotEmpty()

        if (isReturnCycle) {
            // ✅ Prepara estado da transferência reversa
            prepareReverseTransfer(oppositeCards)
        }

        // Se destino já tem pedido pendente -> confirmar sem criar card
        if (!isReturnCycle && hasExistingPendingAtDestination(kitchenOrder, currentOrders, transferredGuids)) {
            // Return cycles never take this shortcut, even when the destination already has a
            // pending card.
            return confirmTransferWhenDestinationAlreadyHasCookable(kitchenOrder, transferredGuids)
        }

        // Se já existe card de transferência, substitui o seu conteúdo
        if (ordersRepository.replaceTransferCardContentIfPresent(kitchenOrder)) {
            // Replacing an existing transfer card returns before the stale check and before any
            // new card is created.
            return true
        }

        // Verificar se é transferência obsoleta
        if (skipWhenDestinationAlreadyHasOrder && !isReturnCycle) {
            // The stale check runs only when the caller asks for it and this is not a return
            // cycle. A stale transfer is confirmed on the backend but never added to the list.
            if (isStaleTransfer(kitchenOrder, currentOrders)) {
                // Confirmar no backend sem adicionar à lista
                transferConfirmationRepository.confirmTransfer(
                    orderId = kitchenOrder.orderId,
                    sourceTableId = kitchenOrder.sourceTable,
                    destTableId = kitchenOrder.tableNumber,
                    contentGuids = transferredGuids
                )
                return true
            }
        }

        // Fluxo normal: criar card de transferência.
        inheritSourceFragmentContext(kitchenOrder)

        // Registrar criação ANTES de atualizar lista
        recordTransferCardCreation(kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber)

        // Adicionar card de transferência à lista e remover da origem
        val txResult = ordersRepository.addTransferCardAndRemoveFromSource(kitchenOrder, false) { }
        // Finalizar cards de transferência consumidos.
        finalizeConsumedTransferCards(txResult.consumedTransferCards)

        return true
    }

    private suspend fun confirmEmptyCookableTransfer(
        kitchenOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ): Boolean {
        transferConfirmationRepository.confirmTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            transferGuids
        )
        // A sourceTable of 0 marks a card with no source table. The order leaves the source table
        // only when no cookable lines remain there.
        if (kitchenOrder.sourceTable != 0 && getCookableSourceLines(kitchenOrder).isEmpty()) {
            ordersRepository.removeOrderFromTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        }
        if (kitchenOrder.sourceTable != 0) {
            val lineages = transferConfirmationRepository.transferredLineageForSource(
                kitchenOrder.orderId,
                kitchenOrder.sourceTable
            ).filter { it.destTable == kitchenOrder.tableNumber }
            if (lineages.isNotEmpty()) {
                val confirmedTransfer = kitchenOrder.clone().apply {
                    status = 2
                    // Each line is built from lineage data and points back to its original guid.
                    // parentId 0 makes every line top-level.
                    content = ArrayList(lineages.map { lineage ->
                        MobileKitchenOrderContent().apply {
                            guid = lineage.transferredGuid
                            linkedToGuid = lineage.originalGuid
                            quantity = lineage.transferredQuantity
                            parentId = 0
                        }
                    })
                }
                ordersRepository.applyConfirmedTransferReplayEffects(confirmedTransfer)
            }
        }
        return true
    }

    private suspend fun confirmTransferWhenDestinationAlreadyHasCookable(
        kitchenOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ): Boolean {
        transferConfirmationRepository.confirmTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            transferGuids
        )
        // When guids are known, only those lines are confirmed. Otherwise the whole transfer
        // between the two tables is confirmed.
        if (transferGuids.isNotEmpty()) {
            ordersRepository.confirmSpecificTransferByGuids(
                kitchenOrder.orderId,
                kitchenOrder.sourceTable,
                kitchenOrder.tableNumber,
                transferGuids
            )
        } else {
            ordersRepository.confirmSpecificTransfer(
                kitchenOrder.orderId,
                kitchenOrder.sourceTable,
                kitchenOrder.tableNumber
            )
        }
        ordersRepository.applyConfirmedTransferReplayEffects(kitchenOrder)
        return true
    }

    private fun finalizeConsumedTransferCards(consumedCards: List<MobileKitchenOrder>) {
        consumedCards.forEach { consumed ->
            val transferGuids = consumed.content.extractGuids()
            Companion.recordTransferTables(consumed.orderId, consumed.sourceTable, consumed.tableNumber)
            transferConflictDetector.clearTransfer(
                consumed.orderId,
                consumed.sourceTable,
                consumed.tableNumber,
                transferGuids
            )
            transferConfirmationRepository.confirmTransfer(
                consumed.orderId,
                consumed.sourceTable,
                consumed.tableNumber,
                transferGuids
            )
        }
    }

    private fun prepareReverseTransfer(oppositeCards: List<MobileKitchenOrder>) {
        oppositeCards.forEach { opposite ->
            val transferGuids = opposite.content.extractGuids()
            transferConfirmationRepository.markTransferCancelled(
                opposite.orderId,
                opposite.sourceTable,
                opposite.tableNumber,
                transferGuids
            )
            transferConflictDetector.clearTransfer(
                opposite.orderId,
                opposite.sourceTable,
                opposite.tableNumber,
                transferGuids
            )
            Companion.clearTransferCardTimestamp(opposite.orderId, opposite.sourceTable, opposite.tableNumber)
        }
    }

    private fun isStaleTransfer(kitchenOrder: MobileKitchenOrder, currentOrders: List<MobileKitchenOrder>): Boolean {
        if (currentOrders.isEmpty()) return false
        val relevantCards = currentOrders.filter { it.orderId == kitchenOrder.orderId }
        if (relevantCards.isEmpty()) return false
        // A card at the source table that is an untransferred original (status 0, sourceTable 0)
        // or has status 2 means the transfer still has an origin.
        val hasRelevantOrigin = relevantCards.any { card ->
            card.tableNumber == kitchenOrder.sourceTable &&
                ((card.status == 0 && card.sourceTable == 0) ||
                    card.status == 2)
        }
        if (hasRelevantOrigin) return false
        // With no such origin, the transfer is stale if any card for the order is not yet at
        // status 2.
        return relevantCards.any { card -> card.status != 2 }
    }

    private fun hasExistingPendingAtDestination(
        kitchenOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>,
        transferGuids: Set<String>
    ): Boolean {
        // An empty guid set can never match, so nothing counts as already pending.
        if (transferGuids.isEmpty()) return false
        return receivedOrders.any { order ->
            order.orderId == kitchenOrder.orderId &&
                order.tableNumber == kitchenOrder.tableNumber &&
                order.status == 0 &&
                order.sourceTable == 0 &&
                order.content?.isNotEmpty() == true &&
                (order.content.extractGuids().containsAll(transferGuids) ||
                    order.content.extractGuids().intersect(transferGuids).isNotEmpty())
        }
    }

    private suspend fun processTransfer(kitchenOrder: MobileKitchenOrder) {
        transferConflictDetector.registerTransfer(kitchenOrder)
        // Filtering runs after enrichment, so anything enrichment adds to the content is filtered
        // as well. The content is then copied as pending only once it has been filtered.
        enrichTransferWithChildItems(kitchenOrder)
        filterArchivedContentFromTransfer(kitchenOrder)
        kitchenOrder.content = kitchenOrder.content?.deepCopyContentAsPending()
        logIfTransferAlreadyConfirmed(kitchenOrder)
    }

    private fun filterArchivedContentFromTransfer(kitchenOrder: MobileKitchenOrder) {
        val originalContent = kitchenOrder.content ?: return
        if (originalContent.isEmpty()) return
        val completedArchiveIds = completedArchiveIdentifiersForOrder(kitchenOrder.orderId)
        val sourceCookableLines = getCookableSourceLines(kitchenOrder)
        val hasSourceOrder = findSourceOrder(kitchenOrder) != null
        val sourceCookableIdentifiers = sourceCookableLines.flatMap { line ->
            matchingIdentifiers(line)
        }.toSet()
        // Sums quantities per guid, skipping null or empty guids. Example: two source lines with
        // the same guid and quantities 1 and 2 map to 3.
        val sourceQuantityByGuid = sourceCookableLines.mapNotNull { item ->
            item.guid?.takeIf { it.isNotEmpty() }?.let { guid -> guid to item.quantity }
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
        kitchenOrder.content = ArrayList(originalContent.mapNotNull { item ->
            when {
                isContentCompletedForTransfer(item) -> null
                matchingIdentifiers(item).any { id -> id in completedArchiveIds } -> null
                else -> {
                    val transferIdentifiers = matchingIdentifiers(item)
                    // Captured before alignment, so the produced-quantity reduction works from
                    // what was originally sent.
                    val rawTransferQuantity = item.quantity
                    val matchedSourceItem = if (transferIdentifiers.any { id -> id in sourceCookableIdentifiers }) {
                        alignTransferQuantityWithSource(item, sourceQuantityByGuid)
                    } else {
                        // Lines absent from the source are dropped only when a source order
                        // exists; with no source order there is nothing to check them against.
                        if (hasSourceOrder) null else item
                    }
                    matchedSourceItem?.let { reduceByAlreadyProducedQuantity(kitchenOrder, it, rawTransferQuantity) }
                }
            }
        })
    }

    private fun reduceByAlreadyProducedQuantity(
        transferOrder: MobileKitchenOrder,
        item: MobileKitchenOrderContent,
        rawQuantity: Double
    ): MobileKitchenOrderContent? {
        // Without a guid the produced quantities cannot be looked up, so the line passes through
        // unchanged.
        val guid = item.guid?.takeIf { it.isNotEmpty() } ?: return item
        val completedQty = ordersRepository.completedQuantityForGuid(
            transferOrder.orderId,
            transferOrder.tableNumber,
            guid
        )
        val sourceProducedQty = transferredCompletionQuantityForOrigin(
            transferOrder.orderId,
            transferOrder.tableNumber,
            guid
        )
        val alreadyProducedQty = completedQty + sourceProducedQty
        // Quantities are Doubles, so 0.0001 is the tolerance used for zero and equality throughout
        // this method.
        if (alreadyProducedQty <= 0.0001) {
            return item
        }

        // Remaining is taken from the raw transfer quantity, not the source-aligned one. Example:
        // raw 3, completed 1, source-produced 0.5 gives remaining 1.5; an aligned quantity of 2 is
        // cut to 1.5 in a clone, while an aligned quantity of 1 is returned unchanged.
        val remaining = rawQuantity - alreadyProducedQty
        if (remaining <= 0.0001) {
            return null
        }
        val adjustedQty = minOf(item.quantity, remaining)
        if (adjustedQty <= 0.0001) {
            return null
        }
        if (adjustedQty >= item.quantity - 0.0001) {
            return item
        }
        return item.clone().apply { quantity = adjustedQty }
    }

    private fun completedArchiveIdentifiersForOrder(orderId: Int): Set<String> {
        // Reads the current archived snapshot and keeps identifiers only from COMPLETED cards of
        // this order.
        return ordersRepository.archivedOrders.value
            .asSequence()
            .filter { archived -> archived.orderId == orderId && archived.status == MobileKitchenOrder.Status.Completed
 }
            .flatMap { archived -> archived.content.extractAllMatchingIdentifiers().asSequence() }
            .toSet()
    }


    /**
     * Linhas da origem ainda cozinháveis para uma mensagem de transferência (sem dedução de qty).
     */
    private fun getCookableSourceLines(transferOrder: MobileKitchenOrder): List<MobileKitchenOrderContent> {
        // With no source order there is nothing to cook.
        val sourceOrder = findSourceOrder(transferOrder) ?: return emptyList()
        val archivedGuids = completedArchiveIdentifiersForOrder(transferOrder.orderId)
        // A source line is excluded if its quantity is not positive, it is completed or annulated,
        // or any of its identifiers is archived for this order.
        return (sourceOrder.content ?: emptyList()).filter { line ->
            line.quantity > 0 &&
                !isContentCompletedForTransfer(line) &&
                matchingIdentifiers(line).none { archivedGuids.contains(it) }
        }
    }

    private fun isContentCompletedForTransfer(content: MobileKitchenOrderContent): Boolean {
        val identifiers = SourceFinishedContentFilter.completionIdentifiers(content)
        return ordersRepository.isAnyGuidCompleted(identifiers) ||
            ordersRepository.isAnyGuidAnnulated(identifiers)
    }

    /**
     * Regista anulações POS **persistentes** para os artigos anulados nesta mensagem.
     *
     * Se o GUID anulado já não estiver ativo na mesa, usa-se o fragmento transferido ainda
     * vivo; esse só é marcado quando a anulação o cobre por completo.
     */
    private fun recordDurableAnnulationForActiveArticles(kitchenOrder: MobileKitchenOrder) {
        val lines = kitchenOrder.content.orEmpty()
        val negativeLines = lines.filter { line -> line.quantity < 0.0 }
        // Without negative lines there is nothing to annulate, so no repository queries run.
        if (negativeLines.isEmpty()) return
        val incomingGuids = lines
            .filter { line -> line.quantity > 0.0 }
            .mapNotNull { line -> line.guid?.takeIf { it.isNotEmpty() } }
            .toSet()
        val targets = negativeLines.flatMap { neg ->
            val origin = neg.linkedToGuid?.takeIf { it.isNotEmpty() }
            val target = origin ?: neg.guid?.takeIf { it.isNotEmpty() } ?: return@flatMap emptyList()
            // A GUID that arrives with positive quantity in this same message is not annulated.
            if (target in incomingGuids) return@flatMap emptyList()
            if (ordersRepository.isAnyGuidCompleted(listOf(target)) ||
                ordersRepository.isAnyGuidAnnulated(listOf(target))
            ) return@flatMap emptyList()
            // With a linkedToGuid origin, every line at the table whose guid or linkedToGuid
            // equals the target is counted. Otherwise the count is limited to this orderId.
            val colocatedLive = if (origin != null) {
                activeQuantityAtTableForGuid(kitchenOrder.tableNumber, target)
            } else {
                ordersRepository.activeQuantityForGuid(kitchenOrder.orderId, kitchenOrder.tableNumber, target)
            }
            // Quantities are doubles, so 0.0001 is the tolerance for "still live". If the
            // annulation leaves something live, nothing is marked. For example, live 3 with -1
            // leaves 2, so no mark; live 1 with -1 leaves 0, so the target is marked.
            if (colocatedLive > 0.0001) {
                return@flatMap if (colocatedLive + neg.quantity > 0.0001) {
                    emptyList()
                } else {
                    listOf(target)
                }
            }
            // O GUID já não está ativo nesta mesa: procura o fragmento transferido ainda vivo.
            val (_, liveFragment) =
                findLiveTransferredFragmentFor(target) ?: return@flatMap emptyList()
            val rootGuid = liveFragment.guid.orEmpty()
            if (rootGuid.isEmpty()) return@flatMap emptyList()
            val annulationGuid = neg.guid?.takeIf { it.isNotEmpty() }
            // An annulation line whose own GUID is already completed produces no mark.
            if (annulationGuid != null && ordersRepository.isAnyGuidCompleted(listOf(annulationGuid))) {
                return@flatMap emptyList()
            }
            // The fragment counts as fully annulated when its quantity plus the negative one is at
            // most the tolerance. For example, fragment 2 with -2 gives 0.
            val fragmentFullyAnnulated = liveFragment.quantity + neg.quantity <= 0.0001
            // The whole chain is gone only if the fragment is gone and the target's live quantity
            // across all tables is also covered by this negative line.
            val chainFullyAnnulated = fragmentFullyAnnulated &&
                liveQuantityAnywhereForGuid(target) + neg.quantity <= 0.0001
            if (ordersRepository.isAnyGuidCompleted(listOf(rootGuid)) ||
                ordersRepository.isAnyGuidAnnulated(listOf(rootGuid))
            ) return@flatMap emptyList()
            when {
                // Both root and target are marked only when the whole chain is gone and they
                // differ. A fully annulated fragment alone marks just the root.
                chainFullyAnnulated && rootGuid != target -> listOf(rootGuid, target)
                fragmentFullyAnnulated -> listOf(rootGuid)
                else -> emptyList()
            }
        }
        if (targets.isNotEmpty()) {
            // Several negative lines can resolve to the same GUID, hence distinct().
            ordersRepository.markContentGuidsAnnulated(targets.distinct())
            AppLogger.logDebug(
                "[OrderReplayFilter] persisted POS-anulation marks for content GUIDs: ${targets}",
            )
        }
    }

    /**
     * Quantidade ativa à mesa para um GUID.
     */
    private fun activeQuantityAtTableForGuid(tableNumber: Int, guid: String): Double =
        ordersRepository.receivedOrders.value
            .asSequence()
            .filter { it.tableNumber == tableNumber }
            .flatMap { it.content.orEmpty().asSequence() }
            .filter { line -> line.guid == guid || line.linkedToGuid == guid }
            .sumOf { it.quantity }

    /** Quantidade ativa de um GUID em qualquer mesa. */
    private fun liveQuantityAnywhereForGuid(guid: String): Double =
        ordersRepository.receivedOrders.value
            .asSequence()
            .flatMap { order -> order.content.orEmpty().asSequence() }
            .filter { line -> line.guid == guid || line.linkedToGuid == guid }
            .sumOf { it.quantity }

    private fun transferredAnnulationQuantityForOrigin(
        orderId: Int,
        sourceTable: Int,
        originalGuid: String,
        visitedGuids: MutableSet<String> = mutableSetOf(),
    ): Double {
        // visitedGuids stops cycles in the lineage. A GUID seen before adds 0.0.
        if (!visitedGuids.add(originalGuid)) return 0.0
        val lineageRows = transferConfirmationRepository
            .transferredGuidLineageForOrigin(orderId, sourceTable, originalGuid)
        if (lineageRows.isEmpty()) return 0.0

        // Rows are grouped per destination table and transferred GUID, and each group's
        // transferred quantities are summed.
        return lineageRows
            .groupBy { row -> row.destTable to row.transferredGuid }
            .values
            .sumOf { rowsForRoot ->
                val first = rowsForRoot.first()
                val transferredQuantity = rowsForRoot.sumOf { it.transferredQuantity }
                val directAnnulation = ordersRepository.annulatedQuantityForGuid(
                    orderId = orderId,
                    tableNumber = first.destTable,
                    guid = first.transferredGuid,
                )
                // Annulation is capped at what was transferred. For example, transferred 2 with 5
                // annulated contributes 2. The recursion then follows that transferred GUID from
                // its destination table.
                val directContribution = minOf(directAnnulation, transferredQuantity)
                directContribution + transferredAnnulationQuantityForOrigin(
                    orderId = orderId,
                    sourceTable = first.destTable,
                    originalGuid = first.transferredGuid,
                    visitedGuids = visitedGuids,
                )
            }
    }

    /**
     * Uma anulação POS legítima pode chegar depois de o artigo já ter sido transferido.
     * O GUID anulado não existe necessariamente na mesa corrente; por isso percorre-se a
     * árvore transferida até à folha ativa e devolve-se a mesa e a linha ainda viva.
     */
    private fun findLiveTransferredFragmentFor(
        originalGuid: String,
    ): Pair<Int, MobileKitchenOrderContent>? {
        if (originalGuid.isEmpty()) return null
        // The first order in receivedOrders with a match wins. Its table number is returned with
        // the line.
        return ordersRepository.receivedOrders.value.asSequence().flatMap { order ->
            val lines = order.content.orEmpty()
            val descendants = transferConfirmationRepository
                .transferredDescendantGuidsOf(order.orderId, originalGuid)
                .filter { guid ->
                    lines.any { line -> line.guid == guid && line.quantity > 0.0 }
                }
            // Only descendants with a positive line in this order are kept. They are tried in
            // reverse of the returned order, before the original GUID.
            val lineageGuids = (descendants.asReversed() + originalGuid)
            lineageGuids.asSequence()
                .flatMap { guid ->
                    lines.asSequence().filter { line -> line.guid == guid && line.quantity > 0.0 }
                }
                .map { line -> order to line }
                .ifEmpty {
                    // If no lineage GUID has a live line, lines linked to the original GUID are
                    // used instead.
                    lines.asSequence()
                        .filter { line -> line.linkedToGuid == originalGuid && line.quantity > 0.0 }
                        .map { line -> order to line }
                }
        }.firstOrNull()?.let { (order, line) -> order.tableNumber to line }
    }

    /**
     * Limita a quantidade do item à que ainda existe na mesa de origem.
     */
    private fun alignTransferQuantityWithSource(
        item: MobileKitchenOrderContent,
        sourceQuantityByGuid: Map<String, Double>,
    ): MobileKitchenOrderContent {
        // Without a known source quantity the item passes through unchanged.
        val sourceQuantity = resolveSourceQuantityForTransfer(item, sourceQuantityByGuid)
            ?: return item
        // The quantity is only ever lowered. Item 3 with source 2 yields 2; item 2 with source 3
        // stays 2.
        if (item.quantity <= sourceQuantity) return item
        return item.clone().apply { quantity = sourceQuantity }
    }

    private fun resolveSourceQuantityForTransfer(
        item: MobileKitchenOrderContent,
        sourceQuantityByGuid: Map<String, Double>,
    ): Double? {
        // A match on guid takes precedence over linkedToGuid. Empty strings are never looked up.
        item.guid?.takeIf { it.isNotEmpty() }
            ?.let { guid -> sourceQuantityByGuid[guid]?.let { return it } }
        item.linkedToGuid?.takeIf { it.isNotEmpty() }
            ?.let { guid -> sourceQuantityByGuid[guid]?.let { return it } }
        return null
    }

    /**
     * The set keeps the order guid, linkedToGuid, trackingId, skips empty values and drops
     * duplicates.
     */
    private fun matchingIdentifiers(content: MobileKitchenOrderContent): Set<String> {
        val ids = linkedSetOf<String>()
        content.guid?.takeIf { it.isNotEmpty() }?.let { ids.add(it) }
        content.linkedToGuid?.takeIf { it.isNotEmpty() }?.let { ids.add(it) }
        content.trackingId?.takeIf { it.isNotEmpty() }?.let { ids.add(it) }
        return ids
    }

    private fun logIfTransferAlreadyConfirmed(kitchenOrder: MobileKitchenOrder) {
        val guids = kitchenOrder.content.extractGuids()
        // This only logs. Processing continues the same way whether or not the transfer was
        // confirmed.
        if (transferConfirmationRepository.isTransferConfirmed(
                kitchenOrder.orderId,
                kitchenOrder.sourceTable,
                kitchenOrder.tableNumber,
                guids,
            )
        ) {
            AppLogger.logInfo(
                R.string.log_transfer_auto_processed,
                kitchenOrder.orderId,
                kitchenOrder.sourceTable,
                kitchenOrder.tableNumber,
            )
        }
    }

    private fun filterAndPrepareContent(
        kitchenOrder: MobileKitchenOrder,
        archivedOrders: List<MobileKitchenOrder>,
    ): MutableList<MobileKitchenOrderContent> {
        // toMutableList gives a new list, so the removals below leave kitchenOrder.content
        // untouched. Null content becomes empty.
        val filteredContent = (kitchenOrder.content ?: arrayListOf()).toMutableList()

        // Atualizações de restauro de itens não são deduplicadas contra o conteúdo existente.
        val isRestoredItemsUpdate = OrderReactivationSync.isItemRestoreUpdate(kitchenOrder)

        // Restore updates skip all three filters and keep every incoming line.
        if (!isRestoredItemsUpdate) {
            // 1. Filtra GUIDs já existentes no sistema (ignora pedidos com estado 2)
            ordersRepository.findAllOrdersById(kitchenOrder.orderId)
                .filterNotNull()
                .filter { it.status != 2 }
                .forEach { existing ->
                    removeExistingContent(existing.content, filteredContent, kitchenOrder.sourceTable)
                }

            // 2. Filtra GUIDs já presentes nos pedidos arquivados com o mesmo orderId
            archivedOrders.filter { it.orderId == kitchenOrder.orderId }
                .forEach { existing ->
                    removeExistingContent(existing.content, filteredContent, kitchenOrder.sourceTable)
                }

            // 3. Itens já marcados como concluídos só são removidos em pedidos novos (sourceTable == 0).
            if (kitchenOrder.sourceTable == 0) {
                filteredContent.removeAll { content ->
                    isContentItemMarkedCompleted(content)
                }
            }
        }

        return filteredContent
    }


    private fun applyOrderPreferences(
        order: MobileKitchenOrder,
        content: List<MobileKitchenOrderContent>
    ) {
        if (preferencesDataSource.shouldOrderByPreparationTime()) {
            // sortedBy is stable, so items with equal preparationTime keep their incoming order.
            // The sorted copy replaces order.content.
            order.content = ArrayList(content.sortedBy { it.preparationTime })
        }

        // Beeps for every processed order, whether or not sorting applies.
        if (preferencesDataSource.shouldBeep()) {
            playNotificationSound()
        }
    }

    /**
     * Removes incoming content items that already exist in the existing content
     */
        private fun removeExistingContent(
        existingContent: ArrayList<MobileKitchenOrderContent>?,
        incomingContent: MutableList<MobileKitchenOrderContent>,
        incomingSourceTable: Int
    ) {
        // Only non-transfer content (sourceTable 0) is deduplicated. Transfers keep every incoming
        // item.
        if (existingContent == null || incomingSourceTable != 0) {
            return
        }

        // Build lookup sets once
        val existingGuids = existingContent
            .mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }
            .toSet()

        // Incoming guids are also checked against existing linkedToGuid values, so an item that an
        // existing line already links to is dropped. Blank ids are excluded so they never match
        // each other.
        val existingSourceGuids = existingContent
            .mapNotNull { it.linkedToGuid?.takeIf { guid -> guid.isNotEmpty() } }
            .toSet()

        val existingTrackingIds = existingContent
            .mapNotNull { it.trackingId?.takeIf { trackingId -> trackingId.isNotEmpty() } }
            .toSet()

        // If no identifiable items, skip expensive iteration
        if (existingGuids.isEmpty() && existingSourceGuids.isEmpty() && existingTrackingIds.isEmpty()) {
            // With no non-blank identifier on the existing side, no incoming item could match.
            return
        }

        // Filter without allocating a new list
        incomingContent.removeAll { item ->
            (item.guid?.isNotEmpty() == true && existingGuids.contains(item.guid)) ||
            (item.trackingId?.isNotEmpty() == true && existingTrackingIds.contains(item.trackingId)) ||
            (item.guid?.isNotEmpty() == true && existingSourceGuids.contains(item.guid)) ||
            (item.linkedToGuid?.isNotEmpty() == true && existingGuids.contains(item.linkedToGuid))
        }
    }

    /**
     * Checks preference for priority handling (e.g., void items)
     */
        private fun checkPriority(order: MobileKitchenOrder): Boolean {
        // Null content counts as no void lines.
        return preferencesDataSource.shouldHandleVoidPriority() &&
                order.content?.any { it.quantity < 0 } == true
    }

    /**
     * When receiving a transfer from a split, enrich with all children
     */
    private fun enrichTransferWithChildItems(transferOrder: MobileKitchenOrder) {
        // Only process if this is a transfer
        if (transferOrder.sourceTable == 0) return

        val transferContent = transferOrder.content ?: return
        if (transferContent.isEmpty()) return

        // Find the source order
        val sourceOrder = findSourceOrder(transferOrder) ?: return
        val sourceContent = sourceOrder.content ?: return

        // Collect direct matched item IDs for the transfer.
        // Track ALL matched source item IDs, not just parent items.
        // This is critical because a multi-level hierarchy would not be
        // completely received if we only used parents. Consider the
        // example hierarchy below (total 5 levels):
        //
        //   -Item A (id=1, parentId=0) <- Parent
        //       -Item B (id=2, parentId=1) <- Child of A / Level 2
        //           -Item C (id=3, parentId=2) <- Child of B / Level 3
        //               -Item D (id=4, parentId=3) <- Child of C / Level 4
        //                   -Item E (id=5, parentId=4) <- Child of D / Level 5
        //
        // If the user selects Item C for transfer, the desired result is
        // for Items D and E to be included as well. If we only tracked
        // parent items, Item C would not be marked as a parent (it is a
        // child of Item B, which is a child of Item A), so D and E would
        // not be discovered for the transfer.
        val matchedParentIds = collectMatchedParentIds(transferContent, sourceContent)

        if (matchedParentIds.isEmpty()) return

        // Find all child items that should be included
        val childItemsToAdd = findChildItemsToAdd(
            sourceContent = sourceContent,
            matchedParentIds = matchedParentIds,
            transferContent = transferContent
        )

        if (childItemsToAdd.isNotEmpty()) {
            // Appends to the list read from transferOrder.content.
            transferContent.addAll(childItemsToAdd)
            AppLogger.logInfo(
                R.string.log_transfer_enriched_with_children,
                childItemsToAdd.size,
                transferOrder.orderId,
                transferOrder.sourceTable
            )
        }
    }

    /**
     * Find the original source order for a transfer
     */
    private fun findSourceOrder(transferOrder: MobileKitchenOrder): MobileKitchenOrder? {
        // The receivedOrders snapshot is consulted only when the repository lookup returns
        // nothing.
        val ordersWithSameId = ordersRepository.findAllOrdersById(transferOrder.orderId).ifEmpty {
            ordersRepository.receivedOrders.value.filter { it.orderId == transferOrder.orderId }
        }

        // Prefers an order at the declared source table. Otherwise it takes any order with this
        // orderId at a table other than the destination. Status 2 orders are skipped in both
        // cases.
        return ordersWithSameId.firstOrNull {
            it.tableNumber == transferOrder.sourceTable && it.status != 2
        } ?: ordersWithSameId.firstOrNull {
            it.tableNumber != transferOrder.tableNumber && it.status != 2
        }
    }

    private fun inheritSourceFragmentContext(transferOrder: MobileKitchenOrder) {
        val sourceOrder = resolveSourceOrderForQueueOrdering(transferOrder) ?: return

        // The transfer takes the source's timing fields so it keeps the source's queue position.
        transferOrder.timeReceived = sourceOrder.timeReceived
        transferOrder.deliveryRequestedTime = sourceOrder.deliveryRequestedTime

        val stageDonor = resolveStageDonorAtSource(transferOrder)
        if (stageDonor != null) {
            transferOrder.adoptProductionStageFrom(stageDonor)
        }
    }

        private fun resolveStageDonorAtSource(
        transferOrder: MobileKitchenOrder
    ): MobileKitchenOrder? {
        val candidates = fragmentsAtSourceTable(transferOrder)
        // Stricter than queue ordering. With several fragments, exactly one must share a guid with
        // the transfer. No match or more than one returns null, so no stage is adopted.
        if (candidates.size == 1) return candidates.single()

        val transferGuids = transferOrder.content.extractGuids()
        if (transferGuids.isEmpty()) return null

        // Only an unambiguous match (exactly one fragment sharing guids) is used
        return candidates.singleOrNull { order ->
            order.content.extractGuids().any { it in transferGuids }
        }
    }

        private fun resolveSourceOrderForQueueOrdering(
        transferOrder: MobileKitchenOrder
    ): MobileKitchenOrder? {
        if (transferOrder.sourceTable == 0) return null

        val candidates = fragmentsAtSourceTable(transferOrder)
        // Falls back to findSourceOrder only when no fragment qualifies. That result may be at a
        // table other than sourceTable.
        if (candidates.isEmpty()) return findSourceOrder(transferOrder)
        if (candidates.size == 1) return candidates.first()

        // Match by item content to pick the fragment that best matches the transferred items.
        val transferGuids = transferOrder.content.extractGuids()
        if (transferGuids.isEmpty()) return candidates.first()

        // Ties keep the earliest candidate. Example: shared-guid counts [2, 3, 3] pick the second
        // fragment, and all-zero counts pick the first.
        return candidates.maxWithOrNull(
            compareBy<MobileKitchenOrder> { order ->
                order.content.extractGuids().count { it in transferGuids }
            }
        ) ?: candidates.first()
    }

        private fun fragmentsAtSourceTable(transferOrder: MobileKitchenOrder): List<MobileKitchenOrder> {
        val sourceTable = transferOrder.sourceTable
        if (sourceTable == 0) return emptyList()

        // Only fragments that are not transfers themselves (sourceTable 0) qualify, so one
        // transfer cannot act as the source of another.
        return ordersRepository.findAllOrdersById(transferOrder.orderId).filter { order ->
            order.tableNumber == sourceTable && order.status != 2 && order.sourceTable == 0
        }
    }

    private fun collectMatchedParentIds(
        transferContent: ArrayList<MobileKitchenOrderContent>,
        sourceContent: ArrayList<MobileKitchenOrderContent>
    ): MutableSet<Int> {
        val matchedItems = transferContent.mapNotNull { transferItem ->
            findMatchingSourceItemForEnrichment(sourceContent, transferItem)
        }

        if (matchedItems.isEmpty()) return mutableSetOf()

        // Ids of every matched source item, at any depth, seed the expansion.
        val matchedItemIds = matchedItems.map { it.id }.toMutableSet()

        // Also include IDs of source items matched by transfer child items.
        transferContent
            .filter { it.parentId != 0 }
            .mapNotNull { transferChild ->
                findMatchingSourceItemForEnrichment(sourceContent, transferChild)
            }
            .forEach { matchedItemIds.add(it.id) }

        return matchedItemIds
    }

    private fun findChildItemsToAdd(
        sourceContent: ArrayList<MobileKitchenOrderContent>,
        matchedParentIds: Set<Int>,
        transferContent: ArrayList<MobileKitchenOrderContent>
    ): List<MobileKitchenOrderContent> {
        // Blank values are left out, so a child with a blank identifier is never treated as
        // already present.
        val existingIdentifiers = ExistingIdentifiers(
            guids = transferContent.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }.toSet(),
            sourceGuids = transferContent.mapNotNull { it.linkedToGuid?.takeIf { g -> g.isNotEmpty() } }.toSet(),
            itemKeyIds = transferContent.mapNotNull { it.itemKeyId?.takeIf { k -> k.isNotEmpty() } }.toSet()
        )

        // Adds clone() results rather than the source order's own item instances.
        return findAllChildItemsRecursively(sourceContent, matchedParentIds)
            .filter { child -> !isItemAlreadyInTransfer(child, existingIdentifiers) }
            .map { it.clone() }
    }

    /**
     * Checks if an item already exists in the transfer using various identifiers.
     */
    private fun isItemAlreadyInTransfer(
        child: MobileKitchenOrderContent,
        existing: ExistingIdentifiers
    ): Boolean {
        // Null is treated as empty, and empty never matches. A child's guid is compared with both
        // transfer guids and transfer linkedToGuids.
        val childGuid = child.guid ?: ""
        val childItemKeyId = child.itemKeyId ?: ""

        val matchesGuid = childGuid.isNotEmpty() &&
            (existing.guids.contains(childGuid) || existing.sourceGuids.contains(childGuid))

        val matchesItemKeyId = childItemKeyId.isNotEmpty() && existing.itemKeyIds.contains(childItemKeyId)

        return matchesGuid || matchesItemKeyId
    }

    /**
     * Finds a matching source item for enrichment by trying multiple matching strategies.
     */
    private fun findMatchingSourceItemForEnrichment(
        sourceContent: List<MobileKitchenOrderContent>,
        transferItem: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        // 1. Try matching by linkedToGuid
        if (!transferItem.linkedToGuid.isNullOrEmpty()) {
            // Strategies run in order and the first hit wins, so linkedToGuid takes precedence
            // over every other identifier.
            sourceContent.firstOrNull { it.guid == transferItem.linkedToGuid }?.let { return it }
        }

        // 2. Try matching by guid
        if (!transferItem.guid.isNullOrEmpty()) {
            sourceContent.firstOrNull { it.guid == transferItem.guid }?.let { return it }
        }

        // 3. Try matching by itemKeyId + parentId
        if (!transferItem.itemKeyId.isNullOrEmpty()) {
            sourceContent.firstOrNull {
                // Requiring the same parentId keeps equal itemKeyIds under different parents
                // apart.
                it.itemKeyId == transferItem.itemKeyId && it.parentId == transferItem.parentId
            }?.let { return it }
        }

        // 4. Try matching by trackingId
        if (!transferItem.trackingId.isNullOrEmpty()) {
            sourceContent.firstOrNull { it.trackingId == transferItem.trackingId }?.let { return it }
        }

        // 5. Try matching by id
        if (transferItem.id != 0) {
            sourceContent.firstOrNull { it.id == transferItem.id }?.let { return it }
        }

        return null
    }

    /**
     * Recursively finds all child items that have a chain of parents leading to the selected parents.
     * This handles multi-level hierarchies like:
     * Parent (selected) -> Child -> Grandchild -> etc.
     */
    private fun findAllChildItemsRecursively(
        sourceContent: List<MobileKitchenOrderContent>,
        selectedParentIds: Set<Int>
    ): List<MobileKitchenOrderContent> {
        val result = mutableListOf<MobileKitchenOrderContent>()

        // Use a set to track all item IDs we need to find children for.
        // We start with the matched source item IDs.
        val itemsToCheck = selectedParentIds.toMutableSet()
        var foundNewItems = true

        // Keep iterating until no new child items are found.
        while (foundNewItems) {
            foundNewItems = false

            sourceContent.forEach { content ->
                // Only include items that have any of the itemsToCheck as parent,
                // and which haven't already been included yet.
                if (
                    content.id !in itemsToCheck &&
                    content.parentId in itemsToCheck &&
                    content.parentId != 0
                ) {
                    result.add(content)
                    // Add this new parent hierarchy to ensure more levels of nested items are included
                    itemsToCheck.add(content.id)
                    foundNewItems = true
                }
            }
        }

        return result
    }

    private fun playNotificationSound() {
        try {
            // Runs on its own thread so the sleep does not block the caller. The outer catch covers
            // creating and starting the thread; failures on the thread are logged there.
            Thread {
                try {
                    val toneGen =
                        ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
                    try {
                        toneGen.startTone(78, 200)
                        // Keeps the generator alive past the 200 ms tone before it is released.
                        Thread.sleep(250)
                    } finally {
                        toneGen.release()
                    }
                } catch (e: Exception) {
                    AppLogger.logError(
                        R.string.log_failed_play_notification_sound,
                        e.message ?: e.javaClass.simpleName,
                        throwable = e
                    )
                }
            }.start()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_play_notification_sound,
                e.message ?: e.javaClass.simpleName,
                throwable = e
            )
        }
    }


    /** True when the repository already holds a completion for the item's guid or, for non-negative quantities, its tracking id. */
    private fun isContentItemMarkedCompleted(item: MobileKitchenOrderContent): Boolean {
        val guid = item.guid
        // An empty guid counts as no guid, so it never matches a completion.
        val gNorm = guid?.ifEmpty { null }
        val negativeQty = item.quantity < 0.0
        // Negative-quantity entries are matched by guid only.
        if (negativeQty) return gNorm != null && ordersRepository.isAnyGuidCompleted(listOf(gNorm))
        val tId = item.trackingId.ifEmpty { null }
        // The tracking id is looked up through the same guid-completion check as the guid itself.
        val idMatch = (gNorm != null && ordersRepository.isAnyGuidCompleted(listOf(gNorm))) ||
            (tId != null && ordersRepository.isAnyGuidCompleted(listOf(tId)))
        return idMatch
    }

    private fun buildCompletedIdentifiers(kitchenOrder: MobileKitchenOrder): Set<String> {
        // When every content line has a negative quantity, only guids are collected.
        val skipTracking = kitchenOrder.content?.all { item ->
            item.quantity < 0.0
        } == true
        return buildSet {
            kitchenOrder.content?.forEach { item ->
                item.guid?.ifEmpty { null }?.let { add(it) }
                if (!skipTracking) {
                    item.linkedToGuid.ifEmpty { null }?.let { add(it) }
                    item.trackingId.ifEmpty { null }?.let { add(it) }
                }
            }
        }
    }

    /**
     * True when the order finished more than an hour ago, or when all of its content has a
     * non-zero status and the order has a finish time.
     */
    private fun isHistoricalCompletedOrder(order: MobileKitchenOrder): Boolean {
        // One hour is 3,600,000 ms. A timeFinished of zero or less counts as not finished.
        val oneHourAgoMs = System.currentTimeMillis() - (1 * 60 * 60 * 1000L)
        if (order.timeFinished > 0 && order.timeFinished < oneHourAgoMs) return true
        val content = order.content
        if (content.isNullOrEmpty()) return false
        // Any non-zero status counts as done, and an order with no content is never historical by
        // this rule.
        val contentFullyCompleted = content.all { it.status != 0 }
        val hasOrderLevelCompletionTimestamp = order.timeFinished > 0
        return contentFullyCompleted && hasOrderLevelCompletionTimestamp
    }

    private data class ExistingIdentifiers(
        val guids: Set<String?>,
        val sourceGuids: Set<String?>,
        val itemKeyIds: Set<String?>
    )

    private data class CarriedMovedFragment(
        val rootLine: MobileKitchenOrderContent,
        val currentGuid: String,
        val currentTable: Int
    )

    companion object {
        private const val TAG = "ProcessIncomingOrderUseCase"

        /**
         * 5000 ms is 5 seconds; TRANSFER_CARD_MAX_AGE_MS is 5 minutes and
         * TRANSFER_RECENT_TRANSFER_SUPPRESS_MS is 30 seconds.
         */
        private const val INITIAL_TRANSFER_GUARD_MS = 5000L
        private const val MAX_SNAPSHOT_RECOVERY_CHAIN_HOPS = 8
        private const val QUANTITY_EPSILON = 0.0001
        private const val TRANSFER_CARD_MAX_AGE_MS = 300000L

        /**
         * How long a recorded transfer card counts as recently created.
         */
        private const val TRANSFER_PROTECTION_WINDOW_MS = 5_000L

        /**
         * How long a table stays flagged as recently transferred.
         */
        private const val TRANSFER_RECENT_TRANSFER_SUPPRESS_MS = 30_000L

        /**
         * Maximum age for protection timestamps. Entries older than this are pruned.
         */
        private const val TRANSFER_PROTECTION_MAX_AGE_MS = 5 * 60 * 1000L

        /**
         * Transfer cards keyed by "orderId_sourceTable_destTable".
         *
         * Held in the companion, so this map and the next are shared by every instance for the
         * life of the process; concurrent maps because calls may run in parallel on the IO
         * dispatcher.
         */
        private val activeTransferCards = ConcurrentHashMap<String, Long>() // value = creation timestamp

        /**
         * Tables recently involved in a transfer, keyed by "orderId_table", valued by timestamp.
         */
        private val recentlyTransferredTables = ConcurrentHashMap<String, Long>()

        /**
         * Keys join the three ids with underscores, so parseTransferCardKey and the prefix match
         * in isSourceOfActiveTransfer depend on this exact format.
         */
        private fun transferCardKey(orderId: Int, sourceTable: Int, destTable: Int): String {
            return "${orderId}_${sourceTable}_${destTable}"
        }

        private fun parseTransferCardKey(key: String): Triple<Int, Int, Int>? {
            val parts = key.split("_")
            if (parts.size != 3) return null
            val orderId = parts[0].toIntOrNull() ?: return null
            val sourceTable = parts[1].toIntOrNull() ?: return null
            val destTable = parts[2].toIntOrNull() ?: return null
            return Triple(orderId, sourceTable, destTable)
        }

        /**
         * Records the creation time of a transfer card, pruning expired entries first.
         */
        fun recordTransferCardCreation(orderId: Int, sourceTable: Int, destTable: Int) {
            // Pruning runs only here, so old cards persist between recordings.
            pruneExpiredTransferCards()
            val key = transferCardKey(orderId, sourceTable, destTable)
            activeTransferCards[key] = System.currentTimeMillis()
        }

        /**
         * Returns true while a transfer card with this exact (orderId, sourceTable, destTable)
         * key is recorded.
         */
        fun isTransferCardProtected(orderId: Int, sourceTable: Int, destTable: Int): Boolean {
            // This ignores age. An entry stays protected until it is cleared, or until a later
            // recordTransferCardCreation prunes it once it is older than five minutes.
            return activeTransferCards.containsKey(transferCardKey(orderId, sourceTable, destTable))
        }

        /**
         * Returns true only when a transfer card for this exact identity was recorded within
         * the last [TRANSFER_PROTECTION_WINDOW_MS] ms. This is narrower than [isTransferCardProtected].
         */
        fun isTransferCardRecentlyCreated(orderId: Int, sourceTable: Int, destTable: Int): Boolean {
            val createdAt = activeTransferCards[transferCardKey(orderId, sourceTable, destTable)] ?: return false
            // The comparison is strict, so a card exactly 5,000 ms old no longer counts.
            return System.currentTimeMillis() - createdAt < TRANSFER_PROTECTION_WINDOW_MS
        }

        /**
         * Returns true if ANY recorded transfer card involves the given table (as source or
         * destination) for this orderId.
         */
        fun isAnyTransferActiveAtTable(orderId: Int, tableNumber: Int): Boolean {
            // Keys that do not split into three integers are skipped rather than matched.
            return activeTransferCards.keys.any { key ->
                val t = parseTransferCardKey(key) ?: return@any false
                t.first == orderId && (t.second == tableNumber || t.third == tableNumber)
            }
        }

        /**
         * Returns true when a recorded transfer card for this order has [tableNumber] as its
         * **source**.
         */
        fun isSourceOfActiveTransfer(orderId: Int, tableNumber: Int): Boolean {
            // The trailing underscore keeps table 1 from matching table 12. For order 7, "7_1_"
            // does not match the key "7_12_3".
            val prefix = "${orderId}_${tableNumber}_"
            return activeTransferCards.keys.any { it.startsWith(prefix) }
        }

        /**
         * Removes the timestamp recorded for this transfer card.
         */
        fun clearTransferCardTimestamp(orderId: Int, sourceTable: Int, destTable: Int) {
            activeTransferCards.remove(transferCardKey(orderId, sourceTable, destTable))
        }

        /**
         * Immediately removes the recently-transferred flag for [tableNumber] under [orderId].
         */
        fun clearRecentlyTransferredForTable(orderId: Int, tableNumber: Int) {
            recentlyTransferredTables.remove("${orderId}_${tableNumber}")
        }

        /**
         * Records the same timestamp for both the source and destination table of [orderId],
         * pruning expired entries first.
         */
        fun recordTransferTables(orderId: Int, sourceTable: Int, destTable: Int) {
            // The prune cutoff equals the suppress window, so it drops only entries that
            // isRecentlyTransferred would already reject.
            pruneExpiredRecentlyTransferred()
            val now = System.currentTimeMillis()
            // When source and destination are the same table, both writes hit one key.
            recentlyTransferredTables["${orderId}_${sourceTable}"] = now
            recentlyTransferredTables["${orderId}_${destTable}"] = now
        }

        /**
         * Clears both transfer tracking maps.
         */
        fun clearAllTransferProtectionWindows() {
            activeTransferCards.clear()
            recentlyTransferredTables.clear()
        }

        /**
         * Returns true if [tableNumber] under [orderId] was involved in a transfer within the
         * last [TRANSFER_RECENT_TRANSFER_SUPPRESS_MS] ms.
         */
        fun isRecentlyTransferred(orderId: Int, tableNumber: Int): Boolean {
            val key = "${orderId}_${tableNumber}"
            val ts = recentlyTransferredTables[key] ?: return false
            return System.currentTimeMillis() - ts < TRANSFER_RECENT_TRANSFER_SUPPRESS_MS
        }

        private fun pruneExpiredTransferCards() {
            // Entries older than 300,000 ms (five minutes) are dropped. ConcurrentHashMap
            // iterators allow removal while other threads write.
            val cutoff = System.currentTimeMillis() - TRANSFER_PROTECTION_MAX_AGE_MS
            val it = activeTransferCards.entries.iterator()
            while (it.hasNext()) {
                if (it.next().value < cutoff) it.remove()
            }
        }

        private fun pruneExpiredRecentlyTransferred() {
            val cutoff = System.currentTimeMillis() - TRANSFER_RECENT_TRANSFER_SUPPRESS_MS
            val it = recentlyTransferredTables.entries.iterator()
            while (it.hasNext()) {
                if (it.next().value < cutoff) it.remove()
            }
        }
    }
}
