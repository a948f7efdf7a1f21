/*
 * Shows kitchen orders grouped by production step in a Compose screen, and moves those orders
 * forward and back between steps when the user acts through the keyboard, short presses, long
 * presses or the order dialog. Orders come from the receivedOrders and archivedOrders lists.
 * refreshVisibleOrders sorts them, filters them by printer and, in client step mode, by the view
 * filters, then passes them to the view model. The Compose content observes the view model's
 * LiveData. Step changes edit the stored orders in place, then call updateOrderInRepository, which
 * refreshes the list, persists storage and updates the activity's views. onCreateView must run
 * before any path that touches startActivity.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Context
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
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isShownAsCompleted
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.ProductionAreaTransitionHelper
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.presentation.utils.isOrderReallyCompleted
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * The annotation argument names the base class that the generated Hilt_ComposeStepRowViewFragment
 * extends, so the overridden add, remove, restore and selection hooks belong to that chain.
 */
@AndroidEntryPoint(SelectionDrivenViewFragment::class)
class ComposeStepRowViewFragment : Hilt_ComposeStepRowViewFragment() {

    /**
     * Internal so that the composable content, which receives this fragment, can read the same
     * fragment-scoped view model.
     */
    internal val viewModel: ComposeStepRowViewModel by viewModels()
    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()
    
