package pt.xd.kitchendisplay.domain.order

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Identity of one completion event, independent of the delivery attempt that carried it,
 * used to build stable de-duplication keys.
 */
data class CompletionEventIdentity internal constructor(
    val value: String,
) {
    /** Which completion pipeline a charge belongs to; keeps the keys of both pipelines for the
     * same event distinct. */
    enum class Effect {
        ACTIVE,
        ARCHIVE,
        ;

        fun prefix(): String =
            when (this) {
                ACTIVE -> "act"
                ARCHIVE -> "arc"
            }
    }

    /**
     * E.g. ARCHIVE, order 12, table 4, guid "g1", value "seq:7" gives "arc_12_4_g1_seq:7".
     */
    fun chargeKey(effect: Effect, orderId: Int, tableNumber: Int, contentGuid: String): String =
        "${effect.prefix()}_${orderId}_${tableNumber}_${contentGuid}_$value"

    internal companion object {
        /** Identity of the network message that is about to be charged. */
        fun ofNetworkMessage(networkOrder: MobileKitchenOrder): CompletionEventIdentity? = of(networkOrder)

        /**
         * Null when the event carries no durable identity.
         *
         * Precedence: the KDS terminal and tracking ids, then
         * [MobileKitchenOrder.eventGroupId], then [MobileKitchenOrder.eventSequenceId].
         */
        fun of(order: MobileKitchenOrder): CompletionEventIdentity? {
            // Trimming makes blank ids count as absent.
            val kdTerminalId = order.kdTerminalId.trim()
            val kdTrackingId = order.kdTrackingId.trim()
            // Both KDS ids are required; either alone falls through to the group id.
            if (kdTerminalId.isNotEmpty() && kdTrackingId.isNotEmpty()) {
                // The "kds:", "grp:" and "seq:" prefixes keep identities from different sources
                // distinct even when raw values coincide.
                return CompletionEventIdentity("kds:$kdTerminalId|$kdTrackingId")
            }
            val eventGroupId = order.eventGroupId.trim()
            if (eventGroupId.isNotEmpty()) {
                return CompletionEventIdentity("grp:$eventGroupId")
            }
            // Zero or negative sequence ids count as absent.
            if (order.eventSequenceId > 0) {
                return CompletionEventIdentity("seq:${order.eventSequenceId}")
            }
            return null
        }
    }
}
