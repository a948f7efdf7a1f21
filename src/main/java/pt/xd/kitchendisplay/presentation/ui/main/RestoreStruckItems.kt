/*
 * Restores struck-out items of one order by refreshing its local copies from the repository,
 * clearing strikethrough marks for that order and globally, resetting content status, saving
 * storage, and finally notifying peers.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

internal fun StartActivity.restoreStruckItems(
    order: MobileKitchenOrder,
    keysToRestore: Set<String>,
    struckItemsToRestore: List<MobileKitchenOrderContent>,
) {
    mirrorStruckRestoreFromRepository(order.orderId, order.tableNumber)
    mirrorArchivedOrdersFromRepository(order.orderId, order.tableNumber)
    StrikethroughManager.unstrikeItems(order, keysToRestore)
    StrikethroughManager.unstrikeItemsGlobal(keysToRestore)
    resetContentStatusForRestoredItems(order, keysToRestore)
    // Orders in the view fragment's received list with the same order id and table number get the
    // same reset; this step is skipped when there is no fragment.
    viewFragment
        ?.receivedOrders
        ?.filter { it.orderId == order.orderId && it.tableNumber == order.tableNumber }
        ?.forEach { resetContentStatusForRestoredItems(it, keysToRestore) }
    // Storage is updated only after every local change above, and before peers are notified.
    Application.get(this).updateStorage()
    notifyRestoredStruckItemsToPeers(order, struckItemsToRestore)
}
