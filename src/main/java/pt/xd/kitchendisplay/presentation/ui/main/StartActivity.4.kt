package pt.xd.kitchendisplay.presentation.ui.main

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.service.DemoServerService
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.sync.DataSynchronizer
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.DemoModeManager
import pt.xd.kitchendisplay.utils.KitchenPeerSyncUtils
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.network.DataSyncReceiver
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkmessages.SyncMessage

@AndroidEntryPoint
class StartActivity : Hilt_StartActivity(),
    OnServiceMessageReceivedListener,
    SendDataFromAsyncTaskToActivity,
    KeyboardActivityCallbacks {

    @Inject
    lateinit var ioDispatcher: CoroutineDispatcher

    @Inject
    lateinit var ordersRepository: OrdersRepository

    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {

            // The cast assumes SyncService hands out its LocalBinder, so the service must run in
            // this process.
            val binder: SyncService.LocalBinder = service as SyncService.LocalBinder
            mService = binder.service
            // Service messages come back to this activity through onMessageReceived.
            mService!!.setOnServiceMessageReceivedListener(this@StartActivity)
            bound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            bound = false
        }
    }

    private val receiver = DataSyncReceiver()
    private var mService: SyncService? = null
    private var bound = false
    private var kdsDataSynchronizer: DataSynchronizer? = null

    lateinit var prefs: SharedPreferences

    var viewFragment: ViewFragment? = null

    private val offlineDataLoadedListener: () -> Unit = { }

    private val selfCompletionRegistrar: (MobileKitchenOrder) -> Unit = { order ->
        completedOrderRepository.recordCompletedOrder(order)
    }

    private fun handleClearClick() {
        lifecycleScope.launch {
            val application = Application.get(this@StartActivity)
            // Reset and the IO-side clear only run once the view model reports the awaiting orders
            // were cleared; on false nothing else changes.
            val cleared = viewModel.clearOrdersAwaitingPipeline(application).await()
            if (!cleared) return@launch

            viewFragment?.reset()
            // The remaining clear work runs on the IO dispatcher, off the main thread.
            withContext(ioDispatcher) {
                pt.xd.kitchendisplay.presentation.ui.main.StartActivityClearClickHandler.clearClickOnIo(this@StartActivity)
            }
        }
    }

    private fun handleReconnectClick() {
        viewModel.onEvent(StartEvent.ReconnectRequested)
        broadcastAddMeKitchen(true)
    }

    fun isShowCompletedOrders(): Boolean =
        viewModel.uiState.value.showCompletedOrders

    private fun handleToggleShowCompleted(show: Boolean) {
        viewModel.onEvent(StartEvent.ToggleShowCompleted(show))
        updateVisibleOrdersForFragment(show)
    }

    private fun handleToggleStepHeaderLayout(isLeft: Boolean) {
        viewModel.onEvent(StartEvent.ToggleStepHeaderLayout(isLeft))
        (viewFragment as? ComposeStepRowViewFragment)?.setHeaderLayoutLeft(isLeft)
    }

    internal suspend fun clearBusinessDataForNewContext() {
        val application = Application.get(this)
        ordersRepository.clearAllOrders()
        ordersRepository.clearCompletedContentGuidCache()
        transferConfirmationRepository.clearAll()
        completedOrderRepository.clearAll()
        // Processing stops before the pending operations are deleted, so the processor is not
        // working through entries as they are removed.
        pendingOperationsProcessor.stopProcessing()
        pendingOperationsRepository.clearAll()
        application.clearInMemoryOrderState()
        application.clearOrderStageBackup()
    }

    internal fun restartSyncServiceForNewContext() {
        try {
            // Unbinding comes before stopService because Android keeps a started service alive
            // while a client is still bound to it.
            if (bound) {
                unbindService(mConnection)
                bound = false
                // Dropping the old reference means nothing can call into the service instance
                // being stopped.
                mService = null
            }
            stopService(Intent(this, SyncService::class.java))
            ensureSyncServiceBound()
            AppLogger.logInfo(R.string.log_updating_kds_server_ip_and_port)
        } catch (e: Exception) {
            // Failures are logged and swallowed, so the caller carries on even if the service did
            // not restart.
            AppLogger.logError(
                pt.xd.xdmapi.R.string.error,
                "Failed to restart the sync service for the new establishment: ${e.message}",
                e
            )
        }
    }

    private fun initializeActivity() {

        Application.get(this).addOfflineDataLoadedListener(offlineDataLoadedListener)
        receiver.setOnServiceMessageReceivedListener(this)
        kdsDataSynchronizer = DataSynchronizer(applicationContext)
        kdsDataSynchronizer?.loadItemAvailabilityFromDatabase()
        ordersSynchronizer.initialize()
        ordersSynchronizer.setStartActivity(this)
        NetworkNotificationUtils.setPendingOperationsRepository(pendingOperationsRepository)
        KitchenPeerSyncUtils.setSelfCompletionEffectsRegistrar(selfCompletionRegistrar)
        // Lets the orders repository look up the GUIDs of orders transferred away from an original order
        ordersRepository
            .setTransferLineageDescendantsResolver { netId, originalGuid ->
                transferConfirmationRepository.transferredDescendantGuidsOf(netId, originalGuid)
            }

        networkConnectivityMonitor.startMonitoring()
        pendingOperationsProcessor.startProcessing()

        updateViews()
        refreshProductionAreaName()

        // Restore the saved view; fall back to view 0 if selecting it fails
        Handler(Looper.getMainLooper()).post {
            val savedView = prefs.getInt("view", 0)
            val resolvedView = try {
                selectedView(savedView)
                savedView
            } catch (e: Throwable) {
                AppLogger.logError(
                    R.string.log_failed_persist_selected_view,
                    e.message ?: e.javaClass.simpleName,
                    throwable = e
                )
                // Saving 0 means the next start does not retry the view that just failed.
                prefs.edit {
                    putInt("view", 0)
                }
                selectedView(0)
                0
            }
            // The view model receives the view actually shown, which is 0 after a failure.
            viewModel.onEvent(StartEvent.ViewSelected(resolvedView))
        }
    }

    private fun refreshProductionAreaName() {
        try {
            val app = Application.get(this)
            val selectedAreaId = app.currentAreaId
            val area =
                OfflineDataProvider(this).productionAreas.firstOrNull { it.id == selectedAreaId }
            setProductionAreaName(area?.name)
        } catch (e: Exception) {
            setProductionAreaName(null)
        }
    }

    private fun handleLicenseAndService(savedInstanceState: Bundle?) {
        if (Application.get(this).license.isNotEmpty()) {
            ensureSyncServiceBound()
            if (DemoModeManager.isDemoMode(this)) {
                DemoServerService.start(this)
            }
            // The add-me broadcast is sent only on a fresh start, not when the activity is
            // recreated from saved state.
            if (savedInstanceState == null) {
                broadcastAddMeKitchen(true)
            }
        } else if (DemoModeManager.isDemoMode(this)) {
            // Without a license, demo mode starts the demo server before binding the sync service.
            DemoServerService.start(this)
            ensureSyncServiceBound()
        } else if (DemoModeManager.isAppFirstRun(this)) {
            // The first-run flag is cleared before the dialog appears, so the question is asked at
            // most once, even if it is dismissed.
            DemoModeManager.setAppFirstRun(this, false)
            lifecycleScope.launch { askToActivateDemoMode(this@StartActivity) }
        }
    }

    private fun askToActivateDemoMode(context: Context) {
        AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_info_black_24dp)
            .setTitle(R.string.activate_demomode)
            .setMessage(R.string.activate_demomodedesc)
            .setPositiveButton(R.string.yes) { _, _ ->
                DemoModeManager.setDemoMode(context, true)
                // Passing null makes this re-run behave as a fresh start.
                handleLicenseAndService(null)
                updateViews()
            }
            .setNegativeButton(R.string.no) { _, _ -> }
            .show()
    }

    private fun stopDemoMode() {
        lifecycleScope.launch { DemoServerService.stopSuspend(this@StartActivity) }
    }

    private fun updateVisibleOrdersForFragment(showCompletedOrders: Boolean) {
        val fragment = viewFragment ?: return
        // A fragment that is not attached is skipped.
        if (!fragment.isAdded) return
        // Only the step-based fragments take the show-completed flag; every other fragment
        // refreshes without it.
        when (fragment) {
            is pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepViewFragment -> fragment.updateVisibleOrders(
                showCompletedOrders
            )

            is pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewFragment -> fragment.updateVisibleOrders(
                showCompletedOrders
            )

            is pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepArticlesViewFragment -> fragment.updateVisibleOrders(
                showCompletedOrders
            )

            is pt.xd.kitchendisplay.presentation.ui.orders.ComposeDefaultViewFragment -> fragment.updateVisibleOrders()
            else -> fragment.updateVisibleOrders()
        }
    }



    fun updateViews() {
        val app = Application.get(this)
        val license = app.license
        // With no license the FAB and info text are forced visible so setup stays reachable.
        if (license.isEmpty()) {
            setInfoText(getString(R.string.helpmessage0))
            setFabIcon(R.drawable.ic_phonelink_white_24dp)
            viewModel.forceShowFabAndInfo()
        } else {
            setInfoText(getString(R.string.connectedto, license))
            setFabIcon(R.drawable.ic_autorenew_white_24dp)
        }
        syncZoneFilterCriteriaFromSavedSelections()
        updateVisibleOrdersForFragment(viewModel.uiState.value.showCompletedOrders)
    }

    fun refreshCurrentFragment() {
        val fragment = viewFragment
        if (fragment != null && fragment.isAdded) {
            fragment.updateVisibleOrders()
        }
    }

    override fun onMessageReceived(message: INetworkMessage) {
        // Only SyncMessage instances with an object type are handled; anything else is dropped.
        val incoming = message as? SyncMessage ?: return
        val objectType = incoming.objectType ?: return

        // Messages about anything other than kitchen orders go to a new DataSynchronizer; order
        // messages go to the kitchen message ingress.
        if (objectType != MobileKitchenOrder::class.java.name) {
            DataSynchronizer(this).processMessage(message)
            return
        }

        kitchenMessageIngress.route(incoming)
    }
}
