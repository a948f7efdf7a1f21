package pt.xd.kitchendisplay.domain.utils

import pt.xd.xdmapi.entities.MobileKitchenOrder

object CompletedOrderReopenGuard {
    /**
     * Indica se um pedido recebido deve reabrir um pedido concluído.
     * Devolve falso quando foi recebido antes da conclusão mais recente dos pedidos arquivados.
     */
    fun isFreshRemoteReopen(
            incomingOrder: MobileKitchenOrder,
            archivedMatches: List<MobileKitchenOrder>,
    ): Boolean {
        // Whole-order reopens skip the timestamp comparison entirely.
        if (OrderReactivationSync.isWholeOrderReopen(incomingOrder)) {
            return true
        }

        // Finish times of 0 or below are ignored. The latest remaining one is used.
        val archivedReceivedAt =
                archivedMatches
                        .mapNotNull { it.timeFinished.takeIf { finished -> finished > 0L } }
                        .maxOrNull()

        if (archivedReceivedAt != null) {
            val incomingReceivedAt = incomingOrder.timeReceived.takeIf { it > 0L }
            // For example, received 100 and finished 150 gives false. A missing or zero received
            // time counts as fresh.
            if (incomingReceivedAt != null && incomingReceivedAt < archivedReceivedAt) {
                return false
            }
        }

        return true
    }
}
