package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.utils.StrikethroughSync
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Processes incoming orders from the network.
 */
@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource
) {
    companion object {
        private const val TAG = "ProcessIncomingOrderUseCase"
    }

    /**
     * Process an incoming order from the network.
     * Delegates to the appropriate handler based on the signed wire event context.
     */
    suspend operator fun invoke(
        kitchenOrder: MobileKitchenOrder,
        incomingOrderId: String? = null,
        completionIdentity: CompletionEventIdentity? = null
    ) {

        // The repository decides whether this message is processed. A skipped message still closes
        // its table's order when it is signed as completed.
        val shouldProcess = ordersRepository.shouldProcessIncomingOrder(kitchenOrder)
        if (!shouldProcess) {
            if (kitchenOrder.isOrderCompleted()) {
                ordersRepository.completeOrderByTableNumber(kitchenOrder.tableNumber)
            }
            return
        }

        // The table number is settled before any handler reads it.
        ordersRepository.ensureTableNumberForImport(kitchenOrder)

        when {
            kitchenOrder.isOrderCompleted() ->
                handleCompletedOrder(kitchenOrder, completionIdentity ?: CompletionEventIdentity(incomingOrderId, kitchenOrder))
            // A message that is neither completed nor has active content falls through and does
            // nothing.
            kitchenOrder.hasActiveContent() ->
                ordersRepository.processPositiveOrder(kitchenOrder)
            else -> {
            }
        }
    }

    /**
     * Handle orders signed as completed. Messages whose lines are all negative
     * skip the echo and strikethrough handling.
     */
    private suspend fun handleCompletedOrder(kitchenOrder: MobileKitchenOrder, completionIdentity: CompletionEventIdentity) {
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
                allRemovedFingerprints = guidFallbackIdentifiers,
                isYellowTicket = kitchenOrder.content?.all { it.quantity < 0.0 } == true,
                tableNumber = kitchenOrder.tableNumber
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
        completionIdentity: CompletionEventIdentity,
        unappliedLines: List<MobileKitchenOrderContent> = kitchenOrder.content ?: emptyList()
    ) {
        ordersRepository.releaseActiveCompletionEffect(
            completedOrder = kitchenOrder,
            unappliedGuids = unappliedLines.filter { it.quantity > 0.0 }.mapNotNull { it.guid },
            completionIdentity = completionIdentity
        )
    }

}
