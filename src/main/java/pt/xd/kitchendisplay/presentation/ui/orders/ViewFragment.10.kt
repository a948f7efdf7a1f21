package pt.xd.kitchendisplay.presentation.ui.orders

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderResolution
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Order-lookup helpers find a unique match or return null. On ambiguity, they log and never pick
 * one candidate.
 */
open class ViewFragment : Fragment() {
    private lateinit var act: StartActivity

    // Serialises the completion flows started by launchCompletionFlow.
    private val completionFlowMutex = Mutex()
    private var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    /**
     * LinkedHashMap keeps insertion order. Re-putting an existing key replaces the value but keeps
     * its original position.
     */
    private val batchMessagesQueue: MutableMap<Int, MobileKitchenOrder> = LinkedHashMap()
    private var batchMessagesToServer: Boolean = false
    private var receivedOrders: ArrayList<MobileKitchenOrder>? = null

    private fun getTableName(order: MobileKitchenOrder): String {
        var tableNameString: String

        when {
            // If the order has a delivery number
            order.orderNumberDelivery != 0 -> tableNameString = if (order.isDelivery() == 1) {
                // Delivery or takeaway numbering wins over any table naming. A non-zero
                // orderNumberDelivery is enough to take this branch.
                resolveString(R.string.delivery_number_format, order.orderNumberDelivery)
            } else {
                // Otherwise must be a TakeAway order
                resolveString(R.string.takeaway_number_format, order.orderNumberDelivery)
            }

            // If First Nomenclature Description exists
            !order.tableFirstNomenclatureDescription.isNullOrEmpty() -> {
                tableNameString = order.tableFirstNomenclatureDescription!!
                // On XDDisco, use its own table name formatting
                tableNameString = if (order.isXDDisco()) {
                    resolveString(R.string.card_format, tableNameString)
                } else {
                    // Otherwise use regular table name formatting
                    resolveString(R.string.table_format, tableNameString)
                }
            }

            // If Second Nomenclature Description exists
            !order.tableSecondNomenclatureDescription.isNullOrEmpty() -> {
                tableNameString = order.tableSecondNomenclatureDescription!!
                // On XDDisco, use its own table name formatting
                tableNameString = if (order.isXDDisco()) {
                    resolveString(R.string.card_format, tableNameString)
                } else {
                    // Otherwise use regular table name formatting
                    resolveString(R.string.table_format, tableNameString)
                }
            }

            // If none are defined
            else -> {
                // Use the table description
                tableNameString = order.tableDescription
                // If table name is the default one (the table number)
                if (tableNameString == order.tableNumber.toString()) {
                    tableNameString = if (order.isXDDisco()) {
                        // On XDDisco, use its own table name formatting
                        resolveString(R.string.card_number_format, order.tableNumber)
                    } else {
                        // Otherwise use regular table name formatting
                        resolveString(R.string.table_number_format, order.tableNumber)
                    }
                }
            }
        }

        return tableNameString
    }

    /**
     * Sends the queued batch messages to the server when batching is active, then clears the
     * queue and ends batching. Always returns true.
     */
    suspend fun batchMessagesToServerCommitAndAwait(): Boolean {
        if (!isBatchMessageSet()) {
            return true
        }

        if (!batchMessagesToServer) {
            return true
        }

        // The queue is cleared and batching ended only after notifyServerBatch returns. If it
        // throws, both stay as they were.
        NetworkNotificationUtils.notifyServerBatch(act, batchMessagesQueue)
        batchMessagesQueue.clear()
        batchMessagesToServer = false
        return true
    }

    /**
     * Shows a toast indicating that a server-completion flow failed. Called from the catch
     * branch of [launchCompletionFlow].
     */
    protected fun showCompletionError() {
        // When the fragment is detached there is no activity, so no toast is shown.
        activity?.let { Toast.makeText(it, R.string.error_server_completion_failed, Toast.LENGTH_LONG).show() }
    }

