package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import pt.xd.kitchendisplay.presentation.utils.OrderLayoutConstants
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.ProductionAreaEmployee

@Composable
fun ComposeOrderDialog(
    order: MobileKitchenOrder?,
    orderList: List<MobileKitchenOrder>? = null,
    trackerType: TrackerType = TrackerType.FIRST,
    employees: List<ProductionAreaEmployee> = emptyList(),
    orderDetailsViewModel: OrderDetailsViewModel,
    ordersViewModel: OrdersViewModel,
    onDismiss: () -> Unit,
    applyReviewProcess: Boolean = false,
    paymentNomenclature: String,
    payLabel: String,
    payAllLabel: String,
    @OrderStatusLayout layoutSelected: Int = -1,
    layoutVersion: Int = OrderLayoutConstants.LAYOUT_V2,
    onOrderChanged: ((MobileKitchenOrder?) -> Unit)? = null
) {
    // Determine if we have a single order or a list
    val singleOrder = order
    val largeOrderList = orderList
    val layoutStatus = layoutSelected

    // Use the shared ViewModel from the parent
    val viewModel = orderDetailsViewModel
    // Hoist listener so it's not recreated on recomposition (only use when orderList has more than one item)
    val localCoreAppListener = largeOrderList?.takeIf { it.size > 1 }?.let { rememberCoreAppListener() }
    // Track initialized order to prevent unnecessary re-initializations
    var lastInitializedOrder by remember { mutableStateOf<MobileKitchenOrder?>(null) }

    LaunchedEffect(singleOrder, largeOrderList) {
        // Only reset state if the order has actually changed
        if (singleOrder != lastInitializedOrder) {
            // Recorded before reset and initialize, so a restart of this effect with the same
            // order skips both.
            lastInitializedOrder = singleOrder
            viewModel.reset()

            // When called with a single order (not from a list), pass null as trackerType
            val trackerTypeToUse = if (largeOrderList != null && largeOrderList.size > 1) trackerType else null

            if (singleOrder != null) {
                viewModel.initialize(singleOrder, trackerTypeToUse, localCoreAppListener)
            } else {
                viewModel.initialize(null, null, localCoreAppListener)
            }
        }
    }

    // Observe ViewModel state
    val currentIndex by viewModel.currentIndex.collectAsState()
    val canGoPrevious by viewModel.canGoPrevious.collectAsState()
    val canGoNext by viewModel.canGoNext.collectAsState()

    var selectedEmployee = selectedEmployee(viewModel.selectedEmployee)
    val isActionLoading = AppStore.isActionLoading || AppStore.warmupLoading || AppStore.authLoading
    var showDeliverWarning = remember { mutableStateOf(false) }

    // Display the current order (the one shown with all details)
    // For single order: always show the single order
    // For multiple orders: show the current order from the list based on currentIndex
    val rawCurrentOrder = if (largeOrderList != null && largeOrderList.size > 1) {
        // Early return: with more than one order and no current order in the view model, this
        // falls back to the single order. If both are null, nothing below runs, so no effects or
        // callbacks are set up.
        viewModel.currentOrder ?: singleOrder ?: return
    } else {
        singleOrder ?: return
    }

    val selectedOrderArea = AppStore.selectedOrderArea

    // Filter order items by production area
    val currentOrder = remember(rawCurrentOrder, selectedOrderArea?.id) {
        // The contents are filtered to the selected production area, recomputed only when the raw
        // order or the area id changes. For example, with 3 items of which 1 is in the area, only
        // that item is shown. If none match, all 3 are kept.
        if (selectedOrderArea != null && rawCurrentOrder.mobileKitchenOrderContents?.isNotEmpty() == true) {
            // The non-null assertion holds because the condition above already required non-null,
            // non-empty contents.
            val filteredContents = rawCurrentOrder.mobileKitchenOrderContents!!.filter { content ->
                content?.productionArea?.any { it == selectedOrderArea.id } == true
            }

            // If no items remain after filtering, keep the original order
            if (filteredContents.isEmpty()) rawCurrentOrder
            else rawCurrentOrder.copy(mobileKitchenOrderContents = filteredContents)
        } else {
            rawCurrentOrder
        }
    }

    // Collect order details state
    val paymentErrorLabel by viewModel.paymentErrorLabel.collectAsState()

    val checkedItems by viewModel.checkedItems.collectAsState()
    var appIssues by remember { mutableStateOf<List<AppIssues>>(emptyList()) }
    var userTrackerDelivered by remember { mutableStateOf(false) }
    var orderUpdated by remember { mutableStateOf(false) }

    LaunchedEffect(selectedEmployee) {
        if (selectedEmployee == null) {
            // Reset userTrackerDelivered when selected employee is cleared
            userTrackerDelivered = false
        }
    }
    /***
     * called when an optional item is selected on ordersviewmodel
     */
    val optionalItemSelectionChanged: (MobileKitchenOrderContent?) -> Unit = {
        /**
         * clears the selection of the options that share the item's index
         */

        fun ensureCheckboxesFromIndex(orderDisplayed:MobileKitchenOrder?,orderItem:MobileKitchenOrderItem?):MobileKitchenOrder?{
            // Requires a displayed order with non-null contents; otherwise the assertion throws.
            var updatedMobileKitchenOrderContents = orderDisplayed?.mobileKitchenOrderContents!!.map{
                var updatedOptions = it?.optionalItems?.map{
                    // Every option across all contents that shares the item's index is cleared. If
                    // the item or its index is null, options with a null index match too.
                    if(it?.orderItemIndex == orderItem?.orderItemIndex)
                        it.copy(isActionPerformedOn=false, isSelected=false)
                    else
                        it
                }
                it?.copy(optionalItems=updatedOptions)
            }
            return orderDisplayed?.copy(mobileKitchenOrderContents=updatedMobileKitchenOrderContents)
        }

        fun afterAppIssuesLoaded(orderDisplayed: MobileKitchenOrder?,orderItem: MobileKitchenOrderItem?){
            // first() throws on an empty optional-items list; only a null list yields null here.
            val issue = appIssues.firstOrNull { issue -> issue.id == orderItem?.optionalItems?.first()?.id }
            /**
             * user is in processe agent mode sees the issue and must apply a change
             */
            if (orderItem?.isSoldOut == true)
                /**
                 * process agent mode triggered the sold out for the optional item
                 */
                ordersViewModel.changeOptionalItemSoldOut(issue, orderItem.isSoldOut)
            else {
                /**
                 * issue was solved process agent taking some action on an optional item
                 */
                // Mark the issue as corrected by the selected employee
                issue?.correctedBy = selectedEmployee?.name
                issue?.isCorrected = true

                // No-op; sold-out changes are handled in the branch above instead.
                val updateSoldOut: (OrderAppIssue?, Boolean) -> Unit =
                    { _, _ -> }

                // Call isActiveChanged with the OrderAppIssue
                ordersViewModel.isActiveChanged(
                    orderItem,
                    isChecked = true,
                    issue = issue,
                    newOrder = if (orderItem?.approved == false) orderDisplayed else null,
                    updateSoldOut = updateSoldOut
                )
            }
        }

        if(!isProcessAgentOn)
            onOrderChanged?.invoke(ensureCheckboxesFromIndex(rawCurrentOrder,it?.content))
        else
            afterAppIssuesLoaded(rawCurrentOrder,it?.content)
    }

    // A null display order sends null to the parent rather than an unchanged order.
    val displayOrderChanged: (String?)->Unit = { displayOrder ->
        onOrderChanged?.invoke(displayOrder?.let { rawCurrentOrder?.copy(order=it) })
    }

    val mobileOrderContentUpdated: (List<MobileKitchenOrderContent>)->Unit = {
        // Sort order items by printer
        val sortedContent = it.sortedBy { content ->
            content.printer ?: ""
        }

        val orderUpadated = rawCurrentOrder?.copy(
            mobileKitchenOrderContents = sortedContent
        )

        // Call the parent callback with the updated order
        onOrderChanged?.invoke(orderUpadated)
    }

    OnlineWatchScreenEffect()

    val isFirstOrder = currentIndex == 0
    // Without a list there is only one order, so it always counts as the last.
    val isLastOrder = largeOrderList?.let { currentIndex == it.size - 1 } ?: true

    val isRTL = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Reread only when the shop data reference changes.
    val orderPrintReceipt = remember(AppStore.localShopData) {
        AppStore.getOrderPrintReceipt()
    }

    // Log layout version being used
    CDLogger.info("ComposeOrderDialog using layoutVersion=$layoutVersion for order=${singleOrder?.id}")
}
