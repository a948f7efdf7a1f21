package pt.xd.kitchendisplay.presentation.ui.main

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.local.UIPreferencesDataSource
import pt.xd.kitchendisplay.data.repository.CompletedOrderRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.PendingOperationsRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.data.sync.NetworkConnectivityMonitor
import pt.xd.kitchendisplay.data.sync.OrdersSynchronizer
import pt.xd.kitchendisplay.data.sync.PendingOperationsProcessor
import pt.xd.kitchendisplay.domain.sync.HandleSyncDeleteUseCase
import pt.xd.kitchendisplay.domain.sync.IncomingCompletedMessageHandler
import pt.xd.kitchendisplay.domain.sync.IncomingDeleteMessageHandler
import pt.xd.kitchendisplay.domain.sync.KitchenMessageIngress
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.presentation.keyboard.ActivityKeyboardHandler
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.StepKeyGestureHandler
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.kitchendisplay.presentation.viewmodel.StartViewModel
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.sync.DataSynchronizer
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.network.DataSyncReceiver
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener

@AndroidEntryPoint
class StartActivity : AppCompatActivity(), OnServiceMessageReceivedListener, SendDataFromAsyncTaskToActivity,
    KeyboardActivityCallbacks {
    
    private var activityKeyboardHandler: ActivityKeyboardHandler? = null
    private var stepKeyGestureHandler: StepKeyGestureHandler? = null
    private var keyboardConfigManager: KeyboardConfigManager? = null

    @Inject
    lateinit var mainDispatcher: CoroutineDispatcher

    @Inject
    lateinit var ioDispatcher: CoroutineDispatcher

    @Inject
    lateinit var uiPrefsDataSource: UIPreferencesDataSource
    
    @Inject
    lateinit var preferencesDataSource: PreferencesDataSource
    
    @Inject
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
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    /**
     * The view models are scoped to this activity and survive configuration changes.
     */
    internal val viewModel: StartViewModel by viewModels()
    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()

    private var mService: SyncService? = null
    private var bound: Boolean = false
    private val receiver: DataSyncReceiver = DataSyncReceiver()
    var viewFragment: ViewFragment? = null
    private var kdsDataSynchronizer: DataSynchronizer? = null
    private var currentOpenOrderId: Int? = null

    private var currentView = 0
    private var smartConnectDialog: AlertDialog? = null
    private var loadedZones: List<MobileBoardZone> = emptyList()
    
    /**
     * These stay null until the drawer host sets them, so callers must handle null.
     */
    internal var openDrawerCallback: (() -> Unit)? = null
    internal var closeDrawerCallback: (() -> Unit)? = null
    internal var isDrawerOpenProvider: (() -> Boolean)? = null
    
    /**
     * Created on first access, after construction, so it receives a fully built activity.
     */
    private val settingsManager: SettingsManager by lazy { SettingsManager(this) }
    /**
     * These are Compose state, so setting any of them recomposes the UI that reads it.
     */
    private var infoText by mutableStateOf("")
    private var fabIcon by mutableIntStateOf(R.drawable.ic_phonelink_white_24dp)
    private var showAdvancedFilters by mutableStateOf(true)
    private var productionAreaName by mutableStateOf<String?>(null)
    private var fragmentLoaded by mutableStateOf(false)
    private var currentFilterCriteria: KdsFilterCriteria? = null

    /**
     * The printer filter is reapplied before the fragment is notified. The fragment is skipped
     * while it is not added to the activity.
     */
    private val offlineDataLoadedListener: () -> Unit = {
        reapplyPrinterFilterToReceivedOrders()
        refreshProductionAreaName()
        val fragment = viewFragment
        if (fragment != null && fragment.isAdded) {
            fragment.onOfflineDataLoaded()
        }
    }
    /**
     * Lazy, so the handler is built on first use, after Hilt has filled the injected fields in
     * super.onCreate; using it earlier would hit an uninitialized lateinit.
     */
    private val incomingDeleteMessageHandler: IncomingDeleteMessageHandler by lazy {
        createIncomingDeleteMessageHandler()
    }
    private val incomingCompletedMessageHandler: IncomingCompletedMessageHandler by lazy {
        createIncomingCompletedMessageHandler()
    }
    private val kitchenMessageIngress: KitchenMessageIngress by lazy {
        createKitchenMessageIngress()
    }
    /**
     * The repository is read only when the lambda runs, so defining it before injection does not
     * touch the lateinit field.
     */
    private val selfCompletionRegistrar: (MobileKitchenOrder) -> Unit = { order ->
        completedOrderRepository.registerSelfEmittedCompletionEffects(order)
    }
    
    /**
     * Registering here, during construction, meets the rule that result launchers are registered
     * before the activity reaches STARTED. The open-order id is cleared before the result is
     * handled, so the handler never sees it, whatever the result code.
     */
    private val orderDialogLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        currentOpenOrderId = null
        handleOrderDialogResult(result.resultCode, result.data)
    }

    private val advancedFiltersLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleAdvancedFiltersResult(result.resultCode, result.data)
    }

    private val smartConnectLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleSmartConnectResult(result.resultCode, result.data)
    }

    private val applicationSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleApplicationSettingsResult(result.resultCode, result.data)
    }

    private var isFirstResume = true

    /** Guarda a referência ao SyncService enquanto a ligação ao serviço estiver ativa */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast expects the binder to be a SyncService.LocalBinder; any other binder throws
            // ClassCastException.
            val binder = service as SyncService.LocalBinder
            mService = binder.service
            bound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is cleared here; mService still holds the last service it was given.
            bound = false
        }
    }
}