    /**
     * Lifecycle-/mutex-/batch-/error-safe wrapper around a per-fragment server-completion flow.
     *
     * Encapsulates the shared skeleton of those flows:
     *  - launch on `viewLifecycleOwner.lifecycleScope` so it auto-cancels on view destruction
     *  - serialise via [completionFlowMutex] so concurrent completions do not overlap
     *  - open a batch scope via [batchMessagesToServerStart]
     *  - ensure [archivedOrders] is initialised before any local archive use
     *  - catch blocks call [batchMessagesToServerRollback], [showCompletionError] and log the
     *    supplied error string with the exception message interpolated at index 0
     *
     * Per-fragment specifics are injected as parameters:
     *  - [completionBlock]: the actual completion operation, executed inside the try block.
     *  - [onRefreshUi]: any UI refresh that should NOT be triggered if [completionBlock] throws.
     *    Called after [completionBlock] on success.
     *  - [errorLogRes]: log string resource id used for the catch(Exception) log. The exception
     *    message (or the exception's simple class name when it has none) is passed as the single
     *    format argument.
     */
    protected fun launchCompletionFlow(
        order: MobileKitchenOrder,
        errorLogRes: Int,
        onRefreshUi: () -> Unit,
        completionBlock: suspend () -> Unit
    ) {
        // viewLifecycleOwner throws IllegalStateException when the fragment has no view, so this
        // must be called while the view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            // withLock releases the mutex even when the body throws, so a failed flow never blocks
            // later ones.
            completionFlowMutex.withLock {
                try {
                    batchMessagesToServerStart()
                    ensureArchivedOrdersInitialized()
                    completionBlock()
                    // This call is inside the try, so an exception from the UI refresh also rolls
                    // back the batch and shows the error.
                    onRefreshUi()
                } catch (e: Exception) {
                    batchMessagesToServerRollback()
                    showCompletionError()
                    AppLogger.logError(
                        errorLogRes,
                        arrayOf<Any>(e.message ?: e.javaClass.simpleName),
                        e
                    )
                }
            }
        }
    }

    /**
     * Returns the order in [receivedOrders] with the given [orderId], or null when there is
     * none, more than one, or no received orders at all.
     */
    protected fun findOriginalOrderInReceived(orderId: Int): MobileKitchenOrder? =
        receivedOrders?.filter { it.orderId == orderId }?.singleOrNull()

    /**
     * Set-aware lookup with a deterministic GUID fallback.
     *
     * Resolution priority:
     * 1. Exact match: [orderId] + [tableNumber] + content-GUIDs equal to [guids].
     * 2. GUID fallback: [orderId] + [tableNumber] whose content items contain **all** [guids].
     *    Returns only when exactly one order matches; on ambiguity logs
     *    R.string.log_ambiguous_original_order and returns null.
     * 3. Legacy [orderId] + [tableNumber] fallback with the same ambiguity policy.
     */
    protected fun findOriginalOrderInReceived(orderId: Int, tableNumber: Int, guids: Set<String> = emptySet()): MobileKitchenOrder? {
        // This local snapshot shadows the field, so every tier below filters the same list.
        val receivedOrders = receivedOrders ?: return null
        // Exact match: orderId + tableNumber + exact content-GUID set equality
        if (guids.isNotEmpty()) {
            val exactMatches = receivedOrders.filter { order ->
                order.orderId == orderId &&
                    order.tableNumber == tableNumber &&
                    order.content?.extractGuids() == guids
            }
            // An ambiguous exact match returns null at once. The looser tiers are not tried,
            // because they could only match more orders.
            if (exactMatches.size == 1) {
                return exactMatches.first()
            }
            if (exactMatches.size > 1) {
                logAmbiguousOriginalOrder(orderId, tableNumber, exactMatches.size)
                return null
            }
            // GUID fallback: orderId + tableNumber + content contains all guids
            val guidMatches = receivedOrders.filter { order ->
                order.orderId == orderId &&
                    order.tableNumber == tableNumber &&
                    order.content?.extractGuids()?.let { guids.all(it::contains) } == true
            }
            if (guidMatches.size == 1) {
                return guidMatches.first()
            }
            if (guidMatches.size > 1) {
                logAmbiguousOriginalOrder(orderId, tableNumber, guidMatches.size)
                return null
            }
        }
        // This tier is reached with empty guids, or when both GUID tiers found nothing.
        val matches = receivedOrders.filter { it.orderId == orderId && it.tableNumber == tableNumber }
        when {
            matches.size == 1 -> return matches.first()
            matches.size > 1 -> logAmbiguousOriginalOrder(orderId, tableNumber, matches.size)
        }
        return null
    }

    /**
     * Resolves the unique Received-stage [MobileKitchenOrder] for a visible content line.
     *
     * Delegates to [StandardViewOrderResolution.findPhysicalOrderForContentLine], scoped to the
     * production stage of [fallback] (0 when there is no fallback). If that finds nothing, looks
     * the order up via [findOriginalOrderInReceived] with the line's GUID, and finally returns
     * [fallback].
     */
    protected fun findPhysicalOrderForContentLine(
        orderId: Int,
        tableNumber: Int,
        line: MobileKitchenOrderContent,
        fallback: MobileKitchenOrder?
    ): MobileKitchenOrder? =
        StandardViewOrderResolution.findPhysicalOrderForContentLine(
            receivedOrders,
            orderId,
            tableNumber,
            line,
            fallback?.kdProductionStageId ?: 0
        ) ?: findOriginalOrderInReceived(orderId, tableNumber, line.guid?.takeIf { it.isNotEmpty() }.let { if (it != null) setOf(it) else emptySet() })
            ?: fallback

    private fun logAmbiguousOriginalOrder(orderId: Int, tableNumber: Int, candidateCount: Int) {
        AppLogger.logWarning(
            R.string.log_ambiguous_original_order,
            arrayOf<Any>(orderId, tableNumber, candidateCount)
        )
    }

    private fun logAbortedDestructiveAction(orderId: Int, tableNumber: Int, context: String) {
        AppLogger.logWarning(
            R.string.log_aborted_destructive_no_resolution,
            arrayOf<Any>(orderId, tableNumber, context)
        )
    }

    /**
     * Archives a completed copy of [incoming] unless a matching archived order already exists.
     * Does NOT mutate [incoming].
     */
    fun mergeRemoteCompletedSnapshotIfAbsent(incoming: MobileKitchenOrder) {
        // Nothing to merge unless incoming has at least one line with a non-negative quantity
        if (incoming.content?.none { it.quantity >= 0.0 } != false) return
        // The list is initialised before reading it, so a first merge still has an archive to
        // check against.
        ensureArchivedOrdersInitialized()
        val archivedOrders = archivedOrders ?: return
        // Null and empty GUIDs are dropped, so lines without a GUID add nothing to the match. The
        // !! cannot fail because null content returned above.
        val incomingGuids = incoming.content!!.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }.toSet()
        if (isIncomingAlreadyArchived(incoming, incomingGuids, archivedOrders)) return
        // Archive the incoming order as a new entry.
        val entry = incoming.clone()
        entry.status = 1
        entry.setProductionStep(3)
        entry.kdProductionStageId = 3
        archiveFullOrder(entry, fromServer = true)
    }

    /** Returns true if [incoming] matches any order in [archivedList] per [isArchivedMatchForIncoming]. */
    private fun isIncomingAlreadyArchived(
        incoming: MobileKitchenOrder,
        incomingGuids: Set<String>,
        archivedList: List<MobileKitchenOrder>
    ): Boolean = archivedList.any { arch -> isArchivedMatchForIncoming(arch, incoming, incomingGuids) }
}
