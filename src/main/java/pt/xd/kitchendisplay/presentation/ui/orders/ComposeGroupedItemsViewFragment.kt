/*
 * Turns the received kitchen orders into one card per article group, with each card's complements
 * nested under their main item, and shows the cards in the GroupedItemsView composable.
 * updateVisibleOrders rebuilds everything in a fixed order: printer filter and non-empty content,
 * status check, user filter, time sort, grouping by GroupedItemsProjection, then card building.
 * The result goes to two LiveData fields that the composable observes. Cards get negative
 * synthetic ids, and completion code uses that to tell them apart from real orders. Completion
 * resolves the original order, runs a full or partial flow, and ends by committing the server
 * message batch, or rolling it back when nothing is left to complete.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.components.GroupedItemsView
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.GroupedItemsProjection
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Compose fragment for grouped items view (main items with nested complements).
 * Uses GroupedItemsView composable with LiveData binding.
 *
 * - Uses separate visibleOrdersLiveData (grouped order wrappers)
 * - Uses separate ordersIndexLiveData (original orders by ID)
 * - Extends SelectionDrivenViewFragment for shared selection/filter behavior
 */
class ComposeGroupedItemsViewFragment : SelectionDrivenViewFragment() {

    /**
     * Set in onCreateView, so onOrderClick, reset, restore and restoreSelectedItems throw if
     * called before the view has been created.
     */
    private lateinit var startActivity: StartActivity

    /**
     * Live data for visible orders (grouped wrappers).
     * Each grouped order is a wrapper containing complement items.
     */
    val visibleOrdersLiveData = MutableLiveData<List<MobileKitchenOrder>>()

    /**
     * Live data for orders by ID map.
     */
    val ordersIndexLiveData = MutableLiveData<Map<Int, MobileKitchenOrder>>()

    /**
     * This and the next two overrides read the preferences' current value on every access, so a
     * changed preference applies on the next rebuild without being cached here.
     */
    override val forceOrderByTime: Boolean
        get() = interfacePreferencesViewModel.preferences.value.forceOrderByTime

    override val orderSortAscending: Boolean
        get() = interfacePreferencesViewModel.preferences.value.orderSortAscending

    override val voidPriority: Boolean
        get() = interfacePreferencesViewModel.preferences.value.voidPriority

    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()
    /**
     * Stays null until onCreateView, and updateVisibleOrders clears and refills it in place;
     * createGroupedOrders asserts it is non-null.
     */
    private var visibleOrders: ArrayList<MobileKitchenOrder>? = null

    /**
     * Once the view exists, keyboard selection moves over grouped cards; before that it falls back
     * to the raw received orders.
     */
    override fun selectableOrders(): List<MobileKitchenOrder>? = visibleOrders ?: receivedOrders

    /**
     * Handles click on a grouped order.
     * Launches the order dialog; cancellation orders are ignored.
     */
    fun onOrderClick(order: MobileKitchenOrder) {
        // The click is dropped for cancellation orders, so no dialog opens for them.
        if (order.isCancellationOrder()) {
            return
        }

        // The lookup runs when the dialog asks for it. A negative id means a grouped card from
        // groupedCardId, so the card itself is returned. A positive id is matched against the
        // current receivedOrders, which gives null when no order matches.
        startActivity.launchOrderDialog(
            OrderDialogIntentFactory.create(
                context = requireContext(),
                order = order,
                layoutId = 1,
                currentViewType = 1,
                originalLookup = {
                    // Grouped cards carry a negative id and are returned as-is.
                    // Other orders are looked up in receivedOrders.
                    if (order.orderId < 0) order
                    else receivedOrders?.find { it.orderId == order.orderId }
                },
                allowedPrinters = application.getAllowedPrinters(),
            ),
        )
    }

    /**
     * Reports the event as handled even when onOrderClick ignored a cancellation order.
     */
    override fun onOpenSelectedOrder(order: MobileKitchenOrder): Boolean {
        onOrderClick(order)
        return true
    }

