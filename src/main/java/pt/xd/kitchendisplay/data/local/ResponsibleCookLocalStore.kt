/*
 * Keeps each order item's chosen cook in one JSON map stored in shared preferences, keyed by the
 * order id joined to the item's unique key with a control character. Each write reads the whole
 * map through loadAll, changes it and writes it all back. The four mutating methods other than
 * clear do this under writeMutex, so overlapping calls don't drop each other's changes. A missing
 * or unparseable stored value reads as an empty map.
 */
package pt.xd.kitchendisplay.data.local

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.data.repository.OrderCookSelector
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.xdmapi.AppLogger

/**
 * Persists the locally selected responsible cook (id/name) per order item in shared preferences.
 */
@Singleton
class ResponsibleCookLocalStore @Inject constructor(
    private val prefs: SharedPreferences,
    private val gson: Gson,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * Locks only the load-modify-persist cycles; loadAll and clear run without it.
     */
    private val writeMutex = Mutex()

    data class PersistedResponsibleCook(
        val orderId: Int,
        val uniqueKey: String,
        val tableNumber: Int,
        val cookId: Int?,
        val cookName: String?,
    )

    suspend fun loadAll(): Map<String, PersistedResponsibleCook> = withContext(ioDispatcher) {
        val raw = prefs.getString("responsible_cook_metadata_v1", null)
        // Null or empty means nothing has been saved yet.
        if (raw.isNullOrEmpty()) return@withContext emptyMap()
        try {
            // The TypeToken keeps the generic type, so Gson builds PersistedResponsibleCook values
            // instead of untyped maps.
            val type = object : TypeToken<Map<String, PersistedResponsibleCook>>() {}.type
            gson.fromJson<Map<String, PersistedResponsibleCook>>(raw, type) ?: emptyMap()
        } catch (e: Exception) {
            AppLogger.logError(
                pt.xd.xdmapi.R.string.error,
                arrayOf<Any>("Failed to parse responsible cook metadata: ${e.message}"),
                e,
            )
            // Corrupt JSON is logged and treated as empty, so the next write overwrites it.
            emptyMap()
        }
    }

    suspend fun upsert(selector: OrderCookSelector, cookId: Int?, cookName: String?) = withContext(ioDispatcher) { writeMutex.withLock {
        val map = loadAll().toMutableMap()
        val key = storageKey(selector.orderId, selector.uniqueKey)
        // Replaces any entry already stored for the same key.
        map[key] = PersistedResponsibleCook(
            orderId = selector.orderId,
            uniqueKey = selector.uniqueKey,
            tableNumber = selector.tableNumber,
            cookId = cookId,
            cookName = cookName,
        )
        persist(map)
    } }

    suspend fun remove(orderId: Int, uniqueKey: String) = withContext(ioDispatcher) { writeMutex.withLock {
        val key = storageKey(orderId, uniqueKey)
        val map = loadAll().toMutableMap()
        // Skips the write when the key was absent.
        if (map.remove(key) != null) {
            persist(map)
        }
    } }

    suspend fun removeAllForOrderId(orderId: Int) = withContext(ioDispatcher) { writeMutex.withLock {
        val map = loadAll().toMutableMap()
        val before = map.size
        val prefix = "$orderId$KEY_SEPARATOR"
        map.keys.filter { it.startsWith(prefix) }.forEach { map.remove(it) }
        if (map.size != before) {
            persist(map)
        }
    } }

    /** Drops persisted rows whose [storageKey] is not present in [liveKeys]. */
    suspend fun retainKeys(liveKeys: Set<String>) = withContext(ioDispatcher) { writeMutex.withLock {
        val map = loadAll().toMutableMap()
        // Entries in liveKeys must be built with storageKey to match.
        val pruned = map.filterKeys { it in liveKeys }
        if (pruned.size != map.size) {
            persist(pruned)
        }
    } }

    suspend fun clear() = withContext(ioDispatcher) {
        prefs.edit().remove("responsible_cook_metadata_v1").apply()
    }

    private fun persist(map: Map<String, PersistedResponsibleCook>) {
        // apply updates the in-memory preferences at once, so a following loadAll sees the new map
        // before the disk write finishes.
        prefs.edit().putString("responsible_cook_metadata_v1", gson.toJson(map)).apply()
    }

    companion object {
        private const val KEY_SEPARATOR = "\u0001"

        /**
         * Uses the same character as KEY_SEPARATOR, so removeAllForOrderId's prefix matches these
         * keys.
         */
        fun storageKey(orderId: Int, uniqueKey: String): String = "${orderId}${'\u0001'}${uniqueKey}"
    }
}
