package pt.xd.kitchendisplay.domain.utils

import kotlinx.coroutines.Job

/**
 * Tracks in-flight stage database writes per order card.
 *
 * Serializing writes per [jobFor] key avoids concurrent writes to the same order without
 * blocking unrelated orders.
 */
class PendingStageWrites {

    data class StageWriteKey(
        val orderId: Int,
        val tableNumber: Int,
    )

    private val inFlight = mutableMapOf<String, Job>()

    private fun keyOf(orderId: Int, tableNumber: Int): String = "$orderId@$tableNumber"

    fun jobFor(orderId: Int, tableNumber: Int): Job? = inFlight[keyOf(orderId, tableNumber)]

    /**
     * Previous in-flight jobs for these order keys — callers should [Job.join] each before writing.
     */
    fun previousFor(keys: List<StageWriteKey>): List<Job> {
        // A job registered under several keys is returned once, so it is joined only once.
        return keys.distinct().mapNotNull { inFlight[keyOf(it.orderId, it.tableNumber)] }.distinct()
    }

    fun register(keys: List<StageWriteKey>, job: Job) {
        keys.distinct().forEach { key ->
            val mapKey = keyOf(key.orderId, key.tableNumber)
            inFlight[mapKey] = job
            // Remove only if this job is still the entry, so a newer job registered for the same
            // key is not dropped when an older one completes.
            job.invokeOnCompletion {
                if (inFlight[mapKey] === job) {
                    inFlight.remove(mapKey)
                }
            }
        }
    }

    suspend fun awaitOrder(orderId: Int, tableNumber: Int) {
        jobFor(orderId, tableNumber)?.join()
    }
}
