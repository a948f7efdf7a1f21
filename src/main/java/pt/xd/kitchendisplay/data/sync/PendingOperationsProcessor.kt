package pt.xd.kitchendisplay.data.sync

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PendingOperation
import pt.xd.kitchendisplay.data.repository.PendingOperationsRepository
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.networkutils.TCPClient

/**
 * Background processor for pending operations queue.
 * Handles automatic retry of pending operations.
 */
@Singleton
class PendingOperationsProcessor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val pendingOperationsRepository: PendingOperationsRepository,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {    companion object {        private const val PROCESSING_INTERVAL_MS = 5000L // 5 seconds between processing cycles
        private const val MIN_PROCESSING_INTERVAL_MS = 1000L // 1 second between individual operations
        private const val MAX_OPERATIONS_PER_BATCH = 20 // Process in reasonable batches
        private const val CONNECTION_TIMEOUT_MS = 10000
        private const val RESPONSE_TIMEOUT_MS = 5000
    }

    private var processingJob: Job? = null
    private var scopeJob: CompletableJob = SupervisorJob()
    private var scope: CoroutineScope = CoroutineScope(scopeJob + ioDispatcher)

    // Processing state
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    // Processing statistics
    private val _lastProcessingResult = MutableStateFlow<ProcessingResult?>(null)
    val lastProcessingResult: StateFlow<ProcessingResult?> = _lastProcessingResult.asStateFlow()

    /**
     * Start background processing of pending operations.
     * Processes pending operations FIRST, then waits for interval.
     */
    fun startProcessing() {
        if (processingJob?.isActive == true) {
            return // Already running
        }

        ensureScopeActive()

        processingJob = scope.launch {
            AppLogger.logDebug("PENDING_OP_PROCESSOR: Started background processing")

            // The first batch runs straight away; each later one starts 5 s after the previous one
            // finishes.
            while (isActive) {
                try {
                    // Process one batch of pending operations
                    processAllPendingOperations()
                } catch (e: Exception) {
                    // Catching here keeps the loop alive after a failed batch. A cancellation
                    // thrown inside a batch is caught and logged too; the delay that follows then
                    // throws it again and ends the loop.
                    AppLogger.logError(R.string.log_failed_load_pending_operations, "Processing error: ${e.message}", throwable = e)
                }

                // Wait before next cycle
                delay(PROCESSING_INTERVAL_MS)
            }
        }
    }

    /**
     * Stop background processing
     */
    fun stopProcessing() {
        processingJob?.cancel()
        processingJob = null
        // Cancel the scope
        scopeJob.cancel()
        _isProcessing.value = false
        AppLogger.logDebug("PENDING_OP_PROCESSOR: Stopped background processing")
    }

    /**
     * Ensures the processing scope is active. Recreates the scope if it was cancelled.
     */
    private fun ensureScopeActive() {
        // stopProcessing cancels scopeJob, and a cancelled job cannot start children, so a restart
        // needs a fresh SupervisorJob and scope.
        if (scopeJob.isCancelled) {
            scopeJob = SupervisorJob()
            scope = CoroutineScope(scopeJob + ioDispatcher)
        }
    }

    /**
     * Manually trigger processing of pending operations
     */
    suspend fun processNow() {
        // Runs in the caller's coroutine rather than in this class's scope, so stopProcessing does
        // not cancel it.
        AppLogger.logInfo(R.string.log_connectivity_restored)
        processAllPendingOperations()
    }

    /**
     * Process one batch of pending operations that are ready for retry.
     * Skips the run if processing is already in progress.
     */
    private suspend fun processAllPendingOperations() {
        // A run already in progress, from the loop or from processNow, makes this call return at
        // once instead of running a second batch alongside it.
        if (!_isProcessing.compareAndSet(false, true)) {
            return
        }

        try {
            // Clean up expired operations first
            pendingOperationsRepository.cleanupExpiredOperations()

            // Get operations ready for retry
            val readyOperations = pendingOperationsRepository.getOperationsReadyForRetry()

            // An empty queue leaves lastProcessingResult at the previous batch's values.
            if (readyOperations.isEmpty()) {
                return
            }

            // Limit each run to a single batch to avoid overwhelming the system
            val batchOperations = readyOperations.take(MAX_OPERATIONS_PER_BATCH)

            // With 45 ready operations, this run handles the first 20 and the rest wait for later
            // cycles. Each send can take up to 10 s to connect plus 5 s for a reply, followed by a
            // 1 s pause.
            AppLogger.logInfo(R.string.log_pending_operations_processing, batchOperations.size.toString())

            // Process each operation with small delay between them
            var successCount = 0;
            var failureCount = 0
            for (operation in batchOperations) {
                val success = trySendOperation(operation)

                if (success) {
                    pendingOperationsRepository.removeOperation(operation.id)
                    successCount++
                    AppLogger.logInfo(R.string.log_pending_operation_sent, operation.orderId.toString(), operation.tableNumber.toString())
                } else {
                    // Update retry count and set next retry time
                    pendingOperationsRepository.updateOperationAfterRetry(operation.id)
                    failureCount++

                    AppLogger.logWarning(R.string.log_pending_operation_retry_failed, operation.orderId.toString(), operation.tableNumber.toString(), (operation.retryCount + 1).toString())
                }

                // Small delay between operations
                delay(MIN_PROCESSING_INTERVAL_MS)
            }

            // Record batch summary
            _lastProcessingResult.value = ProcessingResult(
                totalProcessed = batchOperations.size,
                successCount = successCount,
                failureCount = failureCount
            )
        } finally {
            // Runs on every exit, including the empty-queue return and cancellation, so a later
            // run is never left blocked by a stale flag.
            _isProcessing.value = false
        }
    }

    /**
     * Attempt to send a single operation
     */
    private suspend fun trySendOperation(operation: PendingOperation): Boolean {
        return try {
            val tcpClient = TCPClient(context)

            val result = tcpClient.sendMessage(
                operation.payload,
                CONNECTION_TIMEOUT_MS,
                RESPONSE_TIMEOUT_MS,
                operation.targetIp,
                operation.targetPort
            )

            // Result codes 3 and 2 count as delivered
            result == 3 || result == 2

        } catch (e: Exception) {
            // Any thrown error counts as undelivered, so the operation is rescheduled like any
            // other failure.
            AppLogger.logDebug("PENDING_OP_SEND_FAILED: orderId=${operation.orderId} table=${operation.tableNumber} error=${e.message}")
            false
        }
    }

    /**
     * Get current pending operations count
     */
    fun getPendingCount(): Int = pendingOperationsRepository.getPendingCount()

    /**
     * Check if any operations are pending
     */
    fun hasPendingOperations(): Boolean = pendingOperationsRepository.hasPendingOperations.value

    /**
     * Processing result information
     */
    data class ProcessingResult(
        val totalProcessed: Int,
        val successCount: Int,
        val failureCount: Int,
        val timestamp: Long = System.currentTimeMillis()
    )
}
