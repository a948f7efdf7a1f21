/*
 * Shows kitchen orders as production-step columns in Compose and moves whole orders, or selected
 * parts of orders, forward and back between steps. onCreateView sets up the order lists and loads
 * the steps, then builds a ComposeView that observes the show-completed flag, the steps and the
 * interface preferences. Clicks, long clicks, keyboard short presses and dialog actions all lead
 * to advanceOrderStep or moveOrderToPreviousStep. Each of these first looks in receivedOrders for
 * a card that covers the whole order, then for a containing order matched by GUID overlap, and for
 * step-back also checks the archive. Each step change ends in updateOrderInRepository, which
 * refreshes the visible list, saves storage and updates the activity's views. Cancellation orders
 * are never moved between steps.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isShownAsCompleted
import pt.xd.kitchendisplay.entities.productionStep
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.components.ColumnOrderCallbacks
import pt.xd.kitchendisplay.presentation.ui.components.StepColumnDisplayConfig
import pt.xd.kitchendisplay.presentation.ui.components.StepColumnView
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.ProductionAreaTransitionHelper
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.presentation.utils.isOrderReallyCompleted
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Compose-based fragment that displays orders in production step columns.
 */
class ComposeStepViewFragment : StepBasedViewFragment() {
    
    /**
     * Scoped to this fragment. The three overrides below read the current preferences value on
     * every access, so the base class always sees the latest sort and priority settings, not a
     * copy taken at creation.
     */
    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()
    
    // Override properties to get from InterfacePreferences
    override val forceOrderByTime: Boolean
        get() = interfacePreferencesViewModel.preferences.value.forceOrderByTime
    
    override val orderSortAscending: Boolean
        get() = interfacePreferencesViewModel.preferences.value.orderSortAscending
    
    override val voidPriority: Boolean
        get() = interfacePreferencesViewModel.preferences.value.voidPriority

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base view it returns is discarded and the ComposeView below is returned instead. The
        // lists and the show-completed flag are set before the composition exists, so the first
        // frame and early callbacks start from initialised state.
        super.onCreateView(inflater, container, savedInstanceState)
        
        // Initialize visible orders list
        visibleOrders = ArrayList()
        
        // Ensure archived orders list is initialized
        ensureArchivedOrdersInitialized()
        
        // Initialize show completed state from StartActivity if available
        showCompletedLiveData.value = getStartActivity()?.isShowCompletedOrders() ?: false
        
        // Load production steps
        loadProductionSteps()
        
        // Create Compose view
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view tree's lifecycle, so it is released
            // when the fragment's view is destroyed rather than when the fragment itself is.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // The initial values apply until the LiveData emits. A null step list is passed on
                // as customSteps, leaving StepColumnView to choose its own columns.
                val showCompleted by showCompletedLiveData.observeAsState(initial = false)
                val productionSteps by productionStepsLiveData.observeAsState(initial = null)
                // Collected with lifecycle awareness, so preference changes reach the columns only
                // while the view's lifecycle is at least started.
                val interfacePreferences by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()

