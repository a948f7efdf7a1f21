package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

class ViewFragment : Fragment() {
    private lateinit var act: StartActivity

    /**
     * Sends the outbound order captured for a partial selection to the server.
     */
    protected fun sendPartialCompletionToServer(originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder, asStrikethrough: Boolean = false) {
        // Nothing is sent when the fragment is detached or when nothing was captured for the
        // selection.
        val fragmentActivity = activity ?: return
        val outboundOrder =
            capturePartialSelectionOutbound(originalOrder, selectedOrder, asStrikethrough) ?: return
        NetworkNotificationUtils.notifyUpdateServer(fragmentActivity, outboundOrder)
    }

    /**
     * If [selectedOrder] is a cancellation order, runs the completion flow as a full completion;
     * otherwise delegates to [onNormalCompletion] with the same [originalOrder]/[isFullCompletion].
     */
    protected suspend fun executeCompletionWithCancellationHandling(
        originalOrder: MobileKitchenOrder,
        selectedOrder: MobileKitchenOrder,
        isFullCompletion: Boolean,
        onNormalCompletion: suspend (originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder, isFullCompletion: Boolean) -> Unit,
    ) {
        // A cancellation is always completed in full, whatever isFullCompletion says, and
        // onNormalCompletion is not called.
        if (isCancellationOrder(selectedOrder)) {
            executeCompletionFlow(
                originalOrder = originalOrder,
                selectedOrder = selectedOrder,
                isFullCompletion = true,
                // Not invoked on the cancellation path.
                onCompletePartial = { _, _ -> },
            )
            return
        }
        onNormalCompletion(originalOrder, selectedOrder, isFullCompletion)
    }

