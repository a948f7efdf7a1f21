package pt.xd.kitchendisplay.presentation.ui.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isShownAsCompleted
import pt.xd.kitchendisplay.entities.productionStep
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.components.StandardOrderCallbacks
import pt.xd.kitchendisplay.presentation.ui.components.StandardOrderContent
import pt.xd.kitchendisplay.presentation.ui.components.StandardTransferConfig
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderMerge
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderResolution
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.presentation.utils.rememberConfirmTransferCallback
import pt.xd.kitchendisplay.presentation.utils.rememberConfirmedTransferKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectAnulatedItemKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectAnulationBadgeKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectTransferBadgeKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectTransferredItemKeys
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Compose fragment for the standard view (view 0), the first view and the fallback for any
 * unknown one.
 *
 * - One card per order; the fragments of an order are drawn as one card, and with "group orders
 *   by table" so are the orders of one table
 * - A tap opens the order dialog; a long press completes the order or, with step behaviour on,
 *   moves it to the next production step
 * - Completed orders follow the active ones while "show completed" is on
 */
class ComposeDefaultViewFragment : StepBasedViewFragment() {

    private lateinit var startActivity: StartActivity
    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()

    /** Cards drawn by the last refresh, each with the physical orders it stands for. */
    private var mergedCards: List<StandardViewOrderMerge.MergedCard> = emptyList()

    /**
     * These read the current preferences on every access, so a change takes effect at the next
     * sort.
     */
    override val forceOrderByTime: Boolean
        get() = interfacePreferencesViewModel.preferences.value.forceOrderByTime

    override val orderSortAscending: Boolean
        get() = interfacePreferencesViewModel.preferences.value.orderSortAscending

    override val voidPriority: Boolean
        get() = interfacePreferencesViewModel.preferences.value.voidPriority

    private val interfacePrefs: InterfacePreferences
        get() = interfacePreferencesViewModel.preferences.value

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        startActivity = requireActivity() as StartActivity
        // The base view is not returned; this fragment returns its own ComposeView.
        super.onCreateView(inflater, container, savedInstanceState)
        visibleOrders = ArrayList()
        ensureArchivedOrdersInitialized()
        numberOfColumns = resources.getInteger(R.integer.number_of_columns)
        loadProductionSteps()

        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val interfacePreferences by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()
                val orders by visibleOrdersLiveData.observeAsState(emptyList())
                val headerBodySplitEnabled = KeyboardConfigManager.headerBodySplitFlow.collectAsState()
                val struckState by StrikethroughManager.state.collectAsState()

                LaunchedEffect(headerBodySplitEnabled.value) {
                    applySplitCardsMode(headerBodySplitEnabled)
                }

