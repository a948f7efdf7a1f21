package pt.xd.kitchendisplay.data.local

/**
 * Data class representing a pending operation that needs to be retried.
 */
data class PendingOperation(
    /**
     * Unique identifier for this operation
     */
    val id: String,
    
    /**
     * Order id this operation relates to
     */
    val orderId: Int,
    
    /**
     * Table number this operation relates to
     */
    val tableNumber: Int,
    
    /**
     * Type of operation
     */
    val operationType: String,
    
    /**
     * Payload of the operation
     */
    val payload: String,
    
    /**
     * Timestamp when operation was created (epoch millis)
     */
    val createdAt: Long,
    
    /**
     * Timestamp when last attempt was made (epoch millis)
     */
    val lastAttemptAt: Long? = null,
    
    /**
     * Number of retry attempts so far
     */
    val retryCount: Int = 0,
    
    /**
     * Target IP address for this operation
     */
    val targetIp: String,
    
    /**
     * Target port for this operation
     */
    val targetPort: Int,
    
    /**
     * Whether this is a peer broadcast operation
     */
    val isPeerBroadcast: Boolean = false
) {
    companion object {
        /**
         * Initial retry delay in milliseconds
         */
        const val INITIAL_RETRY_DELAY_MS = 1000L
        
        /**
         * Maximum retry delay in milliseconds (caps exponential backoff)
         */
        const val MAX_RETRY_DELAY_MS = 60000L
    }
    
    /**
     * Check if this operation has exceeded maximum retry attempts.
     * Retries are unlimited, so this is always false.
     */
    fun hasExceededMaxRetries(): Boolean = false
    
    /**
     * Check if this operation has expired (too old to retry).
     * Operations never expire, so this is always false.
     */
    fun hasExpired(currentTime: Long = System.currentTimeMillis()): Boolean {
        // currentTime is ignored.
        return false
    }
    
    /**
     * Calculate the next retry delay using exponential backoff
     * delay = INITIAL_DELAY * 2^min(retryCount, 6), capped at MAX_DELAY
     */
    fun calculateNextRetryDelay(): Long {
        // Capping the exponent at 6 bounds the shift; 2^6 gives 64000 ms, which the next line
        // trims to 60000. Example: retryCount 0 gives 1000 ms, 3 gives 8000 ms, and 6 or more
        // gives 60000 ms.
        val exponentialDelay = INITIAL_RETRY_DELAY_MS * (1L shl retryCount.coerceAtMost(6))
        return exponentialDelay.coerceAtMost(MAX_RETRY_DELAY_MS)
    }
    
    /**
     * Check if enough time has passed since last attempt for a retry
     */
    fun shouldRetryNow(currentTime: Long = System.currentTimeMillis()): Boolean {
        // An operation never attempted is due at once.
        val lastAttempt = lastAttemptAt ?: return true
        // The delay uses the current retryCount, which withRetryAttempt has already raised, so the
        // wait after the first attempt is 2000 ms.
        return currentTime - lastAttempt >= calculateNextRetryDelay()
    }
    
    /**
     * Create a new operation with updated retry info
     */
    fun withRetryAttempt(attemptTime: Long = System.currentTimeMillis()): PendingOperation {
        // Returns a new instance; the receiver keeps its old retry state.
        return copy(
            lastAttemptAt = attemptTime,
            retryCount = retryCount + 1
        )
    }
    
    /**
     * Generate a deduplication key for this operation
     * Based on orderId, tableNumber, operationType and payload hash
     */
    fun deduplicationKey(): String {
        // Operations with equal order, table, type and payload yield the same key.
        return "${orderId}_${tableNumber}_${operationType}_${payload.hashCode()}"
    }
}