    /**
     * Orquestra o fluxo de conclusão: espera as escritas de stage pendentes e depois trata a
     * anulação, a conclusão total ou a conclusão parcial. Na conclusão parcial,
     * [onCompletePartial] recebe apenas as linhas com quantidade negativa, quando existem.
     */
    protected suspend fun executeCompletionFlow(originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder, isFullCompletion: Boolean, onCompletePartial: suspend (originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder) -> Unit, ordersForActiveGuidUnion: List<MobileKitchenOrder>? = null) {
        val currentOrderId = originalOrder.orderId
        val currentTableNumber = originalOrder.tableNumber
        // Waits for pending stage writes on this order and table before anything is read or
        // persisted, so completion works on their result.
        awaitPendingStageWrites(currentOrderId, currentTableNumber)

        if (isCancellationOrder(selectedOrder)) {
            // The matching received order, found by the cancellation's guids, drives the printing
            // setup. originalOrder is the fallback when none matches.
            val originalOrderFromReceived = findOriginalOrderInReceived(
                selectedOrder.orderId,
                selectedOrder.tableNumber,
                extractGuids(selectedOrder.content)
            )
            setPrintingConfiguration(originalOrderFromReceived ?: originalOrder)
            // Only negative-quantity rows are cancelled items. Null content gives an empty list,
            // which acknowledgeResolvedAnulationItems ignores.
            val affectedProducts = selectedOrder.content?.filter { it.quantity < 0 } ?: emptyList()
            acknowledgeResolvedAnulationItems(
                hostOrder = selectedOrder,
                resolvedNegatives = affectedProducts
            )
            awaitLocalCompletionPersist(selectedOrder)
            val cancellationGuids = selectedOrder.content?.let { extractGuids(it) }.orEmpty()
            awaitRemoveSpecificOrderByGuids(selectedOrder, cancellationGuids, true)
            mirrorCanonicalCompletionToApplication(selectedOrder.orderId, selectedOrder.tableNumber)
            removeReceivedOrderExactGuidMatch(selectedOrder)
            batchMessagesToServerCommit()
            return
        }

        setPrintingConfiguration(originalOrder)

        // The caller's full-completion flag alone is not enough: the selection is rechecked
        // against the allowed printers, and if that check fails the partial path below runs
        // instead.
        if (isFullCompletion && StepOrderOperations.calculateActualIsFullCompletion(
                originalOrder,
                selectedOrder,
                true,
                application.allowedPrinters
            )
        ) {
            // Captured before the local persist. The server is told only when the persist reports
            // a non-empty effect, and only through outboundForConsumedEffect.
            val captured = captureCompletionOutbound(originalOrder)
            val allGuids = originalOrder.content?.let { extractGuids(it) }.orEmpty()
            val effect = awaitLocalCompletionPersist(originalOrder)
            awaitRemoveSpecificOrderByGuids(originalOrder, allGuids, true)
            if (!effect.isEmpty()) {
                notifyOrderCompletedToServer(outboundForConsumedEffect(captured, effect))
            }
            mirrorCanonicalCompletionToApplication(currentOrderId, currentTableNumber)
            batchMessagesToServerCommit()
            return
        }

        // The enriched order feeds only the positive rows and the repository mark. Negatives are
        // still taken from the raw selectedOrder.
        val selectedOrderForBaseline = enrichCompletionWithDescendantsFromReceived(selectedOrder)
        // Both the order and its rows are cloned, so narrowing the content leaves selectedOrder
        // untouched. Rows with zero quantity fall into neither split.
        val orderWithNegativesOnly = selectedOrder.clone().apply {
            content = ArrayList(selectedOrder.content.orEmpty().filter { it.quantity < 0 }.map { it.clone() })
        }
        if (!orderWithNegativesOnly.content.isNullOrEmpty()) {
            onCompletePartial(originalOrder, orderWithNegativesOnly)
        }

        val orderWithoutNegatives = selectedOrderForBaseline.clone().apply {
            content = ArrayList(selectedOrderForBaseline.content.orEmpty().filter { it.quantity > 0 }.map { it.clone() })
        }
        val captured = captureCompletionOutbound(orderWithoutNegatives)
        val effect = awaitLocalCompletionPersist(orderWithoutNegatives)
        mirrorCanonicalCompletionToApplication(currentOrderId, currentTableNumber)
        markPartialCompletionInRepository(
            selectedOrderForBaseline,
            originalOrder,
            ordersForActiveGuidUnion
        )
        // Every exit from the flow calls batchMessagesToServerCommit, even when nothing is sent.
        if (effect.isEmpty()) {
            batchMessagesToServerCommit()
            return
        }
        val toServer = outboundForConsumedEffect(captured, effect)
        // The outbound built for the consumed effect can have no rows even when the effect has
        // some, so the send is skipped.
        if (toServer.content.isNullOrEmpty()) {
            batchMessagesToServerCommit()
            return
        }
        NetworkNotificationUtils.notifyUpdateServerViaOutbox(act, toServer)
        batchMessagesToServerCommit()
    }

    /**
     * Acknowledges resolved negative-quantity (anulation) rows in the repository and, when they
     * are acknowledged, notifies the server of the confirmed removal.
     */
    protected suspend fun acknowledgeResolvedAnulationItems(hostOrder: MobileKitchenOrder, resolvedNegatives: List<MobileKitchenOrderContent>) {
        // Filtered again because callers may pass rows that are not negative. The rows are cloned,
        // so the server copy shares no rows with the caller.
        val negatives = resolvedNegatives.filter { it.quantity < 0 }.map { it.clone() }
        if (negatives.isEmpty()) return

        // Does nothing when the host is not a StartActivity or it has no repository.
        val startActivity = activity as? StartActivity ?: return
        val repository = startActivity.ordersRepository ?: return
        val tableNumber = hostOrder.tableNumber
        val isDisplayMode = preferencesDataSource.anulationActionMode == "show_notification_with_label"
        val shouldRemoveAnuledOnAction = preferencesDataSource.shouldAlsoRemoveOriginal()
        val acknowledged = repository.acknowledgeCancellation(
            negatives,
            tableNumber,
            isDisplayMode,
            shouldRemoveAnuledOnAction
        )
        // The server is notified only after the repository accepts the acknowledgement.
        if (!acknowledged) return

        val hostWithNegatives = hostOrder.clone().apply {
            content = ArrayList(negatives)
            status = 1
            setProductionStep(3)
            timeFinished = System.currentTimeMillis()
            eventTypeId = MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value
        }
        notifyOrderCompletedToServer(hostWithNegatives)
    }

}
