/*
 * Decides whether an incoming Completed or Delete order is an echo to skip after a local restore,
 * by asking OrdersRepository about the order's id, table and GUIDs. Both checks return false at
 * once for a cancellation, which by default means every content line has a negative quantity. A
 * null content list does not count as a cancellation. The two log helpers record the matching
 * skip.
 */
package pt.xd.kitchendisplay.domain.sync

import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Política de eco após restauração local.
 * Usa [OrdersRepository.isOrderRecentlyRestored] e [OrdersRepository.staleCompletionThresholdFor].
 */
object StaleRestoreEchoPolicy {

    /**
     * Completed: antigo após restauração local, ou timeFinished em falta durante guarda activa.
     */
    fun isStaleCompletedEcho(
        ordersRepository: OrdersRepository,
        kitchenOrder: MobileKitchenOrder,
        contentGuids: Set<String>,
        isCancellation: Boolean = kitchenOrder.content?.all { it.quantity < 0 } ?: false
    ): Boolean {
        if (isCancellation) return false
        // A null threshold means there is no active guard for this order, so the message is not
        // stale.
        val completionThreshold = ordersRepository.staleCompletionThresholdFor(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            guids = contentGuids
        ) ?: return false

        // A missing or non-positive timeFinished during an active guard counts as stale.
        // Otherwise, with a threshold of 100, a timeFinished of 100 is stale and 101 is not.
        val timeFinished = kitchenOrder.timeFinished?.takeIf { it > 0 } ?: return true
        return timeFinished <= completionThreshold
    }

    /**
     * Delete: usa apenas a guarda de restauração recente (orderId, mesa e GUIDs).
     */
    fun isStaleRestoreEcho(
        ordersRepository: OrdersRepository,
        kitchenOrder: MobileKitchenOrder,
        contentGuids: Set<String>,
        isCancellation: Boolean = kitchenOrder.content?.all { it.quantity < 0 } ?: false
    ): Boolean {
        if (isCancellation) return false
        return ordersRepository.isOrderRecentlyRestored(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            guids = contentGuids
        )
    }

    fun logCompletedSkipped(kitchenOrder: MobileKitchenOrder) {
        AppLogger.logDebug(
            "COMPLETED_ECHO_SKIPPED_AFTER_LOCAL_RESTORE: " +
                "orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber}"
        )
    }

    fun logDeleteSkipped(kitchenOrder: MobileKitchenOrder) {
        AppLogger.logDebug(
            "DELETE_ECHO_SKIPPED_AFTER_LOCAL_RESTORE: " +
                "orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber}"
        )
    }
}
