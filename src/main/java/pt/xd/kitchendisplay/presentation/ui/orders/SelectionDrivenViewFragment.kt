/*
 * Routes commands on the order picked by OrderSelectionManager to overridable hooks, and runs
 * step-card completion for subclasses. Each command override reads the subclass's selectableOrders
 * list, finds the selected order in it and hands that order to a hook that returns false by
 * default. A missing list, no selection or an unhandled hook therefore all report false.
 * Completion goes through launchStepCompletionFlow, which receives the original-order lookup, a
 * cancellation-handling wrapper around executeStepCardCompletion and the UI refresh callback.
 * executeStepCardCompletion then uses StepCardCompletionClassifier to choose between archiving
 * every fragment, archiving one order, or passing the selected content to the subclass's
 * partial-completion callback.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import dagger.hilt.android.AndroidEntryPoint

import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.utils.StepCardCompletionClassifier
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@AndroidEntryPoint(ViewFragment::class)
abstract class SelectionDrivenViewFragment : Hilt_SelectionDrivenViewFragment() {

    /**
     * Returns the current main content list used for selection-driven interactions.
     */
    protected abstract fun selectableOrders(): List<MobileKitchenOrder>?

    /**
     * Handles a single click (short press) on the selected item.
     */
    protected open fun onShortPressActivation(order: MobileKitchenOrder): Boolean = false

    /**
     * Opens the selected item.
     */
    protected open fun onOpenSelectedOrder(order: MobileKitchenOrder): Boolean = false

    /**
     * Handles a single click (short press) on the selected item's back step button.
     */
    protected open fun onShortPressStepBack(order: MobileKitchenOrder): Boolean = false

    /**
     * Advances the selected item to its next step.
     */
    protected open fun onAdvanceSelectedOrder(order: MobileKitchenOrder): Boolean = false

    /**
     * Moves the selected item back a step.
     */
    protected open fun onGoBackSelectedOrder(order: MobileKitchenOrder): Boolean = false

    /**
     * Returns false without calling action when selectableOrders gives null or no selected order
     * is found in it; otherwise the action's own result is returned, so callers can tell whether
     * the command was consumed.
     */
    protected fun withSelectedOrder(action: (MobileKitchenOrder) -> Boolean): Boolean {
        val orders = selectableOrders() ?: return false
        val selected = OrderSelectionManager.getSelectedOrder(orders) ?: return false
        return action(selected)
    }

    /**
     * Each override delegates through withSelectedOrder to its matching open hook, so a subclass
     * that leaves a hook alone makes that command return false.
     */
    override fun activateSelectedOrder(): Boolean = withSelectedOrder(::onShortPressActivation)

    override fun openSelectedOrder(): Boolean = withSelectedOrder(::onOpenSelectedOrder)

    override fun stepBackSelectedOrder(): Boolean = withSelectedOrder(::onShortPressStepBack)

    override fun advanceSelectedOrderStep(): Boolean = withSelectedOrder(::onAdvanceSelectedOrder)

    override fun goBackSelectedOrderStep(): Boolean = withSelectedOrder(::onGoBackSelectedOrder)

    /**
     * The order is updated before anything else, so the outbound capture, the GUID list and the
     * cloned snapshot all see the finished status, step and time.
     */
    protected suspend fun completeAndArchiveWholeOrder(originalOrder: MobileKitchenOrder) {
        // Status, step and finish time are written onto originalOrder itself, not onto a copy.
        originalOrder.status = 1
        originalOrder.setProductionStep(3)
        originalOrder.timeFinished = System.currentTimeMillis()

        // This is captured from the already updated order, before the archive step is awaited.
        val completionOutbound = captureCompletionOutbound(originalOrder)
        val doneGuids = originalOrder.content.extractGuids()
        // The snapshot is built from originalOrder.clone() rather than from the order itself.
        val effect = awaitLocalArchiveThenRemoveActive(
            canonicalSnapshot = completedCompletionSnapshot(originalOrder.clone()),
            originalOrder = originalOrder,
            completedGuids = doneGuids
        )
        // The server is notified only when the returned effect is non-empty. With an empty effect
        // the captured outbound is dropped, but the mirroring step below still runs.
        if (!effect.isEmpty()) {
            notifyOrderCompletedToServer(
                order = outboundForConsumedEffect(completionOutbound, effect)
            )
        }
        // This runs whatever the effect was, and is keyed only by order id and table number.
        mirrorCanonicalCompletionToApplication(
            orderId = originalOrder.orderId,
            tableNumber = originalOrder.tableNumber
        )
    }

    /**
     * Common wrapper to execute step card completion logic including cancellation and fragment resolution.
     */
    protected fun launchStepCardCompletion(
        order: MobileKitchenOrder,
        isFullCompletion: Boolean,
        completeAllFragments: Boolean,
        onPartialCompletion: suspend (MobileKitchenOrder, List<MobileKitchenOrderContent>) -> Unit,
        onRefreshUi: () -> Unit
        ) {
        // The executor lambda receives the values that the flow passes back, so its
        // isFullCompletion is the flow's submitToServer, not this function's argument.
        // completeAllFragments and onPartialCompletion are captured here and forwarded unchanged.
        launchStepCompletionFlow(
            order = order,
            isFullCompletion = isFullCompletion,
            onFindOriginal = StepOrderOperations::findOriginalOrder,
            onExecute = { originalOrder, selectedOrder, submitToServer ->
                executeCompletionWithCancellationHandling(
                    originalOrder = originalOrder,
                    selectedOrder = selectedOrder,
                    isFullCompletion = submitToServer
                ) { freshOriginal, freshSelected, submit ->
                    executeStepCardCompletion(
                        originalOrder = freshOriginal,
                        selectedOrder = freshSelected,
                        isFullCompletion = submit,
                        completeAllFragments = completeAllFragments,
                        onPartialCompletion = onPartialCompletion
                    )
                }
            },
            onRefreshUi = onRefreshUi
        )
    }

    /**
     * Executes the actual completion logic based on the selected order and fragment status.
     */
    private suspend fun executeStepCardCompletion(
        originalOrder: MobileKitchenOrder,
        selectedOrder: MobileKitchenOrder,
        isFullCompletion: Boolean,
        completeAllFragments: Boolean,
        onPartialCompletion: suspend (MobileKitchenOrder, List<MobileKitchenOrderContent>) -> Unit
    ) {
        // Null or empty selected content ends the call with nothing archived and no callback
        // invoked.
        val doneItems = selectedOrder.content?.takeIf { it.isNotEmpty() } ?: return

        // The classifier sees the selected content, both flags and the current receivedOrders, and
        // picks exactly one of the three kinds below.
        when (
            StepCardCompletionClassifier.classify(
                isFullCompletion = isFullCompletion,
                completeAllFragments = completeAllFragments,
                selectedContent = doneItems,
                originalOrder = originalOrder,
                receivedOrders = receivedOrders,
            )
        ) {
            StepCardCompletionClassifier.Kind.COMPLETE_ALL_FRAGMENTS -> {
                // The returned fragments are archived one after another in list order, each
                // suspending until its own archive, notification and mirroring finish; an empty
                // list archives nothing.
                StepOrderOperations.fragmentsToCompleteForFullCompletion(originalOrder, receivedOrders)
                    .forEach { completeAndArchiveWholeOrder(it) }
            }
            StepCardCompletionClassifier.Kind.COMPLETE_SINGLE_FRAGMENT -> {
                // Only originalOrder is archived here, whatever other fragments exist.
                completeAndArchiveWholeOrder(originalOrder)
            }
            StepCardCompletionClassifier.Kind.PARTIAL -> {
                // Partial completion is left to the subclass, which receives the original order
                // and the non-empty selected items.
                onPartialCompletion(originalOrder, doneItems)
            }
        }
    }
}
