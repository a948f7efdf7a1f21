package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

open class ViewFragment : Fragment() {

    /**
     * Serializes full-completion flows, so a second confirmation waits until the first has
     * archived and refreshed, and decides on the state the first left behind.
     */
    private val completionFlowMutex = Mutex()
    private lateinit var act: StartActivity

    open fun handleCompletedOrder(order: MobileKitchenOrder, isFullCompletion: Boolean) {
        // In client mode nothing is stored, sent or refreshed; the request is only logged.
        if (isClientModePresentationOnly()) {
            AppLogger.logDebug(
                "CLIENT_MODE_COMPLETION_SUPPRESSED: orderId=${order.orderId} table=${order.tableNumber} " +
                    "isFullCompletion=$isFullCompletion"
            )
            return
        }
        // Null content gives an empty set, so the lookup then has only the order id and table
        // number to go on.
        val selectedOrderGuids = order.content?.extractGuids() ?: emptySet()
        val originalOrder = findOriginalOrderInReceived(order.orderId, order.tableNumber, selectedOrderGuids)
        // A requested full completion can be downgraded here by the completion rules, which also
        // weigh the allowed printers.
        val actualIsFullCompletion = calculateActualIsFullCompletion(isFullCompletion, originalOrder, order)
        val originalGuids = originalOrder?.content?.extractGuids() ?: emptySet()

        if (!actualIsFullCompletion) {
            launchPartialCompletionWithConnectivityCheck(order)
            return
        }

        // A full completion needs the matching received order; without one nothing is archived or
        // sent, and only the abort is logged.
        if (originalOrder != null) {
            launchFullCompletionWithServerAwait(originalOrder, order, originalGuids)
        } else {
            logAbortedDestructiveAction(order.orderId, order.tableNumber, "handleCompletedOrder/full")
        }
    }

    protected fun calculateActualIsFullCompletion(
        requestedFullCompletion: Boolean,
        originalOrder: MobileKitchenOrder?,
        selectedOrder: MobileKitchenOrder,
    ): Boolean = OrderCompletionRules.calculateActualIsFullCompletion(
        requestedFullCompletion = requestedFullCompletion,
        originalOrder = originalOrder,
        selectedOrder = selectedOrder,
        allowedPrinters = getApplication().allowedPrinters,
    )

    /**
     * Handles partial completion without coroutines. The server-side info always comes from the
     * matching order found through findOriginalOrderInReceived.
     */
    private fun launchPartialCompletionWithConnectivityCheck(order: MobileKitchenOrder) {
        // Any failure only shows the completion error; nothing is logged here.
        try {
            val selectedOrderGuids = order.content?.extractGuids() ?: emptySet()
            val originalOrder = findOriginalOrderInReceived(order.orderId, order.tableNumber, selectedOrderGuids)
            if (originalOrder == null) {
                // Never fall back to the partial selection as the completion source; log and abort.
                logAbortedDestructiveAction(order.orderId, order.tableNumber, "launchPartialCompletionWithConnectivityCheck")
                return
            }
            sendPartialCompletionToServer(originalOrder, order)
        } catch (e: Exception) {
            showCompletionError()
        }
    }

