/*
 * Declares the UI-side operations for completed orders: merging remote snapshots, archiving order
 * contents, removing quantities, refreshing and rebuilding a projection, plus reads of received
 * and archived orders.
 */
package pt.xd.kitchendisplay.domain.sync

import java.util.ArrayList

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

interface CompletedOrderUiEffects {
    fun mergeRemoteCompletedSnapshotIfAbsent(kitchenOrder: MobileKitchenOrder)
    fun archive(targetOrder: MobileKitchenOrder, content: MobileKitchenOrderContent, fromServer: Boolean)
    fun archiveAll(targetOrder: MobileKitchenOrder, contents: Collection<MobileKitchenOrderContent>, fromServer: Boolean)
    fun removeQuantity(parentId: Int, childGuid: String, quantity: Double, fromServer: Boolean)
    /**
     * A null result means no received list is available, which makes isAttached false.
     */
    fun receivedOrders(): ArrayList<MobileKitchenOrder>?

    fun refreshOrders()

    // Attached while a list of received orders is available
    val isAttached: Boolean
        get() = receivedOrders() != null

    fun archivedOrders(): List<MobileKitchenOrder>

    fun rebuildProjectionAtTable(orderId: Int, tableNumber: Int)
}
