package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.DirectAnulationBadgeRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Entry point for incoming kitchen orders. It applies transfers and cancellations according to the
 * transfer and anulation modes read from preferences.
 */
@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource,
    private val transferConfirmationRepository: TransferConfirmationRepository,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository
) {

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
        if (!isCancellationOrder(kitchenOrder)) return false
        val mode = preferencesDataSource.anulationActionMode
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
        if (!isCancellationOrder(kitchenOrder)) return false
        if (kitchenOrder.eventTypeId != MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value) return false

        val content = kitchenOrder.content ?: return false
        // Null and empty GUIDs are dropped. If every item lacks a GUID, the completed branch is
        // skipped.
        val guids = content.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }

        val markItemsForTooltip = preferencesDataSource.anulationActionMode == "show_notification_with_label"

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

        val transferActionMode = preferencesDataSource.transferActionMode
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
}
