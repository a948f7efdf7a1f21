package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val transferConfirmationRepository: TransferConfirmationRepository
) {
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
                fromTable = kitchenOrder.sourceTable,
                toTable = kitchenOrder.tableNumber
            )
        } else {
            ordersRepository.confirmSpecificTransferByGuids(
                orderId = kitchenOrder.orderId,
                fromTable = kitchenOrder.sourceTable,
                toTable = kitchenOrder.tableNumber,
                guids = transferGuids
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

    companion object {
    }
}