    /**
     * Suspend flow for full completion confirmations, which falls back to a partial completion when
     * the settled data shows the completion isn't full. Runs serialized via [completionFlowMutex].
     */
    private fun launchFullCompletionWithServerAwait(
        originalOrder: MobileKitchenOrder,
        selectedOrder: MobileKitchenOrder,
        originalGuids: Set<String>
    ) {
        // Tied to the view lifecycle, so the flow is cancelled when the view is destroyed; this
        // must run while the fragment has a view.
        viewLifecycleOwner.lifecycleScope.launch {
            completionFlowMutex.withLock {
                try {
                    // Wait until this order's pending stage writes settle, so the completion decides
                    // with settled data.
                    awaitPendingStageWrites(originalOrder.orderId, originalOrder.tableNumber)
                    // Recomputed after the await because the decision at the top of
                    // handleCompletedOrder was made before pending stage writes settled, and may
                    // now turn out partial.
                    val actualIsFullCompletion = StepOrderOperations.calculateActualIsFullCompletion(
                        originalOrder,
                        selectedOrder,
                        true,
                        getApplication().allowedPrinters,
                    )

                    if (!actualIsFullCompletion) {
                        val enrichedOrder = enrichCompletionWithDescendantsFromReceived(selectedOrder)
                        // Taken before the local persist and repository mark so it reflects the
                        // selection before those writes; when null, the server isn't notified of
                        // the partial completion.
                        val capturedSelectionOutbound =
                            capturePartialSelectionOutbound(originalOrder, selectedOrder)
                        val persistPartialEffect = awaitLocalCompletionPersist(enrichedOrder)
                        markPartialCompletionInRepository(enrichedOrder, originalOrder)
                        mirrorCanonicalCompletionToApplication(
                            selectedOrder.orderId,
                            selectedOrder.tableNumber
                        )
                        capturedSelectionOutbound?.let {
                            notifyPersistedPartialCompletion(it, persistPartialEffect)
                        }
                        getApplication().updateStorage()
                        act.updateViews()
                        return@withLock
                    }

                    // Captured before the archive and removal below, so the outbound data still
                    // describes the order as it was while active.
                    val capturedPrimaryOutbound = captureCompletionOutbound(originalOrder)
                    setPrintingConfiguration(originalOrder)
                    val completedOrderForStorage = completedCompletionSnapshot(originalOrder)
                    val effect = awaitLocalArchiveThenRemoveActive(
                        completedOrderForStorage,
                        originalOrder,
                        originalGuids
                    )
                    // The server is notified only when the local archive had an effect.
                    if (!effect.isEmpty()) {
                        notifyOrderCompletedToServer(outboundForConsumedEffect(capturedPrimaryOutbound, effect))
                    }
                    mirrorCanonicalCompletionToApplication(
                        originalOrder.orderId,
                        originalOrder.tableNumber
                    )
                    getApplication().updateStorage()
                    act.updateViews()
                } catch (e: Exception) {
                    showCompletionError()
                    AppLogger.logError(
                        R.string.log_failed_handle_completed_order_default_view,
                        arrayOf<Any>(e.message ?: e.javaClass.simpleName),
                        e
                    )
                }
            }
        }
    }

    protected fun markOrderAsRecentlyCompleted(order: MobileKitchenOrder) {
        // Delegates to the Activity's OrdersRepository; skipped when the Activity isn't a StartActivity.
        try {
            val startActivity = activity as? StartActivity
            val repository = startActivity?.ordersRepository

            // Collects item GUIDs, linked GUIDs and tracking ids, dropping null and empty values;
            // the same value can appear more than once.
            val contentGuids = buildList {
                // Add content GUIDs (item GUIDs)
                addAll(order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } } ?: emptyList())
                // Add linkedToGuid values
                order.content?.mapNotNull { it.linkedToGuid?.takeIf { link -> link.isNotEmpty() } }?.let { addAll(it) }
                // Add trackingId values
                order.content?.mapNotNull { it.trackingId?.takeIf { tracking -> tracking.isNotEmpty() } }?.let { addAll(it) }
            }

            if (contentGuids.isNotEmpty()) {
                // Mark individual content GUIDs as completed in repository
                repository?.markContentGuidsAsCompleted(
                    order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } } ?: emptyList()
                )

                // Also mark order with GUIDs
                repository?.markOrderAsRecentlyCompletedWithGuids(
                    order.orderId,
                    order.tableNumber,
                    contentGuids.toSet()
                )
            } else {
                // Fallback to regular method
                repository?.markOrderAsRecentlyCompleted(order.orderId, order.tableNumber)
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.log_failed_mark_recently_completed, arrayOf<Any>(e.message ?: ""), e)
        }
    }

}
