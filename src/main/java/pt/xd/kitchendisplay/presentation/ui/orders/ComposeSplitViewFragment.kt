/*
 * Shows kitchen orders in two Compose panes: active orders (status 0 or 2) and completed orders
 * (status 1). Both panes are built from the parent's receivedOrders and archivedOrders lists after
 * the printer filter. Data-changing overrides call updateOrdersData, directly or through a refresh
 * callback. That method rebuilds and sorts both lists and pushes them into the two LiveData fields
 * that SplitOrderView observes. Clicks open ComposeOrderDialog through the host StartActivity, and
 * long clicks complete or restore orders. startActivity is only assigned in onCreateView, so the
 * handlers depend on that call having happened.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.Serializable
import kotlin.math.max
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.components.StandardTransferConfig
import pt.xd.kitchendisplay.presentation.utils.rememberConfirmTransferCallback
import pt.xd.kitchendisplay.presentation.utils.rememberConfirmedTransferKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectAnulatedItemKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectAnulationBadgeKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectTransferBadgeKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectTransferredItemKeys
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Compose-based split view showing active orders alongside completed orders
 */
class ComposeSplitViewFragment : ViewFragment() {
    // LiveData for active orders
    private val activeOrdersLiveData = MutableLiveData<List<MobileKitchenOrder>>()

    // LiveData for completed orders
    private val completedOrdersLiveData = MutableLiveData<List<MobileKitchenOrder>>()

    /**
     * Scoped to this fragment, and read both by the Compose content and by the three sorting flags
     * below.
     */
    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()

    /**
     * Assigned in onCreateView; any handler, reset or completion refresh run before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var startActivity: StartActivity

    /**
     * Each getter reads the current preference value on every call, so comparators always see the
     * latest settings instead of a cached copy.
     */
    override val forceOrderByTime: Boolean get() = interfacePreferencesViewModel.preferences.value.forceOrderByTime
    override val orderSortAscending: Boolean get() = interfacePreferencesViewModel.preferences.value.orderSortAscending
    override val voidPriority: Boolean get() = interfacePreferencesViewModel.preferences.value.voidPriority

    override fun isShowingSomething(): Boolean {
        // Something is shown if the parent reports visible orders
        if (super.isShowingSomething()) {
            return true
        }
        // Or if there are any completed orders (will be cleared on reset)
        return archivedOrders?.isNotEmpty() == true
    }

