package pt.xd.kitchendisplay.presentation.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import dagger.hilt.android.AndroidEntryPoint
import pt.xd.kitchendisplay.BuildConfig
import pt.xd.kitchendisplay.GetLocalDataAsyncTask
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.ui.filters.FilterZonesDialogFragment
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeDefaultViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepArticlesViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepViewFragment
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.service.DemoServerService
import pt.xd.kitchendisplay.utils.AddMeKitchenBroadcastUtils
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.DemoModeManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.network.DataSyncReceiver
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.service.SyncService
import pt.xd.xdmapi.smartconnect.SmartConnectDialog

@AndroidEntryPoint
class StartActivity : AppCompatActivity(), OnServiceMessageReceivedListener,
    SendDataFromAsyncTaskToActivity,
    KeyboardActivityCallbacks {

    private var currentView = 0
    private var smartConnectDialog: AlertDialog? = null

    private var viewFragment: ViewFragment? = null
    var currentFilterCriteria: KdsFilterCriteria? = null

    private var loadedZones: List<MobileBoardZone> = emptyList()

    private var isFirstResume: Boolean = true

    private val receiver: DataSyncReceiver =
        object : DataSyncReceiver(this) {
            override fun onReceive(context: Context, intent: Intent) {
                // The base receiver runs first, so its handling happens even when client mode
                // makes this method return early.
                super.onReceive(context, intent)
                val currentViewModel = getViewModel()
                // In client mode this device neither answers join requests nor refreshes the
                // service status.
                if (currentViewModel.uiState.value.isClientModeActive) {
                    return
                }
                if (intent.action == "NewDeviceJoins") {
                    broadcastAddMeKitchen(false)
                }

                if (intent.action == "ServiceStatusChange") {
                    (application as? Application)?.updateServiceStatus()
                    updateViews()
                }
            }
        }

    /**
     * Only items whose key is in keysToRestore are reset. The order itself is reopened only if at
     * least one item matched, so an empty set or null content leaves the order unchanged.
     */
    fun resetContentStatusForRestoredItems(
        order: MobileKitchenOrder,
        keysToRestore: Set<String>,
    ) {
        order.content?.forEach { content ->
            if (keysToRestore.contains(StrikethroughManager.itemKey(content))) {
                content.status = 0
                content.timeFinished = 0L
            }
        }

        var hasRestoredItem = false
        order.content?.forEach { content ->
            if (keysToRestore.contains(StrikethroughManager.itemKey(content))) {
                hasRestoredItem = true
            }
        }
        if (hasRestoredItem) {
            order.status = 0
            // Only a positive finish time is cleared.
            if (order.timeFinished > 0L) {
                order.timeFinished = 0L
            }
        }
    }

    /**
     * Handles the result from a step advance dialog.
     */
    private fun handleStepAdvanceResult(
        order: MobileKitchenOrder,
        isStrikethroughSelection: Boolean,
    ) {

        // A null fragment or any other fragment type ignores the result.
        when (val fragment = viewFragment) {
            is ComposeDefaultViewFragment -> {
                // Only the default view can strike items and advance; the step views always
                // advance by step.
                if (isStrikethroughSelection) {
                    fragment.strikeAndAdvanceStage(order)
                } else {
                    fragment.onStepAdvanceFromDialog(order)
                }
            }

            is ComposeStepViewFragment -> fragment.onStepAdvanceFromDialog(order)
            is ComposeStepRowViewFragment -> fragment.onStepAdvanceFromDialog(order)
            is ComposeStepArticlesViewFragment -> fragment.onStepAdvanceFromDialog(order)
        }
    }

    /**
     * Handles the result from a step back dialog.
     */
    private fun handleStepBackResult(order: MobileKitchenOrder) {

        when (val fragment = viewFragment) {
            is ComposeDefaultViewFragment -> fragment.onStepBackFromDialog(order)
            is ComposeStepViewFragment -> fragment.onStepBackFromDialog(order)
            is ComposeStepRowViewFragment -> fragment.onStepBackFromDialog(order)
            is ComposeStepArticlesViewFragment -> fragment.onStepBackFromDialog(order)
        }
    }

    /**
     * Handles the result from a completed order dialog.
     */
    private fun handleCompletedOrderResult(
        order: MobileKitchenOrder,
        data: Intent?,
    ) {
        // A missing intent or extra counts as a partial completion.
        val isFullCompletion = data?.getBooleanExtra("FULL_COMPLETION", false) ?: false

        viewFragment?.handleCompletedOrder(order, isFullCompletion)
    }

    /**
     * Handles the result from a restore order dialog.
     */
    private fun handleRestoreOrderResult(
        order: MobileKitchenOrder,
        data: Intent?,
    ) {
        val isFullCompletion = data?.getBooleanExtra("FULL_COMPLETION", false) ?: false
        // The order's whole content list (empty when null) is passed as the selection of items to
        // restore.
        val keysToRestore = order.content ?: emptyList<MobileKitchenOrderContent>()
        val hasMatchingReceivedOrder =
            viewFragment
                ?.receivedOrders
                ?.any { it.orderId == order.orderId } == true

        // An order already among the received orders is never restored as a whole; only its items
        // are restored into it.
        if (isFullCompletion && !hasMatchingReceivedOrder) {
            viewFragment?.restore(order)
        } else {
            viewFragment?.restoreSelectedItems(order, keysToRestore, false)
        }
    }

    private fun handleViewTypeChange(currentViewType: Int) {
        // -1 means no view type was returned; the current view is not selected again.
        if (currentViewType != -1 && currentViewType != currentView) {
            this.selectedView(currentViewType)
        }
    }

    private fun handleAdvancedFiltersResult(
        resultCode: Int,
        data: Intent?,
    ) {
        if (resultCode == Activity.RESULT_OK && data != null) {


            // The extras are checked in order, and only the first match is handled.
            when {
                data.hasExtra("result_filters_applied") ->
                    handleFiltersApplied(data)

                data.hasExtra("result_filters_cleared") ->
                    handleFiltersCleared()

                // A zones result opens the zone dialog instead of changing filters.
                data.hasExtra("result_filter_zones") ->
                    configZones()
            }
        }
    }

    private fun handleFiltersApplied(data: Intent?) {
        if (data != null) {
            // A missing extra yields null, which removes all filters the same way as clearing.
            val filterCriteria =
                IntentCompat.getParcelableExtra(data, "result_filters_applied", KdsFilterCriteria::class.java)
            currentFilterCriteria = filterCriteria
            viewFragment?.currentFilterCriteria = filterCriteria
            viewFragment?.applyFilters()
        }
    }

    private fun handleFiltersCleared() {

        currentFilterCriteria = null
        viewFragment?.currentFilterCriteria = null
        viewFragment?.applyFilters()
    }

    /**
     * Registers the local sync broadcast receiver and refreshes the screen state.
     */
    override fun onResume() {
        super.onResume()


        val filter = IntentFilter()
        filter.addAction("SyncMessageReceived")

        // Not exported, so only broadcasts from inside this app reach the receiver.
        ContextCompat.registerReceiver(
            this,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )


        val ssinte = Intent()
        ssinte.action = "ActivResumed"
        // Only receivers holding this permission get the broadcast.
        sendBroadcast(
            ssinte,
            "pt.xd.kitchendisplay.v2026.permission.RECEIVE_INTERNAL_BROADCAST",
        )

        // The first resume always starts on view 0 and reports it to the view model.
        if (isFirstResume) {
            isFirstResume = false
            if (currentView != 0) {
                this.selectedView(0)
                getViewModel().onEvent(
                    StartEvent.ViewSelected(
                        0,
                    ),
                )
            }
        }

        handlePendingClientModeNavigation()
        reapplyPrinterFilterToReceivedOrders()

        // Ensure sync service is bound while this activity is in foreground.
        ensureSyncServiceBound()

        // Demo mode: make sure the demo server is running
        if (DemoModeManager.isDemoMode(this)) {
            DemoServerService.start(this)
        }

        updateViews()
    }

    /**
     * The pending value is read before the client-mode check.
     */
    private fun handlePendingClientModeNavigation() {
        val pendingNavigation =
            settingsManager.consumePendingClientModeNavigation()
                ?: return

        if (!settingsManager.isClientModeActive()) {
            return
        }

        // Any other pending value leaves the view unchanged.
        val targetViewType =
            when (pendingNavigation) {
                "normal" ->
                    10

                "steps" ->
                    11

                else -> return
            }

        if (currentView == targetViewType) {
            return
        }

        // Posting makes the view switch run after onResume has returned.
        Handler(Looper.getMainLooper()).post {
            this.selectedView(targetViewType)
            getViewModel().onEvent(
                StartEvent.ViewSelected(targetViewType),
            )
        }
    }

    /**
     * With checkResult true, the device list is cleared before the broadcast. Devices that answer
     * within 12 s are counted, and the count is read when the toast fires, not when it is posted.
     */
    fun broadcastAddMeKitchen(checkResult: Boolean) {
        if (checkResult) {
            SyncService.connectedDevices.clear()
        }

        val appContext = applicationContext
        AddMeKitchenBroadcastUtils.broadcast(appContext)

        if (checkResult) {
            val mHandler = Handler(Looper.getMainLooper())
            mHandler.postDelayed({
                Toast
                    .makeText(
                        this@StartActivity,
                        this@StartActivity.resources.getQuantityString(
                            R.plurals.connected_to_devices,
                            SyncService.connectedDevices.size,
                            SyncService.connectedDevices.size,
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
            }, 12000)
        }
    }

    /**
     * The launcher must be registered as a property, before the activity is created. The result
     * code is ignored, so a cancelled dialog also triggers the follow-up.
     */
    private val smartConnectLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (BuildConfig.ENABLE_SMART_CONNECT_GOOGLE_LOGIN) {
                getLocalData()
            } else {
                broadcastAddMeKitchen(true)
            }
        }

    /**
     * Both buttons open SmartConnectDialog, with MODE 0 for offline and MODE 1 for online, then
     * dismiss this chooser.
     */
    private fun openSmartConnectDialog() {
        val view =
            LayoutInflater
                .from(this)
                .inflate(pt.xd.xdmapi.R.layout.select_smartconnect_dialog, null)

        smartConnectDialog =
            AlertDialog.Builder(this).setView(view).setCancelable(true).create()

        view.findViewById<View>(pt.xd.xdmapi.R.id.offline).setOnClickListener {
            smartConnectLauncher.launch(
                Intent(this@StartActivity, SmartConnectDialog::class.java)
                    .putExtra("MODE", 0),
            )
            smartConnectDialog?.dismiss()
            smartConnectDialog = null
        }

        view.findViewById<View>(pt.xd.xdmapi.R.id.online).setOnClickListener {
            smartConnectLauncher.launch(
                Intent(this@StartActivity, SmartConnectDialog::class.java)
                    .putExtra("MODE", 1),
            )
            smartConnectDialog?.dismiss()
            smartConnectDialog = null
        }

        smartConnectDialog?.show()
    }

    private fun configPrinters() {
        getViewModel().onEvent(StartEvent.ConfigPrinters)
    }

    /**
     * Populate and display the zone-filtering dialog. If cached zones are not available we attempt to load them
     * from the local DB; failing that we request them from the server.
     */
    private fun configZones() {
        // Zones come from the cache, then the local DB, then the server. On the server path the
        // dialog is shown later from transferList.
        when {
            loadedZones.isNotEmpty() -> {
                showFilterZonesDialog()
            }

            else -> {
                val zones = loadZonesFromDatabase()
                if (zones != null) {
                    loadedZones = zones
                    showFilterZonesDialog()
                } else {
                    val serverRequestStarted = tryLoadZonesFromServer()
                    if (!serverRequestStarted) {
                        showNoConnectionDialog()
                    }
                }
            }
        }
    }

    private fun loadZonesFromDatabase(): List<MobileBoardZone>? =
        try {
            val provider = OfflineDataProvider(this)
            val zones = provider.getAllBoardZones()
            // An empty DB result becomes null, so the server is tried instead.
            if (zones.isNotEmpty()) zones else null
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.error_showing_filter_zones_dialog,
                "Failed to load zones from database: ${e.message}",
                e = e,
            )
            // A DB failure is treated like having no zones.
            null
        }

    private fun tryLoadZonesFromServer(): Boolean {
        // Without a license no request is made, and the caller shows the empty dialog.
        if (Application
                .get(
                    this,
                ).license.isEmpty()
        ) {
            return false
        }

        return try {
            val message =
                GetDataListMessage(
                    MobileBoardZone::class.java,
                    Application
                        .get(this)
                        .token,
                ).makeDeliverable()
            // The counter is raised before the task starts.
            SyncVars.neededRuns += 1
            // The serial executor runs this after any earlier queued tasks.
            GetLocalDataAsyncTask(this).executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR,
                message.prepMessage,
            )
            true
        } catch (e: Exception) {
            AppLogger.logError(R.string.connection_error_zones, e.message ?: e::class.java.simpleName, e = e)
            false
        }
    }

    /**
     * An empty zone list with no-op callbacks shows the dialog with nothing to pick.
     */
    private fun showNoConnectionDialog() {
        try {
            FilterZonesDialogFragment
                .newInstance(
                    emptyList(),
                    {},
                    {},
                ).show(supportFragmentManager, "FilterZonesDialog")
        } catch (e: Exception) {
            AppLogger.logError(R.string.error_showing_filter_zones_dialog, e = e)
        }
    }

    override fun transferList(list: ArrayList<Any>) {

        // Only a non-empty list whose first element is a MobileBoardZone is handled; every other
        // result is ignored here.
        if (list.size != 0 && list[0].javaClass == MobileBoardZone::class.java) {
            val zones = list.filterIsInstance<MobileBoardZone>()
            loadedZones = zones
            syncZoneFilterCriteriaFromSavedSelections()
            showFilterZonesDialog()
        }
    }

    private fun showFilterZonesDialog() {
        try {
            FilterZonesDialogFragment
                .newInstance(
                    loadedZones,
                    { selectedZoneEntities ->
                        try {
                            // Selecting all zones or none means no zone filter
                            val filteredZones =
                                when {
                                    // Selecting every loaded zone or none both mean no zone
                                    // filter. For example, 3 of 3 zones selected gives an empty
                                    // set. A zone with a blank name is matched by the default name
                                    // built from its id.
                                    selectedZoneEntities.size == loadedZones.size ->
                                        emptySet()

                                    selectedZoneEntities.isEmpty() ->
                                        emptySet()

                                    else ->
                                        selectedZoneEntities
                                            .map { zone ->
                                                zone.name?.takeIf { it.isNotBlank() }
                                                    ?: getString(R.string.zone_default_name_format, zone.id)
                                            }.toSet()
                                }

                            // Criteria with no active filter become null, the same state
                            // handleFiltersCleared leaves.
                            currentFilterCriteria =
                                (currentFilterCriteria ?: KdsFilterCriteria())
                                    .copy(filteredZones = filteredZones)
                                    .let { criteria ->
                                        if (criteria.hasActiveFilters()) {
                                            criteria
                                        } else {
                                            null
                                        }
                                    }
                            viewFragment?.currentFilterCriteria = currentFilterCriteria
                            viewFragment?.applyFilters()
                            updateViews()
                        } catch (e: Exception) {
                            AppLogger.logError(
                                R.string.error_updating_views_after_save,
                                e = e,
                            )
                        }
                    },
                    {},
                ).show(supportFragmentManager, "FilterZonesDialog")
        } catch (e: Exception) {
            AppLogger.logError(R.string.error_showing_filter_zones_dialog, e = e)
        }
    }


}
