package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.domain.utils.SourceFinishedContentFilter
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.extractLinkedToGuids
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Caso de uso para processar pedidos recebidos.
 */
@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource
) {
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
                && content.matchingIdentifiers().any { it in sourceIdentifiersForTransfer }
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
            .flatMap { it.matchingIdentifiers() }
            .toSet()
    }

    /**
     * Checks all completion/reactivation guards in order.
     * Returns a non-null [Result] if the order should be filtered;
     * returns null to signal that handleNewOrder should proceed.
     */
    private fun checkCompletionFilters(kitchenOrder: MobileKitchenOrder): Result<OrderProcessingResult>? {
        val orderId = kitchenOrder.orderId
        val contentGuids = extractGuids(kitchenOrder.content)
        val linkedToGuids = extractLinkedToGuids(kitchenOrder.content)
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
            val localGuids = extractLinkedToGuids(localOrder.content)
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
            val localGuids = extractGuids(localOrder.content)
            // The local GUIDs must be a subset of the incoming ones. Incoming may add lines but
            // not drop any.
            localGuids.isNotEmpty() && localGuids.all(contentGuids::contains)
        }
    }

}
