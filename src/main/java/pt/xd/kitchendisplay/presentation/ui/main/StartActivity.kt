/*
 * Hosts the kitchen display's main screen. It builds the Compose scaffold and dialogs from
 * StartViewModel state and swaps one order-view fragment into a container by numeric view id.
 * viewFragment always points at the current fragment, and most actions, keyboard commands and
 * incoming messages are forwarded to it. Sync traffic arrives through a broadcast receiver
 * registered in onResume: non-order objects go to a DataSynchronizer, and orders go to a lazily
 * built KitchenMessageIngress, which fans out to the view model, remote-reopen handling and the
 * delete and completion handlers. The reopen paths then advance or reject the resync cursor for
 * the event's sequence id, depending on whether anything was restored. onCreate wires keyboard
 * handling, sync-context collectors and the UI before binding the service, and onDestroy undoes
 * the registrations made in initializeActivity.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import java.io.Serializable
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.BuildConfig
import pt.xd.kitchendisplay.GetLocalDataAsyncTask
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.local.UIPreferencesDataSource
import pt.xd.kitchendisplay.data.repository.CompletedOrderRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.PendingOperationsRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.data.sync.NetworkConnectivityMonitor
import pt.xd.kitchendisplay.data.sync.OrdersSynchronizer
import pt.xd.kitchendisplay.data.sync.PendingOperationsProcessor
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.kitchendisplay.di.MainDispatcher
import pt.xd.kitchendisplay.di.OrderSyncGson
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.kitchendisplay.domain.sync.CompletedMessageHandlerDeps
import pt.xd.kitchendisplay.domain.sync.CompletedMessageHandlerHooks
import pt.xd.kitchendisplay.domain.sync.CompletedOrderUiEffects
import pt.xd.kitchendisplay.domain.sync.CoroutineMessageHandlerExecution
import pt.xd.kitchendisplay.domain.sync.HandleSyncDeleteUseCase
import pt.xd.kitchendisplay.domain.sync.IncomingCompletedMessageHandler
import pt.xd.kitchendisplay.domain.sync.IncomingDeleteHandlerCallbacks
import pt.xd.kitchendisplay.domain.sync.IncomingDeleteMessageHandler
import pt.xd.kitchendisplay.domain.sync.KitchenIngressRouteActions
import pt.xd.kitchendisplay.domain.sync.KitchenMessageIngress
import pt.xd.kitchendisplay.domain.sync.MessageHandlerExecution
import pt.xd.kitchendisplay.domain.utils.ArchiveOrderingMirror
import pt.xd.kitchendisplay.domain.utils.CompletedOrderReopenGuard
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.domain.utils.RemoteOrderReopenApplier
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.presentation.keyboard.ActivityKeyboardHandler
import pt.xd.kitchendisplay.presentation.keyboard.KeyInterceptingWindowCallback
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.keyboard.StepKeyGestureHandler
import pt.xd.kitchendisplay.presentation.navigation.NavigationItem
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.components.SoldOutArticlesDialog
import pt.xd.kitchendisplay.presentation.ui.components.ViewSelectionDialog
import pt.xd.kitchendisplay.presentation.ui.filters.ComposeAdvancedFilterActivity
import pt.xd.kitchendisplay.presentation.ui.filters.FilterZonesDialogFragment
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
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.presentation.viewmodel.StartViewModel
import pt.xd.kitchendisplay.service.DemoServerService
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.sync.DataSynchronizer
import pt.xd.kitchendisplay.utils.AddMeKitchenBroadcastUtils
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.DemoModeManager
import pt.xd.kitchendisplay.utils.KitchenPeerSyncUtils
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.network.DataSyncReceiver
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.smartconnect.SmartConnectDialog
import pt.xd.xdmapi.utils.Utils

/**
 * The interfaces let three kinds of caller drive this activity: OnServiceMessageReceivedListener
 * receives routed sync messages, SendDataFromAsyncTaskToActivity receives zone lists and errors
 * from GetLocalDataAsyncTask, and KeyboardActivityCallbacks lets the keyboard handlers move the
 * selection, open dialogs and switch views. Injected fields are only usable once super.onCreate
 * has run, so code that reads them must come after it.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class StartActivity : Hilt_StartActivity(), OnServiceMessageReceivedListener, SendDataFromAsyncTaskToActivity,
    KeyboardActivityCallbacks {
    
    /**
     * Created in onCreate and shared by activityKeyboardHandler and stepKeyGestureHandler, so both
     * read the same keyboard settings.
     */
    private lateinit var keyboardConfigManager: KeyboardConfigManager

    private lateinit var activityKeyboardHandler: ActivityKeyboardHandler

    /**
     * Checked with isInitialized in onPause and handleInterceptedKeyEvent, so a key or pause that
     * arrives before onCreate assigns it does not throw.
     */
    private lateinit var stepKeyGestureHandler: StepKeyGestureHandler

    /**
     * Handed to every CoroutineMessageHandlerExecution so the message handlers switch back to the
     * main thread through it.
     */
    @Inject
    @MainDispatcher
    lateinit var mainDispatcher: CoroutineDispatcher

    /**
     * Used for the IO-side work of the clear action and of restoring this kitchen's own archived
     * fragments.
     */
    @Inject
    @IoDispatcher
    lateinit var ioDispatcher: CoroutineDispatcher

    @Inject
    lateinit var uiPrefsDataSource: UIPreferencesDataSource
    
    @Inject
    lateinit var preferencesDataSource: PreferencesDataSource
    
    /**
     * This qualified Gson instance is handed only to KitchenMessageIngress.
     */
    @Inject
    @OrderSyncGson
    lateinit var orderGson: Gson
    @Inject
    lateinit var ordersRepository: OrdersRepository
    @Inject
    lateinit var pendingOperationsRepository: PendingOperationsRepository
    @Inject
    lateinit var transferConflictDetector: TransferConflictDetector
    
    @Inject
    lateinit var completedOrderRepository: CompletedOrderRepository
    @Inject
    lateinit var ordersSynchronizer: OrdersSynchronizer
    @Inject
    lateinit var networkConnectivityMonitor: NetworkConnectivityMonitor
    
    @Inject
    lateinit var pendingOperationsProcessor: PendingOperationsProcessor

    @Inject
    lateinit var transferConfirmationRepository: TransferConfirmationRepository
    
    @Inject
    lateinit var handleSyncDeleteUseCase: HandleSyncDeleteUseCase

    /**
     * Assigned first in onCreate, before super.onCreate, because setupTheme reads it. It holds the
     * stored "view" id, the theme choice and the also-remove-original flag.
     */
    lateinit var prefs: SharedPreferences

    /**
     * Internal so the scaffold helpers and handlers in this package can read uiState and send
     * StartEvents.
     */
    internal val viewModel: StartViewModel by viewModels()
    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()

    /**
     * The bound SyncService, set in onServiceConnected and nulled when the service is restarted
     * for a new context.
     */
    private var mService: SyncService? = null
    /**
     * Set only once the connection callback runs. It is cleared by hand in
     * restartSyncServiceForNewContext and onDestroy, because unbindService does not trigger
     * onServiceDisconnected.
     */
    private var bound: Boolean = false
    /**
     * The base DataSyncReceiver handles the broadcast first (its listener is this activity, set in
     * initializeActivity). The activity-specific reactions come afterwards.
     */
    private val receiver: DataSyncReceiver =
        object : DataSyncReceiver(this) {
            override fun onReceive(context: Context, intent: Intent) {
                super.onReceive(context, intent)
                val currentViewModel = viewModel
                // In client mode the base receiver still runs, but peer joins and service status
                // changes are ignored here.
                if (currentViewModel.uiState.value.isClientModeActive) {
                    return
                }
                // A peer joining makes this kitchen announce itself again with checkResult false,
                // so the shared connected-device list is kept and no toast is scheduled.
                if (intent.action == "NewDeviceJoins") {
                    broadcastAddMeKitchen(false)
                }

                // A service status change refreshes the info text, the FAB icon, the zone criteria
                // and the visible orders through updateViews.
                if (intent.action == "ServiceStatusChange") {
                    updateViews()
                }
            }
        }

    /**
     * Assigned in selectedView before the fragment transaction commits, so it can be non-null
     * while the fragment is not yet added. Callers that need an attached fragment also check
     * isAdded.
     */
    internal var viewFragment: ViewFragment? = null
    /**
     * Created in initializeActivity only to load item availability from the database.
     * onMessageReceived builds its own DataSynchronizer for each non-order message.
     */
    private var kdsDataSynchronizer: DataSynchronizer? = null
    /**
     * Id of the order whose dialog is open. launchOrderDialog ignores a second launch for the same
     * id, and the dialog result clears it.
     */
    private var currentOpenOrderId: Int? = null

    /**
     * Numeric id last passed to selectedView: 0 to 5 are the standard views and 10 and 11 the
     * client-mode views. It starts at 0.
     */
    private var currentView = 0
    /**
     * The SmartConnect chooser. It is nulled after every dismiss, so isSmartConnectDialogShowing
     * reports false once it is gone.
     */
    private var smartConnectDialog: AlertDialog? = null
    /**
     * Cached board zones. While the list is empty, configZones falls back to the database and then
     * the server, and syncZoneFilterCriteriaFromSavedSelections returns early.
     */
    private var loadedZones: List<MobileBoardZone> = emptyList()
    
    /** Optional callback that opens the navigation drawer. */
    var openDrawerCallback: (() -> Unit)? = null

    /** Optional callback that closes the navigation drawer. */
    var closeDrawerCallback: (() -> Unit)? = null

    /** Optional callback that returns whether the drawer is currently open. */
    var isDrawerOpenProvider: (() -> Boolean)? = null
    
    /**
     * Created on first use. It holds the sort order and the pending client-mode navigation.
     */
    private val settingsManager: SettingsManager by lazy { SettingsManager(this) }
    /**
     * infoText and fabIcon are Compose state written by updateViews and read by
     * StartActivityContent, so assigning them recomposes the scaffold.
     */
    private var infoText by mutableStateOf("")
    private var fabIcon by mutableIntStateOf(R.drawable.ic_phonelink_white_24dp)
    /**
     * Every listed view id sets this to true. An unknown id leaves the previous value.
     */
    private var showAdvancedFilters by mutableStateOf(true)
    /**
     * Stays null when the current area id matches no production area or when the lookup throws.
     */
    private var productionAreaName by mutableStateOf<String?>(null)
    /**
     * Becomes true once a fragment transaction has been committed. Nothing in this class sets it
     * back to false.
     */
    internal var fragmentLoaded by mutableStateOf(false)
        private set
    /**
     * Null means no active filter. Every write here normalizes an empty criteria object to null
     * and copies the value onto viewFragment.
     */
    var currentFilterCriteria: KdsFilterCriteria? = null

    /**
     * The printer filter is reapplied before the fragment is notified. The fragment is skipped
     * while it is not added to the activity. The work is posted to the UI thread, whichever
     * thread reports that the offline data has been loaded.
     */
    private val offlineDataLoadedListener: () -> Unit = {
        runOnUiThread {
            reapplyPrinterFilterToReceivedOrders()
            refreshProductionAreaName()
            val fragment = viewFragment
            if (fragment != null && fragment.isAdded) {
                fragment.onOfflineDataLoaded()
            }
        }
    }
    /**
     * The handlers are built on first use, after injection and setContent, because their factories
     * read injected repositories and lifecycleScope. Each handler gets its own execution object.
     */
    private val incomingDeleteMessageHandler: IncomingDeleteMessageHandler by lazy {
        createIncomingDeleteMessageHandler()
    }
    private val incomingCompletedMessageHandler: IncomingCompletedMessageHandler by lazy {
        createIncomingCompletedMessageHandler()
    }
    /**
     * Building the ingress references both handlers through method references, so creating it also
     * creates them.
     */
    private val kitchenMessageIngress: KitchenMessageIngress by lazy {
        createKitchenMessageIngress()
    }
    /**
     * The repository is read only when the lambda runs, so defining it before injection does not
     * touch the lateinit field. Held as a single instance so onDestroy passes the same reference
     * back when clearing the registrar.
     */
    private val selfCompletionRegistrar: (MobileKitchenOrder) -> Unit = { order ->
        completedOrderRepository.registerSelfEmittedCompletionEffects(order)
    }
    
    /**
     * currentOpenOrderId is cleared before the result is handled, so a dialog reopened from inside
     * result handling is not refused as a duplicate.
     */
    private val orderDialogLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        currentOpenOrderId = null
        handleOrderDialogResult(result.resultCode, result.data)
    }

    private val advancedFiltersLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleAdvancedFiltersResult(result.resultCode, result.data)
    }

    /**
     * With the Google login build flag set, the local data is downloaded once the SmartConnect
     * dialog returns, whatever its result code.
     */
    private val smartConnectLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleSmartConnectResult(result.resultCode, result.data)
        // Runs for every result code, including cancellation, after handleSmartConnectResult has
        // returned.
        if (BuildConfig.ENABLE_SMART_CONNECT_GOOGLE_LOGIN) {
            getLocalData()
        }
    }

    private val applicationSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleApplicationSettingsResult(result.resultCode, result.data)
    }

    /**
     * The first onResume forces view 0 when another view is current. Later resumes keep the
     * current view.
     */
    private var isFirstResume = true

    /** Guarda a referência ao SyncService enquanto a ligação ao serviço estiver ativa */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast expects the binder to be a SyncService.LocalBinder; any other binder throws
            // ClassCastException, so the service must run in this process.
            val binder = service as SyncService.LocalBinder
            mService = binder.getService()
            // Service messages come back to this activity through the DataSyncReceiver broadcast
            // and onMessageReceived.
            bound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            bound = false
        }
    }

    /**
     * Each call builds a new execution bound to this activity's lifecycleScope and the injected
     * main dispatcher.
     */
    private fun createMessageHandlerExecution(): MessageHandlerExecution =
        CoroutineMessageHandlerExecution(
            scope = lifecycleScope,
            mainDispatcher = mainDispatcher,
        )

    /**
     * The finished-on-main callback re-mirrors the repository's received orders for the deleted
     * order's table, refreshes the fragment, persists storage and updates the views. The applied
     * and failed callbacks advance or reject the resync cursor on the order's eventSequenceId. The
     * generation lambda reads the Application on every call.
     */
    private fun createIncomingDeleteMessageHandler(): IncomingDeleteMessageHandler =
        IncomingDeleteMessageHandler(
            ordersRepository = ordersRepository,
            handleSyncDeleteUseCase = handleSyncDeleteUseCase,
            callbacks = IncomingDeleteHandlerCallbacks(
                onPrepareArchiveSnapshot = ::archiveDeletedOrderAsCompletedSnapshot,
                onDeleteFinishedOnMain = { orderId, tableNumber ->
                    viewFragment?.mirrorRepositoryReceivedOrdersAtTable(orderId, tableNumber)
                    viewFragment?.updateVisibleOrders()
                    Application.get(this).updateStorage()
                    updateViews()
                },
                onStaleRestoreEchoSkipped = {
                    viewFragment?.let(::refreshFragmentUI)
                },
                onSyncDeleteApplied = { kitchenOrder ->
                    Application.get(this).advanceResyncCursor(kitchenOrder.eventSequenceId)
                },
                onSyncDeleteFailed = { kitchenOrder ->
                    Application.get(this).rejectResyncCursorSequence(kitchenOrder.eventSequenceId)
                },
            ),
            execution = createMessageHandlerExecution(),
            currentSyncGeneration = { Application.get(this).currentSyncGeneration() },
        )

    /**
     * viewFragment is read on every call, never captured. When no fragment is set, the action
     * methods do nothing, receivedOrders returns null and archivedOrders an empty list; isAttached
     * lets the handler tell these cases apart.
     */
    private fun createCompletedOrderUiEffects(): CompletedOrderUiEffects =
        object : CompletedOrderUiEffects {
            override val isAttached: Boolean
                get() = viewFragment != null

            override fun receivedOrders(): ArrayList<MobileKitchenOrder>? = viewFragment?.receivedOrders

            override fun archivedOrders(): List<MobileKitchenOrder> = viewFragment?.archivedOrders ?: emptyList()

            override fun archive(
                targetOrder: MobileKitchenOrder,
                content: MobileKitchenOrderContent,
                fromServer: Boolean,
            ) {
                viewFragment?.archive(targetOrder, content, fromServer)
            }

            override fun archiveAll(
                targetOrder: MobileKitchenOrder,
                contents: Collection<MobileKitchenOrderContent>,
                fromServer: Boolean,
            ) {
                viewFragment?.archiveLines(targetOrder, contents, fromServer)
            }

            override fun removeQuantity(
                parentId: Int,
                childGuid: String,
                quantity: Double,
                fromServer: Boolean,
            ) {
                viewFragment?.remove(parentId, childGuid, quantity, fromServer)
            }

            override fun mergeRemoteCompletedSnapshotIfAbsent(kitchenOrder: MobileKitchenOrder) {
                viewFragment?.mergeRemoteCompletedSnapshotIfAbsent(kitchenOrder)
            }

            override fun refreshOrders() {
                viewFragment?.let(::refreshFragmentUI)
            }

            // Without a fragment nothing is rebuilt and no refresh happens. Otherwise the table is
            // re-mirrored before refreshFragmentUI persists and redraws.
            override fun rebuildProjectionAtTable(orderId: Int, tableNumber: Int) {
                val fragment = viewFragment ?: return
                fragment.mirrorRepositoryReceivedOrdersAtTable(orderId, tableNumber)
                refreshFragmentUI(fragment)
            }
        }

    /**
     * shouldAlsoRemoveOriginal reads the preference on every call and defaults to true when it was
     * never set. The hooks map persistence failure to rejecting the sequence and success to
     * advancing the resync cursor.
     */
    private fun createIncomingCompletedMessageHandler(): IncomingCompletedMessageHandler =
        IncomingCompletedMessageHandler(
            deps = CompletedMessageHandlerDeps(
                ordersRepository = ordersRepository,
                preferencesDataSource = preferencesDataSource,
                transferConflictDetector = transferConflictDetector,
                transferConfirmationRepository = transferConfirmationRepository,
            ),
            uiEffects = createCompletedOrderUiEffects(),
            shouldAlsoRemoveOriginal = {
                prefs.getBoolean("pref_key_alsoremoveoriginal", true)
            },
            execution = createMessageHandlerExecution(),
            hooks = CompletedMessageHandlerHooks(
                onRepositoryPersistFailed = { sequence ->
                    Application.get(this).rejectResyncCursorSequence(sequence)
                },
                onRepositoryPersistApplied = { sequence ->
                    Application.get(this).advanceResyncCursor(sequence)
                },
            ),
            currentSyncGeneration = { Application.get(this).currentSyncGeneration() },
        )

    /**
     * isContentGuidCompleted is true when any of the GUIDs is completed or annulated in the
     * repository. processedEventGroupIds is the Application's shared set, from which the reopen
     * paths below remove event groups. onPublishToViewModel stamps the sync generation current at
     * publish time.
     */
    private fun createKitchenMessageIngress(): KitchenMessageIngress =
        KitchenMessageIngress(
            orderGson = orderGson,
            isContentGuidCompleted = { guids ->
                ordersRepository.isAnyGuidCompleted(guids) ||
                    ordersRepository.isAnyGuidAnnulated(guids)
            },
            processedEventGroupIds = Application.get(this).processedEventGroupIds,
            routeActions = KitchenIngressRouteActions(
                onPublishToViewModel = { message, viewModelOrder, identity ->
                    viewModel.onEvent(
                        StartEvent.MessageReceived(
                            message = message,
                            kitchenOrder = viewModelOrder,
                            completionIdentity = identity,
                            syncGeneration = Application.get(this).currentSyncGeneration(),
                        )
                    )
                },
                onTryReopen = { kitchenOrder ->
                    tryHandleReopenFromAnotherKds(kitchenOrder)
                },
                onDelete = incomingDeleteMessageHandler::handle,
                onCompleted = incomingCompletedMessageHandler::handle,
                validateCompletedOrder = ::validateOrder,
                onSequenceRejected = { sequence ->
                    Application.get(this).rejectResyncCursorSequence(sequence)
                },
                onDuplicateSequenceObserved = { sequence ->
                    Application.get(this).noteDuplicateSequence(sequence)
                },
                currentSyncGeneration = { Application.get(this).currentSyncGeneration() },
                isContextQuarantineActive = {
                    Application.get(this).isBusinessContextQuarantineActive()
                },
                isSequencePendingRetry = { sequence ->
                    Application.get(this).isResyncSequencePendingRetry(sequence)
                },
                onRawTransferDocument = { order ->
                    transferConfirmationRepository.recordTransferLineage(
                        orderId = order.orderId,
                        sourceTableId = order.sourceTable,
                        destTableId = order.tableNumber,
                        content = order.content,
                        stillHeldOrderIds = ReceivedAndArchivedOrderIds(this),
                    )

                    if (order.eventTypeId == MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value) {
                        // Only non-empty content GUIDs take part in the confirmation
                        val confirmedGuids = order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }?.toSet() ?: emptySet()
                        // When content is null the confirmation still runs, with an empty GUID
                        // set.
                        transferConfirmationRepository.confirmTransfer(
                            orderId = order.orderId,
                            sourceTableId = order.sourceTable,
                            destTableId = order.tableNumber,
                            contentGuids = confirmedGuids,
                        )
                    }
                },
            ),
        )

    /**
     * The uiState holder is both read through a delegate here and passed whole to
     * FragmentContainerSection, which reads the state itself. Changes to uiState, the interface
     * preferences or the activity's Compose fields recompose this tree.
     */
    @Composable
    private fun StartActivityContent() {
        val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
        val uiState by uiStateHolder
        val interfacePrefs by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()

        AppTheme {
            // Mixes view-model state with state held on the activity (infoText, fabIcon,
            // showAdvancedFilters, productionAreaName) and with the sort direction from the
            // interface preferences.
            val scaffoldUIState = ScaffoldUIState(
                title = getString(pt.xd.kitchendisplay.R.string.app_name),
                showInfoCard = uiState.showInfoCard,
                infoText = infoText,
                showFab = uiState.showFab,
                fabIcon = fabIcon,
                showAdvancedFiltersMenu = showAdvancedFilters,
                currentView = uiState.currentView,
                showCompletedOrders = uiState.showCompletedOrders,
                stepHeaderLeft = uiState.stepHeaderLeft,
                productionAreaName = productionAreaName,
                orderSortAscending = interfacePrefs.orderSortAscending
            )

            // The license and printers text are read on each recomposition of this block.
            val navState = ScaffoldNavigationState(
                licenseText = Application.get(this).license,
                printersText = viewModel.getPrintersText(),
                onNavigationItemClick = NavigationItemClickHandler(this)
            )

            // Both objects are rebuilt on every recomposition. The dialog state takes its
            // visibility from the current uiState.
            val actionCallbacks = createActionCallbacks()
            val dialogState = createDialogState(uiState)

            StartActivityScaffold(
                uiState = scaffoldUIState,
                navigationState = navState,
                actionCallbacks = actionCallbacks,
                dialogState = dialogState,
                content = { FragmentContainerSection(this@StartActivity, uiStateHolder)(it) },
                drawerCallbacks = ScaffoldDrawerCallbacks(
                    onCloseReady = CloseDrawerCallbackSetter(this@StartActivity),
                    onOpenReady = OpenDrawerCallbackSetter(this@StartActivity),
                    onStateProviderReady = DrawerOpenProviderSetter(this@StartActivity)
                )
            )

            // === DIALOGS ===

            // View Selection Dialog
            if (uiState.isViewSelectionDialogVisible) {
                // Each dialog is composed only while its view-model flag is set. Dismissing or
                // selecting goes back through handler objects that receive this activity.
                ViewSelectionDialog(
                    currentViewId = uiState.currentView,
                    onDismiss = DismissViewSelectionDialogAction(this@StartActivity),
                    onViewSelected = ViewSelectedHandler(this@StartActivity)
                )
            }

            // Sold Out Articles Dialog
            if (uiState.isSoldOutArticlesDialogVisible) {
                SoldOutArticlesDialog(
                    onDismiss = DismissSoldOutArticlesDialogAction(this@StartActivity)
                )
            }
        }
    }

    /**
     * Create action callbacks for the scaffold.
     */
    private fun createActionCallbacks(): ScaffoldActionCallbacks {
        // Every callback forwards to an activity method or a StartEvent. The three toggles receive
        // the new value from the scaffold.
        return ScaffoldActionCallbacks(
            onFabClick = { handleFabClick() },
            onReconnectClick = { handleReconnectClick() },
            onDefaultViewClick = { viewModel.onEvent(StartEvent.ShowViewSelectionDialog) },
            onAdvancedFiltersClick = { openAdvancedFiltersInternal() },
            onToggleShowCompleted = { handleToggleShowCompleted(it) },
            onToggleStepHeaderLayout = { handleToggleStepHeaderLayout(it) },
            onToggleOrderSortAscending = { handleToggleOrderSortAscending(it) }
        )
    }

    /**
     * Toggle order sort order and refresh the visible orders to apply it.
     */
    private fun handleToggleOrderSortAscending(ascending: Boolean) {
        // The setting is written before the fragment refreshes, so the refresh already uses the
        // new order.
        settingsManager.orderSortAscending = ascending
        viewFragment?.updateVisibleOrders()
    }

    /**
     * Create dialog state for Scaffold.
     */
    private fun createDialogState(uiState: pt.xd.kitchendisplay.presentation.viewmodel.StartUiState): ScaffoldDialogState {
        // Both dismiss and save reapply the printer filter after sending their event, so the
        // received orders match whatever printers the dialog now allows.
        return ScaffoldDialogState(
            isPrinterDialogVisible = uiState.isPrinterDialogVisible,
            onPrinterDialogDismiss = {
                viewModel.onEvent(StartEvent.PrinterDialogDismissed)
                // Apply any filter changes made inside the dialog.
                reapplyPrinterFilterToReceivedOrders()
            },
            onPrinterDialogSave = {
                viewModel.onEvent(StartEvent.PrinterDialogSaved)
                reapplyPrinterFilterToReceivedOrders()
            }
        )
    }

    /**
     * Handle FAB click.
     */
    private fun handleFabClick() {
        // Without a license the FAB opens the SmartConnect chooser. With one, it re-announces this
        // kitchen, clearing the device list and scheduling the connected-devices toast.
        if (Application.get(this).license.isEmpty()) {
            openSmartConnectDialog()
        } else {
            broadcastAddMeKitchen(true)
        }
    }

    /**
     * The order of steps matters: preferences, theme and locale are set before super.onCreate, the
     * keyboard and flow setup follow injection, setContent precedes initializeActivity, and the
     * service is bound last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to run before super.onCreate for the chosen theme to apply to the window,
        // and setupTheme needs prefs, so prefs is assigned first.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        setupTheme()
        Utils.setLocale(this)
        super.onCreate(savedInstanceState)
        // One config manager feeds both the activity key handler and the step gesture handler
        // created below.
        keyboardConfigManager = KeyboardConfigManager(this)
        activityKeyboardHandler = ActivityKeyboardHandler(keyboardConfigManager, this)
        observeKeyboardNavigationEnabled()
        DialogVisibilityRegistry.attachToActivity(this)

        // Callbacks read live activity state so they reflect the current selection at keypress time.
        stepKeyGestureHandler = StepKeyGestureHandler(
            keyboardConfigManager,
            object : StepKeyGestureHandler.Callbacks {
                // True only when the current fragment reports that it hosts the keyboard step
                // gesture. It is false when there is no fragment.
                override fun isStandardStepGestureActive(): Boolean {
                    return viewFragment?.isKeyboardStepGestureHost() == true
                }

                override val selectedRegion: OrderSelectionManager.Region?
                    // Returns null when there is no currently selected order.
                    get() = if (OrderSelectionManager.getSelectedOrder() == null) {
                        null
                    } else {
                        OrderSelectionManager.selectedRegion.value
                    }

                override fun activateSelectedOrder(): Boolean {
                    return viewFragment?.activateSelectedOrder() ?: false
                }

                override fun stepBackSelectedOrder(): Boolean {
                    return viewFragment?.stepBackSelectedOrder() ?: false
                }

                override fun completeSelectedOrder(): Boolean {
                    // Prefer the selected order; fall back to the first received order when
                    // nothing is selected. Returns true only when a local completion fired.
                    val target = getSelectedReceivedOrder() ?: getFirstReceivedOrder() ?: return false
                    applyLocalCompletionFromUi(target, isFullCompletion = true)
                    return true
                }
            },
        )

        // Wraps the window callback so key events are passed to handleInterceptedKeyEvent.
        installKeyboardInterceptor()

        // drop(1) skips the first value the flow gives this collector, so only later context
        // changes refresh the fragment's orders.
        lifecycleScope.launch {
            Application.get(this@StartActivity).syncContextFlow
                .drop(1)
                .collect {
                    viewFragment?.refreshOrdersAndNotify()
                }
        }
        // The second collector runs independently of the first and hands each later context change
        // to SyncContextCollector. No ordering between the two collectors is enforced.
        lifecycleScope.launch {
            Application.get(this@StartActivity).syncContextFlow
                .drop(1)
                .collect(SyncContextCollector(this@StartActivity))
        }

        // The Compose tree is set before selectedView can run, because selectedView looks up the
        // fragment container in the view hierarchy.
        setContent {
            StartActivityContent()
        }

        // initializeActivity also registers the listener and singletons that onDestroy later
        // removes.
        initializeActivity()

        // savedInstanceState is passed on so the peer announcement is skipped when the activity is
        // recreated.
        handleLicenseAndService(savedInstanceState)
    }

    /**
     * Apply the dark or light theme selected in preferences.
     */
    private fun setupTheme() {
        // A missing or null preference falls back to "1", so the dark theme is the default. Any
        // value other than "1" selects the light theme.
        val theme = prefs.getString("pref_key_theme", "1") ?: "1"
        val themePT = when (theme) {
            "1" -> pt.xd.kitchendisplay.R.style.AppTheme_Dark
            else -> pt.xd.kitchendisplay.R.style.AppTheme_Light
        }
        setTheme(themePT)
    }

    private fun handleClearClick() {
        // The view model's clear is awaited first. When it reports false, neither the fragment nor
        // the stored data is touched.
        lifecycleScope.launch {
            val application = Application.get(this@StartActivity)
            val cleared = viewModel.clearOrdersAwaitingPipeline(application).await()
            if (!cleared) return@launch

            // The fragment is reset on the main thread before the IO-side clear runs.
            viewFragment?.reset()
            withContext(ioDispatcher) {
                pt.xd.kitchendisplay.presentation.ui.main.StartActivityClearClickHandler.clearClickOnIo(this@StartActivity)
            }
        }
    }

    private fun handleReconnectClick() {
        // Always re-announces with checkResult true, which clears the connected-device list and
        // shows the count toast after the delay.
        viewModel.onEvent(StartEvent.ReconnectRequested)
        broadcastAddMeKitchen(true)
    }

    /**
     * Reads the current snapshot of the view-model state, not a subscription.
     */
    fun isShowCompletedOrders(): Boolean =
        viewModel.uiState.value.showCompletedOrders

    private fun handleToggleShowCompleted(show: Boolean) {
        // The fragment is refreshed directly with the new flag rather than waiting for the
        // view-model state to propagate.
        viewModel.onEvent(StartEvent.ToggleShowCompleted(show))
        updateVisibleOrdersForFragment(show)
    }

    private fun handleToggleStepHeaderLayout(isLeft: Boolean) {
        // The cast only succeeds for the step-row fragment. Other views only record the choice in
        // the view model, and selectedView hands it to a new step-row fragment later.
        viewModel.onEvent(StartEvent.ToggleStepHeaderLayout(isLeft))
        (viewFragment as? ComposeStepRowViewFragment)?.setHeaderLayoutLeft(isLeft)
    }

    /**
     * Clears every business store for a new context. The pending-operations processor is stopped
     * before its repository is cleared, and nothing in this method starts it again.
     */
    internal suspend fun clearBusinessDataForNewContext() {
        val application = Application.get(this)
        ordersRepository.clearAllOrders()
        ordersRepository.clearCompletedContentGuidCache()
        transferConfirmationRepository.clearAll()
        completedOrderRepository.clearAll()
        // initializeActivity is what starts the processor, so after a context change it stays
        // stopped until something restarts it.
        pendingOperationsProcessor.stopProcessing()
        pendingOperationsRepository.clearAll()
        application.clearInMemoryOrderState()
        application.clearOrderStageBackup()
    }

    /**
     * Clears the previous business context's data; [SyncContextCollector] runs it on the IO
     * dispatcher before the sync service is restarted.
     */
    internal suspend fun restartSyncContextOnIo() {
        clearBusinessDataForNewContext()
    }

    /**
     * Unbinds and stops the service, then rebinds. Any exception is logged and not rethrown, so
     * the caller carries on.
     */
    internal fun restartSyncServiceForNewContext() {
        try {
            // bound, mService and the connection are reset together, because unbindService does
            // not deliver onServiceDisconnected.
            if (bound) {
                unbindService(mConnection)
                bound = false
                mService = null
            }
            // Stopping the service after unbinding lets a fresh instance start with the new
            // context when it is bound again.
            stopService(Intent(this, SyncService::class.java))
            // ensureSyncServiceBound returns early without a license, so in that case the service
            // stays stopped.
            ensureSyncServiceBound()
            AppLogger.logInfo(R.string.log_updating_kds_server_ip_and_port)
        } catch (e: Exception) {
            AppLogger.logError(
                pt.xd.xdmapi.R.string.error,
                "Failed to restart the sync service for the new establishment: ${e.message}",
                e
            )
        }
    }

    /**
     * Registers listeners and global singletons, starts monitoring and pending-operation
     * processing, and then schedules the stored view to be restored once the view model's initial
     * load finishes.
     */
    private fun initializeActivity() {

        // Paired with the removal at the start of onDestroy, using the same listener instance.
        Application.get(this).addOfflineDataLoadedListener(offlineDataLoadedListener)
        receiver.setOnServiceMessageReceivedListener(this)
        kdsDataSynchronizer = DataSynchronizer(applicationContext)
        kdsDataSynchronizer?.loadItemAvailabilityFromDatabase()
        // The synchronizer mirrors the repository into the Application's lists, so it starts once
        // the kept orders are loaded; on the still-empty repository it would drop them.
        lifecycleScope.launch {
            viewModel.initialLoad.join()
            ordersSynchronizer.initialize()
        }
        // The synchronizer, NetworkNotificationUtils and KitchenPeerSyncUtils receive references
        // here that onDestroy clears, passing the same objects back.
        ordersSynchronizer.setStartActivity(this)
        NetworkNotificationUtils.setPendingOperationsRepository(pendingOperationsRepository)
        KitchenPeerSyncUtils.selfCompletionEffectsRegistrar = selfCompletionRegistrar
        // Lets the orders repository look up the GUIDs of orders transferred away from an original order
        ordersRepository.transferLineageDescendantsResolver = { netId, originalGuid ->
            transferConfirmationRepository.transferredDescendantGuidsOf(netId, originalGuid)
        }

        // Both are stopped again in onDestroy.
        networkConnectivityMonitor.startMonitoring()
        pendingOperationsProcessor.startProcessing()

        updateViews()
        refreshProductionAreaName()

        // Restore the saved view once the view model holds the kept choices the new fragment
        // reads (header side, show completed); fall back to view 0 if selecting it fails
        lifecycleScope.launch {
            viewModel.initialLoad.join()
            // Posted to the main looper after initialLoad, so the new fragment reads the header
            // side and the show-completed choice the view model has restored.
            Handler(Looper.getMainLooper()).post {
                val savedView = prefs.getInt("view", 0)
                // Example: a stored view of 4 whose selection throws is logged, the stored value
                // is rewritten to 0, view 0 is shown, and the view model receives ViewSelected(0).
                val resolvedView = try {
                    selectedView(savedView)
                    savedView
                } catch (e: Throwable) {
                    AppLogger.logError(
                        R.string.log_failed_persist_selected_view,
                        e.message ?: e.javaClass.simpleName,
                        throwable = e
                    )
                    prefs.edit {
                        putInt("view", 0)
                    }
                    selectedView(0)
                    0
                }
                // The view model is told about the view that was actually shown, so its
                // currentView matches the fragment.
                viewModel.onEvent(StartEvent.ViewSelected(resolvedView))
            }
        }
    }

    /**
     * Looks up the current area id among the offline production areas. Any exception, or no match,
     * leaves the name null.
     */
    private fun refreshProductionAreaName() {
        try {
            val app = Application.get(this)
            val selectedAreaId = app.getCurrentAreaId()
            val area =
                OfflineDataProvider(this).getProductionAreas().firstOrNull { it.id == selectedAreaId }
            productionAreaName = area?.name
        } catch (e: Exception) {
            productionAreaName = null
        }
    }

    /**
     * Three cases. With a license it binds, starts the demo server in demo mode and announces
     * itself on a fresh start. Without a license but in demo mode it starts the demo server. On
     * the very first run it offers demo mode.
     */
    private fun handleLicenseAndService(savedInstanceState: Bundle?) {
        if (Application.get(this).license.isNotEmpty()) {
            ensureSyncServiceBound()
            if (DemoModeManager.isDemoMode(this)) {
                DemoServerService.start(this)
            }
            // A null savedInstanceState means a fresh start, so a recreated activity does not
            // re-announce itself or clear the device list.
            if (savedInstanceState == null) {
                broadcastAddMeKitchen(true)
            }
        } else if (DemoModeManager.isDemoMode(this)) {
            // In this branch there is no license, so the ensureSyncServiceBound call that follows
            // returns early.
            DemoServerService.start(this)
            ensureSyncServiceBound()
        } else if (DemoModeManager.isAppFirstRun(this)) {
            // The first-run flag is cleared before the dialog appears, so the offer is shown once
            // even if it is dismissed or the app is closed.
            DemoModeManager.setAppFirstRun(this, false)
            lifecycleScope.launch { askToActivateDemoMode(this@StartActivity) }
        }
    }

    /**
     * Yes turns demo mode on and re-runs handleLicenseAndService with a null state, so the demo
     * branch starts the server. No only closes the dialog.
     */
    private fun askToActivateDemoMode(context: Context) {
        AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_info_black_24dp)
            .setTitle(R.string.activate_demomode)
            .setMessage(R.string.activate_demomodedesc)
            .setPositiveButton(R.string.yes) { _, _ ->
                DemoModeManager.setDemoMode(context, true)
                handleLicenseAndService(null)
                updateViews()
            }
            .setNegativeButton(R.string.no) { _, _ -> }
            .show()
    }

    /**
     * The stop is launched without waiting. Callers such as handleSmartConnectResult continue
     * immediately.
     */
    private fun stopDemoMode() {
        lifecycleScope.launch { DemoServerService.stopSuspend(this@StartActivity) }
    }

    /**
     * Returns without effect while no fragment is set or it is not yet added.
     */
    private fun updateVisibleOrdersForFragment(showCompletedOrders: Boolean) {
        val fragment = viewFragment ?: return
        if (!fragment.isAdded) return
        // Only the three step-based fragments take the show-completed flag. Every other fragment
        // refreshes with its own setting.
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



    /**
     * Called from many paths. Without a license it shows the help text and the link icon and
     * forces the FAB and the info card visible. With a license it shows the connected-to text. It
     * then re-derives the zone criteria and refreshes the fragment.
     */
    fun updateViews() {
        val app = Application.get(this)
        val license = app.license
        if (license.isEmpty()) {
            infoText = getString(R.string.helpmessage0)
            fabIcon = R.drawable.ic_phonelink_white_24dp
            viewModel.forceShowFabAndInfo()
        } else {
            infoText = getString(R.string.connectedto, license)
            fabIcon = R.drawable.ic_autorenew_white_24dp
        }
        // The zone criteria are re-synced before the fragment refresh, so the refresh uses the
        // current allowed-zone selection.
        syncZoneFilterCriteriaFromSavedSelections()
        updateVisibleOrdersForFragment(viewModel.uiState.value.showCompletedOrders)
    }

    /**
     * Unlike updateVisibleOrdersForFragment, this passes no show-completed flag to the fragment.
     */
    fun refreshCurrentFragment() {
        val fragment = viewFragment
        if (fragment != null && fragment.isAdded) {
            fragment.updateVisibleOrders()
        }
    }

    /**
     * Messages that are not SyncMessage, or that have no objectType, are dropped.
     */
    override fun onMessageReceived(message: INetworkMessage) {
        val incoming = message as? SyncMessage ?: return
        val objectType = incoming.objectType ?: return

        // The type check compares the fully qualified class name. Every other object type is
        // handed to a new DataSynchronizer.
        if (objectType != MobileKitchenOrder::class.java.name) {
            DataSynchronizer(this).processMessage(message)
            return
        }

        kitchenMessageIngress.route(incoming)
    }

    /**
     * Runs as the delete handler's prepare-archive callback. It requires a fragment, non-empty
     * content and at least one line with a non-negative quantity, and then merges the deleted
     * order as a completed snapshot when any of three checks holds.
     */
    private fun archiveDeletedOrderAsCompletedSnapshot(
        kitchenOrder: MobileKitchenOrder,
        deletedContentGuids: Set<String>
    ) {
        val fragment = viewFragment ?: return
        val content = kitchenOrder.content ?: return
        if (content.isEmpty()) return

        // Only orders with at least one non-negative line are archived
        if (content.none { it.quantity >= 0 }) return
        // With no deleted GUIDs, any local order at the same id and table counts as visible.
        // Example: deleted {"g2"} against a local order with lines {"g1","g2"} at the same table
        // counts, and against {"g1"} it does not.
        val visibleOnDashboard = fragment.receivedOrders?.any { local ->
            local.orderId == kitchenOrder.orderId &&
                    local.tableNumber == kitchenOrder.tableNumber &&
                    (
                        deletedContentGuids.isEmpty() ||
                                local.content?.mapNotNull { c -> c.guid?.takeIf { it.isNotEmpty() } }?.toSet()
                                    ?.any { it in deletedContentGuids } == true
                        )
        } == true
        // The second check looks at the repository's archived list by order id and table only,
        // ignoring GUIDs.
        val inArchivedBag = ordersRepository.archivedOrders.value.any { archivedOrder ->
            archivedOrder.orderId == kitchenOrder.orderId &&
                    archivedOrder.tableNumber == kitchenOrder.tableNumber
        }
        // The third check passes for any order that carries a finish time. If all three checks
        // fail, nothing is archived.
        val timeFinishedPresent = kitchenOrder.timeFinished > 0L
        if (!visibleOnDashboard && !inArchivedBag && !timeFinishedPresent) {
            return
        }

        fragment.mergeRemoteCompletedSnapshotIfAbsent(kitchenOrder)
    }

    /**
     * Invalidates the Application's received-orders cache, then rebuilds the unique received list
     * on the main thread and hands it to the fragment and the repository. Without a fragment, only
     * the cache invalidation happens.
     */
    private fun reapplyPrinterFilterToReceivedOrders() {
        lifecycleScope.launch {
            val app = Application.get(this@StartActivity)
            // Invalidation comes first so that getUniqueReceivedOrders below recomputes under the
            // current printer filter.
            app.invalidateReceivedOrdersCache()
            withContext(Dispatchers.Main) {
                val fragment = viewFragment ?: return@withContext
                val filtered = app.getUniqueReceivedOrders()
                // The repository reconcile runs in its own IO scope, separate from lifecycleScope,
                // and is not awaited before the fragment receives the list.
                kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
                    ordersRepository.reconcileReceivedOrders(filtered)
                }
                // updateViews follows, so the zone criteria and the visible orders reflect the new
                // list.
                fragment.onDataReceived(filtered)
                updateViews()
            }
        }
    }

    /**
     * Decides whether an incoming completed order is accepted.
     */
    private fun validateOrder(kitchenOrder: MobileKitchenOrder): Boolean {
        // Status 1 is accepted immediately, before any zone or printer check.
        if (kitchenOrder.status == 1) return true
        val app = Application.get(this)
        val allowedZones = app.getAllowedZones()
        if (kitchenOrder.content == null || !kitchenOrder.respectsZones(allowedZones)) return false
        // An order already known to the repository by its unique key is accepted even when none of
        // its lines match the allowed printers.
        if (ordersRepository.containsOrderKey(kitchenOrder.buildUniqueKey())) return true
        // Example: a new status-0 order in an allowed zone whose lines all belong to printers that
        // are not allowed returns false.
        return OrderPrinterFilter.hasVisibleLines(kitchenOrder, app.getAllowedPrinters())
    }

    /**
     * Refreshes the fragment, persists storage and updates the views, in that order.
     */
    private fun refreshFragmentUI(fragment: ViewFragment) {
        fragment.updateVisibleOrders()
        Application.get(this).updateStorage()
        updateViews()
    }

    /**
     * Returns true when the message was taken as a reopen from another kitchen, whether the
     * restore has been launched or was already claimed, and false otherwise. Whole-order reopens
     * are tried against this kitchen's own archived fragments first, and GUID reopens against
     * matching archived orders.
     */
    private fun tryHandleReopenFromAnotherKds(kitchenOrder: MobileKitchenOrder): Boolean {
        val wholeOrderReopen = OrderReactivationSync.isWholeOrderReopen(kitchenOrder)
        // Yields null for completed (1) or status-2 orders, for transfers with a non-zero
        // sourceTable, for empty content and for content with only negative quantities.
        val incomingContent = extractReopenableContent(kitchenOrder) ?: return false
        val incomingGuids = incomingContent.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }.toSet()
        // Example: every line has a null or empty GUID and the event is not a whole-order reopen,
        // so there is nothing to match and false is returned.
        if (incomingGuids.isEmpty() && !wholeOrderReopen) return false

        val archivedSnapshot = archivedOrdersSnapshotForRemoteReopen()
        // With nothing in the repository's archive there is nothing to reopen.
        if (archivedSnapshot.isEmpty()) return false

        // If an active order at the same id and table already shares a GUID with the payload, the
        // order is already live and the message is not a reopen.
        if (incomingGuids.isNotEmpty() && alreadyHasOrderActive(kitchenOrder, incomingGuids)) {
            return false
        }
        // A GUID-less whole-order reopen is refused when the order is already active at that
        // table.
        if (incomingGuids.isEmpty() && wholeOrderReopen && alreadyHasWholeOrderActiveAtTable(kitchenOrder)) {
            return false
        }

        // A true result means this kitchen's own archived fragments were claimed or restored. A
        // false result lets GUID matching continue.
        if (wholeOrderReopen && tryReopenOwnArchivedFragments(kitchenOrder, archivedSnapshot)) {
            return true
        }

        // A whole-order reopen without GUIDs that found no own fragments stops here.
        if (incomingGuids.isEmpty()) {
            return false
        }

        val matches =
            collectArchivedReopenMatches(
                allOrders = archivedSnapshot,
                kitchenOrder = kitchenOrder,
                payloadGuids = incomingGuids
            )
        if (matches.isEmpty()) return false
        if (!CompletedOrderReopenGuard.isFreshRemoteReopen(kitchenOrder, matches)) {
            return false
        }

        // The identifiers computed here go to applyReopenLocalState as persistGuids, and the owned
        // GUIDs go as its payloadProductIds argument.
        val identifiersToClear =
            RemoteOrderReopenApplier.identifiersToClear(
                kitchenOrder = kitchenOrder,
                incomingGuids = incomingGuids,
                archivedMatches = matches
            )
        val ownedGuids = RemoteOrderReopenApplier.ownedGuidsFromMatches(matches, incomingGuids)
        applyReopenLocalState(kitchenOrder, incomingGuids, identifiersToClear, ownedGuids)
        return true
    }

    /**
     * An order counts as active when it is at the same id and table with a status that is neither
     * 1 nor 2. The fragment mirror is checked first and the repository second.
     */
    private fun alreadyHasWholeOrderActiveAtTable(kitchenOrder: MobileKitchenOrder): Boolean {
        val inState =
            viewFragment?.receivedOrders?.any { local ->
                local.orderId == kitchenOrder.orderId &&
                    local.tableNumber == kitchenOrder.tableNumber &&
                    local.status != 2 &&
                    local.status != 1
            } == true
        if (inState) return true
        return ordersRepository.receivedOrders.value.any { local ->
            local.orderId == kitchenOrder.orderId &&
                local.tableNumber == kitchenOrder.tableNumber &&
                local.status != 2 &&
                local.status != 1
        }
    }

    /**
     * Finds this kitchen's archived fragments for the order and table, checks freshness, claims
     * the event group, and then restores them on the IO dispatcher and mirrors the result back.
     */
    private fun tryReopenOwnArchivedFragments(
        kitchenOrder: MobileKitchenOrder,
        archivedOrders: List<MobileKitchenOrder>
    ): Boolean {
        val fragments =
            OrderReactivationSync.archivedFragmentsForOrder(
                archivedOrders = archivedOrders,
                orderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber
            )
        if (fragments.isEmpty()) return false
        if (!CompletedOrderReopenGuard.isFreshRemoteReopen(kitchenOrder, fragments)) {
            return false
        }
        // A failed claim still returns true, the same as a launched restore, but starts no work.
        if (!ordersRepository.tryClaimWholeOrderReopen(kitchenOrder.eventGroupId)) {
            return true
        }
        // The GUIDs are taken from the fragments before the launch, so later changes to the
        // archive do not alter what is pruned.
        val archivedGuids = archivedGuidsOf(fragments)
        // The event group is removed from the processed set before the restore is launched.
        Application.get(this).processedEventGroupIds.remove(kitchenOrder.eventGroupId)
        lifecycleScope.launch {
            val app = Application.get(this@StartActivity)
            val generation = app.currentSyncGeneration()
            if (app.currentSyncGeneration() != generation) return@launch
            val restored =
                withContext(ioDispatcher) {
                    reopenOwnArchived(fragments, kitchenOrder)
                }
            // A resync started meanwhile; drop this result
            if (app.currentSyncGeneration() != generation) return@launch
            // An empty restore rejects the event sequence and leaves the mirrors, storage and
            // cursor untouched.
            if (restored.isEmpty()) {
                app.rejectResyncCursorSequence(kitchenOrder.eventSequenceId)
                return@launch
            }
            // On success the received mirror is refreshed from the repository, the archived
            // snapshots are pruned by the captured GUIDs, storage is persisted and only then is
            // the cursor advanced.
            mirrorStruckRestoreFromRepository(kitchenOrder.orderId, kitchenOrder.tableNumber)
            updateArchivedSnapshotsForReopen(kitchenOrder, archivedGuids)
            app.updateStorage()
            app.advanceResyncCursor(kitchenOrder.eventSequenceId)
            viewFragment?.updateVisibleOrders()
            updateViews()
            AppLogger.logInfo(
                R.string.log_order_reopened_from_other_kds,
                kitchenOrder.orderId,
                kitchenOrder.tableNumber,
                restored.size
            )
        }
        return true
    }

    /**
     * Reads the repository's current archived list, not the fragment's mirror.
     */
    private fun archivedOrdersSnapshotForRemoteReopen(): List<MobileKitchenOrder> =
        ordersRepository.archivedOrders.value

    private fun extractReopenableContent(
        kitchenOrder: MobileKitchenOrder
    ): List<pt.xd.xdmapi.entities.MobileKitchenOrderContent>? {
        if (kitchenOrder.status == 1) return null
        if (kitchenOrder.status == 2) return null
        // A non-zero sourceTable marks the order as moved from another table, and such orders are
        // never treated as reopens here.
        if (kitchenOrder.sourceTable != 0) return null
        val content = kitchenOrder.content ?: return null
        if (content.isEmpty()) return null
        if (content.none { it.quantity >= 0 }) return null
        return content
    }

    /**
     * Checks the fragment mirror first and falls back to the repository's received orders.
     */
    private fun alreadyHasOrderActive(
        kitchenOrder: MobileKitchenOrder,
        incomingGuids: Set<String>
    ): Boolean {
        val inState =
            viewFragment?.receivedOrders?.any {
                matchesByIdAndGuidOverlap(it, kitchenOrder, incomingGuids)
            } == true
        if (inState) return true
        return ordersRepository.receivedOrders.value.any {
            matchesByIdAndGuidOverlap(it, kitchenOrder, incomingGuids)
        }
    }

    /**
     * True only when the id and table match and at least one non-empty GUID is shared. Example:
     * existing {"a","b"} and incoming {"b","c"} gives true.
     */
    private fun matchesByIdAndGuidOverlap(
        existing: MobileKitchenOrder,
        kitchenOrder: MobileKitchenOrder,
        incomingGuids: Set<String>
    ): Boolean {
        if (existing.orderId != kitchenOrder.orderId) return false
        if (existing.tableNumber != kitchenOrder.tableNumber) return false
        val existingGuids = existing.content
            ?.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            ?.toSet()
            ?: emptySet()
        // An order without any GUIDs never matches, even at the same id and table.
        if (existingGuids.isEmpty()) return false
        return existingGuids.any { it in incomingGuids }
    }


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
        // The event group is removed from the processed set before any restore runs.
        application.processedEventGroupIds.remove(kitchenOrder.eventGroupId)

        // The in-memory archived snapshots are pruned synchronously with the payload GUIDs, before
        // the repository work, so they lose those lines even when the reactivation later restores
        // nothing.
        updateArchivedSnapshotsForReopen(kitchenOrder, payloadGuids)

        lifecycleScope.launch {
            val reopenGeneration = Application.get(this@StartActivity).currentSyncGeneration()
            if (Application.get(this@StartActivity).currentSyncGeneration() != reopenGeneration) {
                return@launch
            }
            // An exception during reactivation is logged and treated as an empty result, which
            // leads to rejecting the sequence below.
            val restored = try {
                RemoteOrderReopenApplier.reactivateFromArchiveOrPayload(
                    ordersRepository,
                    kitchenOrder,
                    persistGuids,
                    payloadProductIds
                )
            } catch (e: Exception) {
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
        // Prunes the Application's archived list and, when different, the fragment's list, and
        // returns the larger of the two removal counts.
        val application = Application.get(this)
        var appArchivedOrders: ArrayList<MobileKitchenOrder>? = null
        // The Application's list is captured inside the lock so that the fragment list can be
        // compared with it by reference afterwards.
        val appCleanedFiltered = application.withArchivedOrdersLocked { archivedOrders ->
            appArchivedOrders = archivedOrders
            removeReopenedContentFromArchivedOrders(
                archivedOrders,
                kitchenOrder,
                payloadGuids
            )
        }
        val fragmentOrders = viewFragment?.archivedOrders
        // The reference check keeps the same list object from being pruned twice. Example: 2
        // orders removed from the Application list and a fragment holding that same list gives the
        // result 2.
        val fragmentCleanedFiltered = if (fragmentOrders != null && fragmentOrders !== appArchivedOrders) {
            removeReopenedContentFromArchivedOrders(
                fragmentOrders,
                kitchenOrder,
                payloadGuids
            )
        } else {
            0
        }
        return maxOf(appCleanedFiltered, fragmentCleanedFiltered)
    }

    internal fun removeReopenedContentFromArchivedOrders(
        allOrders: ArrayList<MobileKitchenOrder>,
        kitchenOrder: MobileKitchenOrder,
        payloadGuids: Set<String>
    ): Int {
        // Counts whole archived orders removed. Orders that are only trimmed are not counted.
        var cleanedFiltered = 0
        // Matches are collected before any change, so removing from allOrders inside the loop does
        // not disturb the iteration.
        val archivedMatches = collectArchivedReopenMatches(allOrders, kitchenOrder, payloadGuids)
        for (existing in archivedMatches) {
            val content = existing.content ?: emptyList()

            // Remove only items whose guid is in the payload; items without a
            // guid are kept. If nothing remains, the whole archived order is
            // removed.
            val remaining = content.filter { item ->
                val itemGuid = item.guid
                // Lines without a GUID can never overlap the payload, so they always stay.
                val hasGuid = !itemGuid.isNullOrEmpty()
                val guidOverlaps = hasGuid && payloadGuids.contains(itemGuid)
                !guidOverlaps
            }

            // Example: archived lines {g1, g2} with payload {g1, g2} remove the order. Lines {g1,
            // g2, no GUID} with payload {g1} keep g2 and the GUID-less line.
            if (remaining.isEmpty()) {
                if (allOrders.remove(existing)) cleanedFiltered++
            } else {
                // The kept lines are cloned into a new list rather than shared with the old
                // content.
                existing.content = ArrayList(remaining.map { it.clone() })
            }
        }
        return cleanedFiltered
    }



    /**
     * Maps a view id to a fragment, swaps it into the container and stores the id. An unknown id
     * such as 7 shows the default fragment, but currentView and the stored "view" still become 7.
     */
    fun selectedView(currentView: Int) {
        this.currentView = currentView
        
        // Ids 10 and 11 are the client-mode fragments that handlePendingClientModeNavigation
        // selects.
        val newFragment = when (currentView) {
            0 -> {
                showAdvancedFilters = true
                ComposeDefaultViewFragment()
            }
            1 -> {
                showAdvancedFilters = true
                ComposeGroupedItemsViewFragment()
            }
            2 -> {
                showAdvancedFilters = true
                ComposeSplitViewFragment()
            }
            3 -> {
                showAdvancedFilters = true
                ComposeStepViewFragment()
            }
            4 -> {
                showAdvancedFilters = true
                // The kept header side is handed on before the fragment is added (it buffers it).
                ComposeStepRowViewFragment().apply { setHeaderLayoutLeft(this@StartActivity.viewModel.uiState.value.stepHeaderLeft) }
            }
            5 -> {
                showAdvancedFilters = true
                ComposeStepArticlesViewFragment()
            }
            10 -> {
                showAdvancedFilters = true
                ClientModeNormalViewFragment()
            }
            11 -> {
                showAdvancedFilters = true
                ClientModeStepsViewFragment()
            }
            else -> ComposeDefaultViewFragment()
        }
        // Assigned before the commit, so viewFragment already refers to the new fragment even if
        // the commit is deferred to the retry.
        viewFragment = newFragment
        
        val container = findViewById<android.view.View>(R.id.fragment_container)
        if (container != null) {
            // commitAllowingStateLoss does not throw after the state has been saved, but a commit
            // made then is not part of the saved state.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, newFragment)
                .commitAllowingStateLoss()
                
            fragmentLoaded = true
        } else {
            // The container is not there yet: retry once on the main looper.
            Handler(Looper.getMainLooper()).post {
                // If the container is still missing on the retry, nothing is committed and
                // viewFragment refers to a fragment that was never added.
                val retryContainer = findViewById<android.view.View>(R.id.fragment_container)
                if (retryContainer != null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, newFragment)
                        .commitAllowingStateLoss()
                    
                fragmentLoaded = true
            }
        }
        }

        // The id is stored whether or not the transaction was committed.
        prefs.edit {
            putInt("view", currentView)
        }
    }
    
    /**
     * Launches the order dialog unless a dialog for the same order id is already open.
     */
    fun launchOrderDialog(intent: Intent) {
        val order = IntentCompat.getSerializableExtra(
            intent, "ORDER", MobileKitchenOrder::class.java
        )
        val orderId = order?.orderId

        // An intent without an order has a null id, so it always launches and leaves
        // currentOpenOrderId null.
        if (orderId != null && orderId == currentOpenOrderId) {
            return
        }
        
        currentOpenOrderId = orderId

        orderDialogLauncher.launch(intent)
    }
    
    private fun openAdvancedFiltersInternal() {
        val intent = Intent(this, ComposeAdvancedFilterActivity::class.java)
        // The orders are passed as an array snapshot, and the extra is null when no fragment is
        // set.
        val currentOrders = viewFragment?.receivedOrders?.toTypedArray()
        
        intent.putExtra("extra_orders", currentOrders as Serializable?)
        intent.putExtra("extra_current_criteria", currentFilterCriteria as Parcelable?)
        
        advancedFiltersLauncher.launch(intent)
    }
    
    /**
     * Routes a navigation-drawer click to its action.
     */
    internal fun handleNavigationItemClick(item: NavigationItem) {
        // Each view item sends the event first and then swaps the fragment. Items not listed are
        // ignored.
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
                // The show-completed item selects view id 2, which selectedView maps to the split
                // view fragment.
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
            // Interface settings are opened without a result. Device settings go through a
            // launcher so their result is handled.
            NavigationItem.InterfaceSettings ->
                startActivity(Intent(this, ComposeInterfaceSettingsActivity::class.java))
            NavigationItem.DeviceSettings -> {
                val intent = Intent(this, ComposeApplicationSettingsActivity::class.java)
                applicationSettingsLauncher.launch(intent)
            }
            NavigationItem.SoldOutArticles -> viewModel.onEvent(StartEvent.ShowSoldOutArticlesDialog)
            NavigationItem.ClearOrders -> handleClearClick()
            NavigationItem.SMART_CONNECT -> openSmartConnectDialog()
            else -> Unit
        }
    }

    private fun handleApplicationSettingsResult(resultCode: Int, data: Intent?) {
        // Every step up to the view check runs for any result code, including a cancellation.
        refreshProductionAreaName()
            reapplyPrinterFilterToReceivedOrders()
        // The default view chosen there is the stored "view", read otherwise only at start.
        val savedView = prefs.getInt("view", currentView)
        // The view changes only when the stored id differs from the one shown now.
        if (savedView != currentView) {
            viewModel.onEvent(StartEvent.ViewSelected(savedView))
            selectedView(savedView)
        }
        // The extra actions are handled only for RESULT_OK with data. An unknown action string
        // does nothing.
        if (resultCode == RESULT_OK && data != null) {
            when (data.getStringExtra("extra_action")) {
                    "smart_connect" -> openSmartConnectDialog()
                    "clear_all_data" -> clearAllAppData()
                    "disconnect" -> {
                        stopDemoMode()
                        // The disconnect path clears the device configuration through the
                        // library's Application class rather than this app's.
                        pt.xd.xdmapi.utils.Application.get(this).clearDeviceConfiguration()
                        updateViews()
                    }
                    "manage_printers" -> configPrinters()
                    "load_data" -> loadProductionAreaData()
                }
        }
    }

    /**
     * Runs in lifecycleScope. It saves the order stage backup, clears the repository and all
     * Application data, and then resets the UI.
     */
    private fun clearAllAppData() {
        lifecycleScope.launch {
            val appInstance = Application.get(this@StartActivity)
            // The stage backup is saved before anything is cleared.
            appInstance.saveOrderStageBackup()

            // Clear the stored orders
            ordersRepository.clearAllOrders()

            // The UI reset below runs only after both clears have finished.
            appInstance.clearAllData()

            // Force UI Reset
            viewModel.onEvent(StartEvent.ClearOrders)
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
        // Only a successful result is handled. A cancelled chooser changes nothing here.
        if (resultCode != RESULT_OK) return

        // A missing configuration still stops demo mode and reconnects with whatever configuration
        // is already stored.
        val configuration =
            data?.let {
                IntentCompat.getParcelableExtra(it, "deviceConfiguration", DeviceConfiguration::class.java)
            }
        if (configuration != null) {
            Application.get(this@StartActivity).saveDeviceConfiguration(configuration)
        }
        // Demo mode is stopped in the background while the reconnect below proceeds.
        stopDemoMode()

        smartConnectDialog?.dismiss()
        smartConnectDialog = null

        // Update UI and connect
        updateViews()
        // Binding only happens when a license is present after the configuration has been saved.
        ensureSyncServiceBound()
        broadcastAddMeKitchen(true)
    }

    // ===== ORDER DIALOG RESULT HANDLING =====

    /** Callback result from the order details dialog. */
    private fun handleOrderDialogResult(resultCode: Int, data: Intent?) {
        // A missing extra or a null intent becomes -1, which handleViewTypeChange treats as no
        // change.
        val extractedViewType = data?.getIntExtra("CURRENT_VIEW_TYPE", -1) ?: -1

        if (resultCode == RESULT_OK) {
            processOrderDialogSuccess(data)
        }
        // The view type is applied for any result code, after a successful result has been
        // processed.
        handleViewTypeChange(extractedViewType)
    }

    /** Handles successful order dialog result. */
    private fun processOrderDialogSuccess(data: Intent?) {
        // Reads the order and the action flags from the dialog result. A missing flag reads as
        // false.
        val order = data?.let { IntentCompat.getSerializableExtra(it, "ORDER", MobileKitchenOrder::class.java) }
        val orderCompleted = data?.getBooleanExtra("ORDER_COMPLETED", false) ?: false
        val restoreOrder = data?.getBooleanExtra("ORDER_RESTORE", false) ?: false
        val stepAdvance = data?.getBooleanExtra("STEP_ADVANCE", false) ?: false
        val stepBack = data?.getBooleanExtra("STEP_BACK", false) ?: false
        val isStrikethroughSelection = data?.getBooleanExtra("STRIKETHROUGH_SELECTION", false) ?: false
        // An absent or differently typed list becomes an empty list.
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
        // Without an order, nothing here acts on the result.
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

        if (deselectedStruckItems.isNotEmpty()) {
            // This restore is launched and not awaited, so the state-machine action below can run
            // before the repository update finishes.
            restoreStruckItems(order, deselectedStruckItems)
        }

        // Existing state machine logic for non-restore actions
        when (OrderDialogResultActionResolver.resolve(stepAdvance, stepBack, restoreOrder, orderCompleted)) {
            // The resolver picks one action from the four flags. Any other outcome does nothing.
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
        // Keys are computed with the same item-key function the strikethrough state uses, so the
        // main-thread step can match the restored lines.
        val restoredKeys = struckItemsToRestore.map { StrikethroughManager.itemKey(it) }.toSet()
        // Reactivate the struck content in the repository
        withContext(Dispatchers.IO) {
            ordersRepository.reactivateStruckContent(
                order.orderId,
                order.tableNumber,
                struckItemsToRestore
            )
        }
        // Main-thread mirror updates (ViewFragment lists), the strikes lifted and peer notification
        withContext(Dispatchers.Main) {
            restoreStruckItems(order, restoredKeys, struckItemsToRestore)
        }
    }

    /** Re-mirrors orders from the repository after a strikethrough restore. */
    internal fun mirrorStruckRestoreFromRepository(orderId: Int, tableNumber: Int) {
        // Takes every repository order at this id and table, which covers all fragments of a split
        // order.
        val fromRepo = ordersRepository.receivedOrders.value.filter {
            it.orderId == orderId && it.tableNumber == tableNumber
        }
        viewFragment?.receivedOrders?.let { mirror ->
            for (repoOrder in fromRepo) {
                // Entries are matched by unique key. A matched entry gets a deep copy of the
                // content, so the mirror and the repository never share line objects.
                val local = mirror.find { it.buildUniqueKey() == repoOrder.buildUniqueKey() }
                if (local != null) {
                    local.content = repoOrder.content?.let { it.deepCopyContent() }
                    local.status = repoOrder.status
                    local.timeFinished = repoOrder.timeFinished
                } else if (repoOrder.status != 2) {
                    // A repository order missing from the mirror is added as a clone with
                    // deep-copied content, unless its status is 2.
                    val mirrorItem = repoOrder.clone()
                    mirrorItem.content = repoOrder.content?.let { it.deepCopyContent() }
                    mirror.add(mirrorItem)
                }
            }
        }
    }

    /** Re-mirrors the archived list from the repository so the memory mirror matches the DB. */
    internal fun mirrorArchivedOrdersFromRepository(orderId: Int, tableNumber: Int) {
        // Nothing happens without a fragment. Otherwise the fragment's archived list is rebuilt
        // for this order and table from the repository.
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
        // The outgoing order is built from the original order and only the restored lines before
        // it is sent.
        val orderToSend = OrderReactivationSync.prepareOutgoingItemRestoreOrder(order, struckItemsToRestore)
        NetworkNotificationUtils.notifyUpdateServer(this@StartActivity, orderToSend)
    }

    fun resetContentStatusForRestoredItems(
        order: MobileKitchenOrder,
        keysToRestore: Set<String>,
    ) {
        // Every line whose key is among the restored keys goes back to status 0 and loses its
        // finish time.
        order.content?.forEach { content ->
            if (keysToRestore.contains(StrikethroughManager.itemKey(content))) {
                content.status = 0
                content.timeFinished = 0L
            }
        }

        // A second pass detects whether any line matched. Example: keys {k1} and a line k1 with
        // status 1 set both the line and the order to 0. No match leaves the order unchanged.
        var hasRestoredItem = false
        order.content?.forEach { content ->
            if (keysToRestore.contains(StrikethroughManager.itemKey(content))) {
                hasRestoredItem = true
            }
        }
        // The order's finish time is cleared only when it is positive.
        if (hasRestoredItem) {
            order.status = 0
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

        // Only the default and the three step-based fragments react. The default view strikes and
        // advances when the dialog was a strikethrough selection.
        when (val fragment = viewFragment) {
            is ComposeDefaultViewFragment -> {
                // Other fragment types, or no fragment at all, ignore the step advance.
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

        // The same four fragment types handle step back. Any other view ignores it.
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
        // A missing flag means a partial completion. Without a fragment, nothing happens.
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
        val keysToRestore = order.content ?: emptyList<MobileKitchenOrderContent>()
        // Matches by order id only, so a received order at another table with the same id also
        // counts.
        val hasMatchingReceivedOrder =
            viewFragment
                ?.receivedOrders
                ?.any { it.orderId == order.orderId } == true

        // Example: a full completion whose order id is not among the received orders is restored
        // whole. Otherwise every line of the order is restored as a selected item.
        if (isFullCompletion && !hasMatchingReceivedOrder) {
            viewFragment?.restore(order)
        } else {
            viewFragment?.restoreSelectedItems(order, keysToRestore, false)
        }
    }

    private fun handleViewTypeChange(currentViewType: Int) {
        // -1 means the result did not carry a view type.
        if (currentViewType != -1 && currentViewType != currentView) {
            this.selectedView(currentViewType)
        }
    }

    private fun handleAdvancedFiltersResult(
        resultCode: Int,
        data: Intent?,
    ) {
        if (resultCode == Activity.RESULT_OK && data != null) {


            // Only the first matching extra is handled: applied filters win over cleared filters,
            // and both win over the zone request.
            when {
                data.hasExtra("result_filters_applied") ->
                    handleFiltersApplied(data)

                data.hasExtra("result_filters_cleared") ->
                    handleFiltersCleared()

                data.hasExtra("result_filter_zones") ->
                    configZones()
            }
        }
    }

    private fun handleFiltersApplied(data: Intent?) {
        if (data != null) {
            // The fragment receives the criteria as read, including null, and then reapplies its
            // filters.
            val filterCriteria =
                IntentCompat.getParcelableExtra(data, "result_filters_applied", KdsFilterCriteria::class.java)
            currentFilterCriteria = filterCriteria
            viewFragment?.currentFilterCriteria = filterCriteria
            viewFragment?.applyFilters()
        }
    }

    private fun handleFiltersCleared() {

        // Clearing sets both the activity's and the fragment's criteria to null before the filters
        // are reapplied.
        currentFilterCriteria = null
        viewFragment?.currentFilterCriteria = null
        viewFragment?.applyFilters()
    }

    /**
     * Registers the local sync broadcast receiver and refreshes the screen state.
     */
    override fun onResume() {
        super.onResume()


        // Three actions are registered here. The receiver is unregistered in onPause.
        val filter = IntentFilter()
        filter.addAction("SyncMessageReceived")
        filter.addAction("NewDeviceJoins")
        filter.addAction("ServiceStatusChange")

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        ContextCompat.registerReceiver(
            this,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )


        // The resume broadcast is delivered only to receivers that hold the named permission.
        // onPause sends the matching pause broadcast.
        val ssinte = Intent()
        ssinte.action = "ActivResumed"
        sendBroadcast(
            ssinte,
            "pt.xd.kitchendisplay.v2026.permission.RECEIVE_INTERNAL_BROADCAST",
        )

        // Only the first resume is affected. Later resumes keep whatever view was selected.
        if (isFirstResume) {
            isFirstResume = false
            if (currentView != 0) {
                this.selectedView(0)
                viewModel.onEvent(
                    StartEvent.ViewSelected(
                        0,
                    ),
                )
            }
        }

        // Pending client-mode navigation is handled before the filter reapply, the service bind
        // and the view refresh.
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

    private fun handlePendingClientModeNavigation() {
        // The pending value is consumed before the client-mode check, so it is dropped when client
        // mode is off.
        val pendingNavigation =
            settingsManager.consumePendingClientModeNavigation()
                ?: return

        if (!settingsManager.isClientModeActive) {
            return
        }

        // "normal" maps to view 10 and "steps" to view 11. Any other value is ignored.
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

        // The swap is posted to the main looper rather than run inside onResume.
        Handler(Looper.getMainLooper()).post {
            this.selectedView(targetViewType)
            viewModel.onEvent(
                StartEvent.ViewSelected(targetViewType),
            )
        }
    }

    fun broadcastAddMeKitchen(checkResult: Boolean) {
        // With checkResult, the shared connected-device list is emptied first, so the later toast
        // counts only the devices that answer this announcement.
        if (checkResult) {
            pt.xd.xdmapi.service.SyncService.connectedDevices.clear()
        }

        val appContext = applicationContext
        AddMeKitchenBroadcastUtils.broadcast(appContext)

        if (checkResult) {
            // The toast reads the count 12000 ms after the broadcast, so it shows the devices that
            // answered in that time.
            val mHandler = Handler(Looper.getMainLooper())
            mHandler.postDelayed({
                Toast
                    .makeText(
                        this@StartActivity,
                        this@StartActivity.resources.getQuantityString(
                            R.plurals.connected_to_devices,
                            pt.xd.xdmapi.service.SyncService.connectedDevices.size,
                            pt.xd.xdmapi.service.SyncService.connectedDevices.size,
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
            }, 12000)
        }
    }

    private fun openSmartConnectDialog() {
        // Each call inflates a new chooser and replaces the stored dialog reference.
        val view =
            LayoutInflater
                .from(this)
                .inflate(pt.xd.xdmapi.R.layout.select_smartconnect_dialog, null)

        smartConnectDialog =
            AlertDialog.Builder(this).setView(view).setCancelable(true).create()

        // Offline launches the SmartConnect activity with MODE 0 and online with MODE 1. Both
        // dismiss the chooser, and the result arrives through smartConnectLauncher.
        view.findViewById<View>(pt.xd.xdmapi.R.id.offline)?.setOnClickListener {
            smartConnectLauncher.launch(
                Intent(this@StartActivity, SmartConnectDialog::class.java)
                    .putExtra("MODE", 0),
            )
            smartConnectDialog?.dismiss()
            smartConnectDialog = null
        }

        view.findViewById<View>(pt.xd.xdmapi.R.id.online)?.setOnClickListener {
            smartConnectLauncher.launch(
                Intent(this@StartActivity, SmartConnectDialog::class.java)
                    .putExtra("MODE", 1),
            )
            smartConnectDialog?.dismiss()
            smartConnectDialog = null
        }

        // Both buttons are looked up with a null-safe call, so a layout missing one of them still
        // shows the dialog.
        smartConnectDialog?.show()
    }

    private fun configPrinters() {
        viewModel.onEvent(StartEvent.ConfigPrinters)
    }

    /**
     * Populate and display the zone-filtering dialog. If cached zones are not available we attempt to load them
     * from the local DB; failing that we request them from the server.
     */
    private fun configZones() {
        // Order of sources: cached zones, then the local database, then the server. If the server
        // request cannot start, an empty zone dialog is shown.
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
                    // When the request starts, the dialog appears later from transferList once the
                    // zones arrive.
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
            // An empty result becomes null, so configZones moves on to the server.
            if (zones.isNotEmpty()) zones else null
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.error_showing_filter_zones_dialog,
                "Failed to load zones from database: ${e.message}",
                throwable = e,
            )
            null
        }

    private fun tryLoadZonesFromServer(): Boolean {
        // The server is asked only when a license is set. Otherwise the caller shows the
        // no-connection dialog.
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
            // The run counter is incremented before the task is started.
            SyncVars.neededRuns += 1
            // The task runs on the serial executor and reports back through transferList or
            // transferException.
            GetLocalDataAsyncTask(this).apply { toActivity = this@StartActivity }.executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR,
                message.prepMessage,
            )
            true
        } catch (e: Exception) {
            AppLogger.logError(R.string.connection_error_zones, e.message ?: e::class.java.simpleName, throwable = e)
            false
        }
    }

    private fun showNoConnectionDialog() {
        try {
            // Shows the zone dialog with an empty list and callbacks that do nothing.
            FilterZonesDialogFragment
                .newInstance(
                    emptyList(),
                    {},
                    {},
                ).show(supportFragmentManager, "FilterZonesDialog")
        } catch (e: Exception) {
            AppLogger.logError(R.string.error_showing_filter_zones_dialog, throwable = e)
        }
    }

    override fun transferList(list: ArrayList<Any>) {

        // Only acts when the first element's class is exactly MobileBoardZone. An empty list is
        // ignored.
        if (list.size != 0 && list[0].javaClass == MobileBoardZone::class.java) {
            val zones = list.filterIsInstance<MobileBoardZone>()
            loadedZones = zones
            syncZoneFilterCriteriaFromSavedSelections()
            showFilterZonesDialog()
        }
    }

    private fun showFilterZonesDialog() {
        try {
            // Shows the loaded zones. Saving turns the selection into a set of zone names on the
            // filter criteria and reapplies the filters.
            FilterZonesDialogFragment
                .newInstance(
                    loadedZones,
                    { selectedZoneEntities ->
                        try {
                            // Selecting all zones or none means no zone filter
                            val filteredZones =
                                when {
                                    // Selecting every zone or none means no zone filter. Example:
                                    // 5 zones loaded and 2 picked, named "Grill" and blank with id
                                    // 7, give "Grill" plus the default-format name for 7.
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

                            // Criteria left with no active filter become null, so an empty filter
                            // is never kept.
                            currentFilterCriteria =
                                (currentFilterCriteria ?: KdsFilterCriteria())
                                    .copy(zones = filteredZones)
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
                                throwable = e,
                            )
                        }
                    },
                    {},
                ).show(supportFragmentManager, "FilterZonesDialog")
        } catch (e: Exception) {
            AppLogger.logError(R.string.error_showing_filter_zones_dialog, throwable = e)
        }
    }



    private fun syncZoneFilterCriteriaFromSavedSelections() {
        // Returns early while no zones are loaded or the Application has no allowed-zone
        // selection.
        val loaded = loadedZones
        if (loaded.isEmpty()) return
        val allowed = Application.get(this).getAllowedZones() ?: return
        if (allowed.isEmpty()) return

        // Allowed zones are pairs of zone id and selected flag, and only the ids marked true are
        // kept.
        val selectedIds = allowed.asSequence()
            .filter { it.second }
            .map { it.first }
            .toSet()

        // Uses the same rule as the zone dialog: all or none selected means no zone filter.
        // Otherwise names are used, with blank names replaced by the default format.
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
        val merged = base.copy(zones = selectedNames)
        // The fragment's criteria are updated but its filters are not reapplied here. In
        // updateViews, the fragment refresh follows this call.
        val normalized = if (merged.hasActiveFilters()) merged else null
        currentFilterCriteria = normalized
        viewFragment?.currentFilterCriteria = normalized
    }

    override fun transferException(exception: MobileException) {
        // Only error code 500 is logged and shown. Other codes are ignored.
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
        // Does nothing without a license or while a connection is already recorded.
        if (Application.get(this).license.isEmpty()) return
        if (bound) return
        startService()
    }

    private fun startService() {
        val intent = Intent(this, SyncService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. The binder comes back through
        // mConnection.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        // The stage backup is flushed while the activity is still alive.
        Application.get(this).flushStageBackupNow()
        val intent = Intent()
        intent.action = "ActivPaused"
        sendBroadcast(intent, "pt.xd.kitchendisplay.v2026.permission.RECEIVE_INTERNAL_BROADCAST")
        // Paired with the registration in onResume.
        unregisterReceiver(receiver)
        // Resetting the gesture handler keeps a half-finished key gesture from carrying over to
        // the next resume.
        if (::stepKeyGestureHandler.isInitialized) {
            stepKeyGestureHandler.reset()
        }
    }

    override fun onDestroy() {
        // The listener is removed before super.onDestroy, using the same instance added in
        // initializeActivity.
        Application.get(this).removeOfflineDataLoadedListener(offlineDataLoadedListener)
        super.onDestroy()
        // Each clear passes the same instance that initializeActivity registered.
        ordersSynchronizer.clearStartActivity(this)
        NetworkNotificationUtils.clearPendingOperationsRepositoryIfCurrent(pendingOperationsRepository)
        KitchenPeerSyncUtils.clearSelfCompletionEffectsRegistrarIfCurrent(selfCompletionRegistrar)
        networkConnectivityMonitor.stopMonitoring()
        pendingOperationsProcessor.stopProcessing()
        // Unbinds only when a connection is recorded. bound is reset in either case.
        if (bound) {
            unbindService(mConnection)
        }
        bound = false
        // Storage is persisted after the background services have stopped.
        Application.get(this).updateStorage()
    }

    private fun installKeyboardInterceptor() {
        // Without a window callback, no interceptor is installed and keys follow normal dispatch.
        val callback = window.callback ?: return
        window.callback = KeyInterceptingWindowCallback(callback, ::handleInterceptedKeyEvent)
    }

    /**
     * Hands the keyboard-enabled setting on to OrderSelectionManager for as long as the activity
     * lives.
     */
    private fun observeKeyboardNavigationEnabled() {
        // The observer runs in lifecycleScope, so it stops when the activity is destroyed.
        lifecycleScope.launch {
            KeyboardNavigationObserver().invoke()
        }
    }

    /** Gives the step gesture handler the first chance, then routes key-down events to the keyboard handler. */
    internal fun handleInterceptedKeyEvent(event: KeyEvent): Boolean {
        if (::stepKeyGestureHandler.isInitialized && stepKeyGestureHandler.handle(event)) return true
        // Only key-down events reach the keyboard handler. Other actions pass through unless the
        // gesture handler consumed them.
        if (event.action == KeyEvent.ACTION_DOWN &&
            ::activityKeyboardHandler.isInitialized &&
            activityKeyboardHandler.handleKeyDown(event.keyCode, event)
        ) return true
        return false
    }

    override fun getFirstReceivedOrder(): MobileKitchenOrder? {
        // Null when no fragment is set or its received list is empty.
        return viewFragment?.receivedOrders?.firstOrNull()
    }

    override fun getFirstArchivedOrder(): MobileKitchenOrder? {
        // The choice among archived orders is delegated, and a null list is passed through when no
        // fragment is set.
        return pt.xd.kitchendisplay.presentation.keyboard.ArchivedOrderSelection.selectLifoCandidate(
            viewFragment?.archivedOrders,
        )
    }

    override fun getSelectedReceivedOrder(): MobileKitchenOrder? {
        // The global selection is tried first, then a selection resolved against the fragment's
        // received list.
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
        // Only swaps the fragment. The view model learns of the change through onViewSelected.
        selectedView(viewId)
    }

    override fun getCurrentView(): Int {
        return currentView
    }

    /**
     * Only informs the view model and does not swap the fragment.
     */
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
        // False when no chooser exists or it has been dismissed.
        return smartConnectDialog?.isShowing == true
    }

    override fun dismissSmartConnectDialog() {
        smartConnectDialog?.dismiss()
        smartConnectDialog = null
    }

    override fun isFilterZonesDialogVisible(): Boolean {
        // Found by the same tag the zone dialogs are shown with.
        val fragment = supportFragmentManager.findFragmentByTag("FilterZonesDialog")
        return fragment is pt.xd.kitchendisplay.presentation.ui.filters.FilterZonesDialogFragment &&
            fragment.isVisible
    }

    override fun dismissFilterZonesDialog() {
        val fragment = supportFragmentManager.findFragmentByTag("FilterZonesDialog")
        (fragment as? pt.xd.kitchendisplay.presentation.ui.filters.FilterZonesDialogFragment)?.dismiss()
    }

    /** The orders area is active only when neither the drawer nor any dialog covers it. */
    override fun isMainOrdersAreaActive(): Boolean {
        // The drawer is checked first, then the registry of dialogs, then each dialog tracked
        // here.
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
        // Without a license, only the help text is shown and nothing is downloaded.
        if (Application.get(this).license.isEmpty()) {
            Toast.makeText(this, getString(R.string.helpmessage0), Toast.LENGTH_SHORT).show()
            return
        }
        // The loading toast appears right away, before the download finishes. The callback
        // refreshes the production-area name afterwards.
        Application.get(this).downloadFromServer(this) {
            refreshProductionAreaName()
        }
        Toast.makeText(this, getString(R.string.loading_data), Toast.LENGTH_SHORT).show()
    }

    /**
     * Downloads the server's data into the local database, then refreshes the production-area
     * name.
     */
    private fun getLocalData() {
        // Same download as loadProductionAreaData but with no license check and no toast.
        Application.get(this).downloadFromServer(this) {
            refreshProductionAreaName()
        }
    }

    /**
     * Board info and integer transfers from the task are ignored.
     */
    override fun transferBoardInfo(boardInfo: BoardInfo?) {}

    override fun transferInt(i: Int) {}

}