    /**
     * Assigned in onCreateView. updateOrderInRepository, onResume and the restore callbacks read
     * it, so calling them before the view is created throws UninitializedPropertyAccessException.
     */
    private lateinit var startActivity: StartActivity
    /**
     * Holds the periodic refresh loop. It is cancelled before each restart and in onPause, so at
     * most one loop runs at a time.
     */
    private var expirationJob: Job? = null
    /**
     * Holds a header-side choice made while the fragment was not added; onAttach applies it once
     * and clears it.
     */
    private var pendingHeaderLayoutLeft: Boolean? = null
    /**
     * Lazy because requireContext throws before attach; the helper is first built on the first
     * step advance or area/stage lookup.
     */
    private val transitionHelper by lazy {
        ProductionAreaTransitionHelper.create(requireContext())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Applies a header-side value stored by setHeaderLayoutLeft while detached, then clears it
        // so it is not applied twice.
        pendingHeaderLayoutLeft?.let { isLeft ->
            viewModel.setHeaderLayoutLeft(isLeft)
            pendingHeaderLayoutLeft = null
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Hard cast: hosting this fragment in any other activity throws ClassCastException here.
        startActivity = requireActivity() as StartActivity
        super.onCreateView(inflater, container, savedInstanceState)

        ensureArchivedOrdersInitialized()
        // Show-completed and the steps are pushed into the view model before composition, so the
        // first observed values already reflect the stored orders.
        val showCompletedOrders = loadShowCompletedOrders()
        viewModel.setShowCompleted(showCompletedOrders)
        val productionSteps = viewModel.loadProductionSteps()
        refreshVisibleOrders(showCompletedOrders, productionSteps)

        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view tree's lifecycle instead of window
            // detach, so it survives temporary detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // The observeAsState defaults (false, empty list) are shown only until each
                // LiveData holds a value.
                val showCompleted by viewModel.showCompleted.observeAsState(false)
                val productionSteps by viewModel.productionSteps.observeAsState(emptyList())
                val headerLayoutLeft by viewModel.headerLayoutLeft.observeAsState(false)
                val interfacePreferences by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()
                AppTheme {
                    ComposeStepRowViewContent(
                        fragment = this@ComposeStepRowViewFragment,
                        showCompleted = showCompleted,
                        productionSteps = productionSteps,
                        headerLayoutLeft = headerLayoutLeft,
                        interfacePreferences = interfacePreferences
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
        // Reloads both lists from the application on every resume, so changes made while paused
        // are picked up before refreshing.
        receivedOrders = application.getReceivedOrders()
        archivedOrders = application.getArchivedOrders()
        // Stage assignment runs only outside client step mode; in client step mode orders keep the
        // stage they arrived with.
        if (!viewModel.isClientModeSteps) {
            assignProductionStageToUnassignedOrders()
        }
        val showCompleted = startActivity.isShowCompletedOrders()
        viewModel.setShowCompleted(showCompleted)
        val productionSteps = viewModel.loadProductionSteps()
        refreshVisibleOrders(showCompleted, productionSteps)
        // Started here and cancelled in onPause, so the loop only runs while the fragment is
        // resumed.
        startExpirationTimerIfNeeded()
    }

    private fun assignProductionStageToUnassignedOrders() {
        // Does nothing when there is no list. Orders with stage id 0 but null or empty content are
        // left unassigned.
        val orders = receivedOrders ?: return
        orders.filter { it.kdProductionStageId == 0 && !it.content.isNullOrEmpty() }
            .forEach { order ->
                StepOrderOperations.prepareUnassignedOrderStage(
                    order = order,
                    activeOrders = orders,
                    restoreStageFromBackup = ::tryRestoreStageFromBackup
                )
            }
    }

    override fun onOfflineDataLoaded() {
        // Checked again inside the coroutine because the fragment may be detached between launch
        // and execution.
        if (!isAdded) return
        lifecycleScope.launch {
            if (!isAdded) return@launch
            // The returned steps are not passed on; the argument-less refreshVisibleOrders reads
            // the view model's productionSteps value instead.
            viewModel.loadProductionSteps()
            if (!viewModel.isClientModeSteps) {
                assignProductionStageToUnassignedOrders()
            }
            refreshVisibleOrders()
        }
    }

    override fun onPause() {
        super.onPause()
        expirationJob?.cancel()
    }

    private fun startExpirationTimerIfNeeded() {
        expirationJob?.cancel()
        // The loop only runs in client step mode; otherwise any old job is cancelled and none is
        // started.
        if (!viewModel.isClientModeSteps) return
        // Uses the view lifecycle scope, so the loop also stops when the view is destroyed.
        // Calling this before a view exists throws.
        expirationJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                // Ticks every EXPIRATION_TICK_INTERVAL_MS (30 s): the list is recomputed at 30 s,
                // 60 s, 90 s and so on until cancelled.
                delay(EXPIRATION_TICK_INTERVAL_MS)
                refreshVisibleOrders()
            }
        }
    }

    /**
     * Keyboard selection only moves among the orders currently visible; with no value yet, nothing
     * can be selected.
     */
    override fun selectableOrders(): List<MobileKitchenOrder> =
        viewModel.visibleOrders.value ?: emptyList()

    override fun onOpenSelectedOrder(order: MobileKitchenOrder): Boolean {
        onOrderClick(order)
        return true
    }

    /**
     * Returns true even for cancellation orders, so the gesture counts as handled without any step
     * change.
     */
    override fun onAdvanceSelectedOrder(order: MobileKitchenOrder): Boolean {
        if (order.isCancellationOrder()) return true
        advanceOrderStep(order)
        return true
    }

    override fun onGoBackSelectedOrder(order: MobileKitchenOrder): Boolean {
        // No cancellation check here because moveOrderToPreviousStep returns early for
        // cancellation orders itself.
        moveOrderToPreviousStep(order)
        return true
    }

    override fun onShortPressActivation(order: MobileKitchenOrder): Boolean =
        onAdvanceSelectedOrder(order)

    override fun onShortPressStepBack(order: MobileKitchenOrder): Boolean =
        onGoBackSelectedOrder(order)

    fun onStepAdvanceFromDialog(order: MobileKitchenOrder) {
        // Dialog callbacks ignore cancellation orders in both directions.
        if (order.isCancellationOrder()) return
        advanceOrderStep(order)
    }

    fun onStepBackFromDialog(order: MobileKitchenOrder) {
        if (order.isCancellationOrder()) return
        moveOrderToPreviousStep(order)
    }

    fun onOrderClick(order: MobileKitchenOrder) {
        // In client mode, or for cancellation orders, a click opens nothing.
        if (viewModel.isClientMode) return
        if (order.isCancellationOrder()) return
        val startActivity = requireActivity() as StartActivity
        val intent = OrderDialogIntentFactory.create(
            context = requireContext(),
            order = order,
            layoutId = 2,
            currentViewType = 4,
            mode = if (order.isShownAsCompleted()) 1 else null,
            allowStepControls = true,
            allowedPrinters = application.getAllowedPrinters()
        )
        startActivity.launchOrderDialog(intent)
    }

    fun onOrderLongClick(order: MobileKitchenOrder) {
        if (viewModel.isClientMode) return
        // indexOf uses equals, so a long press on an order no longer in the visible list is
        // ignored.
        val index = (viewModel.visibleOrders.value ?: emptyList()).indexOf(order)
        if (index >= 0) {
            // Works on a clone; advanceOrderStep then resolves the clone back to the stored order
            // through findWholeOrderMatch or findOrderByStageOrStep.
            val copy = order.clone()

            val isReallyCompleted = isOrderReallyCompleted(copy, archivedOrders ?: arrayListOf(), receivedOrders ?: arrayListOf())
            // Completed orders whose status is not 2 ask for reopening instead of advancing.
            if (isReallyCompleted && copy.status != 2) {
                showReopenCompletedOrderDialog(copy)
                return
            }

            // Both outcomes advance the order by one step.
            handleKitchenOrderLongClick(
                order = copy,
                onConfirmedTransfer = { advanceOrderStep(it) },
                onRegularOrder = { advanceOrderStep(it) }
            )
        }
    }

    private fun showReopenCompletedOrderDialog(order: MobileKitchenOrder) {
        // Shows no dialog when no reopen step can be calculated from the current steps.
        val targetStep = calculateReopenStep(currentSteps()) ?: return
        ReopenCompletedOrderDialog.show(
            context = requireContext(),
            order = order,
            targetStep = targetStep
        ) {
            reopenCompletedOrder(order, targetStep)
        }
    }

    private fun reopenCompletedOrder(order: MobileKitchenOrder, targetStep: ProductionStep) {
        // The repository refresh happens only when the archive reopen reports success.
        if (reopenCompletedOrderFromArchives(order, targetStep)) {
            updateOrderInRepository()
        }
    }

    fun moveOrderToPreviousStep(order: MobileKitchenOrder) {
        // Cancellation orders never move between steps.
        if (order.isCancellationOrder()) {
            return
        }
        // Lookup order: first a whole-content match, then a stage-or-step match, and only if both
        // fail the archive.
        var targetOrder = findWholeOrderMatch(order)
        if (targetOrder == null) {
            targetOrder = findOrderByStageOrStep(order)
        }
        if (targetOrder == null) {
            tryReopenArchivedOrder(order)
            return
        }
        val steps = currentSteps()
        // Priority: the stored order's stage id, then the selected order's stage id, then either
        // one's production step, else 0. Example: stored stage 0 and selected stage 5 give 5.
        val currentStepId = when {
            targetOrder.kdProductionStageId != 0 -> targetOrder.kdProductionStageId
            order.kdProductionStageId != 0 -> order.kdProductionStageId
            else -> targetOrder.getProductionStep()
                ?: order.getProductionStep()
                ?: 0
        }
        // Completed orders are reopened to a configured step rather than stepped back one
        // position.
        if (isCompletedOrder(targetOrder, currentStepId)) {
            reopenCompletedOrderToStep(targetOrder)
            return
        }
        moveToPreviousStepIfPossible(targetOrder, steps, currentStepId)
    }

    private fun findWholeOrderMatch(order: MobileKitchenOrder): MobileKitchenOrder? {
        // Candidates need the same step-aware key and a selection that covers their whole content.
        val key = StepOrderOperations.stepAwareOrderKey(order)
        val candidates = receivedOrders?.filter { candidate ->
            StepOrderOperations.stepAwareOrderKey(candidate) == key &&
                    StepOrderOperations.selectionCoversWholeContent(order.content, candidate.content)
        } ?: emptyList()
        // A candidate on the selected order's own stage is preferred; otherwise the first
        // candidate is used. The result is null when there are none or receivedOrders is null.
        if (order.kdProductionStageId != 0) {
            candidates.firstOrNull { it.kdProductionStageId == order.kdProductionStageId }
                ?.let { return it }
        }
        return candidates.firstOrNull()
    }

    private fun findOrderByStageOrStep(order: MobileKitchenOrder): MobileKitchenOrder? {
        val receivedOrders = receivedOrders ?: return null
        // Matches on order id and table number, plus the stage id when one is set, otherwise the
        // production step.
        return if (order.kdProductionStageId != 0) {
            receivedOrders.find {
                it.orderId == order.orderId &&
                it.tableNumber == order.tableNumber &&
                it.kdProductionStageId == order.kdProductionStageId
            }
        } else {
            receivedOrders.find { 
                it.orderId == order.orderId && 
                it.tableNumber == order.tableNumber &&
                it.getProductionStep() == order.getProductionStep()
            }
        }
    }
    
    private fun tryReopenArchivedOrder(order: MobileKitchenOrder) {
        val archivedOrders = archivedOrders ?: ArrayList()
        // Reopens only when an archived order has the same orderId and a reopen step can be
        // resolved.
        if (archivedOrders.any { it.orderId == order.orderId }) {
            val targetStep = calculateReopenStep(currentSteps())
            if (targetStep != null) {
                reopenCompletedOrder(order, targetStep)
            }
        }
    }

    private fun isCompletedOrder(targetOrder: MobileKitchenOrder, currentStepId: Int): Boolean {
        // Status 1, or step id 3, counts as completed; advanceOrderStep sets both on completion.
        return targetOrder.status == 1 ||
            currentStepId == 3
    }

    private fun reopenCompletedOrderToStep(targetOrder: MobileKitchenOrder) {
        if (!reopenActiveCompletedOrderToStep(
                order = targetOrder,
                applyConfiguredReopenStep = ::applyConfiguredReopenStep
            )
        ) return
        updateOrderInRepository()
    }

    private fun moveToPreviousStepIfPossible(
        targetOrder: MobileKitchenOrder,
        steps: List<ProductionStep>,
        currentStepId: Int
    ) {
        val currentStepIndex = steps.indexOfFirst { it.id == currentStepId }
        // indexOfFirst gives -1 for an unknown step, so both the first step and an unknown step
        // leave the order unchanged.
        if (currentStepIndex <= 0) {
            return
        }

        val previousStep = steps[currentStepIndex - 1]
        // Never steps back into step id 3. Example: with step ids [2, 3, 4] and current 4, the
        // previous step is 3, so nothing moves.
        if (previousStep.id == 3) {
            return
        }
        applyPreviousStepToOrder(targetOrder, previousStep)
    }

    private fun applyPreviousStepToOrder(
        targetOrder: MobileKitchenOrder,
        previousStep: ProductionStep
    ) {
        val (previousAreaId, previousStageId, existingOrderAtPreviousStep) =
            findFragmentAtPreviousProductionStep(targetOrder, previousStep)
        // If an order already sits at the previous step, the moved content merges into it and the
        // moved order is removed, leaving a single entry; otherwise the order is relabelled in
        // place.
        if (existingOrderAtPreviousStep != null) {
            mergeContentIntoOrder(targetOrder, existingOrderAtPreviousStep)
            receivedOrders?.remove(targetOrder)
            propagateStageMove(existingOrderAtPreviousStep)
        } else {
            targetOrder.setProductionStep(previousStep.id)
            targetOrder.kdProductionAreaId = previousAreaId
            targetOrder.kdProductionStageId = previousStageId
            // Status 0 marks the order active again at the earlier step.
            targetOrder.status = 0

            propagateStageMove(targetOrder)
        }

        // Runs on both branches, after the stage move has been propagated.
        updateOrderInRepository()
    }

    private fun mergeContentIntoOrder(
        sourceOrder: MobileKitchenOrder,
        newOrder: MobileKitchenOrder
    ) {
        // Matching items add quantities (2 plus 1 gives 3); other items are added to newOrder as
        // clones. sourceOrder's own content is not changed.
        sourceOrder.content?.forEach { contentItem ->
            val existingItem = findMatchingContent(newOrder, contentItem)
            if (existingItem != null) {
                existingItem.quantity += contentItem.quantity
            } else {
                // Creates the target list when it is null, so the add on the next line always has
                // a list.
                if (newOrder.content == null) {
                    newOrder.content = ArrayList()
                }
                newOrder.content!!.add(contentItem.clone())
            }
        }
    }

    private fun advanceOrderStep(order: MobileKitchenOrder) {
        // Shadows the parameter with the stored order, so every change hits the repository copy;
        // returns silently when no match exists.
        val order = findWholeOrderMatch(order) ?: findOrderByStageOrStep(order) ?: return
        val steps = currentSteps()
        val result = transitionHelper.calculateNextStep(order, steps)

        when (result) {
            is ProductionAreaTransitionHelper.NextStepResult.MoveToStage -> {
                // Step and stage are both set to the same stageId. Merging with a same-id order at
                // that step happens before propagation, so the merged state is what gets sent.
                order.setProductionStep(result.stageId)
                order.status = 0
                order.kdProductionAreaId = result.productionAreaId
                order.kdProductionStageId = result.stageId
                mergeOrderWithSameIdAtStep(order)
                propagateStageMove(order)
                updateOrderInRepository()
            }
            is ProductionAreaTransitionHelper.NextStepResult.Complete -> {
                // Completion sets status 1, step 3 and the finish time in epoch milliseconds, then
                // completes only this fragment (completeAllFragments = false).
                order.status = 1
                order.setProductionStep(3)
                order.timeFinished = System.currentTimeMillis()
                runStepCompletion(order, isFullCompletion = true, completeAllFragments = false)
            }
            is ProductionAreaTransitionHelper.NextStepResult.Error -> {
                // When the helper cannot work out a next step, the order advances along the
                // configured work steps instead.
                advanceOrderStepLegacy(order, steps)
            }
        }
    }

    private fun advanceOrderStepLegacy(originalOrder: MobileKitchenOrder, steps: List<ProductionStep>) {
        advanceOrderAlongConfiguredWorkSteps(
            originalOrder,
            steps,
            ::updateOrderInRepository,
            ::completeRowOrderAfterLegacyFinalStep
        )
    }

    fun completeRowOrderAfterLegacyFinalStep(order: MobileKitchenOrder) {
        runStepCompletion(order, isFullCompletion = true, completeAllFragments = false)
    }

    /**
     * Order matters: the visible list is recomputed, then storage persisted, then the activity
     * views updated.
     */
    fun updateOrderInRepository() {
        refreshVisibleOrders()
        application.updateStorage()
        startActivity.updateViews()
    }

    private fun propagateStageMove(order: MobileKitchenOrder) {
        propagateStageUpdatesToRepositoryAndNetwork(order)
    }

    override fun updateVisibleOrders() {
        // Skipped entirely when canUpdateVisibleOrders is false; otherwise stages are assigned,
        // and the current show-completed value (false when unset) is kept.
        if (!canUpdateVisibleOrders()) {
            return
        }
        if (!viewModel.isClientModeSteps) {
            assignProductionStageToUnassignedOrders()
        }
        refreshVisibleOrders(viewModel.showCompleted.value ?: false)
    }

    /**
     * Unlike the override, this overload does not assign stages to unassigned orders.
     */
    fun updateVisibleOrders(forceShowCompleted: Boolean?) {
        if (!canUpdateVisibleOrders()) {
            return
        }
        refreshVisibleOrders(forceShowCompleted)
    }

    private fun loadShowCompletedOrders(): Boolean {
        // Safe cast: returns false when detached or hosted elsewhere, unlike the hard cast in
        // onCreateView.
        val activity = activity as? StartActivity
        return activity?.isShowCompletedOrders() ?: false
    }

    private fun initializeArchivedOrders() {
        // Replaces only a null archive; an existing list is kept as is.
        if (archivedOrders == null) {
            archivedOrders = ArrayList()
        }
    }

    override fun add(kitchenOrder: MobileKitchenOrder) {
        // Prepares the stage before the base add, so the stored order already carries its stage
        // when the list is refreshed.
        StepOrderOperations.prepareIncomingOrderForStageProjection(
            order = kitchenOrder,
            activeOrders = receivedOrders,
            restoreStageFromBackup = ::tryRestoreStageFromBackup
        )
        super.add(kitchenOrder)
        refreshVisibleOrders()
    }

    override fun restore(order: MobileKitchenOrder) {
        // After the base restore, the configured reopen step is applied, then the list and
        // activity views are refreshed.
        restoreOrderApplyingReopenStep(
            order = order,
            applyConfiguredReopenStep = ::applyConfiguredReopenStep,
            onAfterRestore = {
                refreshVisibleOrders()
                startActivity.updateViews()
            },
            performRestore = { super.restore(it) }
        )
    }

    override fun restoreSelectedItems(
        order: MobileKitchenOrder,
        selectedItems: List<MobileKitchenOrderContent>,
        isFullRestore: Boolean
    ): Boolean {
        // Arguments are positional: the reopen-step function, the after-restore refresh, then the
        // base restore.
        return restoreSelectedItemsApplyingReopenStep(
            order,
            selectedItems,
            isFullRestore,
            ::applyConfiguredReopenStep,
            {
                refreshVisibleOrders()
                startActivity.updateViews()
            },
            { restoredOrder, items, isFull -> super.restoreSelectedItems(restoredOrder, items, isFull) }
        )
    }

    override fun applyActivePresentationAfterReactivation(order: MobileKitchenOrder) {
        super.applyActivePresentationAfterReactivation(order)
        // Runs after the base reactivation, so the configured reopen stage takes effect over the
        // base presentation.
        applyConfiguredReopenStep(order)
    }

    /** Applies the configured reopen stage of the current steps to the order. */
    fun applyConfiguredReopenStep(order: MobileKitchenOrder): Boolean {
        // When no steps are loaded, currentSteps falls back to ProductionStep.allSteps.
        return StepOrderOperations.applyConfiguredReopenStage(
            order = order,
            steps = currentSteps(),
            resolveAreaAndStage = { step -> getProductionAreaAndStageIds(step) }
        )
    }

    override fun handleCompletedOrder(order: MobileKitchenOrder, isFullCompletion: Boolean) {
        // Completions routed here finish all fragments of the order, unlike the advance paths,
        // which pass false.
        runStepCompletion(order, isFullCompletion, completeAllFragments = true)
    }

    private fun runStepCompletion(
        order: MobileKitchenOrder,
        isFullCompletion: Boolean,
        completeAllFragments: Boolean
    ) {
        launchStepCardCompletion(
            order,
            isFullCompletion,
            completeAllFragments,
            ::completeOrderToArchive,
            ::updateAfterCompletion
        )
    }

    private fun getProductionAreaAndStageIds(step: ProductionStep): Pair<Int, Int> {
        return transitionHelper.resolveProductionAreaAndStageIds(step)
    }

    /**
     * Suspends while the completed copy, built from only the selected content, is persisted with
     * the original order.
     */
    suspend fun completeOrderToArchive(originalOrder: MobileKitchenOrder, orderContent: List<MobileKitchenOrderContent>) {
        persistPartialSelectionToCanonicalArchive(
            originalOrder,
            orderContent,
            StepOrderOperations.createCompletedOrder(originalOrder, orderContent)
        )
    }

    fun updateAfterCompletion() {
        persistAndRefreshUi {
            refreshVisibleOrders()
        }
    }

    override fun remove(parentId: Int, childGuid: String, quantity: Double, fromServer: Boolean) {
        // Content is removed from the received orders and the list refreshed before the base
        // remove runs.
        removeContentByGuidFromReceivedOrders(parentId, childGuid, quantity, fromServer) {
            refreshVisibleOrders()
        }

        super.remove(parentId, childGuid, quantity, fromServer)
    }

    fun setHeaderLayoutLeft(isLeft: Boolean) {
        // While detached, the value is stored and applied in onAttach.
        if (isAdded) {
            viewModel.setHeaderLayoutLeft(isLeft)
        } else {
            pendingHeaderLayoutLeft = isLeft
        }
    }

    override fun applyFilters() {
        refreshVisibleOrders()
    }

    private fun refreshVisibleOrders(
        forceShowCompleted: Boolean? = null,
        productionSteps: List<ProductionStep>? = null
    ) {
        // Only non-empty lists are sorted. Active orders use the order-time comparator and
        // archived orders the completed-order comparator; both then go through the printer filter.
        val receivedList: List<MobileKitchenOrder> = receivedOrders ?: emptyList()
        val activeOrders = applyPrinterFilterForDisplay(
            if (receivedList.isNotEmpty()) receivedList.sortedWith(orderTimeComparator()) else receivedList
        )
        // The extra view filter applies only in client step mode, to both active and completed
        // orders.
        val visibleActiveOrders = if (viewModel.isClientModeSteps) {
            applyFilterToOrders(activeOrders)
        } else {
            activeOrders
        }
        // An explicit steps argument wins; otherwise the current LiveData value is used, which may
        // be null.
        val steps = productionSteps ?: viewModel.productionSteps.value
        val archivedList: List<MobileKitchenOrder> = archivedOrders ?: emptyList()
        val completedOrders = applyPrinterFilterForDisplay(
            if (archivedList.isNotEmpty()) archivedList.sortedWith(completedOrderComparator()) else archivedList
        )
        val visibleCompletedOrders = if (viewModel.isClientModeSteps) {
            applyFilterToOrders(completedOrders)
        } else {
            completedOrders
        }
        viewModel.updateVisibleOrders(
            visibleActiveOrders,
            forceShowCompleted,
            steps,
            visibleCompletedOrders
        )
    }

    override fun isKeyboardStepGestureHost(): Boolean = true

    private fun currentSteps(): List<ProductionStep> {
        // Null or empty steps fall back to ProductionStep.allSteps, so step navigation always has
        // a list.
        return viewModel.productionSteps.value
            .takeUnless { it.isNullOrEmpty() }
            ?: ProductionStep.allSteps
    }

    companion object {
        /**
         * 30,000 ms, that is 30 seconds between client-mode refreshes.
         */
        private const val EXPIRATION_TICK_INTERVAL_MS = 30_000L
    }
}
