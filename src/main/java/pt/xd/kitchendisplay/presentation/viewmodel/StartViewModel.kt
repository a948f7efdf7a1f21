package pt.xd.kitchendisplay.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.di.DefaultDispatcher
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.usecase.ProcessIncomingOrderUseCase
import pt.xd.kitchendisplay.entities.dedupSignature
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkmessages.SyncMessage

/**
 * ViewModel for the start screen using MVI.
 * Handles order buffering and processing, view selection, and UI state.
 */
@HiltViewModel
class StartViewModel @Inject constructor(
    internal val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource,
    private val processIncomingOrderUseCase: ProcessIncomingOrderUseCase,
    internal val gson: Gson,
    @ApplicationContext private val appContext: Context,
    @DefaultDispatcher internal val defaultDispatcher: CoroutineDispatcher
) : ViewModel() {

    private val settingsManager = SettingsManager(appContext)

    // Estado da UI
    internal val _uiState = MutableStateFlow(StartUiState())
    val uiState: StateFlow<StartUiState> = _uiState.asStateFlow()

    // Buffer de mensagens
    internal var bufferJob: Job? = null

    // Set while a buffer drain is running.
    @Volatile
    internal var isProcessingBuffer = false

    internal data class BufferedMessage(
        val order: MobileKitchenOrder,
        val completionIdentity: pt.xd.kitchendisplay.domain.order.CompletionEventIdentity?,
        val syncGeneration: Long,
    )

    internal val messageBuffer = mutableListOf<BufferedMessage>()

    internal val bufferMutex = Mutex()

    /**
     * Last processed dedup signature per eventGroupId.
     *
     * A delivery whose signature matches the last one processed for its eventGroupId is skipped;
     * a different signature for the same eventGroupId is processed. The entry is written only
     * after a successful process, so a failed attempt is processed again on the next delivery.
     */
    private val processedEventGroupIds =
        java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Flow de pedidos recebidos
     */
    val receivedOrders = ordersRepository.receivedOrders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Flow de pedidos arquivados
     */
    val archivedOrders = ordersRepository.archivedOrders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Completes once the kept orders are loaded into the repository (or loading failed).
     */
    internal val initialLoad: Job

    init {
        initialLoad = loadInitialData()
        observeOrdersForUIUpdates()
    }

    /**
     * Load initial data (orders, view selection, preferences)
     */
    private fun loadInitialData(): Job =
        viewModelScope.launch {
            try {
                // Load orders
                ordersRepository.loadOrders()

                // Load saved view selection and show completed orders preference
                val savedView = preferencesDataSource.getSelectedView()
                val savedShowCompleted = preferencesDataSource.shouldShowCompletedOrders()
                val savedStepHeaderLeft = preferencesDataSource.isStepHeaderLeft()
                val savedSwapTimeTable = preferencesDataSource.isSwapTimeTable()
                // SettingsManager receives the stored value before uiState does, so both agree
                // once loading finishes.
                settingsManager.swapTimeTable = savedSwapTimeTable

                _uiState.update { currentState ->
                    currentState.copy(
                        showCompletedOrders = savedShowCompleted,
                        currentView = savedView,
                        stepHeaderLeft = savedStepHeaderLeft,
                        swapTimeTable = savedSwapTimeTable
                    )
                }

                updateUIState()

            } catch (e: Exception) {
                val safeMsg = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_load_initial_data, arrayOf<Any>(safeMsg), e)
                // errorMessage may be null when the exception has no message, even though the log
                // falls back to the class name.
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }

    /**
     * Observe orders flow and update UI state when orders change
     */
    private fun observeOrdersForUIUpdates() {
        viewModelScope.launch {
            // This collector keeps receivedOrders subscribed for the ViewModel's lifetime, so
            // updateUIState reads an up-to-date value rather than the initial empty list.
            receivedOrders.collect(OrdersUiUpdateCollector(this@StartViewModel))
        }
    }

    /**
     * Process events from UI
     */
    fun onEvent(event: StartEvent) {
        when (event) {
            is StartEvent.MessageReceived -> handleMessageReceived(
                event.message,
                event.kitchenOrder,
                event.completionIdentity,
                event.syncGeneration
            )
            is StartEvent.SyncContextChanged -> handleSyncContextChanged(event.syncGeneration)
            is StartEvent.ViewSelected -> handleViewSelected(event.viewType)
            is StartEvent.ToggleShowCompleted -> handleToggleShowCompleted(event.show)
            is StartEvent.ToggleStepHeaderLayout -> handleToggleStepHeaderLayout(event.isLeft)
            is StartEvent.ToggleSwapTimeTable -> handleToggleSwapTimeTable(event.swap)
            is StartEvent.ClearOrders -> handleClearOrders()
            is StartEvent.ReconnectRequested -> handleReconnect()
            StartEvent.PrinterDialogDismissed -> _uiState.update { it.copy(isPrinterDialogVisible = false) }
            StartEvent.PrinterDialogSaved -> handlePrinterDialogSaved()
            StartEvent.ConfigPrinters -> _uiState.update { it.copy(isPrinterDialogVisible = true) }
            StartEvent.ShowViewSelectionDialog -> _uiState.update { it.copy(isViewSelectionDialogVisible = true) }
            StartEvent.DismissViewSelectionDialog -> _uiState.update { it.copy(isViewSelectionDialogVisible = false) }
            StartEvent.ShowSoldOutArticlesDialog -> _uiState.update { it.copy(isSoldOutArticlesDialogVisible = true) }
            StartEvent.DismissSoldOutArticlesDialog -> _uiState.update { it.copy(isSoldOutArticlesDialogVisible = false) }
        }
    }

    /**
     * Handle incoming sync messages: Filter and Buffer
     */
    private fun handleMessageReceived(
        message: pt.xd.xdmapi.networkmessages.INetworkMessage,
        preparedKitchenOrder: MobileKitchenOrder? = null,
        completionIdentity: pt.xd.kitchendisplay.domain.order.CompletionEventIdentity? = null,
        syncGeneration: Long = 0L
    ) {
        // Only non-Delete SyncMessages carrying a MobileKitchenOrder payload reach the buffer.
        // Every other message is ignored without logging.
        if (message !is SyncMessage) return
        if (message.operation == SyncMessage.OperationType.Delete) return

        val json = message.`object` ?: return
        if (message.objectType != MobileKitchenOrder::class.java.name) return

        viewModelScope.launch {
            // A prepared order skips JSON parsing; the message is filtered, buffered and the
            // batch processing scheduled there.
            processReceivedMessage(preparedKitchenOrder, message, json, completionIdentity, syncGeneration)
        }
    }

    /**
     * Drain the buffer batch by batch until it stays empty; each batch is processed under [bufferMutex].
     */
    internal suspend fun processMessageBuffer() {
        isProcessingBuffer = true
        try {
            // Each pass drains and processes under the same lock that guards adds, so messages
            // that arrive during a batch wait on the lock and are picked up by the next pass. The
            // loop ends only when the buffer is found empty while still holding the lock.
            while (true) {
                val isEmpty = bufferMutex.withLock {
                    val messagesToProcess = drainAndSortBuffer()
                    if (messagesToProcess != null) {
                        processOrderBatch(messagesToProcess)
                    }
                    messageBuffer.isEmpty()
                }
                if (isEmpty) break
            }
        } finally {
            isProcessingBuffer = false
        }
    }

    /**
     * Take all buffered messages in sorted order and empty the buffer; null when it is empty.
     * Must be called while holding [bufferMutex].
     */
    private fun drainAndSortBuffer(): List<BufferedMessage>? {
        if (messageBuffer.isEmpty()) return null

        // Sort by eventSequenceId, then completed (status 1) before the rest.
        val sorted = messageBuffer.sortedWith(
            BufferedMessageStatusComparator(BufferedMessageOrderComparator())
        ).toList()

        messageBuffer.clear()
        return sorted
    }

    private suspend fun processOrderBatch(messagesToProcess: List<BufferedMessage>) {
        // Only the latest sync generation in a batch is written; messages tagged with an
        // older generation belong to a superseded sync context and are dropped.
        // Generation 0 means untagged and is always kept.
        val latestGeneration = messagesToProcess.maxOfOrNull { it.syncGeneration } ?: 0L

        messagesToProcess.forEach { buffered ->
            if (buffered.syncGeneration != 0L && buffered.syncGeneration != latestGeneration) {
                pt.xd.xdmapi.AppLogger.logDebug(
                    "[TransferSync] dropped buffered message of superseded sync context " +
                        "orderId=${buffered.order.orderId} generation=${buffered.syncGeneration}"
                )
                return@forEach
            }
            val order = buffered.order

            // Skip a duplicate delivery of an already-processed event, keyed by eventGroupId.
            val signature = order.dedupSignature().takeIf { order.eventGroupId.isNotEmpty() }
            if (signature != null && processedEventGroupIds[order.eventGroupId] == signature) {
                return@forEach
            }

            try {
                val result = processIncomingOrderUseCase(
                    kitchenOrder = order,
                    completionIdentity = buffered.completionIdentity
                )
                if (result.isSuccess) {
                    // Record only after success so a failed attempt is processed again on redelivery.
                    if (signature != null) {
                        processedEventGroupIds[order.eventGroupId] = signature
                    }
                } else {
                    // A failed result or a thrown exception leaves processedEventGroupIds
                    // untouched, so a redelivery of the same event is attempted again.
                    result.exceptionOrNull()?.let { error ->
                        _uiState.update { it.copy(errorMessage = error.message) }
                    }
                }
            } catch (e: Exception) {
                val safeMsg = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_handle_incoming_message, arrayOf<Any>(safeMsg), e)
            }
        }
    }

    /**
     * Handle view selection
     */
    private fun handleViewSelected(viewType: Int) {
        viewModelScope.launch {
            try {
                // The preference is saved before the state changes. If saving throws, the selected
                // view stays as it was and only errorMessage is set.
                preferencesDataSource.saveSelectedView(viewType)
                _uiState.update { it.copy(currentView = viewType) }
                updateUIState()
            } catch (e: Exception) {
                val safeMsg = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_persist_selected_view, arrayOf<Any>(safeMsg), e)
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    /**
     * Handle toggle show completed
     */
    private fun handleToggleShowCompleted(show: Boolean) {
        viewModelScope.launch {
            try {
                preferencesDataSource.saveShowCompletedOrders(show)
                _uiState.update { it.copy(showCompletedOrders = show) }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    /**
     * Handle toggle step header layout preference
     */
    private fun handleToggleStepHeaderLayout(isLeft: Boolean) {
        viewModelScope.launch {
            try {
                preferencesDataSource.saveStepHeaderLeft(isLeft)
                _uiState.update { it.copy(stepHeaderLeft = isLeft) }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    private fun handleToggleSwapTimeTable(swap: Boolean) {
        viewModelScope.launch {
            try {
                // SettingsManager and uiState are updated only after the preference is saved, so a
                // failed save leaves all three unchanged.
                preferencesDataSource.saveSwapTimeTable(swap)
                settingsManager.swapTimeTable = swap
                _uiState.update { it.copy(swapTimeTable = swap) }
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    /**
     * Handle clear orders via [clearOrdersAwaitingPipeline].
     */
    private fun handleClearOrders() {
        clearOrdersAwaitingPipeline(Application.get(appContext))
    }

    /**
     * Clear all order state while holding [bufferMutex], so no buffered batch is processed
     * concurrently with the clear.
     *
     * Returns `true` when the clear completed, `false` when it failed (the error is logged and
     * shown in the UI state). Cancellation is rethrown.
     */
    fun clearOrdersAwaitingPipeline(application: Application): Deferred<Boolean> {
        // Callers can await the Boolean; handleClearOrders ignores it.
        return viewModelScope.async {
            try {
                clearOrdersUnderPipelineLock(application)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val safeMsg = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_clear_received_orders, arrayOf<Any>(safeMsg), e)
                _uiState.update { it.copy(errorMessage = e.message) }
                false
            }
        }
    }

    /**
     * Save the order stage backup, then wipe in-memory state, stored orders, transfer protection
     * windows and dedup signatures, and reset the resync cursor.
     */
    private suspend fun clearOrdersUnderPipelineLock(application: Application) {
        // The backup is saved before anything is wiped. Clearing processedEventGroupIds lets
        // events delivered again after the clear be processed instead of skipped as duplicates.
        bufferMutex.withLock {
            application.saveOrderStageBackup()
            application.clearInMemoryOrderState()
            ordersRepository.clearAllOrders()
            ProcessIncomingOrderUseCase.clearAllTransferProtectionWindows()
            processedEventGroupIds.clear()
            application.resetResyncCursorForReconciliation()
        }
        // This runs after the lock is released, so the UI refresh does not hold up buffered
        // batches.
        updateUIState()
    }

    /**
     * Sync context advanced.
     *
     * Queued messages from another sync generation are discarded under [bufferMutex], the same
     * lock held while a batch is drained and processed, so the removal cannot interleave with
     * an in-flight batch.
     */
    private fun handleSyncContextChanged(syncGeneration: Long) {
        viewModelScope.launch {
            try {
                bufferMutex.withLock {
                    // Messages of another generation are discarded; untagged generation 0
                    // messages are kept, as batch processing keeps them.
                    messageBuffer.removeAll(StaleGenerationPredicate(syncGeneration))
                }
                pt.xd.xdmapi.AppLogger.logDebug(
                    "[TransferSync] sync context changed to generation $syncGeneration; " +
                        "superseded buffered messages discarded"
                )
            } catch (e: Exception) {
                val safeMsg = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_handle_incoming_message, arrayOf<Any>(safeMsg), e)
            }
        }
    }

    /**
     * Handle reconnect request
     */
    private fun handleReconnect() {
        _uiState.update { it.copy(shouldReconnect = true) }
    }

    /**
     * Handle printer dialog save
     */
    private fun handlePrinterDialogSaved() {
        viewModelScope.launch {
            // The allowed printers are reread from preferences, so the filter uses what the dialog
            // just saved.
            val allowed = preferencesDataSource.getAllowedPrinters()
            // Reapply filter to existing orders
            ordersRepository.reapplyPrinterFilter(allowed)

            // Close dialog
            _uiState.update { it.copy(isPrinterDialogVisible = false) }
            updateUIState()
        }
    }

    /**
     * Update UI state based on current data
     */
    internal fun updateUIState() {
        viewModelScope.launch {
            // Active orders: status other than 1 and non-empty content
            val hasActiveOrders = receivedOrders.value.any { order ->
                order.status != 1 &&
                    !order.content.isNullOrEmpty()
            }

            _uiState.update { currentState ->
                currentState.copy(
                    showFab = !hasActiveOrders,
                    showInfoCard = !hasActiveOrders,
                    isClientModeActive = settingsManager.isClientModeActive
                )
            }
        }
    }

    /**
     * Get formatted printers text
     */
    fun getPrintersText(): String {
        // If the resource lookup throws, the failure is logged and the load-error text is returned
        // instead.
        return try {
            appContext.getString(R.string.printers_configured)
        } catch (e: Exception) {
            val safeMsg = e.message ?: e.javaClass.simpleName
            AppLogger.logError(R.string.log_failed_read_printers_text, arrayOf<Any>(safeMsg), e)
            appContext.getString(R.string.printers_load_error)
        }
    }

    /**
     * Force show FAB and info
     */
    fun forceShowFabAndInfo() {
        _uiState.update { it.copy(showFab = true, showInfoCard = true) }
    }

    companion object {
        /**
         * Length, in milliseconds, of the batching window before a drain starts.
         */
        private const val MESSAGE_BUFFER_DELAY_MS = 50L
    }
}
