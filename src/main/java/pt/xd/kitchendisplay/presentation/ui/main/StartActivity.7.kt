package pt.xd.kitchendisplay.presentation.ui.main

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.ArchiveOrderingMirror
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener

@AndroidEntryPoint
class StartActivity :
    Hilt_StartActivity(),
    OnServiceMessageReceivedListener,
    SendDataFromAsyncTaskToActivity,
    KeyboardActivityCallbacks {
    @Inject
    lateinit var ordersRepository: OrdersRepository

    private var smartConnectDialog: AlertDialog? = null
    var viewFragment: ViewFragment? = null

    private fun clearAllAppData() {
        lifecycleScope.launch {
            val appInstance = Application.get(this@StartActivity)
            // The stage backup is taken before the stored orders and app data are cleared, so it
            // still reflects the state being wiped.
            appInstance.saveOrderStageBackup()

            // Clear the stored orders
            ordersRepository.clearAllOrders()

            appInstance.clearAllData()

            // Force UI Reset
            viewModel.onEvent(StartEvent.ClearOrders)
            // The UI reset runs only after the repository and app data are cleared, so the views
            // redraw from the emptied state.
            viewFragment?.reset()
            updateViews()
            refreshProductionAreaName()

            Toast
                .makeText(
                    this@StartActivity,
                    getString(R.string.clear_all_data) + " - OK",
                    Toast.LENGTH_SHORT
                ).show()
        }
    }

    /** Handles the result from the SmartConnect activity. */
    private fun handleSmartConnectResult(resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK leaves the saved configuration, demo mode and the
        // SmartConnect dialog untouched.
        if (resultCode != RESULT_OK) return

        val configuration =
            data?.let {
                IntentCompat.getParcelableExtra(it, "deviceConfiguration", DeviceConfiguration::class.java)
            }
        if (configuration != null) {
            Application.get(this@StartActivity).saveDeviceConfiguration(configuration)
        }
        // Demo mode stops on any OK result, even when no configuration extra came back.
        stopDemoMode()

        smartConnectDialog?.dismiss()
        smartConnectDialog = null

        // Update UI and connect
        updateViews()
        ensureSyncServiceBound()
        broadcastAddMeKitchen(true)
    }

    // ===== ORDER DIALOG RESULT HANDLING =====

    /** Callback result from the order details dialog. */
    private fun handleOrderDialogResult(resultCode: Int, data: Intent?) {
        // A null intent or a missing extra gives -1, and the view-type change runs whatever the
        // result code.
        val extractedViewType = data?.getIntExtra("CURRENT_VIEW_TYPE", -1) ?: -1

        if (resultCode == RESULT_OK) {
            processOrderDialogSuccess(data)
        }
        handleViewTypeChange(extractedViewType)
    }

    /** Handles successful order dialog result. */
    private fun processOrderDialogSuccess(data: Intent?) {
        val order = data?.let { IntentCompat.getSerializableExtra(it, "ORDER", MobileKitchenOrder::class.java) }
        val orderCompleted = data?.getBooleanExtra("ORDER_COMPLETED", false) ?: false
        val restoreOrder = data?.getBooleanExtra("ORDER_RESTORE", false) ?: false
        val stepAdvance = data?.getBooleanExtra("STEP_ADVANCE", false) ?: false
        val stepBack = data?.getBooleanExtra("STEP_BACK", false) ?: false
        val isStrikethroughSelection = data?.getBooleanExtra("STRIKETHROUGH_SELECTION", false) ?: false
        // A missing extra, or one that is not an ArrayList, yields an empty list, which means no
        // struck items to restore.
        val deselectedStruckItems =
            (
                data?.let {
                    IntentCompat.getSerializableExtra(
                        it,
                        "DESELECTED_STRUCK_ITEMS",
                        ArrayList::class.java
                    )
                } as? ArrayList<MobileKitchenOrderContent>
            ) ?: ArrayList()
        // Without an order nothing is applied, including any struck-item restore.
        if (order == null) return

        // Struck items were deselected without completing the order:
        // restore them, refresh the visible orders and skip the normal state machine.
        if (deselectedStruckItems.isNotEmpty() && !orderCompleted) {
            lifecycleScope.launch {
                performStruckRestore(order, deselectedStruckItems)
                viewFragment?.updateVisibleOrders()
            }
            return
        }

        // Here the order was also completed: the restore is launched without waiting, so the
        // state-machine handler below runs while the repository update may still be pending.
        if (deselectedStruckItems.isNotEmpty()) {
            restoreStruckItems(order, deselectedStruckItems)
        }

        // Existing state machine logic for non-restore actions
        when (OrderDialogResultActionResolver.resolve(stepAdvance, stepBack, restoreOrder, orderCompleted)) {
            OrderDialogResultAction.StepAdvance -> handleStepAdvanceResult(order, isStrikethroughSelection)
            OrderDialogResultAction.StepBack -> handleStepBackResult(order)
            OrderDialogResultAction.Restore -> handleRestoreOrderResult(order, data)
            OrderDialogResultAction.Complete -> handleCompletedOrderResult(order, data)
            else -> { /* No specific action needed */ }
        }
    }

    /** Restores struck items in a coroutine on the lifecycle scope. */
    private fun restoreStruckItems(order: MobileKitchenOrder, struckItemsToRestore: List<MobileKitchenOrderContent>) {
        lifecycleScope.launch {
            performStruckRestore(order, struckItemsToRestore)
        }
    }

    /**
     * Reactivates the struck items in the repository on the IO dispatcher,
     * then mirrors the result into the on-screen lists on the main thread.
     */
    private suspend fun performStruckRestore(
        order: MobileKitchenOrder,
        struckItemsToRestore: List<MobileKitchenOrderContent>
    ) {
        val restoredKeys = struckItemsToRestore.map { StrikethroughManager.itemKey(it) }.toSet()
        // Reactivate the struck content in the repository
        withContext(Dispatchers.IO) {
            ordersRepository.reactivateStruckContent(
                order.orderId,
                order.tableNumber,
                struckItemsToRestore
            )
        }
        // Main-thread mirror updates (ViewFragment lists) and peer notification
        withContext(Dispatchers.Main) {
            // Both memory mirrors are refreshed before peers are notified, and only once the
            // repository update has finished.
            mirrorStruckRestoreFromRepository(order.orderId, order.tableNumber)
            mirrorArchivedOrdersFromRepository(order.orderId, order.tableNumber)
            notifyRestoredStruckItemsToPeers(order, struckItemsToRestore)
        }
    }

    /** Re-mirrors orders from the repository after a strikethrough restore. */
    internal fun mirrorStruckRestoreFromRepository(orderId: Int, tableNumber: Int) {
        // Orders match on both orderId and tableNumber, so the same orderId on another table stays
        // separate.
        val fromRepo = ordersRepository.receivedOrders.value.filter {
            it.orderId == orderId && it.tableNumber == tableNumber
        }
        viewFragment?.receivedOrders?.let { mirror ->
            for (repoOrder in fromRepo) {
                // Local and repository entries are paired by buildUniqueKey, not by object
                // identity.
                val local = mirror.find { buildUniqueKey(it) == buildUniqueKey(repoOrder) }
                if (local != null) {
                    local.content = repoOrder.content?.let { deepCopyContent(it) }
                    local.status = repoOrder.status
                    local.timeFinished = repoOrder.timeFinished
                } else if (repoOrder.status != 2) {
                    // The clone's content is replaced through deepCopyContent, as in the update
                    // branch above.
                    val mirrorItem = repoOrder.clone()
                    mirrorItem.content = repoOrder.content?.let { deepCopyContent(it) }
                    mirror.add(mirrorItem)
                }
            }
        }
    }

    /** Re-mirrors the archived list from the repository so the memory mirror matches the DB. */
    internal fun mirrorArchivedOrdersFromRepository(orderId: Int, tableNumber: Int) {
        // The archived mirror is rebuilt from the repository's archived list for this orderId and
        // table.
        viewFragment?.archivedOrders?.let { mirror ->
            ArchiveOrderingMirror.replaceApplicationArchivedFromRepository(
                mirror,
                ordersRepository.archivedOrders.value,
                orderId,
                tableNumber
            )
        }
    }

    /** Notifies network peers about restored items (DB already updated by caller). */
    internal fun notifyRestoredStruckItemsToPeers(
        order: MobileKitchenOrder,
        struckItemsToRestore: List<MobileKitchenOrderContent>
    ) {
        // Peers receive the order as prepared for the restored items, not the dialog's order as it
        // stands.
        val orderToSend = OrderReactivationSync.prepareOutgoingItemRestoreOrder(order, struckItemsToRestore)
        NetworkNotificationUtils.notifyUpdateServer(this@StartActivity, orderToSend)
    }
}
