package pt.xd.kitchendisplay.domain.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Deduplicates provisional and canonical deliveries of the same kitchen message,
 * keyed by terminal id and tracking id. A provisional delivery after a canonical one
 * is only processed while it still carries a completion the canonical ones did not.
 */
object KdsMessageIdentityTracker {
    private const val MAX_TRACKED_MESSAGES = 10_000

    private data class MessageKey(val terminalId: String, val trackingId: String)

    private data class MessageState(
        var provisionalSeen: Boolean = false,
        var highestCanonicalSequence: Int = 0,
        var canonicalCarriedCompletion: Boolean = false
    )

    private val states =
        object : LinkedHashMap<MessageKey, MessageState>(128, 0.75f, true) {
            override fun removeEldestEntry(eldest: Map.Entry<MessageKey, MessageState>?): Boolean =
                size > MAX_TRACKED_MESSAGES
        }

    internal fun observe(order: MobileKitchenOrder): KdsMessageDecision {
        val terminal = order.kdTerminalId.trim()
        val tracking = order.kdTrackingId.trim()
        // Without both ids the message cannot be matched, so it is always processed and never
        // tracked.
        if (terminal.isEmpty() || tracking.isEmpty()) return KdsMessageDecision.PROCESS
        val key = MessageKey(terminal, tracking)
        synchronized(states) {
            val state = states.getOrPut(key) { MessageState() }
            // A positive sequence marks a canonical delivery; an equal or lower sequence repeats
            // one already handled.
            if (order.eventSequenceId > 0) {
                return when {
                    order.eventSequenceId <= state.highestCanonicalSequence ->
                        KdsMessageDecision.SKIP_DUPLICATE_CANONICAL
                    else -> {
                        state.highestCanonicalSequence = order.eventSequenceId
                        if (order.carriesDisplayOwnedCompletion()) {
                            state.canonicalCarriedCompletion = true
                        }
                        KdsMessageDecision.PROCESS
                    }
                }
            }
            // Once any canonical delivery arrived, a provisional one passes only if it brings a
            // completion no canonical delivery carried.
            if (state.highestCanonicalSequence > 0) {
                if (!order.completionStillUndelivered(state)) {
                    return KdsMessageDecision.SKIP_PROVISIONAL_AFTER_CANONICAL
                }
            }
            // Even then, only the first provisional delivery for a key is processed.
            if (!state.provisionalSeen) {
                state.provisionalSeen = true
                return KdsMessageDecision.PROCESS
            }
            return KdsMessageDecision.SKIP_DUPLICATE_PROVISIONAL
        }
    }

    /** Status 1 with at least one content line of positive quantity. */
    private fun MobileKitchenOrder.carriesDisplayOwnedCompletion(): Boolean =
        status == 1 && (content?.any { it.quantity > 0.0 } ?: false)

    private fun MobileKitchenOrder.completionStillUndelivered(state: MessageState): Boolean =
        carriesDisplayOwnedCompletion() && !state.canonicalCarriedCompletion

    /** Copies the order and its content lines with the message identity cleared. */
    internal fun copyWithoutMessageIdentity(order: MobileKitchenOrder): MobileKitchenOrder =
        order.cloneWithoutContent().also { clone ->
            clone.content = order.content?.map { it.clone() }?.let { ArrayList(it) }
            // Blank ids make observe return PROCESS for the copy, so it is never deduplicated.
            clone.kdTerminalId = ""
            clone.kdTrackingId = ""
        }

    fun clear() {
        synchronized(states) {
            states.clear()
        }
    }
}
