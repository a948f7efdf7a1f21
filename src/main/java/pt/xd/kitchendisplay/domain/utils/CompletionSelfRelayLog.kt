/*
 * Writes one info log entry per completion delivery in either direction. Terminal, tracking and
 * event-group ids fall back to "-" when empty. Only orders with status 1 that are not
 * user-confirmed removals are logged.
 */
package pt.xd.kitchendisplay.domain.utils

import pt.xd.kitchendisplay.R
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Log diagnóstico para entregas de conclusão de pedidos.
 * Não altera persistência.
 */
object CompletionSelfRelayLog {
    private const val ABSENT = "-"

    enum class Direction { OUT, IN }

    fun record(direction: Direction, order: MobileKitchenOrder) {
        if (!isCompletionDelivery(order)) return
        // runCatching keeps a logging failure from propagating to the caller.
        runCatching {
            AppLogger.logInfo(
                    R.string.log_completion_self_relay,
                    direction.name,
                    order.kdTerminalId.ifEmpty { ABSENT },
                    order.kdTrackingId.ifEmpty { ABSENT },
                    order.eventGroupId.ifEmpty { ABSENT },
                    order.eventSequenceId,
                    order.orderId,
                    order.tableNumber,
            )
        }
    }

    private fun isCompletionDelivery(order: MobileKitchenOrder): Boolean =
            order.status == 1 &&
                    order.eventTypeId != MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value
}