    /**
     * The column count is halved per pane, so a configured 5 gives 2 columns and a configured 1
     * gives max(1, 0) = 1.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast fails with ClassCastException if the fragment is hosted by any other activity.
        startActivity = requireActivity() as StartActivity
        super.onCreateView(inflater, container, savedInstanceState)

        // Guarantees a non-null archive list so isShowingSomething and reset operate on a real
        // list.
        if (archivedOrders == null) {
            archivedOrders = ArrayList()
        }

        // Split view halves the configured column count, keeping at least one column
        numberOfColumns = max(1, resources.getInteger(R.integer.number_of_columns) / 2)

        // Initialize LiveData values
        updateOrdersData()

        // The composition is disposed when the view tree's lifecycle is destroyed, so a recreated
        // view gets fresh remembered state.
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Recomposes when preferences change, collecting only while the lifecycle is at
                // least STARTED.
                val interfacePreferences by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()
                AppTheme {
                    // These remembered values are bundled into StandardTransferConfig below, so
                    // both panes share one set of transfer and cancellation badge state.
                    val confirmedTransferKeys = rememberConfirmedTransferKeys()
                    val confirmTransferCallback = rememberConfirmTransferCallback()
                    val directAnulationBadgeKeys = rememberDirectAnulationBadgeKeys()
                    val directTransferBadgeKeys = rememberDirectTransferBadgeKeys()
                    val directAnulatedItemKeys = rememberDirectAnulatedItemKeys()
                    val directTransferredItemKeys = rememberDirectTransferredItemKeys()
                    // numberOfColumns is read when the content composes; the handlers only forward
                    // to this fragment's private methods.
                    SplitOrderView(
                        activeOrdersLiveData = activeOrdersLiveData,
                        completedOrdersLiveData = completedOrdersLiveData,
                        numberOfColumns = numberOfColumns,
                        handlers = SplitOrderHandlers(
                            onOrderClick = { onOrderClick(it) },
                            onOrderLongClick = { onOrderLongClick(it) },
                            onCompletedOrderClick = { onCompletedOrderClick(it) },
                            onCompletedOrderLongClick = { onCompletedOrderLongClick(it) },
                        ),
                        modifier = Modifier.fillMaxSize(),
                        interfacePreferences = interfacePreferences,
                        transferConfig = StandardTransferConfig(
                            confirmedKeys = confirmedTransferKeys,
                            onConfirmClick = confirmTransferCallback,
                            directAnulationBadgeKeys = directAnulationBadgeKeys,
                            directTransferBadgeKeys = directTransferBadgeKeys,
                            directAnulatedItemKeys = directAnulatedItemKeys,
                            directTransferredItemKeys = directTransferredItemKeys,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Refreshes again once the view exists, in case the parent's lists changed after onCreateView
     * filled the LiveData.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateOrdersData()
    }

    /**
     * Handle order click - opens order dialog to view and edit order
     */
    private fun onOrderClick(order: MobileKitchenOrder) {
        // Cancellation orders are rejected first, then completed (status 1) orders, before any
        // intent is built.
        if (order.isCancellationOrder()) {
            // Cancellation orders don't open the order dialog
            return
        }

        if (order.status == 1) {
            // Orders with status 1 don't open the order dialog
            return
        }

        // The cast throws if the order is not Serializable; no MODE extra is set here, unlike the
        // completed-order dialog.
        val intent = Intent(requireContext(), ComposeOrderDialog::class.java)
        intent.putExtra("ORDER", order as Serializable)
        intent.putExtra("LAYOUTID", 0)
        intent.putExtra("CURRENT_VIEW_TYPE", 2)
        startActivity.launchOrderDialog(intent)
    }

    /**
     * Handle order long click - completes the order through the long click handling
     */
    private fun onOrderLongClick(order: MobileKitchenOrder) {
        // Both branches request full completion, so confirmed transfers and regular orders end the
        // same way in this view.
        handleKitchenOrderLongClick(
            order = order,
            onConfirmedTransfer = { handleCompletedOrder(it, true) },
            onRegularOrder = { handleCompletedOrder(it, true) }
        )
    }

    /**
     * Handle completed order click - opens order dialog in completed mode
     */
    private fun onCompletedOrderClick(order: MobileKitchenOrder) {
        // Same dialog as for active orders but with MODE 1, and without the cancellation or status
        // checks.
        val intent = Intent(requireContext(), ComposeOrderDialog::class.java)
        intent.putExtra("ORDER", order as Serializable)
        intent.putExtra("LAYOUTID", 0)
        intent.putExtra("MODE", 1)
        intent.putExtra("CURRENT_VIEW_TYPE", 2)
        startActivity.launchOrderDialog(intent)
    }

    /**
     * Handle completed order long click - restores the order
     */
    private fun onCompletedOrderLongClick(order: MobileKitchenOrder) {
        // The restore override refreshes both panes after the parent moves the order back.
        restore(order)
    }

    /**
     * For example, a status-2 order with content goes to the active pane, while a status-1 order
     * whose content is empty or null appears in neither pane; null source lists count as empty.
     */
    private fun updateOrdersData() {
        // Active orders
        val active = applyPrinterFilterForDisplay(receivedOrders ?: emptyList())
            .filter { (it.status == 0 || it.status == 2) && it.content?.isNotEmpty() == true }
        // sortedWith returns a new list; setting LiveData.value must happen on the main thread.
        activeOrdersLiveData.value = active.sortedWith(orderTimeComparator())

        // Completed orders
        val completed = applyPrinterFilterForDisplay(archivedOrders ?: emptyList())
            .filter { it.status == 1 && it.content?.isNotEmpty() == true }
        completedOrdersLiveData.value = completed.sortedWith(completedOrderComparator())
    }

