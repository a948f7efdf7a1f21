package pt.xd.kitchendisplay.presentation.utils

import android.app.Activity
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

object TransferOrderHandler {

    /**
     * Handles long-click on an order.
     * - Transfer orders (status = 2) that were already confirmed: pass to [onConfirmedTransfer].
     * - Transfer orders (status = 2) with [onUnconfirmedTransfer] == null: auto-confirm (status→0, sourceTable→0).
     * - Transfer orders (status = 2) with [onUnconfirmedTransfer] != null: pass to callback.
     * - All other orders: pass to [onRegularOrder].
     */
    fun handleOrderLongClick(
        order: MobileKitchenOrder,
        activity: Activity,
        transferConfirmationRepository: TransferConfirmationRepository,
        onConfirmedTransfer: (MobileKitchenOrder) -> Unit,
        onUnconfirmedTransfer: ((MobileKitchenOrder) -> Unit)? = null,
        onRegularOrder: (MobileKitchenOrder) -> Unit
    ) {
        if (order.status == 2) {
            // Check if this transfer order has been previously confirmed
            val orderId = order.orderId
            val sourceTable = order.sourceTable
            val destinationTable = order.tableNumber
            // Blank or null GUIDs are dropped; null content gives null here, not an empty set.
            val itemGuids = order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }?.toSet()

            val isConfirmed = transferConfirmationRepository.isTransferConfirmed(
                orderId = orderId,
                sourceTableId = sourceTable,
                destTableId = destinationTable,
                contentGuids = itemGuids
            )

            // A confirmed transfer always goes to onConfirmedTransfer, even when
            // onUnconfirmedTransfer is set.
            if (isConfirmed) {
                onConfirmedTransfer(order)
            } else if (onUnconfirmedTransfer != null) {
                onUnconfirmedTransfer(order)
            } else {
                // Direct auto-confirm
                val newOrder = order.clone()
                newOrder.status = 0
                newOrder.sourceTable = 0
                // Content is replaced with a pending copy, not left as the clone's.
                newOrder.content = order.content?.deepCopyContentAsPending()
                NetworkNotificationUtils.notifyUpdateServer(cxt = activity, order = newOrder)
            }
        } else {
            onRegularOrder(order)
        }
    }

    /**
     * Sets the printingConfig based on the "Print items on one ticket" setting.
     */
    fun setPrintingConfiguration(order: MobileKitchenOrder, printItemsOnOneTicket: Boolean) {
        order.printingConfig = if (printItemsOnOneTicket) {
            MobileKitchenOrder.MobileKitchenPrintingConfiguration.AllProductsInOneSlip.value
        } else {
            MobileKitchenOrder.MobileKitchenPrintingConfiguration.Individual.value
        }
    }

    /**
     * Must match the auto-confirm branch of handleOrderLongClick, which builds the same update.
     */
    fun confirmTransfer(order: MobileKitchenOrder, activity: Activity) {
        val newOrder = order.clone()
        newOrder.status = 0
        newOrder.sourceTable = 0
        // Copy the content with all items marked as pending
        newOrder.content = order.content?.deepCopyContentAsPending()
        NetworkNotificationUtils.notifyUpdateServer(cxt = activity, order = newOrder)
    }
}