                AppTheme {
                    // Rebuilt on each recomposition. Confirming a cancellation goes to
                    // handleCompletedOrder with full completion, which is the only route by which
                    // a cancellation card leaves the board here.
                    val callbacks = ColumnOrderCallbacks(
                        onClick = { order -> onOrderClick(order) },
                        onLongClick = { order -> onOrderLongClick(order) },
                        onMoveBack = { order -> moveOrderToPreviousStep(order) },
                        onConfirmCancellation = { order -> handleCompletedOrder(order, true) },
                    )
                    // Orders come from visibleOrdersLiveData, which updateVisibleOrdersInternal
                    // refreshes after every step change, so the columns redraw without this
                    // fragment calling into Compose.
                    StepColumnView(
                        ordersLiveData = visibleOrdersLiveData,
                        callbacks = callbacks,
                        displayConfig = StepColumnDisplayConfig(
                            showCompletedColumn = showCompleted,
                            customSteps = productionSteps,
                            canonicalInitialStageId = canonicalInitialStageId,
                        ),
                        preferences = interfacePreferences
                    )
                }
            }
        }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
    
    override fun onResume() {
        super.onResume()
        
        // Prefer StartActivity's value, falling back to the current LiveData value
        val effectiveShowCompleted = getStartActivity()?.isShowCompletedOrders() ?: showCompletedLiveData.value ?: false
        // The activity's flag wins when an activity is present. If there is none, the current
        // LiveData value is kept, and false is used only when that is null too. For example, with
        // no StartActivity and a stored true, the completed column stays visible.
        showCompletedLiveData.value = effectiveShowCompleted
        
        // Ensure production steps are loaded
        loadProductionSteps()
        
        // Update visible orders with the effective showCompleted value
        updateVisibleOrders(effectiveShowCompleted)
    }

    /**
     * Opens the order dialog and always reports the key event as handled, whatever the click
     * handler did.
     */
    override fun onOpenSelectedOrder(order: MobileKitchenOrder) = onOrderClick(order).let { true }

    override fun onAdvanceSelectedOrder(order: MobileKitchenOrder): Boolean {
        // Cancellation orders still return true, so the key press is consumed but the order stays
        // where it is.
        if (order.isCancellationOrder()) {
            return true
        }
        advanceOrderStep(order)
        return true
    }

    override fun onGoBackSelectedOrder(order: MobileKitchenOrder): Boolean {
        moveOrderToPreviousStep(order)
        return true
    }

    /**
     * Short presses reuse the keyboard handlers, so they get the same cancellation guard and
     * return values.
     */
    override fun onShortPressActivation(order: MobileKitchenOrder): Boolean =
        onAdvanceSelectedOrder(order)

    override fun onShortPressStepBack(order: MobileKitchenOrder): Boolean =
        onGoBackSelectedOrder(order)

    /**
     * Called from the order dialog. Unlike the key handlers, it returns nothing, and cancellation
     * orders are silently ignored.
     */
    fun onStepAdvanceFromDialog(order: MobileKitchenOrder) {
        if (order.isCancellationOrder()) {
            return
        }
        advanceOrderStep(order)
    }

    /**
     * This guard repeats the one in moveOrderToPreviousStep, so cancellation orders are blocked
     * both here and there.
     */
    fun onStepBackFromDialog(order: MobileKitchenOrder) {
        if (order.isCancellationOrder()) {
            return
        }
        moveOrderToPreviousStep(order)
    }

    /**
     * Marks this fragment as the host that receives keyboard step gestures, which routes key
     * presses to the handlers above.
     */
    override fun isKeyboardStepGestureHost(): Boolean = true

    /**
     * Cancellation cards open no dialog. The cast throws ClassCastException if the hosting
     * activity is not a StartActivity. Mode 1 is passed only for orders shown as completed, and
     * null otherwise.
     */
    private fun onOrderClick(order: MobileKitchenOrder) {
        if (order.isCancellationOrder()) {
            return
        }
        (requireActivity() as StartActivity).launchOrderDialog(
            OrderDialogIntentFactory.create(
                context = requireContext(),
                order = order,
                layoutId = 2,
                currentViewType = 3,
                mode = if (order.isShownAsCompleted()) 1 else null,
                allowStepControls = true,
                allowedPrinters = application.getAllowedPrinters(),
            )
        )
    }
    
    /**
     * indexOf compares by equals, and a null visibleOrders list gives -1, so a long click on a
     * card that is not in the current list does nothing.
     */
    private fun onOrderLongClick(order: MobileKitchenOrder) {
        // Only handle orders that are currently visible
        val orderIndex = visibleOrders?.indexOf(order) ?: -1
        if (orderIndex >= 0) {
            // All later checks and step moves act on the object returned by clone(), not on the
            // card instance that was clicked.
            val orderClone = order.clone()

            // Check if order is in completed state (not just ready for completion)
            val isCompletedOrder = isOrderReallyCompleted(orderClone, archivedOrders ?: arrayListOf(), receivedOrders ?: arrayListOf())
            
            // Really-completed orders, unless their status is 2, open a reopen prompt. Every other
            // order goes through the kitchen long-click handling, where both outcomes advance the
            // order one step.
            if (isCompletedOrder && orderClone.status != 2) {
                showReopenCompletedOrderDialog(orderClone)
                return
            }

            handleKitchenOrderLongClick(
                order = orderClone,
                onConfirmedTransfer = { readyOrder -> advanceOrderStep(readyOrder) },
                onRegularOrder = { reopenedOrder -> advanceOrderStep(reopenedOrder) }
            )
        }
    }

    /**
     * If calculateReopenStep returns null for the current steps, no dialog is shown and the long
     * click has no effect.
     */
    private fun showReopenCompletedOrderDialog(order: MobileKitchenOrder) {
        val steps = productionStepsLiveData.value ?: ProductionStep.allSteps
        val targetStep = calculateReopenStep(steps) ?: return
        ReopenCompletedOrderDialog.show(requireContext(), order, targetStep) {
            reopenCompletedOrder(order, targetStep)
        }
    }

    /**
     * The views are refreshed only when reopenCompletedOrderFromArchives reports success. A failed
     * reopen leaves storage and the screen as they were.
     */
    private fun reopenCompletedOrder(order: MobileKitchenOrder, targetStep: ProductionStep) {
        if (!reopenCompletedOrderFromArchives(order, targetStep)) return
        updateOrderInRepository()
    }

    private fun moveOrderToPreviousStep(order: MobileKitchenOrder) {
        // Cancellation orders never move between steps.
        if (order.isCancellationOrder()) {
            return
        }
        // Tried in order: a whole received order matching the card, then a containing order for a
        // partial card, and finally an archived copy to reopen.
        val matchingWholeOrder = findWholeOrderMatch(order)

        if (matchingWholeOrder != null) {
            moveWholeOrderToPreviousStep(matchingWholeOrder)
            return
        }

        val realOrder = resolveContainingOrder(order)

        if (realOrder != null) {
            movePartialToPreviousStep(realOrder, order)
        } else {
            tryReopenFromArchive(order)
        }
    }

    /**
     * Candidates must share the card's step-aware key and the card's content must cover the
     * candidate's whole content. A card with no stage id (0) takes the first candidate. For
     * example, with candidates at stages 5 and 7 and a card at stage 7, the stage-7 candidate is
     * returned even if the stage-5 one comes first.
     */
    private fun findWholeOrderMatch(order: MobileKitchenOrder): MobileKitchenOrder? {
        val orderStepKey = StepOrderOperations.stepAwareOrderKey(order)
        val sameRealOrder = receivedOrders?.filter {
            StepOrderOperations.stepAwareOrderKey(it) == orderStepKey &&
                StepOrderOperations.selectionCoversWholeContent(order.content, it.content)
        }.orEmpty()
        // Prefer a match at the same production stage
        if (order.kdProductionStageId != 0) {
            sameRealOrder.firstOrNull { it.kdProductionStageId == order.kdProductionStageId }?.let { return it }
        }
        return sameRealOrder.firstOrNull()
    }

    private fun moveWholeOrderToPreviousStep(originalOrder: MobileKitchenOrder) {
        val currentSteps = productionStepsLiveData.value ?: ProductionStep.allSteps
        // The stage id is used when it is non-zero, otherwise productionStep, otherwise 0. Status
        // 1 or step id 3 marks the card as completed, and such a card is reopened instead of
        // stepped back.
        val currentStepId = if (originalOrder.kdProductionStageId != 0) originalOrder.kdProductionStageId else originalOrder.productionStep ?: 0
        val isCompletedCard = originalOrder.status == 1 || currentStepId == 3

        if (isCompletedCard) {
            reopenCompletedOrderToStep(originalOrder)
            return
        }

        val currentStageIndex = currentSteps.indexOfFirst { it.id == currentStepId }

        // An index of 0 (first step) or -1 (step not configured) leaves the order unchanged. For
        // steps [10, 20, 30] and a current id of 20, index 1 gives previous step 10. A previous
        // step with id 3 is never entered.
        if (currentStageIndex > 0) {
            val prevStage = currentSteps[currentStageIndex - 1]
            if (prevStage.id != 3) {
                applyPreviousStepToOrder(originalOrder, prevStage)
            }
        }
    }

    /**
     * Moves only the card's own content items. A card with null or empty content returns before
     * any step lookup.
     */
    private fun movePartialToPreviousStep(originalOrder: MobileKitchenOrder, visibleCard: MobileKitchenOrder) {
        val selectedContent = visibleCard.content?.toList().orEmpty()
        if (selectedContent.isEmpty()) return

        val currentSteps = productionStepsLiveData.value ?: ProductionStep.allSteps
        val currentStepId = if (originalOrder.kdProductionStageId != 0) originalOrder.kdProductionStageId else originalOrder.productionStep ?: 0
        val currentStageIndex = currentSteps.indexOfFirst { it.id == currentStepId }
        // Uses the same boundaries as the whole-order path: nothing happens on the first or an
        // unknown step, or when the previous step has id 3.
        if (currentStageIndex <= 0) return
        val prevStage = currentSteps[currentStageIndex - 1]
        if (prevStage.id == 3) return

        moveSelectedContentToTargetStep(originalOrder, selectedContent, currentSteps, currentStepId, prevStage)
        updateOrderInRepository()
    }

    private fun tryReopenFromArchive(order: MobileKitchenOrder) {
        // Matches the archive by orderId only; table number is not compared here, unlike
        // resolveContainingOrder.
        val archivedCopy = archivedOrders.orEmpty().firstOrNull { it.orderId == order.orderId }
        if (archivedCopy != null) {
            val steps = productionStepsLiveData.value ?: ProductionStep.allSteps
            calculateReopenStep(steps)?.let { targetStep ->
                reopenCompletedOrder(order, targetStep)
            }
        }
    }

    private fun reopenCompletedOrderToStep(originalOrder: MobileKitchenOrder) {
        // applyConfiguredReopenStep is passed in as the step-assigning callback. Storage and views
        // are refreshed only when the reopen reports success.
        if (!reopenActiveCompletedOrderToStep(originalOrder, this::applyConfiguredReopenStep)) {
            return
        }
        updateOrderInRepository()
    }

    private fun applyPreviousStepToOrder(originalOrder: MobileKitchenOrder, previousStep: ProductionStep) {
        // existingTarget is a fragment of the same order already waiting at the previous step.
        // Merging into it avoids two cards for one order in the same column.
        val (areaId, stageId, existingTarget) = findFragmentAtPreviousProductionStep(originalOrder, previousStep)

        if (existingTarget != null) {
            mergeContentIntoOrder(originalOrder, existingTarget)
            // The source order is dropped from receivedOrders after its content is merged, so only
            // the target carries the items onward.
            receivedOrders?.remove(originalOrder)
            propagateStageMove(existingTarget)
        } else {
            originalOrder.productionStep = previousStep.id
            originalOrder.kdProductionAreaId = areaId
            originalOrder.kdProductionStageId = stageId
            // Resets status to 0 so the order is treated as active again at the earlier step.
            originalOrder.status = 0

            propagateStageMove(originalOrder)
        }

        updateOrderInRepository()
    }

    /**
     * Items that findMatchingContent pairs with a target item add their quantities, so 2 and 3
     * become 5. Unmatched items are cloned and appended, and a null target list is created first.
     */
    private fun mergeContentIntoOrder(source: MobileKitchenOrder, target: MobileKitchenOrder) {
        source.content?.forEach { sourceItem ->
            val matchingItem = findMatchingContent(target, sourceItem)
            if (matchingItem != null) {
                matchingItem.quantity += sourceItem.quantity
            } else {
                val clonedItem = sourceItem.clone()
                if (target.content == null) target.content = ArrayList()
                target.content!!.add(clonedItem)
            }
        }
    }

    /**
     * A card that matches neither a whole order nor a containing order is left untouched, with no
     * fallback to the archive.
     */
    private fun advanceOrderStep(order: MobileKitchenOrder) {
        val matchingWholeOrder = findWholeOrderMatch(order)
        if (matchingWholeOrder != null) {
            advanceWholeOrder(matchingWholeOrder)
            return
        }
        if (resolveContainingOrder(order) != null) {
            advancePartialStep(order)
        }
    }

    /**
     * Runs the shared step-completion flow with isFullCompletion false. handlePartialCompletion
     * then decides whether the selected content is archived or moved to the next step.
     */
    private fun advancePartialStep(order: MobileKitchenOrder) {
        launchStepCompletionFlow(
            order = order,
            isFullCompletion = false,
            onFindOriginal = { visibleOrder, orders -> StepOrderOperations.findOriginalOrder(visibleOrder, orders) },
            onExecute = { originalOrder, visibleOrder, _ ->
                executeCompletionWithCancellationHandling(
                    originalOrder = originalOrder,
                    selectedOrder = visibleOrder,
                    isFullCompletion = false,
                ) { source, content, _ -> handlePartialCompletion(source, content) }
            },
            onRefreshUi = { updateAfterCompletion() },
        )
    }

    /**
     * Narrows receivedOrders to the same orderId and tableNumber, returns null when none remain,
     * and otherwise picks the one whose content GUIDs overlap the card's.
     */
    private fun resolveContainingOrder(order: MobileKitchenOrder): MobileKitchenOrder? {
        return receivedOrders?.filter { it.orderId == order.orderId && it.tableNumber == order.tableNumber }
            ?.takeIf { it.isNotEmpty() }
            ?.let { StepOrderOperations.findOriginalOrderByGuidOverlap(order, it) }
    }

    private fun advanceWholeOrder(originalOrder: MobileKitchenOrder) {
        val currentSteps = productionStepsLiveData.value ?: ProductionStep.allSteps
        val currentAreaId = originalOrder.kdProductionAreaId
        val currentStageId = originalOrder.kdProductionStageId
        // The area, stage and content clones are captured before the fields are overwritten below.
        // They describe the source stage for the cleared snapshot sent along with the move.
        val currentContent = originalOrder.content?.map { it.clone() } ?: emptyList()

        val nextStepResult = calculateNextStepWithAreaTransition(originalOrder, currentSteps)

        when (nextStepResult) {
            is ProductionAreaTransitionHelper.NextStepResult.MoveToStage -> {
                originalOrder.productionStep = nextStepResult.stageId
                originalOrder.status = 0
                originalOrder.kdProductionAreaId = nextStepResult.productionAreaId
                originalOrder.kdProductionStageId = nextStepResult.stageId

                // Called after the area and stage are retagged, so the merge looks for orders with
                // the same id at the new step.
                mergeOrderWithSameIdAtStep(originalOrder)

                // The snapshot records what left the source stage, and it is propagated together
                // with the moved order.
                val clearedSource = buildClearedSourceStageSnapshot(
                    template = originalOrder,
                    sourceAreaId = currentAreaId,
                    sourceStageId = currentStageId,
                    targetStageId = nextStepResult.stageId,
                    movedContent = currentContent,
                )
                propagateStageUpdatesToRepositoryAndNetwork(originalOrder, clearedSource)
                updateOrderInRepository()
            }
            is ProductionAreaTransitionHelper.NextStepResult.Complete -> {
                // On completion the order gets status 1, step 3 and a finish time of now, and then
                // goes through the shared completion path with isCompletion false, so not every
                // fragment is completed.
                originalOrder.status = 1
                originalOrder.productionStep = 3
                originalOrder.timeFinished = System.currentTimeMillis()
                runStepCompletion(
                    order = originalOrder,
                    isFullCompletion = true,
                    isCompletion = false,
                )
            }
            is ProductionAreaTransitionHelper.NextStepResult.Error -> {
                // When the area-transition calculation fails, the order advances along the
                // configured work steps instead.
                advanceOrderStepLegacy(originalOrder, currentSteps)
            }
        }
    }

    private fun advanceOrderStepLegacy(originalOrder: MobileKitchenOrder, currentSteps: List<ProductionStep>) {
        // Gaining a work step only refreshes the views. Reaching the final step hands the order to
        // the column completion path.
        advanceOrderAlongConfiguredWorkSteps(
            order = originalOrder,
            currentSteps = currentSteps,
            onWorkStepAssigned = { updateOrderInRepository() },
            onCompletedAtFinalStep = { finalOrder -> completeColumnOrderAfterLegacyFinalStep(finalOrder) },
        )
    }

    private fun completeColumnOrderAfterLegacyFinalStep(order: MobileKitchenOrder) {
        runStepCompletion(order, isFullCompletion = true, isCompletion = false)
    }

    /**
     * Passing null applies no show-completed override. The order matters: the visible list is
     * rebuilt first, then storage is saved, and then the activity redraws from the saved state.
     */
    private fun updateOrderInRepository() {
        updateVisibleOrdersInternal(null)
        application.updateStorage()
        getStartActivity()?.updateViews()
    }

    private fun propagateStageMove(order: MobileKitchenOrder) {
        propagateStageUpdatesToRepositoryAndNetwork(order)
    }
    
    /**
     * Update visible orders list when updates are currently allowed
     */
    override fun updateVisibleOrders() {
        // When canUpdateVisibleOrders returns false, the refresh is skipped, not queued.
        if (!canUpdateVisibleOrders()) return
        updateVisibleOrdersInternal(null)
    }
    
    /**
     * Update visible orders list when updates are currently allowed,
     * using the provided forceShowCompleted value.
     * 
     * @param forceShowCompleted The showCompleted value to use
     */
    fun updateVisibleOrders(forceShowCompleted: Boolean?) {
        if (!canUpdateVisibleOrders()) return

        // Same guard as above, but the caller's value, or null, decides whether completed orders
        // are included.
        updateVisibleOrdersInternal(forceShowCompleted)
    }

    /**
     * Completion from the UI passes isCompletion true, which sets completeAllFragments. The
     * advance path passes false.
     */
    override fun handleCompletedOrder(order: MobileKitchenOrder, isFullCompletion: Boolean) {
        runStepCompletion(
            order = order,
            isFullCompletion = isFullCompletion,
            isCompletion = true,
        )
    }

    /**
     * Shared completion / partial-move (archive) path.
     */
    private fun runStepCompletion(
        order: MobileKitchenOrder,
        isFullCompletion: Boolean,
        isCompletion: Boolean,
    ) {
        // Partial selections reaching this path are always archived, never moved to a next step.
        // That differs from handlePartialCompletion.
        launchStepCardCompletion(
            order = order,
            isFullCompletion = isFullCompletion,
            completeAllFragments = isCompletion,
            onPartialCompletion = { originalOrder, content ->
                handlePartialCompletionToArchive(originalOrder, content)
            },
            onRefreshUi = { updateAfterCompletion() },
        )
    }
    
    /**
     * Handle partial completion of an order
     * If the current step completes the order, archive the selection. Otherwise, move it to the next step.
     */
    private suspend fun handlePartialCompletion(originalOrder: MobileKitchenOrder, order: MobileKitchenOrder) {
        // Null or empty selections return before originalOrder is changed at all.
        val orderContent = order.content ?: return
        if (orderContent.isEmpty()) return
        
        // Ensure originalOrder has content list
        if (originalOrder.content == null) {
            originalOrder.content = ArrayList()
        }
        
        // Current step: prefer kdProductionStageId, fall back to productionStep
        val productionSteps = productionStepsLiveData.value ?: ProductionStep.allSteps
        // If neither id is set, the first configured step other than id 3 is chosen, then any
        // configured step, then the first of allSteps. For steps [3, 7], step 7 is chosen, and its
        // area and stage ids are written back onto the order.
        var currentStepId = if (originalOrder.kdProductionStageId != 0) {
            originalOrder.kdProductionStageId
        } else {
            originalOrder.productionStep
        }
        
        // If originalOrder has no step set, derive one from the configured steps
        if (currentStepId == null || currentStepId == 0) {
            // Use the first step that isn't the final one (id 3)
            val calculatedStep = productionSteps.firstOrNull { it.id != 3 }
                ?: productionSteps.firstOrNull()
                ?: ProductionStep.allSteps.first()
            currentStepId = calculatedStep.id
            originalOrder.productionStep = currentStepId
            
            // Find and set the corresponding productionAreaId and productionStageId
            val (productionAreaId, stageId) = getProductionAreaAndStageIds(calculatedStep)
            originalOrder.kdProductionAreaId = productionAreaId
            originalOrder.kdProductionStageId = stageId
        }
        
        // Gives -1 when the id is not among the configured steps. That index is passed unchanged
        // to shouldCompleteAtCurrentStep and resolveNextProductionStep.
        val currentStepIndex = productionSteps.indexOfFirst { it.id == currentStepId }

        if (shouldCompleteAtCurrentStep(productionSteps, currentStepIndex)) {
            handlePartialCompletionToArchive(originalOrder, orderContent)
        } else {
            handlePartialCompletionToNextStep(originalOrder, orderContent, productionSteps, currentStepId, currentStepIndex)
        }
    }
    
    private suspend fun handlePartialCompletionToArchive(originalOrder: MobileKitchenOrder, orderContent: List<MobileKitchenOrderContent>) {
        // The completed copy is built before anything is saved, and it is persisted together with
        // the original order and the selected content.
        val partialOrder = createCompletedOrderFromSelection(originalOrder, orderContent)

        persistPartialSelectionToCanonicalArchive(originalOrder, orderContent, partialOrder)
    }
    
    private fun handlePartialCompletionToNextStep(
        originalOrder: MobileKitchenOrder,
        orderContent: List<MobileKitchenOrderContent>,
        currentSteps: List<ProductionStep>,
        currentStepId: Int,
        currentStepIndex: Int
    ) {
        // The next step comes from the current index, and the selected content is then moved there
        // by the same helper that the step-back path uses.
        val nextStep = resolveNextProductionStep(currentSteps, currentStepIndex)
        moveSelectedContentToTargetStep(originalOrder, orderContent, currentSteps, currentStepId, nextStep)
    }
    
    private fun createCompletedOrderFromSelection(
        originalOrder: MobileKitchenOrder,
        orderContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder {
        // Copies the delivery number and delivery flag from the source after createCompletedOrder
        // returns, so archived partial orders keep them.
        return StepOrderOperations.createCompletedOrder(originalOrder, orderContent).also { completedOrder ->
            // Preserve identifying fields from the source order.
            completedOrder.orderNumberDelivery = originalOrder.orderNumberDelivery
            completedOrder.isDelivery = originalOrder.isDelivery
        }
    }
    
    /**
     * Update after an order is completed or moved
     */
    private fun updateAfterCompletion() {
        // Each completion or move, whether full or partial, ends in this same repository, storage
        // and view refresh.
        updateOrderInRepository()
    }
}
