package pt.xd.kitchendisplay.presentation.ui.main

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import pt.xd.kitchendisplay.domain.sync.CompletedMessageHandlerDeps
import pt.xd.kitchendisplay.domain.sync.CompletedMessageHandlerHooks
import pt.xd.kitchendisplay.domain.sync.CompletedOrderUiEffects
import pt.xd.kitchendisplay.domain.sync.CoroutineMessageHandlerExecution
import pt.xd.kitchendisplay.domain.sync.IncomingCompletedMessageHandler
import pt.xd.kitchendisplay.domain.sync.IncomingDeleteHandlerCallbacks
import pt.xd.kitchendisplay.domain.sync.IncomingDeleteMessageHandler
import pt.xd.kitchendisplay.domain.sync.KitchenIngressRouteActions
import pt.xd.kitchendisplay.domain.sync.KitchenMessageIngress
import pt.xd.kitchendisplay.domain.sync.MessageHandlerExecution
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener

// This excerpt is one part of the StartActivity class. It holds the state-backed
// properties and the factories that build the sync message handlers, the completed
// order UI effects and the kitchen message ingress. Members used here but declared
// in other parts:
//   val viewModel: StartViewModel
//   val orderGson: Gson
//   val ordersRepository: OrdersRepository
//   val handleSyncDeleteUseCase: HandleSyncDeleteUseCase
//   val transferConfirmationRepository: TransferConfirmationRepository
//   val preferencesDataSource: PreferencesDataSource
//   val transferConflictDetector: TransferConflictDetector
//   val mainDispatcher: CoroutineDispatcher
//   val prefs: SharedPreferences
//   fun updateViews()
//   private fun archiveDeletedOrderAsCompletedSnapshot(kitchenOrder: MobileKitchenOrder, deletedContentGuids: Set<String>)
//   private fun validateOrder(kitchenOrder: MobileKitchenOrder): Boolean
//   private fun refreshFragmentUI(fragment: ViewFragment)
//   private fun tryHandleReopenFromAnotherKds(kitchenOrder: MobileKitchenOrder): Boolean
@AndroidEntryPoint
class StartActivity : AppCompatActivity(),
    OnServiceMessageReceivedListener,
    SendDataFromAsyncTaskToActivity,
    KeyboardActivityCallbacks {

    /**
     * fabIconState starts at 0 until an icon is assigned.
     */
    private val infoTextState = mutableStateOf("")
    private val fabIconState = mutableIntStateOf(0)
    private val showAdvancedFiltersState = mutableStateOf(false)
    private val productionAreaNameState = mutableStateOf("")
    private val fragmentLoadedState = mutableStateOf(false)

    var currentFilterCriteria: KdsFilterCriteria? = null
    /**
     * These properties read and write the backing state holders, so any composable reading them is
     * redrawn on change.
     */
    private var infoText: String
        get() = infoTextState.value
        set(value) { infoTextState.value = value }
    private var fabIcon: Int
        get() = fabIconState.intValue
        set(value) { fabIconState.intValue = value }
    private var showAdvancedFilters: Boolean
        get() = showAdvancedFiltersState.value
        set(value) { showAdvancedFiltersState.value = value }
    private var productionAreaName: String
        get() = productionAreaNameState.value
        set(value) { productionAreaNameState.value = value }
    internal var fragmentLoaded: Boolean
        get() = fragmentLoadedState.value
        /**
         * Only this class may change the flag. Other classes can read it but not set it.
         */
        private set(value) { fragmentLoadedState.value = value }
    internal var viewFragment: ViewFragment? = null

    /**
     * Built on first access rather than when the activity is constructed, so the members passed in
     * are read only once the handler is actually needed.
     */
    private val incomingDeleteMessageHandler: IncomingDeleteMessageHandler by lazy {
        createIncomingDeleteMessageHandler()
    }
    private val incomingCompletedMessageHandler: IncomingCompletedMessageHandler by lazy {
        createIncomingCompletedMessageHandler()
    }
    /**
     * The bound references to both handlers' handle functions are evaluated when this ingress is
     * built, so the first access here also builds the delete and completed handlers.
     */
    private val kitchenMessageIngress: KitchenMessageIngress by lazy {
        createKitchenMessageIngress()
    }

    /**
     * Each call returns a new instance. The delete and completed handlers each get their own, but
     * both run on lifecycleScope, so their work is cancelled when the activity is destroyed.
     */
    private fun createMessageHandlerExecution(): MessageHandlerExecution =
        CoroutineMessageHandlerExecution(
            scope = lifecycleScope,
            mainDispatcher = mainDispatcher,
        )

    /**
     * A replay barrier that clears moves the resync cursor to that order's eventSequenceId. A
     * rejected replay response marks that same sequence as rejected.
     */
    private fun createIncomingDeleteMessageHandler(): IncomingDeleteMessageHandler =
        IncomingDeleteMessageHandler(
            repository = ordersRepository,
            handleSyncDeleteUseCase = handleSyncDeleteUseCase,
            callbacks = IncomingDeleteHandlerCallbacks(
                archiveCompletedSnapshot = ::archiveDeletedOrderAsCompletedSnapshot,
                rebuildProjectionAtTable = { orderId, tableNumber ->
                    viewFragment?.mirrorRepositoryReceivedOrdersAtTable(orderId, tableNumber)
                    viewFragment?.updateVisibleOrders()
                    Application.get(this).updateStorage()
                    updateViews()
                },
                refreshOrders = {
                    viewFragment?.let(::refreshFragmentUI)
                },
                onReplayBarrierCleared = { kitchenOrder ->
                    Application.get(this).advanceResyncCursor(kitchenOrder.eventSequenceId)
                },
                onReplayResponseRejected = { kitchenOrder ->
                    Application.get(this).rejectResyncCursorSequence(kitchenOrder.eventSequenceId)
                },
            ),
            execution = createMessageHandlerExecution(),
            currentAuthoritativeGeneration = { Application.get(this).currentSyncGeneration() },
        )

    /**
     * viewFragment is read on every call, never captured. When no fragment is set, the action
     * methods do nothing and the list getters return null; isAttached lets the handler tell these
     * cases apart.
     */
    private fun createCompletedOrderUiEffects(): CompletedOrderUiEffects =
        object : CompletedOrderUiEffects {
            override val isAttached: Boolean
                get() = viewFragment != null

            override fun receivedOrders(): ArrayList<MobileKitchenOrder>? = viewFragment?.receivedOrders

            override fun archivedOrders(): List<MobileKitchenOrder>? = viewFragment?.archivedOrders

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

            override fun rebuildProjectionAtTable(orderId: Int, tableNumber: Int) {
                // Unlike the delete handler's rebuild, this path neither persists storage nor
                // calls updateViews. It mirrors first so the refresh sees the mirrored orders.
                val fragment = viewFragment ?: return
                fragment.mirrorRepositoryReceivedOrdersAtTable(orderId, tableNumber)
                refreshFragmentUI(fragment)
            }
        }

    /**
     * The alsoRemoveOriginal preference is re-read on each call and defaults to true when never
     * set.
     */
    private fun createIncomingCompletedMessageHandler(): IncomingCompletedMessageHandler =
        IncomingCompletedMessageHandler(
            deps = CompletedMessageHandlerDeps(
                repository = ordersRepository,
                preferencesDataSource = preferencesDataSource,
                transferConflictDetector = transferConflictDetector,
                transferConfirmationRepository = transferConfirmationRepository,
            ),
            uiEffects = createCompletedOrderUiEffects(),
            alsoRemoveOriginal = {
                prefs.getBoolean("pref_key_alsoremoveoriginal", true)
            },
            execution = createMessageHandlerExecution(),
            hooks = CompletedMessageHandlerHooks(
                rejectResponseSequence = { sequence ->
                    Application.get(this).rejectResyncCursorSequence(sequence)
                },
                advanceResponseCursor = { sequence ->
                    Application.get(this).advanceResyncCursor(sequence)
                },
            ),
            currentAuthoritativeGeneration = { Application.get(this).currentSyncGeneration() },
        )

    /**
     * Annulated GUIDs count as completed here. The annulated check runs only when no GUID is
     * completed. processedEventGroupIds is the application-wide instance taken once, when the
     * ingress is built.
     */
    private fun createKitchenMessageIngress(): KitchenMessageIngress =
        KitchenMessageIngress(
            orderGson = orderGson,
            isAnyGuidCompleted = { guids ->
                ordersRepository.isAnyGuidCompleted(guids) ||
                    ordersRepository.isAnyGuidAnnulated(guids)
            },
            processedEventGroupIds = Application.get(this).processedEventGroupIds,
            routeActions = KitchenIngressRouteActions(
                forwardToWorkflow = { message, viewModelOrder, identity ->
                    viewModel.onEvent(
                        StartEvent.MessageReceived(
                            displayMessage = message,
                            kitchenOrder = viewModelOrder,
                            senderIdentity = identity,
                            authoritativeGeneration = Application.get(this).currentSyncGeneration(),
                        )
                    )
                },
                canReopenArchivedOrder = { kitchenOrder ->
                    tryHandleReopenFromAnotherKds(kitchenOrder)
                },
                deleteRoute = incomingDeleteMessageHandler::handle,
                completedRoute = incomingCompletedMessageHandler::handle,
                validateBusinessContext = ::validateOrder,
                rejectInvalidResponse = { sequence ->
                    Application.get(this).rejectResyncCursorSequence(sequence)
                },
                noteProcessedSequence = { sequence ->
                    Application.get(this).noteDuplicateSequence(sequence)
                },
                currentSyncGeneration = { Application.get(this).currentSyncGeneration() },
                businessContextQuarantined = {
                    Application.get(this).isBusinessContextQuarantineActive()
                },
                isResyncResponsePending = { sequence ->
                    Application.get(this).isResyncSequencePendingRetry(sequence)
                },
                preprocess = { order ->
                    transferConfirmationRepository.recordTransferLineage(
                        orderId = order.orderId,
                        sourceTable = order.sourceTable,
                        topTable = order.tableNumber,
                        contents = order.content,
                        callback = ::updateViews,
                    )

                    if (order.eventTypeId == MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value) {
                        // Only non-empty content GUIDs take part in the confirmation
                        val confirmedGuids = order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }?.toSet() ?: emptySet()
                        // Transfer lineage is recorded for every preprocessed order. Confirmation
                        // happens only for UserConfirmedTransferOrSplit, and only after lineage is
                        // recorded. Null content gives an empty GUID set, and duplicate GUIDs
                        // collapse into one entry.
                        transferConfirmationRepository.confirmTransfer(
                            orderId = order.orderId,
                            sourceTable = order.sourceTable,
                            topTable = order.tableNumber,
                            contentGuids = confirmedGuids,
                        )
                    }
                },
            ),
        )
}
