package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.DirectAnulationBadgeRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.extractLinkedToGuids
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderMerge
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val transferConflictDetector: TransferConflictDetector,
    private val transferConfirmationRepository: TransferConfirmationRepository,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository
) {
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
        if (isCancellationTargetAlreadyFinished(kitchenOrder.tableNumber, extractLinkedToGuids(content))) {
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
            !isCancellationTargetAlreadyFinished(kitchenOrder.tableNumber, extractLinkedToGuids(listOf(item)))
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
        val guids = extractGuids(transferCard.content)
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
                .maxByOrNull { extractGuids(it.content).intersect(completedGuids).size }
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
}