                AppTheme {
                    val struckItemsResolver = remember(struckState) {
                        StruckItemsResolver(StrikethroughManager.allStruckItemKeys())
                    }
                    StandardOrderContent(
                        orders = orders,
                        numberOfColumns = numberOfColumns,
                        callbacks = StandardOrderCallbacks(
                            onClick = ::onOrderClick,
                            onLongClick = ::onOrderLongClick,
                            // With step behaviour the header moves the whole order on.
                            onHeaderClick = if (interfacePreferences.standardViewStepBehavior) ::onStepAdvanceFromDialog else null,
                            struckItemsResolver = struckItemsResolver,
                            newItemsResolver = ::isTableAddition,
                            onConfirmCancellation = { handleCompletedOrder(it, isFullCompletion = true) },
                        ),
                        interfacePrefs = interfacePreferences,
                        modifier = Modifier.fillMaxSize(),
                        transferConfig = StandardTransferConfig(
                            confirmedKeys = rememberConfirmedTransferKeys(),
                            onConfirmClick = rememberConfirmTransferCallback(),
                            directAnulationBadgeKeys = rememberDirectAnulationBadgeKeys(),
                            directTransferBadgeKeys = rememberDirectTransferBadgeKeys(),
                            directAnulatedItemKeys = rememberDirectAnulatedItemKeys(),
                            directTransferredItemKeys = rememberDirectTransferredItemKeys(),
                        ),
                    )
                }
            }
        }
    }

    // Asked for every key, also right after a view switch, before this fragment is attached and
    // its view model can be had.
    override fun isKeyboardStepGestureHost(): Boolean = isAdded && interfacePrefs.standardViewStepBehavior

    override fun onOpenSelectedOrder(order: MobileKitchenOrder): Boolean {
        onOrderClick(order)
        return true
    }

    override fun onShortPressActivation(order: MobileKitchenOrder): Boolean = onOpenSelectedOrder(order)

    override fun onAdvanceSelectedOrder(order: MobileKitchenOrder): Boolean {
        if (!interfacePrefs.standardViewStepBehavior) return false
        onStepAdvanceFromDialog(order)
        return true
    }

    override fun onGoBackSelectedOrder(order: MobileKitchenOrder): Boolean {
        if (!interfacePrefs.standardViewStepBehavior) return false
        onStepBackFromDialog(order)
        return true
    }

    override fun onShortPressStepBack(order: MobileKitchenOrder): Boolean = onGoBackSelectedOrder(order)

    /**
     * Opens the order dialog; completed cards open in completed mode and cancellation cards open
     * nothing.
     */
    private fun onOrderClick(order: MobileKitchenOrder) {
        if (order.isCancellationOrder()) return
        val fragments = fragmentsFor(order)
        startActivity.launchOrderDialog(
            OrderDialogIntentFactory.create(
                context = requireContext(),
                order = order,
                layoutId = 0,
                currentViewType = 0,
                mode = if (order.isShownAsCompleted()) 1 else null,
                allowStepControls = interfacePrefs.standardViewStepBehavior,
                originalLookup = {
                    if (fragments.size > 1) StandardViewOrderMerge.unionForDialog(fragments) else fragments.firstOrNull()
                },
                allowedPrinters = application.getAllowedPrinters(),
                newItemKeys = mergedCardFor(order)?.newItemKeys.orEmpty(),
            ),
        )
    }

    /**
     * Completes the order, or moves it a step on with step behaviour; a completed card is
     * reopened instead.
     */
    private fun onOrderLongClick(order: MobileKitchenOrder) {
        if (order.isShownAsCompleted()) {
            restore(order)
            return
        }
        handleKitchenOrderLongClick(
            order = order,
            onConfirmedTransfer = ::completeOrAdvance,
            onRegularOrder = ::completeOrAdvance,
        )
    }

    private fun completeOrAdvance(order: MobileKitchenOrder) {
        if (interfacePrefs.standardViewStepBehavior) {
            onStepAdvanceFromDialog(order)
        } else {
            handleCompletedOrder(order, isFullCompletion = true)
        }
    }

    private fun isTableAddition(card: MobileKitchenOrder, content: MobileKitchenOrderContent): Boolean {
        val newItemKeys = mergedCardFor(card)?.newItemKeys.orEmpty()
        return newItemKeys.isNotEmpty() && StandardViewOrderMerge.isTableAdditionLine(content, newItemKeys)
    }

    override fun updateVisibleOrders() {
        if (!canUpdateVisibleOrders()) return

        validateAndCleanFilters()
        val prefs = interfacePrefs
        val activeOrders = applyFilterToOrders(
            applyPrinterFilterForDisplay(receivedOrders.orEmpty())
                .filter { !it.content.isNullOrEmpty() && it.status != 1 }
        )
        val cards = when {
            // Transfers keep their own cards; every other order of a table shares one.
            prefs.groupOrdersByTable -> activeOrders
                .groupBy { if (it.status == 2) "${it.orderId}_${it.tableNumber}_${it.sourceTable}" else "table_${it.tableNumber}" }
                .values
                .flatMap { StandardViewOrderMerge.mergeOrdersByTableForStandardView(it) }
            prefs.standardViewStepBehavior -> StandardViewOrderMerge.mergeWithStepBehaviorWithProvenance(activeOrders)
            else -> activeOrders
                .groupBy { "${it.orderId}_${it.tableNumber}_${it.sourceTable}" }
                .values
                .flatMap { StandardViewOrderMerge.mergeWithoutStepBehaviorWithProvenance(it, currentSteps()) }
        }
        if (prefs.shouldGroup) {
            cards.forEach { merged ->
                merged.card.content?.let { StandardViewOrderMerge.groupSimilarPreservingTableAdditions(it, merged.newItemKeys) }
            }
        }
        mergedCards = cards

        visibleOrders?.clear()
        visibleOrders?.addAll(cards.map { it.card }.sortedWith(orderTimeComparator()))
        if (getStartActivity()?.isShowCompletedOrders() ?: shouldShowCompletedOrders()) {
            visibleOrders?.addAll(
                applyPrinterFilterForDisplay(archivedOrders.orEmpty())
                    .filter { it.status == 1 && !it.content.isNullOrEmpty() }
                    .sortedWith(completedOrderComparator())
            )
        }
        visibleOrdersLiveData.value = visibleOrders?.toList().orEmpty()
    }

    override fun applyFilters() {
        updateVisibleOrders()
    }

    private fun currentSteps(): List<ProductionStep> = productionStepsLiveData.value ?: ProductionStep.allSteps

    private fun mergedCardFor(card: MobileKitchenOrder): StandardViewOrderMerge.MergedCard? =
        mergedCards.firstOrNull { it.card === card }

    /**
     * Physical orders a drawn card stands for. A card drawn before the last refresh is matched by
     * its content; failing that, its received original is used.
     */
    private fun fragmentsFor(card: MobileKitchenOrder): List<MobileKitchenOrder> =
        mergedCardFor(card)?.sources
            ?: StandardViewOrderMerge.fragmentsRepresentedBy(card, mergedCards).ifEmpty {
                listOfNotNull(resolveOriginalOrderForCompletion(card))
            }

    /** The lines of [order] grouped by the physical orders that carry them. */
    private fun selectedLinesByPhysicalOrder(order: MobileKitchenOrder): Map<MobileKitchenOrder, List<MobileKitchenOrderContent>> {
        val selectedLines = order.content.orEmpty()
        val owners = fragmentsFor(order)
            .map { it.orderId to it.tableNumber }
            .ifEmpty { listOf(order.orderId to order.tableNumber) }
            .distinct()
        val byOwner = LinkedHashMap<MobileKitchenOrder, MutableList<MobileKitchenOrderContent>>()
        owners.forEach { (orderId, tableNumber) ->
            StandardViewOrderResolution.groupSelectedLinesByPhysicalOrder(
                receivedOrders = receivedOrders,
                orderId = orderId,
                tableNumber = tableNumber,
                selectedLines = selectedLines,
                selectedStageId = order.kdProductionStageId,
            ).forEach { (physical, lines) -> byOwner.getOrPut(physical) { mutableListOf() }.addAll(lines) }
        }
        return byOwner
    }

    /**
     * Completes the order's lines on the physical orders carrying them; a full completion takes
     * every line of every order the card stands for.
     */
    override fun handleCompletedOrder(order: MobileKitchenOrder, isFullCompletion: Boolean) {
        launchCompletionFlow(
            order = order,
            errorLogRes = R.string.log_failed_handle_completed_order_default_view,
            onRefreshUi = { persistAndRefreshUi { updateVisibleOrders() } },
        ) {
            val fragments = fragmentsFor(order)
            val selections = if (isFullCompletion) {
                fragments.associateWith { it.content.orEmpty().toList() }
            } else {
                selectedLinesByPhysicalOrder(order)
            }
            selections.forEach { (physicalOrder, lines) ->
                completeLinesOnPhysicalOrder(physicalOrder, lines, fragments)
            }
        }
    }

    private suspend fun completeLinesOnPhysicalOrder(
        physicalOrder: MobileKitchenOrder,
        lines: List<MobileKitchenOrderContent>,
        ordersForActiveGuidUnion: List<MobileKitchenOrder>? = null,
    ) {
        if (lines.isEmpty()) return
        val selectedOrder = physicalOrder.clone().apply { content = ArrayList(lines.map { it.clone() }) }
        val coversWholeOrder = StandardViewOrderResolution.selectionCoversWholeOrder(lines, physicalOrder.content.orEmpty())
        executeCompletionFlow(
            physicalOrder,
            selectedOrder,
            coversWholeOrder,
            { original, selected -> completePartialOrder(original, selected) },
            ordersForActiveGuidUnion,
        )
        if (coversWholeOrder) {
            StrikethroughManager.clearOrder(physicalOrder)
        }
    }

    /** Moves the order's lines one production step on, completing them at the last step. */
    fun onStepAdvanceFromDialog(order: MobileKitchenOrder) {
        if (order.isCancellationOrder()) return
        launchStepChange(order) {
            val steps = currentSteps()
            selectedLinesByPhysicalOrder(order).forEach { (physicalOrder, lines) ->
                advancePartialStepOnPhysicalOrder(physicalOrder, ArrayList(lines), steps)
            }
        }
    }

    /** Moves the order's lines back one production step. */
    fun onStepBackFromDialog(order: MobileKitchenOrder) {
        if (order.isCancellationOrder()) return
        launchStepChange(order) {
            val steps = currentSteps()
            selectedLinesByPhysicalOrder(order).forEach { (physicalOrder, lines) ->
                goBackPartialStepOnPhysicalOrder(physicalOrder, ArrayList(lines), steps)
            }
        }
    }

    /**
     * Handles lines selected for a step advance in the dialog. With strikethrough on complete,
     * whole lines are struck on the card, and the order moves on once all its lines are struck;
     * lines taken in part are moved on at once. Otherwise the lines move on directly.
     */
    fun strikeAndAdvanceStage(order: MobileKitchenOrder) {
        if (order.isCancellationOrder()) return
        if (!interfacePrefs.strikethroughOnComplete) {
            onStepAdvanceFromDialog(order)
            return
        }
        launchStepChange(order) {
            val steps = currentSteps()
            selectedLinesByPhysicalOrder(order).forEach { (physicalOrder, lines) ->
                val (consumed, struck) = lines.partition { line ->
                    val matching = findMatchingContent(physicalOrder, line)
                    matching == null || PartialStrikeCompletionRules.shouldConsumeInsteadOfStrike(physicalOrder, matching, line.quantity)
                }
                if (consumed.isNotEmpty()) {
                    advancePartialStepOnPhysicalOrder(physicalOrder, ArrayList(consumed), steps)
                }
                if (struck.isNotEmpty()) {
                    StrikethroughManager.markItems(physicalOrder, struck.mapNotNull { findMatchingContent(physicalOrder, it) })
                    val remaining = physicalOrder.content.orEmpty()
                    if (remaining.isNotEmpty() && remaining.all { StrikethroughManager.isStruck(physicalOrder, it) }) {
                        StrikethroughManager.clearOrder(physicalOrder)
                        advancePartialStepOnPhysicalOrder(physicalOrder, ArrayList(remaining), steps)
                    }
                }
            }
        }
    }

    private fun launchStepChange(order: MobileKitchenOrder, change: suspend () -> Unit) {
        launchCompletionFlow(
            order = order,
            errorLogRes = R.string.log_failed_handle_completed_order_default_view,
            onRefreshUi = { persistAndRefreshUi { updateVisibleOrders() } },
        ) {
            change()
            batchMessagesToServerCommit()
        }
    }

    /**
     * Moves [selectedLines] of [physicalOrder] to the next step of [completedSteps]; at the last
     * work step they are completed instead.
     */
    internal suspend fun advancePartialStepOnPhysicalOrder(
        physicalOrder: MobileKitchenOrder,
        selectedLines: ArrayList<MobileKitchenOrderContent>,
        completedSteps: List<ProductionStep>,
    ) {
        if (selectedLines.isEmpty()) return
        val currentStepId = currentStepIdOf(physicalOrder)
        val currentStepIndex = completedSteps.indexOfFirst { it.id == currentStepId }
        if (shouldCompleteAtCurrentStep(completedSteps, currentStepIndex)) {
            completeLinesOnPhysicalOrder(physicalOrder, selectedLines)
            return
        }
        moveSelectedContentToTargetStep(
            physicalOrder,
            selectedLines,
            completedSteps,
            currentStepId,
            resolveNextProductionStep(completedSteps, currentStepIndex),
        )
    }

    /** Moves [selectedLines] of [physicalOrder] back to the previous step of [completedSteps]. */
    internal fun goBackPartialStepOnPhysicalOrder(
        physicalOrder: MobileKitchenOrder,
        selectedLines: ArrayList<MobileKitchenOrderContent>,
        completedSteps: List<ProductionStep>,
    ) {
        if (selectedLines.isEmpty()) return
        val currentStepId = currentStepIdOf(physicalOrder)
        val currentStepIndex = completedSteps.indexOfFirst { it.id == currentStepId }
        // The first step, or a step not configured, has no previous step; step 3 is never a target.
        if (currentStepIndex <= 0) return
        val previousStep = completedSteps[currentStepIndex - 1]
        if (previousStep.id == 3) return
        moveSelectedContentToTargetStep(physicalOrder, selectedLines, completedSteps, currentStepId, previousStep)
    }

    /**
     * A stage id of 0 means unset, so the legacy production step is used; an order with neither
     * stands at the canonical initial stage, as in the step views.
     */
    private fun currentStepIdOf(order: MobileKitchenOrder): Int =
        order.kdProductionStageId.takeIf { it != 0 } ?: order.productionStep?.takeIf { it != 0 } ?: canonicalInitialStageId
}
