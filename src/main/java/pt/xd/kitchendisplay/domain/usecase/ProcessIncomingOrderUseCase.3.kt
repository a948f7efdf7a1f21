package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.sync.KitchenOrderContentGuids
import pt.xd.kitchendisplay.domain.sync.StaleRestoreEchoPolicy
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.extractLinkedToGuids
import pt.xd.kitchendisplay.entities.extractTrackingIds
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository
) {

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
            extractGuids(kitchenOrder.content)
        } else {
            extractGuids(kitchenOrder.content) +
                extractLinkedToGuids(kitchenOrder.content) +
                extractTrackingIds(kitchenOrder.content)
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
            val g = extractGuids(o.content)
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
        val touchedContentGuids = extractGuids(kitchenOrder.content)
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
        completionIdentity: CompletionEventIdentity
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
            buildUniqueKey(kitchenOrder),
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
}
