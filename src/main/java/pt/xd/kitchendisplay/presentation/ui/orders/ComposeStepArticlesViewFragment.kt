/*
 * Shows kitchen order articles in a Compose column view organised by production step, and turns
 * taps, long presses and dialog step buttons into step moves or completions. onCreateView and
 * onResume seed showCompletedLiveData, reload production steps and rebuild the visible orders that
 * the Compose view observes. Dialog step actions first group the selected content by physical
 * order, then apply an advance or back move to each group. Completion paths choose between
 * completing every active fragment, archiving one whole order, or archiving only the selected
 * content as a partial completion. Every path ends in finalizeGroupedUpdates, which refreshes
 * visible orders, storage and views.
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
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.ProductionStepManager
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isShownAsCompleted
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.components.StepArticlesColumnConfig
import pt.xd.kitchendisplay.presentation.ui.components.StepArticlesColumnView
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Compose-based Articles View Fragment.
 *
 * Displays order articles with per-article granularity.
 */
class ComposeStepArticlesViewFragment : StepBasedViewFragment() {

    /**
     * Scoped to this fragment through viewModels(); its preferences StateFlow feeds both the
     * sorting overrides below and the Compose view.
     */
    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()

    /**
     * Each get reads the current preferences value, so a changed preference applies the next time
     * this property is read and nothing is cached here.
     */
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
    ): View {
        // The superclass result is ignored; the ComposeView built below is the view this fragment
        // returns.
        super.onCreateView(inflater, container, savedInstanceState)

        // Initialize visible orders
        visibleOrders = ArrayList()
        // Archived orders are initialised before the first updateVisibleOrders call below.
        ensureArchivedOrdersInitialized()

        // Keep a reference to the LiveData observed by Compose
        val localShowCompletedLiveData = showCompletedLiveData
        // Falls back to false when getStartActivity() returns null.
        localShowCompletedLiveData.value = (getStartActivity()?.isShowCompletedOrders() ?: false)
        // Steps and visible orders are loaded here, before setContent, so the first composition
        // reads the values seeded in this method.
        loadProductionSteps()
        updateVisibleOrders()

        // Create ComposeView
        val composeView = ComposeView(requireContext()).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, so it does
            // not outlive the view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                // observeAsState starts at false until the LiveData delivers a value.
                val showCompleted by localShowCompletedLiveData.observeAsState(false)
                // May be null; the null is passed on unchanged as customSteps.
                val productionSteps by productionStepsLiveData.observeAsState()

                val interfacePreferences by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()

                AppTheme {
                    // Step-Based View Configuration with production steps
                    val stepConfig = StepArticlesColumnConfig(
                        showCompletedColumn = showCompleted,
                        customSteps = productionSteps,
                        canonicalInitialStageId = canonicalInitialStageId
                    )

                    // Both click lambdas forward to this fragment's internal handlers, so Compose
                    // holds no order logic of its own.
                    StepArticlesColumnView(
                        ordersLiveData = visibleOrdersLiveData,
                        onArticleClick = { article: MobileKitchenOrder ->
                            onArticleClick(article)
                        },
                        onArticleLongClick = { article: MobileKitchenOrder ->
                            onArticleLongClick(article)
                        },
                        config = stepConfig,
                        preferences = interfacePreferences
                    )
                }
            }
        }

        return composeView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Refresh data, keeping the current completed-orders visibility
        val shouldShowCompleted = getStartActivity()?.isShowCompletedOrders() ?: (showCompletedLiveData.value ?: false)
        showCompletedLiveData.value = shouldShowCompleted
        loadProductionSteps()
        updateVisibleOrders(shouldShowCompleted)
    }

    internal fun onArticleClick(article: MobileKitchenOrder) {
        // A lambda rather than a value, so the dialog factory can repeat the lookup later. A
        // negative orderId makes the article its own original; otherwise the first received order
        // with the same orderId is returned, or null.
        val originalLookup = {
            if (article.orderId < 0) {
                article
            } else {
                receivedOrders?.firstOrNull { it.orderId == article.orderId }
            }
        }
        // Falls back to the article itself when no received order matches.
        val originalOrder: MobileKitchenOrder = originalLookup.invoke() ?: article

        // Launch the new OrderDialogFragment
        (requireActivity() as StartActivity).launchOrderDialog(
            OrderDialogIntentFactory.create(
                context = requireContext(),
                order = article,
                layoutId = 1,
                currentViewType = 5,
                mode = if (article.isShownAsCompleted() || originalOrder.isShownAsCompleted()) 1 else null,
                allowStepControls = true,
                originalLookup = originalLookup,
                allowedPrinters = application.getAllowedPrinters()
            )
        )
    }

    internal fun onArticleLongClick(article: MobileKitchenOrder) {
        // Runs in the fragment's lifecycleScope. Any Exception is caught and logged with its
        // message, or its class name when the message is null, so it is not rethrown into the
        // scope.
        lifecycleScope.launch {
            try {
                // Long-click starts the completion workflow for the article.
                handleCompletedArticle(article)
            } catch (e: Exception) {
                AppLogger.logError(
                    R.string.log_failed_handle_completed_article,
                    arrayOf<Any>(e.message ?: e.javaClass.simpleName),
                    e
                )
            }
        }
    }

    fun onStepAdvanceFromDialog(order: MobileKitchenOrder) {
        // advanceSelectedOnPhysicalOrder is applied to each physical order that holds part of the
        // selection.
        applyGroupedPhysicalSelection(order, ::advanceSelectedOnPhysicalOrder)
    }

    fun onStepBackFromDialog(order: MobileKitchenOrder) {
        // Same grouping as onStepAdvanceFromDialog, but each group moves one step back.
        applyGroupedPhysicalSelection(order, ::moveSelectedToPreviousStep)
    }

    private fun applyGroupedPhysicalSelection(
        order: MobileKitchenOrder,
        action: (MobileKitchenOrder, List<MobileKitchenOrderContent>) -> Unit
    ) {
        // Cancellation orders are never moved between steps.
        if (order.isCancellationOrder()) return
        val groupedByPhysicalOrder = StepOrderOperations.groupSelectedContentByPhysicalOrders(
            selectedOrder = order,
            receivedOrders = receivedOrders
        )
        // When nothing groups, the method returns without the refresh below.
        if (groupedByPhysicalOrder.isEmpty()) return

        groupedByPhysicalOrder.forEach { (targetOrder, selectedContent) ->
            action(targetOrder, selectedContent)
        }
        // One refresh after all groups are handled, rather than one per physical order.
        finalizeGroupedUpdates()
    }

    override fun updateVisibleOrders() {
        if (!canUpdateVisibleOrders()) return

        // Null means no forced value for showing completed orders.
        updateVisibleOrdersInternal(null)
    }

    fun updateVisibleOrders(forceShowCompleted: Boolean?) {
        if (!canUpdateVisibleOrders()) return

        updateVisibleOrdersInternal(forceShowCompleted)
    }


    override fun handleCompletedOrder(order: MobileKitchenOrder, isFullCompletion: Boolean) {
        // The block below runs inside launchCompletionFlow; errors are logged with errorLogRes,
        // and onRefreshUi performs the grouped refresh.
        launchCompletionFlow(
            order = order,
            errorLogRes = R.string.log_failed_handle_completed_order_default_view,
            onRefreshUi = {
                finalizeGroupedUpdates()
            }
        ) {
            ensureArchivedOrdersInitialized()

            val selectedContent = order.content
            // An empty or null selection ends the flow without completing anything.
            if (selectedContent.isNullOrEmpty()) return@launchCompletionFlow

            val groupedByPhysicalOrder = StepOrderOperations.groupSelectedContentByPhysicalOrders(
                selectedOrder = order,
                receivedOrders = receivedOrders
            )

            // When the selection cannot be grouped, the order is matched against received orders
            // with the same orderId and completed as a whole selection; with no match the flow
            // ends.
            if (groupedByPhysicalOrder.isEmpty()) {
                val physicalOrderForTable = StepOrderOperations.findOriginalOrder(
                    order = order,
                    ordersWithSameId = receivedOrders?.filter { it.orderId == order.orderId } ?: emptyList()
                ) ?: return@launchCompletionFlow
                completePhysicalSelection(physicalOrderForTable, order, isFullCompletion)
                return@launchCompletionFlow
            }

            // Each physical order gets its own clone of the selection, carrying that order's id,
            // table, area, stage and production step, with cloned content items so the caller's
            // items are not changed.
            groupedByPhysicalOrder.forEach { (physicalOrder, physicalSelectedContent) ->
                val physicalSelection = order.clone().apply {
                    orderId = physicalOrder.orderId
                    tableNumber = physicalOrder.tableNumber
                    content = ArrayList(physicalSelectedContent.map { it.clone() })
                    kdProductionAreaId = physicalOrder.kdProductionAreaId
                    kdProductionStageId = physicalOrder.kdProductionStageId
                    setProductionStep(physicalOrder.getProductionStep())
                }
                completePhysicalSelection(physicalOrder, physicalSelection, isFullCompletion)
            }
        }
    }

    private suspend fun completePhysicalSelection(
        originalOrder: MobileKitchenOrder,
        selectedOrder: MobileKitchenOrder,
        isFullCompletion: Boolean
    ) {
        // calculateActualIsFullCompletion can override the requested flag before the three-way
        // choice below.
        val actualIsFullCompletion = calculateActualIsFullCompletion(
            requestedFullCompletion = isFullCompletion,
            originalOrder = originalOrder,
            selectedOrder = selectedOrder
        )

        // Example: requested full, computed full, and the selection covers every active fragment,
        // so every fragment is completed; computed full without full coverage archives only
        // originalOrder; otherwise the selected content is completed partially.
        if (actualIsFullCompletion &&
            StepOrderOperations.selectionCoversAllActiveFragments(
                selectedContent = selectedOrder.content,
                originalOrder = originalOrder,
                receivedOrders = receivedOrders
            )) {
            handleFullCompletionForArticles(originalOrder)
            return
        }

        if (actualIsFullCompletion) {
            completeAndArchiveWholeOrder(originalOrder)
            return
        }

        handlePartialCompletionForArticles(originalOrder, selectedOrder)
    }

    private suspend fun handleFullCompletionForArticles(originalOrder: MobileKitchenOrder) {
        // Fragment selection is delegated to StepOrderOperations; each returned fragment is then
        // completed and archived in list order.
        val ordersToComplete = StepOrderOperations.fragmentsToCompleteForFullCompletion(
            originalOrder = originalOrder,
            receivedOrders = receivedOrders
        )

        ordersToComplete.forEach { fragment ->
            completeAndArchiveWholeOrder(fragment)
        }
    }

    private suspend fun handlePartialCompletionForArticles(
        originalOrder: MobileKitchenOrder,
        selectedOrder: MobileKitchenOrder
    ) {
        // A null or empty selection archives nothing.
        val selectedContent = selectedOrder.content ?: return
        if (selectedContent.isEmpty()) return

        val completedOrder = StepOrderOperations.createCompletedOrder(
            originalOrder,
            selectedContent
        )
        // The delivery number and flag are copied from the original onto the completed order
        // before it is persisted.
        completedOrder.orderNumberDelivery = originalOrder.orderNumberDelivery
        completedOrder.isDelivery = originalOrder.isDelivery

        persistPartialSelectionToCanonicalArchive(
            originalOrder = originalOrder,
            orderContent = selectedContent,
            completedOrder = completedOrder
        )
    }

    internal fun advanceSelectedOnPhysicalOrder(originalOrder: MobileKitchenOrder, selectedContent: List<MobileKitchenOrderContent>) {
        if (selectedContent.isEmpty()) return

        // Ensures content is non-null before the step logic reads the order.
        if (originalOrder.content == null) {
            originalOrder.content = ArrayList()
        }

        // Falls back to ProductionStep.allSteps while the LiveData holds no value.
        val currentPhysicalSteps = productionStepsLiveData.value ?: ProductionStep.allSteps
        // Returns only when the step list is empty, so there is no step to work from.
        val physicalOrderStageId = ensurePhysicalOrderHasWorkStep(originalOrder, currentPhysicalSteps) ?: return
        // indexOfFirst yields -1 when the stage id is not in the list; the value is passed on
        // unchanged.
        val currentIndexInPhysicalSteps = currentPhysicalSteps.indexOfFirst { it.id == physicalOrderStageId }

        // At the completing step the selection is archived as a partial completion instead of
        // moved; the coroutine runs on the view lifecycle scope and shows an error if anything
        // throws.
        if (shouldCompleteAtCurrentStep(currentPhysicalSteps, currentIndexInPhysicalSteps)) {
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val selectedOrder = originalOrder.clone().apply {
                        content = ArrayList(selectedContent.map { it.clone() })
                    }
                    handlePartialCompletionForArticles(originalOrder, selectedOrder)
                    finalizeGroupedUpdates()
                } catch (e: Exception) {
                    showCompletionError()
                }
            }
            // Prevents the move below from also running after completion has been scheduled.
            return
        }

        val nextStep = resolveNextProductionStep(currentPhysicalSteps, currentIndexInPhysicalSteps)
        moveSelectedContentToTargetStep(
            originalOrder = originalOrder,
            selectedContent = selectedContent,
            currentSteps = currentPhysicalSteps,
            sourceStepId = physicalOrderStageId,
            targetStep = nextStep
        )
    }

    internal fun moveSelectedToPreviousStep(originalOrder: MobileKitchenOrder, selectedContent: List<MobileKitchenOrderContent>) {
        if (selectedContent.isEmpty()) return

        val currentPhysicalSteps = productionStepsLiveData.value ?: ProductionStep.allSteps
        // Uses kdProductionStageId unless it is 0, then the stored production step, then 0.
        val currentStageId = originalOrder.kdProductionStageId.takeIf { it != 0 }
            ?: originalOrder.getProductionStep()
            ?: 0
        val currentIndex = currentPhysicalSteps.indexOfFirst { it.id == currentStageId }
        // Index 0 (already the first step) or -1 (not found) means there is nothing to move back
        // to.
        if (currentIndex <= 0) return

        // Example: currentIndex 2 selects the step at index 1 as the target.
        val previousStep = currentPhysicalSteps[currentIndex - 1]
        // A previous step with id 3 is never a target; the same id is also skipped when
        // ensurePhysicalOrderHasWorkStep picks a first step.
        if (previousStep.id == 3) return

        moveSelectedContentToTargetStep(
            originalOrder = originalOrder,
            selectedContent = selectedContent,
            currentSteps = currentPhysicalSteps,
            sourceStepId = currentStageId,
            targetStep = previousStep
        )
    }

    private fun ensurePhysicalOrderHasWorkStep(
        originalOrder: MobileKitchenOrder,
        currentSteps: List<ProductionStep>
    ): Int? {
        // An existing non-zero stage id wins, then a non-zero stored production step.
        originalOrder.kdProductionStageId.takeIf { it != 0 }?.let { return it }
        originalOrder.getProductionStep()?.takeIf { it != 0 }?.let { return it }

        // Prefers the first step whose id is not 3 and only falls back to the first step overall;
        // when a step is assigned, the order's production step, area id and stage id are all set.
        val firstWorkStep = currentSteps.firstOrNull { it.id != 3 } ?: currentSteps.firstOrNull()
            ?: return null
        originalOrder.setProductionStep(firstWorkStep.id)
        val (areaId, stageId) = getProductionAreaAndStageIds(firstWorkStep)
        originalOrder.kdProductionAreaId = areaId
        originalOrder.kdProductionStageId = stageId
        return firstWorkStep.id
    }

    suspend fun handleCompletedArticle(article: MobileKitchenOrder) {
        ensureArchivedOrdersInitialized()

        // Only the first content item's itemKeyId picks the target orders.
        val targetItemKey = article.content?.firstOrNull()?.itemKeyId
        if (targetItemKey == null) {
            // Every early exit still refreshes the views.
            finalizeGroupedUpdates()
            return
        }

        // A filtered copy, so removing from receivedOrders inside the loop below does not disturb
        // this iteration.
        val targetOrders = receivedOrders
            ?.filter { order -> order.content?.any { it.itemKeyId == targetItemKey } == true }
            .orEmpty()

        if (targetOrders.isEmpty()) {
            finalizeGroupedUpdates()
            return
        }

        targetOrders.forEach { orderToUpdate ->
            setPrintingConfiguration(orderToUpdate)

            // Every content item of the article is archived against each target order.
            article.content?.forEach { content ->
                archiveGroupedContent(orderToUpdate, content)
            }

            // Looks the order up again by id and table, after archiving has run.
            val storedOrder = receivedOrders?.firstOrNull {
                it.orderId == orderToUpdate.orderId && it.tableNumber == orderToUpdate.tableNumber
            }

            // Orders that are not found or that still have content stay in place.
            if (storedOrder == null || !storedOrder.content.isNullOrEmpty()) {
                return@forEach
            }

            // An order left with no content is removed both from receivedOrders and from
            // ProductionStepManager.
            receivedOrders?.remove(storedOrder)
            ProductionStepManager.removeOrder(storedOrder.orderId)
        }

        // One refresh after all target orders are handled.
        finalizeGroupedUpdates()
    }

    private suspend fun archiveGroupedContent(originalOrder: MobileKitchenOrder, selectedContent: MobileKitchenOrderContent) {
        val originalContent = findMatchingContent(originalOrder, selectedContent) ?: return

        // A non-positive selected quantity means the whole original quantity. Example: selected
        // 0.0 with original 3.0 moves 3.0; if both are 0.0 nothing is archived.
        val quantityToMove = selectedContent.quantity.takeIf { it > 0.0 } ?: originalContent.quantity
        if (quantityToMove <= 0.0) return

        val newContent = originalContent.clone().apply { quantity = quantityToMove }
        // The archived copy gets status 1, the current time as timeFinished, and just the one
        // moved item.
        val archivedOrder = originalOrder.clone().apply {
            status = 1
            timeFinished = System.currentTimeMillis()
            content = ArrayList(listOf(newContent))
        }
        // The outbound value is captured from the archived order before enrichment, and is used
        // only when it is non-null.
        val outbound = captureCompletionOutbound(archivedOrder)
        val orderToPersist = enrichCompletionWithDescendants(originalOrder, archivedOrder)
        // Waits for the local persist to finish; its effect is passed to the notification below.
        val effect = awaitLocalCompletionPersist(orderToPersist)

        mirrorCanonicalCompletionToApplication(
            orderId = originalOrder.orderId,
            tableNumber = originalOrder.tableNumber
        )

        markPartialCompletionInRepository(orderToPersist, originalOrder)

        if (outbound != null) {
            notifyPersistedPartialCompletion(outbound, effect)
        }
    }

    private fun finalizeGroupedUpdates() {
        // Visible orders are rebuilt first, then storage is updated, then the views are refreshed.
        updateVisibleOrders()
        application.updateStorage()
        safeUpdateViews()
    }
}
