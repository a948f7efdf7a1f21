package pt.xd.kitchendisplay.presentation.ui.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.keyboard.ActivityKeyboardHandler
import pt.xd.kitchendisplay.presentation.keyboard.KeyInterceptingWindowCallback
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.keyboard.StepKeyGestureHandler
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.KitchenPeerSyncUtils
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.network.DataSyncReceiver
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener

@AndroidEntryPoint
class StartActivity : AppCompatActivity(),
  OnServiceMessageReceivedListener,
  SendDataFromAsyncTaskToActivity,
  KeyboardActivityCallbacks {

  var viewFragment: ViewFragment? = null

  /** Optional callback that opens the navigation drawer. */
  var openDrawerCallback: (() -> Unit)? = null

  /** Optional callback that closes the navigation drawer. */
  var closeDrawerCallback: (() -> Unit)? = null

  /** Optional callback that returns whether the drawer is currently open. */
  var isDrawerOpenProvider: (() -> Boolean)? = null

  private var currentFilterCriteria: KdsFilterCriteria? = null
  private var currentView: Int = 0
  private var loadedZones: List<MobileBoardZone> = emptyList()

  private var bound = false

  private var smartConnectDialog: AlertDialog? = null
  private lateinit var stepKeyGestureHandler: StepKeyGestureHandler
  private lateinit var activityKeyboardHandler: ActivityKeyboardHandler

  private val receiver = DataSyncReceiver()

  /** Refreshes the production-area name once offline data has been loaded. */
  private val offlineDataLoadedListener: () -> Unit = {
    runOnUiThread { refreshProductionAreaName() }
  }

  /**
   * Held as a single instance so onDestroy passes the same reference back when clearing the
   * registrar.
   */
  private val selfCompletionRegistrar: (MobileKitchenOrder) -> Unit = { order ->
    viewFragment?.registerSelfCompletion(order)
    Unit
  }

  private val mConnection = object : ServiceConnection {
    // bound turns true only after the listener is set. The !! throws if the binder returns no
    // service.
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
      val binder: SyncService.SyncServiceBinder = service as SyncService.SyncServiceBinder
      val syncService: SyncService? = binder.service
      syncService!!.setListener(this@StartActivity)
      bound = true
    }

    // Resetting bound lets ensureSyncServiceBound bind again after the service dies.
    override fun onServiceDisconnected(arg0: ComponentName) {
      bound = false
    }
  }

  /**
   * Leaves the current criteria untouched until both the zones and the saved selections are
   * available and non-empty.
   */
  private fun syncZoneFilterCriteriaFromSavedSelections() {
    val loaded = loadedZones
    if (loaded.isEmpty()) return
    val allowed = Application.get(this).allowedZones ?: return
    if (allowed.isEmpty()) return

    val selectedIds = allowed.asSequence()
      .filter { it.second }
      .map { it.first }
      .toSet()

    // An empty set means no zone filter. For 4 loaded zones, 4 selected ids clear the filter,
    // while 2 selected ids filter by those 2 names.
    val selectedNames: Set<String> = if (selectedIds.isEmpty()) {
      emptySet()
    } else if (selectedIds.size == loaded.size) {
      emptySet()
    } else {
      loaded.filter { it.id in selectedIds }
        .map { it.name?.takeIf { n -> n.isNotBlank() }
          ?: getString(R.string.zone_default_name_format, it.id) }
        .toSet()
    }

    val base = currentFilterCriteria ?: KdsFilterCriteria()
    val merged = base.copy(zoneNames = selectedNames)
    // Criteria with nothing active are stored as null, so the fragment sees "no filter" rather
    // than an empty criteria object.
    val normalized = if (merged.hasActiveFilters()) merged else null
    currentFilterCriteria = normalized
    viewFragment?.setCurrentFilterCriteria(normalized)
  }

  override fun transferException(exception: MobileException) {
    // Only server error 500 is logged and shown to the user; any other code is ignored here.
    if (exception.code == 500) {
      AppLogger.logError(
        R.string.connection_error_zones,
        arrayOf<Any>(exception.message ?: exception.javaClass.simpleName),
        exception,
      )
      showNoConnectionDialog()
    }
  }

  private fun ensureSyncServiceBound() {
    // Without a license the sync service is never bound; the bound check prevents a second bind.
    if (Application.get(this).license.isEmpty()) return
    if (bound) return
    startService()
  }

  private fun startService() {
    val intent = Intent(this, SyncService::class.java)
    bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
  }

  override fun onPause() {
    super.onPause()
    // The stage backup is flushed on every pause, not only on destroy, so a process kill after
    // pausing does not lose it.
    Application.get(this).flushStageBackupNow()
    val intent = Intent()
    intent.action = "ActivPaused"
    // Only receivers holding this permission get the pause broadcast.
    sendBroadcast(intent, "pt.xd.kitchendisplay.v2026.permission.RECEIVE_INTERNAL_BROADCAST")
    unregisterReceiver(receiver)
    // The handler is lateinit, so it may not exist yet. Resetting it drops a half-finished gesture
    // so it cannot complete after the activity resumes.
    if (::stepKeyGestureHandler.isInitialized) {
      stepKeyGestureHandler.reset()
    }
  }

  override fun onDestroy() {
    // Removed before super.onDestroy so a late data-loaded callback cannot reach a destroyed
    // activity.
    Application.get(this).removeOfflineDataLoadedListener(offlineDataLoadedListener)
    super.onDestroy()
    ordersSynchronizer.clearStartActivity(this)
    NetworkNotificationUtils.clearPendingOperationsRepositoryIfCurrent(pendingOperationsRepository)
    KitchenPeerSyncUtils.clearSelfCompletionEffectsRegistrarIfCurrent(selfCompletionRegistrar)
    networkConnectivityMonitor.stopMonitoring()
    pendingOperationsProcessor.stopProcessing()
    // unbindService throws IllegalArgumentException for a connection that is not bound, so it is
    // guarded.
    if (bound) {
      unbindService(mConnection)
    }
    bound = false
    Application.get(this).updateStorage()
  }

  private fun installKeyboardInterceptor() {
    // Wraps the existing callback so keys are inspected first and then passed on; without a
    // callback nothing is installed.
    val callback = window.callback ?: return
    window.callback = KeyInterceptingWindowCallback(callback, ::handleInterceptedKeyEvent)
  }

  private fun observeKeyboardNavigationEnabled() {
    lifecycleScope.launch {
    }
  }

  /** Gives the step gesture handler the first chance, then routes key-down events to the keyboard handler. */
  private fun handleInterceptedKeyEvent(event: KeyEvent): Boolean {
    // The step handler sees every key action, including key-up. The keyboard handler only gets
    // key-down. Returning false lets the window handle the key normally.
    if (::stepKeyGestureHandler.isInitialized && stepKeyGestureHandler.handle(event)) return true
    if (event.action == KeyEvent.ACTION_DOWN &&
      ::activityKeyboardHandler.isInitialized &&
      activityKeyboardHandler.handleKeyDown(event.keyCode, event)
    ) return true
    return false
  }

  override fun getFirstReceivedOrder(): MobileKitchenOrder? {
    return viewFragment?.receivedOrders?.firstOrNull()
  }

  override fun getFirstArchivedOrder(): MobileKitchenOrder? {
    return pt.xd.kitchendisplay.presentation.keyboard.ArchivedOrderSelection.selectLifoCandidate(
      viewFragment?.archivedOrders,
    )
  }

  override fun getSelectedReceivedOrder(): MobileKitchenOrder? {
    // An explicit selection wins; otherwise a selection is looked up among the current received
    // orders.
    return OrderSelectionManager.getSelectedOrder()
      ?: viewFragment?.receivedOrders?.let { OrderSelectionManager.getSelectedOrder(it) }
  }

  override fun moveOrderSelection(direction: OrderSelectionManager.Direction): Boolean {
    return OrderSelectionManager.move(direction)
  }

  override fun activateSelectedOrder(): Boolean {
    return viewFragment?.activateSelectedOrder() ?: false
  }

  override fun openSelectedOrder(): Boolean {
    return viewFragment?.openSelectedOrder() ?: false
  }

  override fun advanceSelectedOrderStep(): Boolean {
    return viewFragment?.advanceSelectedOrderStep() ?: false
  }

  override fun goBackSelectedOrderStep(): Boolean {
    return viewFragment?.goBackSelectedOrderStep() ?: false
  }

  override fun applyLocalCompletionFromUi(order: MobileKitchenOrder, isFullCompletion: Boolean) {
    viewFragment?.handleCompletedOrder(order, isFullCompletion)
  }

  override fun restoreOrder(order: MobileKitchenOrder) {
    viewFragment?.restore(order)
  }

  override fun openDrawer() {
    openDrawerCallback?.invoke()
  }

  override fun closeDrawer() {
    closeDrawerCallback?.invoke()
  }

  override fun openAdvancedFilters() {
    openAdvancedFiltersInternal()
  }

  override fun selectView(viewId: Int) {
    selectedView(viewId)
  }

  override fun getCurrentView(): Int {
    return currentView
  }

  override fun onViewSelected(viewId: Int) {
    viewModel.onEvent(StartEvent.ViewSelected(viewId))
  }

  override fun isViewSelectionDialogVisible(): Boolean {
    return viewModel.uiState.value.isViewSelectionDialogVisible
  }

  override fun dismissViewSelectionDialog() {
    viewModel.onEvent(StartEvent.DismissViewSelectionDialog)
  }

  override fun isSoldOutArticlesDialogVisible(): Boolean {
    return viewModel.uiState.value.isSoldOutArticlesDialogVisible
  }

  override fun dismissSoldOutArticlesDialog() {
    viewModel.onEvent(StartEvent.DismissSoldOutArticlesDialog)
  }

  override fun isPrinterDialogVisible(): Boolean {
    return viewModel.uiState.value.isPrinterDialogVisible
  }

  override fun dismissPrinterDialog() {
    viewModel.onEvent(StartEvent.PrinterDialogDismissed)
  }

  override fun isSmartConnectDialogShowing(): Boolean {
    return smartConnectDialog?.isShowing == true
  }

  override fun dismissSmartConnectDialog() {
    // Cleared after dismissing so isSmartConnectDialogShowing reports false and the dialog is not
    // dismissed twice.
    smartConnectDialog?.dismiss()
    smartConnectDialog = null
  }

  override fun isFilterZonesDialogVisible(): Boolean {
    val fragment = supportFragmentManager.findFragmentByTag("FilterZonesDialog")
    // The tag alone is not enough; the fragment must also be of this type and visible.
    return fragment is pt.xd.kitchendisplay.presentation.ui.filters.FilterZonesDialogFragment &&
      fragment.isVisible
  }

  override fun dismissFilterZonesDialog() {
    val fragment = supportFragmentManager.findFragmentByTag("FilterZonesDialog")
    (fragment as? pt.xd.kitchendisplay.presentation.ui.filters.FilterZonesDialogFragment)?.dismiss()
  }

  /** The orders area is active only when neither the drawer nor any dialog covers it. */
  override fun isMainOrdersAreaActive(): Boolean {
    if (isDrawerOpenProvider?.invoke() == true) return false

    if (DialogVisibilityRegistry.isAnyVisible()) return false

    if (isViewSelectionDialogVisible()) return false

    if (isSoldOutArticlesDialogVisible()) return false
    if (isPrinterDialogVisible()) return false
    if (isSmartConnectDialogShowing()) return false

    return true
  }

  /**
   * Downloads the production-area data from the server, or shows a hint when no license is set.
   */
  private fun loadProductionAreaData() {
    if (Application.get(this).license.isEmpty()) {
      Toast.makeText(this, getString(R.string.helpmessage0), Toast.LENGTH_SHORT).show()
      return
    }
    // The production-area name is refreshed once the download callback runs.
    Application.get(this).downloadFromServer(this) {
      refreshProductionAreaName()
    }
    Toast.makeText(this, getString(R.string.loading_data), Toast.LENGTH_SHORT).show()
  }

  override fun transferBoardInfo(boardInfo: BoardInfo?) {}

  override fun transferInt(i: Int) {}

}
