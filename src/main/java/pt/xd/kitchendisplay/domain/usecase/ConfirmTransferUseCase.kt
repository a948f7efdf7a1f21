/*
 * Confirms a transfer or split of a kitchen order from one table to another. The invoke entry runs
 * on the IO dispatcher and works in a fixed order. It first confirms the transfer in the orders
 * repository. If orders were removed, it updates the Application's received-orders list. It then
 * records the tables, cancels any transfer in the opposite direction, marks the transfer
 * confirmed, clears conflict tracking and the card timestamp, and finally notifies the network.
 * The code reads the repository's receivedOrders flow without a lock but changes the Application's
 * list only inside withReceivedOrdersLocked; any Exception thrown along the way is logged and
 * returned as a failed Result.
 */
package pt.xd.kitchendisplay.domain.usecase

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Domain use case for confirming transfer operations.
 * Handles the confirmation workflow: confirming the transfer in the repository,
 * reconciling the locally held orders and notifying the network.
 */
@Singleton
class ConfirmTransferUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val transferConfirmationRepository: TransferConfirmationRepository,
    private val transferConflictDetector: TransferConflictDetector,
    @ApplicationContext private val context: Context,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * Confirms a transfer operation.
     *
     * @param orderId Order ID
     * @param sourceTable Source table number
     * @param destTable Destination table number
     * @param contentGuids Optional content GUIDs for partial splits.
     * @return Result with success or exception
     */
    suspend operator fun invoke(
        orderId: Int,
        sourceTable: Int,
        destTable: Int,
        contentGuids: List<String>? = null
    ): Result<Unit> = withContext(ioDispatcher) {
        try {
            AppLogger.logDebug("[TransferSync] Local confirmation starting orderId=$orderId, sourceTable=$sourceTable, destTable=$destTable, contentGuidsCount=${contentGuids?.size ?: 0}")

            // A non-empty GUID list confirms only those content items, as a partial split; a null
            // or empty list confirms the whole order for this pair of tables.
            val ordersRemoved = if (!contentGuids.isNullOrEmpty()) {
                ordersRepository.confirmSpecificTransferByGuids(
                    orderId, sourceTable, destTable, contentGuids.toSet()
                )
            } else {
                ordersRepository.confirmSpecificTransfer(orderId, sourceTable, destTable)
            }
            // When the repository reports that nothing was removed, the Application list and its
            // storage are left unchanged.
            if (ordersRemoved) {
                reconcileApplicationAfterConfirm(orderId, sourceTable, destTable, contentGuids?.toSet())
            }

            ProcessIncomingOrderUseCase.recordTransferTables(orderId, sourceTable, destTable)

            // Remove any transfer card of the same order going in the opposite direction
            cancelOppositeDirectionTransfer(orderId, sourceTable, destTable)

            // Null GUIDs stay null here, so the confirmation covers the whole order; otherwise the
            // list is passed on as a set.
            transferConfirmationRepository.confirmTransfer(
                orderId, sourceTable, destTable, contentGuids?.toSet()
            )

            transferConflictDetector.clearTransfer(orderId, sourceTable, destTable, contentGuids?.toSet())
            ProcessIncomingOrderUseCase.clearTransferCardTimestamp(orderId, sourceTable, destTable)

            // The notification is sent last, so it reads the repository's list after every change
            // above has been made.
            notifyServerAboutConfirmation(orderId, sourceTable, destTable, contentGuids?.toSet())

            AppLogger.logInfo(R.string.log_transfer_confirmed, orderId, sourceTable, destTable)

            Result.success(Unit)
        } catch (e: Exception) {
            // Falls back to the exception's class name when the message is null.
            AppLogger.logError(R.string.log_failed_confirm_transfer, orderId, e.message ?: e.javaClass.simpleName, throwable = e)
            Result.failure(e)
        }
    }

    /**
     * Sends the user's confirmation of the transfer to the network.
     */
    private fun notifyServerAboutConfirmation(
        orderId: Int,
        sourceTable: Int,
        destTable: Int,
        targetGuids: Set<String>?
    ) {
        // Reads the repository's current list as a snapshot, without taking the Application lock.
        val receivedOrders = ordersRepository.receivedOrders.value
        // With GUIDs, the card must be pending (status 0), on the destination table, and share at
        // least one GUID. Without GUIDs, the first card of the order on the destination table is
        // taken whatever its status. When no card matches, nothing is sent.
        val transferCard = (if (!targetGuids.isNullOrEmpty()) {
            receivedOrders.find { order ->
                order.orderId == orderId &&
                    order.tableNumber == destTable &&
                    order.status == 0 &&
                    hasOverlappingGuids(order.content, targetGuids)
            }
        } else {
            receivedOrders.find { it.orderId == orderId && it.tableNumber == destTable }
        }) ?: return

        // The fields are changed on a clone, not on the card found in the repository list.
        val confirmedOrder = transferCard.clone()
        confirmedOrder.eventTypeId = MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value
        // Status 2 is the value the other methods in this class match to find transfer cards.
        confirmedOrder.status = 2
        confirmedOrder.sourceTable = sourceTable
        confirmedOrder.tableNumber = destTable

        NetworkNotificationUtils.notifyUserConfirmedTransferToNetwork(context, confirmedOrder, sourceTable, destTable)
    }

    /**
     * Removes the confirmed transfer card from the application's received orders and, if the
     * destination table has pending orders, replaces them with fresh pending copies.
     */
    private fun reconcileApplicationAfterConfirm(
        orderId: Int,
        sourceTable: Int,
        destTable: Int,
        confirmedGuids: Set<String>?
    ) {
        // If the application object is not this Application type, the method returns at once,
        // including skipping the storage update.
        val app = context.applicationContext as? Application ?: return

        app.withReceivedOrdersLocked { receivedOrders ->
            // The repository's list, which already holds the confirmed card, is read inside the
            // lock, so cards that reached this list before the lock are copied too.
            val destinationOrders = ordersRepository.receivedOrders.value.filter { order ->
                order.orderId == orderId &&
                    order.tableNumber == destTable &&
                    order.status == 0 &&
                    order.sourceTable == 0
            }

            // Removes the confirmed transfer card (status 2, sourceTable to destTable). With GUIDs
            // {a}, a card holding items a and b is removed, while a card holding only c is kept.
            receivedOrders.removeAll { order ->
                order.orderId == orderId &&
                order.status == 2 &&
                order.sourceTable == sourceTable &&
                order.tableNumber == destTable &&
                isConfirmedTransferCard(order, confirmedGuids)
            }

            // When the repository holds no pending cards for the destination, only the transfer
            // card is removed.
            if (destinationOrders.isEmpty()) return@withReceivedOrdersLocked

            // The old pending destination cards are dropped before the copies are added, so each
            // card appears once, built from the repository's version.
            receivedOrders.removeAll { order ->
                order.orderId == orderId &&
                order.tableNumber == destTable &&
                order.status == 0 &&
                order.sourceTable == 0
            }

            destinationOrders.forEach { sourceOrder ->
                val cardCopy = sourceOrder.clone()
                // Reset to a plain pending card with pending content
                cardCopy.status = 0
                cardCopy.sourceTable = 0
                // Null content becomes an empty list; otherwise a new ArrayList of the items goes
                // through deepCopyContentAsPending.
                cardCopy.content = sourceOrder.content?.let { ArrayList(it).deepCopyContentAsPending() } ?: arrayListOf()
                receivedOrders.add(cardCopy)
            }
        }

        // Storage is written only after the locked block has returned.
        app.updateStorage()
    }

    /**
     * Cancels a transfer of the same order going in the opposite direction
     * (from destTable to sourceTable) and removes its card from this device.
     */
    private suspend fun cancelOppositeDirectionTransfer(
        orderId: Int,
        sourceTable: Int,
        destTable: Int
    ) {
        // Find and remove the opposite transfer (from destTable to sourceTable)
        val receivedOrders = ordersRepository.receivedOrders.value
        // An opposite transfer belongs to the same order and goes from destTable to sourceTable.
        // For example, confirming 5→7 matches a 7→5 card with status 2.
        val oppositeTransfers = receivedOrders.filter { order ->
            order.orderId == orderId &&
            order.status == 2 &&
            order.sourceTable == destTable &&
            order.tableNumber == sourceTable
        }

        // Null and empty item GUIDs are skipped, so a card whose items all lack a GUID gets an
        // empty set.
        oppositeTransfers.forEach { oppositeCard ->
            val confirmedGuids = oppositeCard.content
                ?.mapNotNull { item -> item.guid?.takeIf { it.isNotEmpty() } }
                ?.toSet()
                ?: emptySet()

            // With usable GUIDs, only those items are removed from the opposite card's table,
            // which is the current source table; otherwise the whole order is removed from that
            // table.
            if (confirmedGuids.isNotEmpty()) {
                ordersRepository.removeSpecificOrderByGuids(
                    oppositeCard.orderId,
                    oppositeCard.tableNumber,
                    confirmedGuids,
                    false
                )
            } else {
                ordersRepository.removeOrderFromTable(oppositeCard.orderId, oppositeCard.tableNumber)
            }
            // The opposite transfer is marked confirmed with its tables swapped, and it receives
            // an empty set rather than null when it has no GUIDs.
            transferConfirmationRepository.confirmTransfer(
                orderId = orderId,
                sourceTableId = destTable,
                destTableId = sourceTable,
                contentGuids = confirmedGuids
            )
            transferConflictDetector.clearTransfer(
                orderId = orderId,
                sourceTable = destTable,
                destTable = sourceTable,
                contentGuids = confirmedGuids
            )
            AppLogger.logInfo(R.string.log_transfer_obsolete_removed, oppositeCard.orderId, oppositeCard.sourceTable, oppositeCard.tableNumber)
        }

        // This cleanup of the Application list runs even when the repository snapshot held no
        // opposite cards.
        val app = context.applicationContext as? Application ?: return
        app.withReceivedOrdersLocked { receivedOrders ->
            receivedOrders.removeAll { order ->
                order.orderId == orderId &&
                order.status == 2 &&
                order.sourceTable == destTable &&
                order.tableNumber == sourceTable
            }
        }
    }

    /**
     * Decides whether a transfer card belongs to the confirmed GUIDs. A null or empty set matches
     * any card, so a whole-order confirmation removes every transfer card that meets the other
     * criteria.
     */
    private fun isConfirmedTransferCard(order: MobileKitchenOrder, confirmedGuids: Set<String>?): Boolean {
        if (confirmedGuids.isNullOrEmpty()) return true

        return hasOverlappingGuids(order.content, confirmedGuids)
    }

    /**
     * Reports whether a card's content shares at least one GUID with the target set. Empty or null
     * content, or an empty target set, never counts as an overlap.
     */
    private fun hasOverlappingGuids(content: ArrayList<MobileKitchenOrderContent>?, targetGuids: Set<String>): Boolean {
        if (content.isNullOrEmpty() || targetGuids.isEmpty()) return false

        val cardGuids = content.extractGuids()
        // Only the intersection counts, so one shared GUID is enough for a match.
        return cardGuids.isNotEmpty() && cardGuids.intersect(targetGuids).isNotEmpty()
    }
}