    override fun onShortPressActivation(order: MobileKitchenOrder): Boolean = onOpenSelectedOrder(order)

    /**
     * Handles long-click on a grouped order.
     * Both callbacks complete the order in full.
     */
    fun onOrderLongClick(order: MobileKitchenOrder) {
        // The same full completion is passed for both callbacks, so either long-click outcome
        // removes the whole card.
        handleKitchenOrderLongClick(
            order,
            { handleCompletedOrder(it, isFullCompletion = true) },
            { handleCompletedOrder(it, isFullCompletion = true) },
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        startActivity = requireActivity() as StartActivity
        // A fresh list is made on each view creation, so cards from an earlier view are not
        // carried over.
        visibleOrders = ArrayList()
        // Must be read before the composable is built, because the value is captured once and
        // passed to GroupedItemsView.
        numberOfColumns = resources.getInteger(R.integer.number_of_columns)

        // The base class's view is discarded; only the ComposeView created below is returned.
        super.onCreateView(inflater, container, savedInstanceState)

        val context = requireContext()

        val composeView =
            ComposeView(context).apply {
                // Ties disposal of the composition to the fragment's view lifecycle rather than to
                // the window, so a recreated view starts a new composition.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // Recomposes the grid when preferences change; sorting and filtering still
                    // read the current value only when updateVisibleOrders runs.
                    val interfacePrefs by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()

                    // The Unit key runs this once each time the content enters composition,
                    // turning off split-card mode in the shared selection manager for this view.
                    LaunchedEffect(Unit) {
                        OrderSelectionManager.setSplitCardsMode(false)
                    }

                    AppTheme {
                        GroupedItemsView(
                            visibleOrdersLiveData = visibleOrdersLiveData,
                            numberOfColumns = numberOfColumns,
                            onOrderClick = ::onOrderClick,
                            onOrderLongClick = ::onOrderLongClick,
                            modifier = Modifier.fillMaxSize(),
                            interfacePreferences = interfacePrefs,
                            ordersIndexLiveData = ordersIndexLiveData,
                        )
                    }
                }
            }

        return composeView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each stage feeds the next: for example, five received orders, one without content and one
     * with status 1, leave three orders to filter, sort and group into cards.
     */
    override fun updateVisibleOrders() {
        if (!canUpdateVisibleOrders()) return

        validateAndCleanFilters()
        // The list is cleared in place because createGroupedOrders only appends to it.
        visibleOrders?.clear()

        val allOrders = buildAllOrdersForGroupedView()
        val validOrders = filterValidOrders(allOrders)
        val filteredOrders = applyFilterToOrders(validOrders)
        val sortedOrders = sortOrdersForGrouping(filteredOrders)
        // Returns the main items keyed by article group, plus one flat list of complements that
        // createGroupedOrders spreads across the groups.
        val groupedContent = GroupedItemsProjection.groupPendingContent(sortedOrders)

        createGroupedOrders(groupedContent.articlesByGroup, groupedContent.complements)

        // Publish to the LiveData observed by GroupedItemsView
        visibleOrdersLiveData.value = visibleOrders?.toList() ?: emptyList()
        // Lets the composable resolve a card line back to its real order by id; if two orders
        // share an id, associateBy keeps the last one. Both values are set directly, which
        // LiveData allows only on the main thread.
        ordersIndexLiveData.value = receivedOrders?.associateBy { it.orderId } ?: emptyMap()
    }

    /**
     * Returns an empty list when receivedOrders is null, so the later stages still run and publish
     * empty data.
     */
    private fun buildAllOrdersForGroupedView(): MutableList<MobileKitchenOrder> =
        mutableListOf<MobileKitchenOrder>().apply {
            receivedOrders?.let { orders ->
                // Keep only orders with content, after the display printer filter.
                addAll(applyPrinterFilterForDisplay(orders).filter { !it.content.isNullOrEmpty() })
            }
        }

    override fun applyFilters() {
        updateVisibleOrders()
    }

    /**
     * Lists are fetched again from the application on every resume, so changes made while the
     * fragment was paused appear after the rebuild.
     */
    override fun onResume() {
        super.onResume()
        receivedOrders = application.getReceivedOrders()
        archivedOrders = application.getArchivedOrders()
        updateVisibleOrders()
    }

    /**
     * Order matters: the lists are emptied, the empty grid is published, storage is persisted, and
     * then the activity's other views are refreshed.
     */
    override fun reset() {
        archivedOrders?.clear()
        receivedOrders?.clear()
        visibleOrders?.clear()
        updateVisibleOrders()
        application.updateStorage()
        startActivity.updateViews()
    }

    /**
     * The position indexes the grouped cards; an out-of-range position does nothing, thanks to
     * getOrNull.
     */
    override fun remove(position: Int) {
        visibleOrders?.getOrNull(position)?.let { handleCompletedOrder(it, isFullCompletion = true) }
    }

    override fun add(kitchenOrder: MobileKitchenOrder) {
        super.add(kitchenOrder)
        updateVisibleOrders()
    }

    /**
     * Unlike the position overload, this asks for partial completion;
     * calculateActualIsFullCompletion may still change that.
     */
    override fun remove(order: MobileKitchenOrder) {
        handleCompletedOrder(order, isFullCompletion = false)
    }

    override fun restore(order: MobileKitchenOrder) {
        super.restore(order)
        updateVisibleOrders()
        startActivity.updateViews()
    }

    override fun restoreSelectedItems(
        order: MobileKitchenOrder,
        selectedItems: List<MobileKitchenOrderContent>,
        isFullRestore: Boolean,
    ): Boolean {
        // The grid, storage and activity are refreshed only when the base class reports that
        // something was restored.
        val restored = super.restoreSelectedItems(order, selectedItems, isFullRestore)
        if (restored) {
            updateVisibleOrders()
            application.updateStorage()
            startActivity.updateViews()
        }
        return restored
    }

    /**
     * The requested flag is only a hint: inside the completion flow it is recomputed against the
     * resolved original order, and the UI is refreshed through persistAndRefreshUi, which rebuilds
     * the grid.
     */
    override fun handleCompletedOrder(
        order: MobileKitchenOrder,
        isFullCompletion: Boolean,
    ) {
        launchCompletionFlow(
            order = order,
            errorLogRes = R.string.log_failed_handle_completed_order_grouped_view,
            onRefreshUi = { persistAndRefreshUi { updateVisibleOrders() } },
        ) {
            val originalOrder = resolveOriginalOrderForCompletion(order)
            val actualIsFullCompletion = calculateActualIsFullCompletion(isFullCompletion, originalOrder, order)

            if (actualIsFullCompletion) {
                processFullCompletion(order, originalOrder)
            } else {
                processPartialCompletion(order, originalOrder)
            }
        }
    }

    /**
     * Process full completion of grouped order.
     *
     * Without an original order, the positive-quantity lines are persisted per parent order
     * (or the batch is rolled back when there are none). Otherwise a copy of the original order
     * is persisted, its items are removed and the server is notified.
     */
    private suspend fun processFullCompletion(
        order: MobileKitchenOrder,
        originalOrder: MobileKitchenOrder?,
    ) {
        // Without a resolved original, only lines with a positive quantity are completed; if none
        // are left, the pending server batch is rolled back and nothing is persisted.
        if (originalOrder == null) {
            val validContents = (order.content?.toList() ?: emptyList()).filter { it.quantity > 0 }
            if (validContents.isEmpty()) {
                batchMessagesToServerRollback()
                return
            }
            processGroupedContentsNotifyAndPersist(validContents)
            batchMessagesToServerCommit()
            return
        }

        // Content is cloned line by line so that the persisted snapshot and its guid set still
        // describe the items after they are removed from originalOrder.
        val storedOrderForDatabaseUpdate = originalOrder.clone()
        storedOrderForDatabaseUpdate.content =
            ArrayList(storedOrderForDatabaseUpdate.content?.map { it.clone() } ?: emptyList())
        setPrintingConfiguration(originalOrder)

        // Recomputed with a requested value of true, so a selection that covers only part of the
        // original still takes the partial branch.
        val actualIsFullCompletion = calculateActualIsFullCompletion(true, originalOrder, order)

        if (!actualIsFullCompletion) {
            // Captured before the local persist and removal, so the outbound data reflects the
            // selection as it was.
            val partialOutbound =
                capturePartialSelectionOutbound(
                    originalOrder = originalOrder,
                    selectedOrder = order,
                )
            val execution = awaitLocalCompletionPersist(storedOrderForDatabaseUpdate)
            // Removes exactly the lines in the snapshot, identified by guid, and marks them
            // completed.
            awaitRemoveSpecificOrderByGuids(
                order = originalOrder,
                guids = storedOrderForDatabaseUpdate.content?.extractGuids() ?: emptySet(),
                markAsCompleted = true,
            )
            partialOutbound?.let {
                notifyPersistedPartialCompletion(
                    capturedSelection = it,
                    effect = execution,
                )
            }
        } else {
            // The full outbound is captured before any mutation, and it is sent only if the local
            // persist reports a non-empty effect.
            val fullOutbound = captureCompletionOutbound(originalOrder)
            val execution = awaitLocalCompletionPersist(storedOrderForDatabaseUpdate)
            awaitRemoveSpecificOrderByGuids(
                order = originalOrder,
                guids = storedOrderForDatabaseUpdate.content?.extractGuids() ?: emptySet(),
                markAsCompleted = true,
            )
            if (!execution.isEmpty()) {
                notifyOrderCompletedToServer(outboundForConsumedEffect(fullOutbound, execution))
            }
        }

        // Both branches mirror the completion into the application by the original's id and table,
        // and then commit the batch.
        mirrorCanonicalCompletionToApplication(originalOrder.orderId, originalOrder.tableNumber)
        batchMessagesToServerCommit()
    }

    /**
     * Process partial completion for grouped order.
     *
     * Groups negative-quantity items by parentOrder and sends the anulation notifications
     * for each group, then persists the partial completion.
     */
    private suspend fun processPartialCompletion(
        order: MobileKitchenOrder,
        originalOrder: MobileKitchenOrder?,
    ) {
        // Only negative-quantity lines count here. A line with parentOrder 0 is grouped under the
        // selected order's own id, so a line in order 42 with parentOrder 0 lands in group 42.
        val validItems = order.content?.filter { it.quantity < 0 } ?: emptyList()
        val validItemsByParent = validItems.groupBy { it.parentOrder.takeIf { p -> p != 0 } ?: order.orderId }

        validItemsByParent.forEach { (parentOrderId, contentsForParent) ->
            val targetOriginalOrder = findOriginalOrderInReceived(parentOrderId) ?: return@forEach
            contentsForParent.forEach { content ->
                concludeDirectModeAnulationNotification(targetOriginalOrder, content)
            }
        }

        originalOrder?.let { setPrintingConfiguration(it) }

        // The removal is widened with descendant lines, taken from the original order when one was
        // resolved and otherwise looked up in the received orders.
        val fullOrderToRemove =
            if (originalOrder != null) {
                enrichCompletionWithDescendants(originalOrder, order)
            } else {
                enrichCompletionWithDescendantsFromReceived(order)
            }
        val partialOutbound =
            originalOrder?.let {
                capturePartialSelectionOutbound(
                    originalOrder = it,
                    selectedOrder = order,
                )
            }
        // Persisting comes before mirroring and the repository update; the partial notification is
        // sent last, using the persist effect.
        val execution = awaitLocalCompletionPersist(fullOrderToRemove)
        mirrorCanonicalCompletionToApplication(order.orderId, order.tableNumber)
        markPartialCompletionInRepository(fullOrderToRemove, originalOrder)

        partialOutbound?.let {
            notifyPersistedPartialCompletion(
                capturedSelection = it,
                effect = execution,
            )
        }
        batchMessagesToServerCommit()
    }

    private suspend fun processGroupedContentsNotifyAndPersist(validContents: List<MobileKitchenOrderContent>) {
        // Contents are keyed by their parentOrder, and 0 stands for no parent.
        val grouped = validContents.groupBy { it.parentOrder.takeIf { p -> p != 0 } ?: 0 }

        grouped.forEach { (parentOrderId, contentsForParent) ->
            val resolvedParentOrderId =
                if (parentOrderId == 0) {
                    // Contents whose parent cannot be resolved to a non-zero id or to a received
                    // order are skipped.
                    contentsForParent.firstOrNull()?.parentOrder?.takeIf { it != 0 }
                } else {
                    parentOrderId
                } ?: return@forEach
            val targetOriginalOrder = findOriginalOrderInReceived(resolvedParentOrderId) ?: return@forEach
            // The printing configuration is set per parent order, just before that order's
            // completion is persisted.
            setPrintingConfiguration(targetOriginalOrder)

            val groupedOrder = targetOriginalOrder.clone()
            val validContentsForOrder =
                contentsForParent.mapNotNull { content ->
                    val original = findMatchingContent(targetOriginalOrder, content) ?: return@mapNotNull null
                    // The selected quantity wins when positive, otherwise the original quantity is
                    // used: selected 2 of an original 5 completes a clone with quantity 2.
                    val completionQty = if (content.quantity > 0) content.quantity else original.quantity
                    if (completionQty > 0) original.clone().apply { quantity = completionQty } else null
                }

            groupedOrder.content = ArrayList(validContentsForOrder)
            // A parent whose lines all failed to match an original content is skipped before
            // anything is persisted.
            if (groupedOrder.content.isNullOrEmpty()) return@forEach

            // Each parent order is persisted, mirrored and notified on its own, once per
            // iteration.
            val fullOrderToRemove = enrichCompletionWithDescendants(targetOriginalOrder, groupedOrder)
            val partialOutbound =
                capturePartialSelectionOutbound(
                    originalOrder = targetOriginalOrder,
                    selectedOrder = fullOrderToRemove,
                )

            val effect = awaitLocalCompletionPersist(fullOrderToRemove)
            mirrorCanonicalCompletionToApplication(targetOriginalOrder.orderId, targetOriginalOrder.tableNumber)

            partialOutbound?.let {
                notifyPersistedPartialCompletion(
                    capturedSelection = it,
                    effect = effect,
                )
            }
        }
    }

    /**
     * The base helper mutates the received orders and rebuilds the grid through the callback;
     * afterwards the base remove is also called with the same arguments.
     */
    override fun remove(
        parentId: Int,
        childGuid: String,
        quantity: Double,
        fromServer: Boolean,
    ) {
        // Mutation happens in the base class; the grouped view is refreshed afterwards.
        removeContentByGuidFromReceivedOrders(parentId, childGuid, quantity, fromServer) {
            updateVisibleOrders()
        }
        super.remove(parentId, childGuid, quantity, fromServer)
    }

    // ========== Grouping Algorithm ==========

    private fun sortOrdersForGrouping(orders: List<MobileKitchenOrder>): List<MobileKitchenOrder> =
        orders.sortedWith(orderTimeComparator())

    /**
     * Drops orders with no content and orders whose status is 1.
     */
    private fun filterValidOrders(orders: List<MobileKitchenOrder>): List<MobileKitchenOrder> {
        return orders.filter { order ->
            !order.content.isNullOrEmpty() && order.status != 1
        }
    }

    private fun createGroupedOrders(
        groupedMainItems: Map<GroupedItemsProjection.ArticleGroup, List<MobileKitchenOrderContent>>,
        allComplementItems: List<MobileKitchenOrderContent>,
    ) {
        // Cards are appended in the iteration order of the map returned by groupPendingContent.
        groupedMainItems.forEach { (group, mainItems) ->
            val groupedOrder = createGroupedOrder(group, mainItems, allComplementItems)
            visibleOrders!!.add(groupedOrder)
        }
    }

    private fun createGroupedOrder(
        group: GroupedItemsProjection.ArticleGroup,
        mainItems: List<MobileKitchenOrderContent>,
        allComplementItems: List<MobileKitchenOrderContent>,
    ): MobileKitchenOrder {
        // The synthetic order carries only an id and content; every other field keeps its default
        // value.
        val groupedOrder = MobileKitchenOrder()
        groupedOrder.orderId = groupedCardId(group)
        groupedOrder.content = ArrayList()

        val sortedItems = sortItemsByParentStatus(mainItems)
        val parentOrders = collectParentOrders(sortedItems)
        val complementsByItemId = mapComplementsToItems(sortedItems, allComplementItems, parentOrders)
        populateGroupedContent(groupedOrder, sortedItems, complementsByItemId)

        return groupedOrder
    }

    /**
     * The result is always at most -1. A hashCode of -7 gives -7, while 0 and Int.MIN_VALUE both
     * give -1, because abs(Int.MIN_VALUE) stays negative and is then raised to 1. Groups with
     * equal hash codes share an id.
     */
    private fun groupedCardId(group: GroupedItemsProjection.ArticleGroup): Int =
        -(kotlin.math.abs(group.hashCode())).coerceAtLeast(1)

    /**
     * Lines with parentId 0 come first, then lines sorted by id: ids 9 (parent 0), 3 (parent 5)
     * and 4 (parent 0) become 4, 9, 3.
     */
    private fun sortItemsByParentStatus(items: List<MobileKitchenOrderContent>): List<MobileKitchenOrderContent> =
        items.sortedWith(compareBy({ if (it.parentId == 0) 0 else 1 }, { it.id }))

    /**
     * Collects both the id of the received order containing each item and the item's own non-zero
     * parentOrder; complement matching uses these ids.
     */
    private fun collectParentOrders(sortedItems: List<MobileKitchenOrderContent>): Set<Int> {
        val parentOrders = mutableSetOf<Int>()
        sortedItems.forEach { item ->
            findOriginalOrderForItem(item)?.let { parentOrders.add(it.orderId) }
            if (item.parentOrder != 0) {
                parentOrders.add(item.parentOrder)
            }
        }
        return parentOrders
    }

    private fun mapComplementsToItems(
        sortedItems: List<MobileKitchenOrderContent>,
        allComplementItems: List<MobileKitchenOrderContent>,
        parentOrders: Set<Int>,
    ): Map<Int, List<MobileKitchenOrderContent>> {
        val complementsByItemId = mutableMapOf<Int, MutableList<MobileKitchenOrderContent>>()
        // A new set is made for each card, so a complement can be attached to at most one item
        // within a card but may appear on several cards.
        val processedKeys = mutableSetOf<String>()

        sortedItems.forEach { item ->
            val complements = findComplementsForItem(item, allComplementItems, parentOrders, processedKeys)
            if (complements.isNotEmpty()) {
                complementsByItemId[item.id] = complements.toMutableList()
            }
        }

        return complementsByItemId
    }

    private fun findComplementsForItem(
        item: MobileKitchenOrderContent,
        allComplementItems: List<MobileKitchenOrderContent>,
        parentOrders: Set<Int>,
        processedKeys: MutableSet<String>,
    ): List<MobileKitchenOrderContent> {
        // Looked up once per item rather than once per complement.
        val originalOrder = findOriginalOrderForItem(item)
        return allComplementItems
            .filter { isValidComplementForItem(it, item, originalOrder, parentOrders, processedKeys) }
            .sortedBy { it.id }
    }

    private fun isValidComplementForItem(
        complement: MobileKitchenOrderContent,
        item: MobileKitchenOrderContent,
        originalOrder: MobileKitchenOrder?,
        parentOrders: Set<Int>,
        processedKeys: MutableSet<String>,
    ): Boolean {
        // Falls back to a composite key when guid is null, such as "12_7_42" for id 12, parentId 7
        // and parentOrder 42.
        val complementKey = complement.guid ?: "${complement.id}_${complement.parentId}_${complement.parentOrder}"
        if (processedKeys.contains(complementKey)) {
            return false
        }

        // Only direct children match, and a key is recorded only on a match, so a rejected
        // complement can still attach to a later item.
        if (complement.parentId == item.id) {
            val isParentOrderMatch = isParentOrderMatch(complement, item, originalOrder, parentOrders)
            if (isParentOrderMatch) {
                processedKeys.add(complementKey)
                return true
            }
        }

        return false
    }

    /**
     * Any one condition is enough; an empty parentOrders set or a complement with parentOrder 0 is
     * accepted for any item whose id matches.
     */
    private fun isParentOrderMatch(
        complement: MobileKitchenOrderContent,
        item: MobileKitchenOrderContent,
        originalOrder: MobileKitchenOrder?,
        parentOrders: Set<Int>,
    ): Boolean =
        complement.parentOrder == 0 ||
            parentOrders.isEmpty() ||
            parentOrders.contains(complement.parentOrder) ||
            (originalOrder != null && complement.parentOrder == originalOrder.orderId) ||
            (item.parentOrder != 0 && complement.parentOrder == item.parentOrder)

    /**
     * Each main item is followed directly by its complements, so the card's content reads as
     * parent then children.
     */
    private fun populateGroupedContent(
        groupedOrder: MobileKitchenOrder,
        sortedItems: List<MobileKitchenOrderContent>,
        complementsByItemId: Map<Int, List<MobileKitchenOrderContent>>,
    ) {
        sortedItems.forEach { item ->
            addItemToGroupedContent(groupedOrder, item)
            addComplementsToGroupedContent(groupedOrder, item.id, complementsByItemId)
        }
    }

    private fun addItemToGroupedContent(
        groupedOrder: MobileKitchenOrder,
        item: MobileKitchenOrderContent,
    ) {
        // Matches on content id alone, so when ids repeat across orders, the first received order
        // found wins.
        val originalOrder = findOriginalOrderForItem(item)
        val clonedItem = item.clone()
        // Only the clone's parentOrder is changed, to the id of the order that contains the item.
        originalOrder?.let { clonedItem.parentOrder = it.orderId }
        groupedOrder.content!!.add(clonedItem)
    }

    private fun addComplementsToGroupedContent(
        groupedOrder: MobileKitchenOrder,
        itemId: Int,
        complementsByItemId: Map<Int, List<MobileKitchenOrderContent>>,
    ) {
        // Complements are cloned as they are, so their parentOrder is not rewritten like the main
        // items'.
        complementsByItemId[itemId]?.forEach { complement ->
            groupedOrder.content!!.add(complement.clone())
        }
    }

    /**
     * A linear scan over every order's content, run several times per item while cards are built.
     */
    private fun findOriginalOrderForItem(item: MobileKitchenOrderContent): MobileKitchenOrder? {
        return receivedOrders?.firstOrNull { order ->
            order.content?.any { it.id == item.id } == true
        }
    }

    private fun isComplementForItem(
        complement: MobileKitchenOrderContent,
        firstItem: MobileKitchenOrderContent,
    ): Boolean {
        return complement.parentId == firstItem.id &&
            complement.parentOrder == firstItem.parentOrder
    }
}
