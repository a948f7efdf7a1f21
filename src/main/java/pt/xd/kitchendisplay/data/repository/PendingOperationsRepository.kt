package pt.xd.kitchendisplay.data.repository

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PendingOperation
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.xdmapi.AppLogger

/**
 * Repository for managing pending outbound operations.
 * Stores operations and provides them for retry.
 *
 * Thread-safe: Uses Mutex for synchronized access to pending operations.
 * I/O operations run on the injected IO dispatcher.
 */
@Singleton
class PendingOperationsRepository @Inject constructor(
    private val prefs: SharedPreferences,
    private val gson: Gson,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {
    private val mutex = Mutex()
    // Guarded by mutex: true once storage has been read into the flows.
    private var loadedFromStorage = false
    private val initJob = SupervisorJob()
    private val initScope = CoroutineScope(initJob + ioDispatcher)

    private val _pendingOperations = MutableStateFlow<List<PendingOperation>>(emptyList())
    val pendingOperations: StateFlow<List<PendingOperation>> = _pendingOperations.asStateFlow()

    /**
     * Reactive flow that emits true when there are pending operations waiting to be sent.
     * Updated together with the pendingOperations flow.
     */
    private val _hasPendingOperations = MutableStateFlow(false)
    val hasPendingOperations: StateFlow<Boolean> = _hasPendingOperations.asStateFlow()

    /**
     * Flag indicating if initial load from storage is complete.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    companion object {
        private const val MAX_PENDING_OPERATIONS = 500
        private const val PREF_KEY_PENDING_OPERATIONS = "pending_outbound_operations"
    }

    init {
        // Load pending operations asynchronously
        initScope.launch {
            loadFromStorageAsync()
        }
    }
    
    /**
     * Async initialization that runs on IO thread.
     */
    private suspend fun loadFromStorageAsync() {
        withContext(ioDispatcher) {
            mutex.withLock { loadFromStorageIfNeededLocked() }
            // Set even when loading failed, because loadFromStorage catches every exception.
            // Readers before this point see an empty list.
            _isInitialized.value = true
        }
    }

    /**
     * Load from storage once. Must be called on IO thread while holding the mutex.
     */
    private fun loadFromStorageIfNeededLocked() {
        if (!loadedFromStorage) {
            loadFromStorage()
            loadedFromStorage = true
        }
    }

    /**
     * Load pending operations from storage.
     * Must be called on IO thread.
     */
    private fun loadFromStorage() {
        try {
            val json = prefs.getString(PREF_KEY_PENDING_OPERATIONS, null)
            // A missing or empty value leaves both flows at their defaults: an empty list and
            // false.
            if (!json.isNullOrEmpty()) {
                val type = object : TypeToken<List<PendingOperation>>() {}.type
                val loaded = gson.fromJson<List<PendingOperation>>(json, type)
                // Gson returns null for the JSON literal null, so this falls back to an empty
                // list.
                _pendingOperations.value = loaded ?: emptyList()
                // Update hasPendingOperations for reactive observers
                _hasPendingOperations.value = !loaded.isNullOrEmpty()
            }
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_load_pending_operations,
                e.message ?: e.javaClass.simpleName,
                throwable = e
            )
            _pendingOperations.value = emptyList()
            _hasPendingOperations.value = false
        }
    }

    /**
     * Save pending operations to storage synchronously.
     * Called from within mutex lock and on IO thread.
     */
    private fun saveToStorageSync(operations: List<PendingOperation>) {
        try {
            // apply() writes to disk in the background. This catch only covers failures while
            // building the edit, such as serialization, not the disk write itself.
            prefs.edit()
                .putString(PREF_KEY_PENDING_OPERATIONS, gson.toJson(operations))
                .apply()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_save_pending_operations,
                e.message ?: e.javaClass.simpleName,
                throwable = e
            )
        }
    }

    /**
     * Add a new pending operation.
     * Thread-safe: Uses mutex to prevent race conditions.
     */
    suspend fun addOperation(
        orderId: Int,
        tableNumber: Int,
        operationType: String,
        payload: String,
        targetIp: String,
        targetPort: Int,
        isPeerBroadcast: Boolean = false
    ) = withContext(ioDispatcher) {
        mutex.withLock {
            loadFromStorageIfNeededLocked()
            val operation = PendingOperation(
                id = UUID.randomUUID().toString(),
                orderId = orderId,
                tableNumber = tableNumber,
                operationType = operationType,
                payload = payload,
                createdAt = System.currentTimeMillis(),
                targetIp = targetIp,
                targetPort = targetPort,
                isPeerBroadcast = isPeerBroadcast
            )

            // Works on a copy and publishes a read-only snapshot, so collectors never see a list
            // that is still being changed.
            val current = _pendingOperations.value.toMutableList()
            val dedupeKey = operation.deduplicationKey()
            // A match is overwritten in place, so it keeps its list position but gets a new id and
            // createdAt. A caller holding the old id will then find nothing to remove or update.
            val existingIndex = current.indexOfFirst { it.deduplicationKey() == dedupeKey }

            if (existingIndex >= 0) {
                AppLogger.logDebug("PENDING_OP_DEDUPE: Replaced existing operation for orderId=$orderId table=$tableNumber")
                current[existingIndex] = operation
            } else {
                current.add(operation)
            }

            // Evict the oldest operations while over the limit
            while (current.size > MAX_PENDING_OPERATIONS) {
                // Removes the entry with the smallest createdAt; ties go to the first one in list
                // order. Each pass drops one entry, so adding to a full list of 500 gives 501 and
                // then 500 again. The list is never empty here, so the null branch cannot stall
                // the loop.
                val oldest = current.minByOrNull { it.createdAt }
                if (oldest != null) {
                    current.remove(oldest)
                    AppLogger.logWarning(
                        R.string.log_pending_operation_evicted,
                        oldest.orderId.toString(),
                        oldest.tableNumber.toString()
                    )
                }
            }

            // The flows are updated before the write, so observers see the change even if saving
            // fails.
            _pendingOperations.value = current.toList()
            // Update hasPendingOperations for reactive observers
            _hasPendingOperations.value = current.isNotEmpty()
            saveToStorageSync(current)

            AppLogger.logInfo(
                R.string.log_pending_operation_added,
                orderId.toString(),
                tableNumber.toString(),
                operationType
            )
            // withLock returns this value, so addOperation returns the stored operation.
            operation
        }
    }

    /**
     * Remove a pending operation by ID.
     * Thread-safe: Uses mutex to prevent race conditions.
     */
    suspend fun removeOperation(operationId: String) = withContext(ioDispatcher) {
        mutex.withLock {
            val current = _pendingOperations.value.toMutableList()
            // Removes every entry with this id. When nothing matches, the flows are not touched
            // and nothing is written.
            val removed = current.removeAll { it.id == operationId }
            
            if (removed) {
                _pendingOperations.value = current.toList()
                // Update hasPendingOperations for reactive observers
                _hasPendingOperations.value = current.isNotEmpty()
                saveToStorageSync(current)
                AppLogger.logDebug("PENDING_OP_REMOVED: operationId=$operationId")
            }
        }
    }

    /**
     * Update an operation after a retry attempt.
     * Thread-safe: Uses mutex to prevent race conditions.
     */
    suspend fun updateOperationAfterRetry(operationId: String) = withContext(ioDispatcher) {
        mutex.withLock {
            val current = _pendingOperations.value.toMutableList()
            val index = current.indexOfFirst { it.id == operationId }
            
            if (index >= 0) {
                val updated = current[index].withRetryAttempt()
                current[index] = updated
                AppLogger.logDebug("PENDING_OP_RETRY: operationId=$operationId retryCount=${updated.retryCount}")
                _pendingOperations.value = current.toList()
                // Update hasPendingOperations for reactive observers
                _hasPendingOperations.value = current.isNotEmpty()
                saveToStorageSync(current)
            }
        }
    }

    /**
     * Fetch all pending operations that are ready for retry.
     * Thread-safe: Uses mutex to prevent race conditions.
     * @return List of operations that can be retried now
     */
    suspend fun getOperationsReadyForRetry(): List<PendingOperation> = withContext(ioDispatcher) {
        mutex.withLock {
            // One timestamp for the whole pass, so every operation is checked against the same
            // moment.
            val now = System.currentTimeMillis()
            _pendingOperations.value.filter { it.shouldRetryNow(now) }
        }
    }

    /**
     * Remove operations that have expired or exceeded their retry limit.
     * Thread-safe: Uses mutex to prevent race conditions.
     */
    suspend fun cleanupExpiredOperations() = withContext(ioDispatcher) {
        mutex.withLock {
            val now = System.currentTimeMillis()
            val current = _pendingOperations.value.toMutableList()
            val removed = current.removeAll { it.hasExpired(now) || it.hasExceededMaxRetries() }

            if (removed) {
                _pendingOperations.value = current.toList()
                // Update hasPendingOperations for reactive observers
                _hasPendingOperations.value = current.isNotEmpty()
                saveToStorageSync(current)
            }
        }
    }

    /**
     * Get total count of pending operations.
     */
    fun getPendingCount(): Int = _pendingOperations.value.size

    /**
     * Clear all pending operations.
     * Thread-safe: Uses mutex to prevent race conditions.
     */
    suspend fun clearAll() = withContext(ioDispatcher) {
        mutex.withLock {
            _pendingOperations.value = emptyList()
            _hasPendingOperations.value = false
            // Stores an empty JSON array rather than removing the key. It loads back as an empty
            // list.
            saveToStorageSync(emptyList())
            AppLogger.logInfo(R.string.log_pending_operations_cleared)
        }
    }

    /**
     * Get operations for a specific order.
     */
    fun getOperationsForOrder(orderId: Int, tableNumber: Int): List<PendingOperation> {
        // Reads the current snapshot without the mutex. The result can miss a change that is still
        // in progress under the lock.
        return _pendingOperations.value.filter { 
            it.orderId == orderId && it.tableNumber == tableNumber 
        }
    }

    /**
     * Check if the repository has been initialized from storage.
     * Use this to ensure pending operations are loaded before processing.
     */
    fun isReady(): Boolean = _isInitialized.value

    /**
     * Cancel any pending initialization job.
     */
    fun cancelInit() {
        // If this runs before the launched load starts, nothing is loaded and isInitialized stays
        // false. A load that is already running is blocking and is not interrupted.
        initJob.cancel()
    }
}
