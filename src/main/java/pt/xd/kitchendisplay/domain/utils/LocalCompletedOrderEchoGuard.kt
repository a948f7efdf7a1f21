/*
 * Decides whether an incoming kitchen order only repeats one already archived locally with status
 * 1. The received-order check runs first and can veto the result. Only after that are the archived
 * orders scanned. Both scans match on order id plus table number and compare the GUID sets
 * produced by extractGuids.
 */
package pt.xd.kitchendisplay.domain.utils

import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder

object LocalCompletedOrderEchoGuard {
    fun isAlreadyLocallyCompleted(
        kitchenOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>,
        archivedOrders: List<MobileKitchenOrder>,
    ): Boolean {
        val incomingGuids = kitchenOrder.content.extractGuids()

        // A received order with the same id and table that is not in status 1 or 2 and shares content
        // identities means this order is still active, so it is not treated as already completed.
        if (hasActiveSameTableCounterpart(kitchenOrder, incomingGuids, receivedOrders)) return false

        val matchingArchivedOrder = archivedOrders.any { archivedOrder ->
            if (archivedOrder.orderId != kitchenOrder.orderId) return@any false
            if (archivedOrder.tableNumber != kitchenOrder.tableNumber) return@any false
            if (archivedOrder.status != 1) return@any false

            // An incoming order with no GUIDs matches on id, table and status alone.
            if (incomingGuids.isEmpty()) return@any true

            val archivedGuids = archivedOrder.content.extractGuids()
            // Every incoming GUID must be present: incoming {a,b} against archived {a,b,c}
            // matches, but {a,d} does not. An archived order with no GUIDs never matches a
            // non-empty incoming set.
            archivedGuids.isNotEmpty() && incomingGuids.all { it in archivedGuids }
        }

        return matchingArchivedOrder
    }

    private fun hasActiveSameTableCounterpart(
        kitchenOrder: MobileKitchenOrder,
        incomingGuids: Set<String>,
        receivedOrders: List<MobileKitchenOrder>,
    ): Boolean = receivedOrders.any { receivedOrder ->
        if (receivedOrder.orderId != kitchenOrder.orderId || receivedOrder.tableNumber != kitchenOrder.tableNumber) return@any false

        val receivedStatus = receivedOrder.status
        if (
            receivedStatus == 1 ||
            receivedStatus == 2
        ) {
            return@any false
        }

        if (incomingGuids.isEmpty()) return@any true
        val receivedGuids = receivedOrder.content.extractGuids()
        // Unlike the archived check, a single shared GUID is enough to count as an active
        // counterpart.
        receivedGuids.isNotEmpty() && receivedGuids.any { it in incomingGuids }
    }
}
