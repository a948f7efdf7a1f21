/*
 * Picks the archived order to restore: the first with status 1 in list order, otherwise the first
 * entry, and null for a null or empty list.
 */
package pt.xd.kitchendisplay.presentation.keyboard

import pt.xd.xdmapi.entities.MobileKitchenOrder

object ArchivedOrderSelection {

    fun selectLifoCandidate(
        archivedOrders: List<MobileKitchenOrder>?
    ): MobileKitchenOrder? {
        if (archivedOrders == null) return null
        return archivedOrders.firstOrNull {
            it.status == 1
        } ?: archivedOrders.firstOrNull()
    }
}
