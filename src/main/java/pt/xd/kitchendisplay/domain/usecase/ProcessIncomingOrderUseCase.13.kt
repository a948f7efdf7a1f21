package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Singleton
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.presentation.utils.OrderContentMatcher
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Use case for processing incoming orders.
 */
@Singleton
class ProcessIncomingOrderUseCase(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource,
    private val transferConfirmationRepository: TransferConfirmationRepository
) {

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
        for (echoItem in echoContent) {
            val echoGuid = echoItem.guid
            if (echoGuid.isNullOrEmpty()) continue

            // Owner is the order holding this GUID; with status restore allowed, fall back to the first non-transfer order.
            val owner = existingOrders.firstOrNull { order ->
                (order.content ?: emptyList()).any { it.guid == echoGuid }
            } ?: (if (!allowStatusRestore) null else existingOrders.firstOrNull { order ->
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
        val existingTransferCard = ordersRepository.getReceivedOrders().value.firstOrNull {
            it.orderId == kitchenOrder.orderId && it.tableNumber == kitchenOrder.tableNumber && it.status == 2
        }
        if (existingTransferCard != null) {
            val existingTransferGuids = extractGuids(existingTransferCard.content)
            val incomingGuids = extractGuids(kitchenOrder.content)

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

}
