/*
 * Formats order lifecycle events as single-line key=value payloads and writes each one to
 * AppLogger. A payload identical to one still held in a bounded recent set is skipped. Every
 * public method builds its payload and hands it to logOnce, which keeps one insertion-ordered set
 * of at most 256 payloads shared by all callers and guarded by a lock. Null or empty identity
 * strings print as "-" and quantities print with four decimals in Locale.ROOT, so equal inputs
 * always produce equal strings and get suppressed.
 */
package pt.xd.kitchendisplay.domain.utils

import java.util.LinkedHashSet
import java.util.Locale

import pt.xd.kitchendisplay.R
import pt.xd.xdmapi.AppLogger

/**
 * Centralized observability for order lifecycle changes.
 *
 * Item identity is represented by content/tracking/linked GUIDs and order identity. Repeated
 * payloads are de-duplicated against a bounded set of the most recently logged payloads.
 */
object OrderLifecycleLog {
    private const val RECENT_PAYLOAD_LIMIT = 256
    /**
     * Quantities at or below this value count as zero when ledger chooses its write label.
     */
    private const val QUANTITY_EPSILON = 0.0001

    enum class Source(val label: String) {
        INCOMING_SNAPSHOT("incoming-snapshot"),
        LOCAL_COMPLETION("local-completion"),
        REMOTE_COMPLETION("remote-completion"),
        ITEM_RESTORE("item-restore"),
        STRUCK_RESTORE("struck-restore"),
        WHOLE_ORDER_REOPEN("whole-order-reopen"),
    }

    enum class Action { KEEP, REDUCE, DROP }

    enum class LedgerOperation { INCREMENT, DECREMENT, CLEAR }

    enum class BoundedCollection { CONTENT_TOMBSTONE }

    data class OrderRef(
        val orderKey: String,
        val orderId: Int,
        val tableNumber: Int
    )

    data class ContentIdentity(
        val contentGuid: String?,
        val trackingId: String?,
        val linkedToGuid: String?
    )

    data class Quantities(
        val remote: Double,
        val completedLedger: Double,
        val previousActive: Double,
        val resultingActive: Double
    )

    /**
     * Insertion order makes the first element the oldest, which is the one logOnce evicts. The set
     * is only read or changed inside synchronized(recentPayloads).
     */
    private val recentPayloads = LinkedHashSet<String>()

    fun reconciliation(
        source: Source,
        order: OrderRef,
        identity: ContentIdentity,
        quantities: Quantities,
        action: Action,
        reason: String
    ) {
        logOnce(
            "op=RECONCILE source=${source.label} action=$action orderKey=${order.orderKey} orderId=${order.orderId} " +
                    "table=${order.tableNumber} contentGuid=${identity.contentGuid.orEmpty()} " +
                    "trackingId=${identity.trackingId.orEmpty()} linkedToGuid=${identity.linkedToGuid.orEmpty()} " +
                    "remoteQty=${quantities.remote.qty()} completedLedgerQty=${quantities.completedLedger.qty()} " +
                    "previousActiveQty=${quantities.previousActive.qty()} resultingActiveQty=${quantities.resultingActive.qty()} reason=$reason",
        )
    }

    fun ledger(
        source: Source,
        operation: LedgerOperation,
        contentGuid: String,
        previousQuantity: Double,
        resultingQuantity: Double,
        reason: String
    ) {
        // previousQuantity is checked first, so 0 to 0 logs INSERT. For example, 2.0 to 0.00005
        // logs DELETE, and 2.0 to 1.0 logs UPDATE.
        val write = when {
            previousQuantity <= QUANTITY_EPSILON -> "INSERT"
            resultingQuantity <= QUANTITY_EPSILON -> "DELETE"
            else -> "UPDATE"
        }
        logOnce(
            "op=LEDGER_$operation source=${source.label} write=$write contentGuid=$contentGuid " +
                    "previousQty=${previousQuantity.qty()} resultingQty=${resultingQuantity.qty()} reason=$reason",
        )
    }

    fun eviction(type: BoundedCollection, entries: Int, victimWasProtected: Boolean) {
        logOnce(
            "op=EVICT type=$type entries=$entries victimProtected=$victimWasProtected",
        )
    }

    fun duplicateCompletion(
        orderKey: String,
        orderId: Int,
        tableNumber: Int,
        eventSequenceId: Int,
        eventGroupId: String,
        droppedLines: Int,
        keptLines: Int,
    ) {
        // An empty eventGroupId is printed as "-" through the private orEmpty.
        logOnce(
            "op=DUPLICATE_COMPLETION orderKey=$orderKey orderId=$orderId table=$tableNumber " +
                    "eventSequenceId=$eventSequenceId eventGroupId=${eventGroupId.orEmpty()} " +
                    "droppedLines=$droppedLines keptLines=$keptLines reason=completion event already applied for these identities",
        )
    }

    private fun logOnce(payload: String) {
        synchronized(recentPayloads) {
            // add returns false when the payload is already present, which ends the call without
            // logging. Repeating a payload does not move it to the newest position, so it still
            // ages out in its original order.
            if (!recentPayloads.add(payload)) return
            // Each call adds at most one payload, so this loop removes at most one entry. For
            // example, the 257th distinct payload evicts the first.
            while (recentPayloads.size > RECENT_PAYLOAD_LIMIT) {
                // Evict the oldest payload.
                recentPayloads.remove(recentPayloads.iterator().next())
            }
        }
        // The logger call runs after the lock is released, so concurrent callers are not held
        // waiting while it writes.
        AppLogger.logInfo(R.string.log_order_lifecycle, payload)
    }

    /**
     * Null and empty strings both become "-", so they print identically and cannot be told apart
     * in the log.
     */
    private fun String?.orEmpty(): String = this?.ifEmpty { "-" } ?: "-"
    /**
     * Locale.ROOT keeps the decimal separator a period whatever the device locale is, so 1.5
     * always prints as 1.5000.
     */
    private fun Double.qty(): String = String.format(Locale.ROOT, "%.4f", this)
}