    /**
     * Reloads both lists from the application so changes made while the fragment was paused are
     * shown.
     */
    override fun onResume() {
        super.onResume()
        receivedOrders = application.getReceivedOrders()
        archivedOrders = application.getArchivedOrders()
        updateOrdersData()
    }

    override fun updateVisibleOrders() {
        // Skips the rebuild when the parent reports that updates are not currently allowed.
        if (!canUpdateVisibleOrders()) {
            return
        }
        updateOrdersData()
    }

    /**
     * Both lists are cleared in place, then the panes, persisted storage and activity views are
     * refreshed in that order.
     */
    override fun reset() {
        // Clear both active and archived orders
        archivedOrders?.clear()
        receivedOrders?.clear()
        updateOrdersData()
        application.updateStorage()
        startActivity.updateViews()
    }

    override fun add(kitchenOrder: MobileKitchenOrder) {
        super.add(kitchenOrder)
        updateOrdersData()
    }

    /**
     * position indexes the unfiltered receivedOrders list, not the sorted pane; an out-of-range
     * position is silently ignored.
     */
    override fun remove(position: Int) {
        val order = receivedOrders?.getOrNull(position)
        if (order != null) {
            handleCompletedOrder(order, true)
        }
    }

    /**
     * Unlike the position-based overload, this passes false for full completion.
     */
    override fun remove(order: MobileKitchenOrder) {
        handleCompletedOrder(order, false)
    }

    /**
     * Mark order/items as completed
     * @param isFullCompletion passed on to the completion flow
     */
    override fun handleCompletedOrder(order: MobileKitchenOrder, isFullCompletion: Boolean) {
        // onRefreshUi rebuilds the panes, persists storage and refreshes the activity views.
        launchCompletionFlow(
            order = order,
            errorLogRes = R.string.log_failed_handle_completed_order_split_view,
            onRefreshUi = {
                updateOrdersData()
                application.updateStorage()
                startActivity.updateViews()
            },
            completionBlock = {
                val originalOrder = resolveOriginalOrderForCompletion(order)
                if (originalOrder != null) {
                    // Runs only when the displayed order maps back to a stored original;
                    // completePartialOrder handles the partial case.
                    executeCompletionFlow(originalOrder, order, isFullCompletion, { orig, sel ->
                        completePartialOrder(orig, sel)
                    })
                }
            },
        )
    }

    override fun restore(order: MobileKitchenOrder) {
        super.restore(order)
        updateOrdersData()
    }

    override fun restoreSelectedItems(order: MobileKitchenOrder, selectedItems: List<MobileKitchenOrderContent>, isFullRestore: Boolean): Boolean {
        // The panes, storage and views are refreshed only when the parent reports that items
        // actually moved.
        val result = super.restoreSelectedItems(order, selectedItems, isFullRestore)

        // Update UI to reflect moved items
        if (result) {
            updateOrdersData()
            application.updateStorage()
            startActivity.updateViews()
        }

        return result
    }

    /**
     * Remove content by GUID from received orders
     */
    override fun remove(parentId: Int, childGuid: String, quantity: Double, fromServer: Boolean) {
        // The local removal and pane refresh run before the parent's own handling of the same
        // removal.
        removeContentByGuidFromReceivedOrders(
            parentId = parentId,
            childGuid = childGuid,
            quantity = quantity,
            fromServer = fromServer,
            onAfterChange = { updateOrdersData() },
        )
        super.remove(parentId, childGuid, quantity, fromServer)
    }
}
