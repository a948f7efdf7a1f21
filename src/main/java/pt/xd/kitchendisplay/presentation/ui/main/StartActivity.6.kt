package pt.xd.kitchendisplay.presentation.ui.main

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import java.io.Serializable
import javax.inject.Inject
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.RemoteOrderReopenApplier
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.navigation.NavigationItem
import pt.xd.kitchendisplay.presentation.ui.filters.ComposeAdvancedFilterActivity
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeDefaultViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeGroupedItemsViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeSplitViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepArticlesViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.client.ClientModeNormalViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.client.ClientModeStepsViewFragment
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeInterfaceSettingsActivity
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener

@AndroidEntryPoint
class StartActivity : Hilt_StartActivity(),
    OnServiceMessageReceivedListener, SendDataFromAsyncTaskToActivity, KeyboardActivityCallbacks {

    @Inject
    lateinit var ordersRepository: OrdersRepository

    private var viewFragment: ViewFragment? = null

    private var currentFilterCriteria: KdsFilterCriteria? = null

    private var currentOpenOrderId: Int? = null

    private var currentView = 0

    private val orderDialogLauncher: ActivityResultLauncher<Intent>
    private val advancedFiltersLauncher: ActivityResultLauncher<Intent>
    private val applicationSettingsLauncher: ActivityResultLauncher<Intent>

    /**
     * Collects the non-empty content GUIDs of the given orders.
     */
    private fun archivedGuidsOf(orders: List<MobileKitchenOrder>): Set<String> = orders
        .flatMap { it.content ?: emptyList() }
        .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
        .toSet()

    /**
     * Collects the archived orders with status 1 that match the reopened
     * order by id and GUID overlap.
     */
    private fun collectArchivedReopenMatches(
        allOrders: List<MobileKitchenOrder>,
        kitchenOrder: MobileKitchenOrder,
        payloadGuids: Set<String>
    ): List<MobileKitchenOrder> {
        val matches = ArrayList<MobileKitchenOrder>()
        for (order in allOrders) {
            // Only archived orders with status 1 can be reopened; any other status is never
            // matched.
            if (order.status == 1 &&
                matchesByIdAndGuidOverlap(order, kitchenOrder, payloadGuids)
            ) {
                matches.add(order)
            }
        }
        return matches
    }

    /**
     * Reopen-state handling for an order reopened on another KDS: drops the
     * processed event group id, refreshes the in-memory archive and then
     * reactivates the order in storage.
     */
    private fun applyReopenLocalState(
        kitchenOrder: MobileKitchenOrder,
        payloadGuids: Set<String>,
        persistGuids: Set<String>,
        payloadProductIds: Set<String>
    ) {
        val application = Application.get(this)
        application.processedEventGroupIds.remove(kitchenOrder.eventGroupId)

        // The in-memory archive is cleaned before the coroutine runs, so it happens even if the
        // storage step below fails.
        updateArchivedSnapshotsForReopen(kitchenOrder, payloadGuids)

        lifecycleScope.launch {
            val reopenGeneration = Application.get(this@StartActivity).currentSyncGeneration()
            if (Application.get(this@StartActivity).currentSyncGeneration() != reopenGeneration) {
                return@launch
            }
            // A failure is logged and turned into an empty list, which takes the rejecting branch
            // below.
            val restored = try {
                RemoteOrderReopenApplier.reactivateFromArchiveOrPayload(
                    ordersRepository,
                    kitchenOrder,
                    persistGuids,
                    payloadProductIds
                )
            } catch (e: Exception) {
                // The exception class name stands in when the exception has no message.
                AppLogger.logError(pt.xd.xdmapi.R.string.error, arrayOf(e.message ?: e.javaClass.simpleName), e)
                emptyList()
            }
            // The cursor only advances when something was actually restored.
            if (restored.isNotEmpty()) {
                mirrorStruckRestoreFromRepository(
                    kitchenOrder.orderId,
                    kitchenOrder.tableNumber
                )
                Application.get(this@StartActivity).updateStorage()
                Application.get(this@StartActivity).advanceResyncCursor(
                    kitchenOrder.eventSequenceId
                )
                viewFragment?.updateVisibleOrders()
                updateViews()
                AppLogger.logInfo(
                    R.string.log_order_reopened_from_other_kds,
                    kitchenOrder.orderId, kitchenOrder.tableNumber, restored.size
                )
            } else {
                // Nothing was restored: reject this event sequence.
                Application.get(this@StartActivity).rejectResyncCursorSequence(
                    kitchenOrder.eventSequenceId
                )
            }
        }
    }

    /**
     * Removes the reopened content from the archived snapshots held by the
     * application and, when it is a different list, by the current fragment.
     * Returns the number of archived orders removed.
     */
    private fun updateArchivedSnapshotsForReopen(
        kitchenOrder: MobileKitchenOrder,
        payloadGuids: Set<String>
    ): Int {
        val application = Application.get(this)
        var appArchivedOrders: ArrayList<MobileKitchenOrder>? = null
        val appCleanedFiltered = application.withArchivedOrdersLocked { archivedOrders ->
            appArchivedOrders = archivedOrders
            removeReopenedContentFromArchivedOrders(
                archivedOrders,
                kitchenOrder,
                payloadGuids
            )
        }
        val fragmentOrders = viewFragment?.getArchivedOrders()
        // Skipped when the fragment holds the very list already cleaned under the lock, so the
        // same list is not processed twice.
        val fragmentCleanedFiltered = if (fragmentOrders != null && fragmentOrders !== appArchivedOrders) {
            removeReopenedContentFromArchivedOrders(
                fragmentOrders,
                kitchenOrder,
                payloadGuids
            )
        } else {
            0
        }
        // The two counts are not added: if the app list lost 2 orders and the fragment list 2, the
        // result is 2, not 4.
        return maxOf(appCleanedFiltered, fragmentCleanedFiltered)
    }

    internal fun removeReopenedContentFromArchivedOrders(
        allOrders: ArrayList<MobileKitchenOrder>,
        kitchenOrder: MobileKitchenOrder,
        payloadGuids: Set<String>
    ): Int {
        var cleanedFiltered = 0
        val archivedMatches = collectArchivedReopenMatches(allOrders, kitchenOrder, payloadGuids)
        for (existing in archivedMatches) {
            // An archived order with null content has nothing left after filtering, so it is
            // removed entirely.
            val content = existing.content ?: emptyList()

            // Remove only items whose guid is in the payload; items without a
            // guid are kept. If nothing remains, the whole archived order is
            // removed.
            val remaining = content.filter { item ->
                val itemGuid = item.guid
                // A null or empty guid counts as no guid, so such items are always kept.
                val hasGuid = !itemGuid.isNullOrEmpty()
                val guidOverlaps = hasGuid && payloadGuids.contains(itemGuid)
                !guidOverlaps
            }

            // If every item carried a payload guid, the order is dropped; with 3 items and 2 in
            // the payload, 1 item stays.
            if (remaining.isEmpty()) {
                // The count only grows when the order was actually present in this list.
                if (allOrders.remove(existing)) cleanedFiltered++
            } else {
                // The kept items are cloned into a new list, so the content is replaced rather
                // than edited in place.
                existing.content = ArrayList(remaining.map { it.clone() })
            }
        }
        return cleanedFiltered
    }



    /**
     * Accepts 0 to 5 and 10 to 11; any other value shows the default fragment without calling
     * setShowAdvancedFilters.
     */
    fun selectedView(currentView: Int) {
        this.currentView = currentView
        
        val newFragment = when (currentView) {
            0 -> {
                setShowAdvancedFilters(true)
                ComposeDefaultViewFragment()
            }
            1 -> {
                setShowAdvancedFilters(true)
                ComposeGroupedItemsViewFragment()
            }
            2 -> {
                setShowAdvancedFilters(true)
                ComposeSplitViewFragment()
            }
            3 -> {
                setShowAdvancedFilters(true)
                ComposeStepViewFragment()
            }
            4 -> {
                setShowAdvancedFilters(true)
                ComposeStepRowViewFragment()
            }
            5 -> {
                setShowAdvancedFilters(true)
                ComposeStepArticlesViewFragment()
            }
            10 -> {
                setShowAdvancedFilters(true)
                ClientModeNormalViewFragment()
            }
            11 -> {
                setShowAdvancedFilters(true)
                ClientModeStepsViewFragment()
            }
            else -> ComposeDefaultViewFragment()
        }
        // Set before the transaction, so it points to the new fragment even while the commit is
        // pending or if it never happens.
        viewFragment = newFragment
        
        val container = findViewById<android.view.View>(R.id.fragment_container)
        if (container != null) {
            // commitAllowingStateLoss does not throw after the state was saved; the replacement
            // may then be lost when the activity is restored.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, newFragment)
                .commitAllowingStateLoss()
                
            setFragmentLoaded(true)
        } else {
            // The container is not there yet: retry once on the main looper.
            Handler(Looper.getMainLooper()).post {
                // If the container is still missing here, the fragment is not attached and no
                // further retry is made.
                val retryContainer = findViewById<android.view.View>(R.id.fragment_container)
                if (retryContainer != null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, newFragment)
                        .commitAllowingStateLoss()
                    
                setFragmentLoaded(true)
            }
        }
        }

        // The raw value is stored, including one that fell back to the default fragment.
        prefs.edit {
            putInt("view", currentView)
        }
    }
    
    fun launchOrderDialog(intent: Intent) {
        // Without an ORDER extra the id is null, so the duplicate check below never suppresses
        // that launch.
        val order = IntentCompat.getSerializableExtra(
            intent, "ORDER", MobileKitchenOrder::class.java
        )
        val orderId = order?.orderId

        // A second launch for the order already open is ignored.
        if (orderId != null && orderId == currentOpenOrderId) {
            return
        }
        
        // A null id also resets the remembered order, so the next launch for any order goes
        // through.
        currentOpenOrderId = orderId

        orderDialogLauncher.launch(intent)
    }
    
    private fun openAdvancedFiltersInternal() {
        val intent = Intent(this, ComposeAdvancedFilterActivity::class.java)
        val currentOrders = viewFragment?.getReceivedOrders()?.toTypedArray()
        
        // The casts pick the Serializable and Parcelable overloads of putExtra; a null array or
        // criteria is stored as a null extra.
        intent.putExtra("extra_orders", currentOrders as Serializable?)
        intent.putExtra("extra_current_criteria", currentFilterCriteria as Parcelable?)
        
        advancedFiltersLauncher.launch(intent)
    }
    
    /**
     * Routes a navigation-drawer click to its action.
     */
    internal fun handleNavigationItemClick(item: NavigationItem) {
        // Each view item notifies the view model and then swaps the fragment; its index must match
        // the cases in selectedView. Items not listed do nothing.
        when (item) {
            NavigationItem.ViewDefault -> {
                viewModel.onEvent(StartEvent.ViewSelected(0))
                selectedView(0)
            }
            NavigationItem.ViewGroupItems -> {
                viewModel.onEvent(StartEvent.ViewSelected(1))
                selectedView(1)
            }
            NavigationItem.ViewShowCompleted -> {
                viewModel.onEvent(StartEvent.ViewSelected(2))
                selectedView(2)
            }
            NavigationItem.ViewStepColumn -> {
                viewModel.onEvent(StartEvent.ViewSelected(3))
                selectedView(3)
            }
            NavigationItem.ViewStepRow -> {
                viewModel.onEvent(StartEvent.ViewSelected(4))
                selectedView(4)
            }
            NavigationItem.ViewStepArticlesColumn -> {
                viewModel.onEvent(StartEvent.ViewSelected(5))
                selectedView(5)
            }
            NavigationItem.InterfaceSettings ->
                startActivity(Intent(this, ComposeInterfaceSettingsActivity::class.java))
            NavigationItem.DeviceSettings -> {
                val intent = Intent(this, ComposeApplicationSettingsActivity::class.java)
                applicationSettingsLauncher.launch(intent)
            }
            NavigationItem.SoldOutArticles -> viewModel.onEvent(StartEvent.ShowSoldOutArticlesDialog)
            NavigationItem.ClearOrders -> handleClearClick()
            else -> Unit
        }
    }

    private fun handleApplicationSettingsResult(resultCode: Int, data: Intent?) {
        // These refreshes run for every result, including a cancelled settings screen.
        refreshProductionAreaName()
            reapplyPrinterFilterToReceivedOrders()
        if (resultCode == RESULT_OK && data != null) {
            // A missing or unknown action does nothing beyond the refreshes above.
            when (data.getStringExtra("extra_action")) {
                    "smart_connect" -> openSmartConnectDialog()
                    "clear_all_data" -> clearAllAppData()
                    "disconnect" -> {
                        stopDemoMode()
                        pt.xd.xdmapi.utils.Application.get(this).clearDeviceConfiguration()
                        updateViews()
                    }
                    "manage_printers" -> configPrinters()
                    "load_data" -> loadProductionAreaData()
                }
        }
    }
}
