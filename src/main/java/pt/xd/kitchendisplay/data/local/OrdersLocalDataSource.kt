package pt.xd.kitchendisplay.data.local

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Local persistence for the two order buckets kept in [SharedPreferences] as JSON:
 *
 * - received orders (key `memory`): orders with status 1 are never stored or returned.
 * - archived orders (key `memory2`): capped at the first 20 entries when saved.
 */
@Singleton
class OrdersLocalDataSource @Inject constructor(
    private val prefs: SharedPreferences,
    private val gson: Gson,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Reads the persisted received orders, skipping orders with status 1 or without content.
     *
     * @return A list of orders stored in the local cache, or an empty list if nothing is found or an error occurs.
     */
    suspend fun getReceivedOrders(): List<MobileKitchenOrder> =
        withContext(ioDispatcher) {
            // A missing key and a stored empty string both return an empty list without calling
            // Gson.
            val json: String = prefs.getString(KEY_RECEIVED, null)?.takeIf { it.isNotEmpty() }
                ?: return@withContext emptyList()
            try {
                // Null array entries are dropped first. Status 1 orders and orders with null or
                // empty content are then skipped, so data saved with such entries reads back
                // without them.
                gson.fromJson<ArrayList<MobileKitchenOrder?>?>(
                    json,
                    object : TypeToken<ArrayList<MobileKitchenOrder?>?>() {}.type,
                )?.filterNotNull()?.filter { order: MobileKitchenOrder ->
                    order.status != 1 && !order.content.isNullOrEmpty()
                } ?: emptyList()
            } catch (e: Exception) {
                // Parse failures are logged and return an empty list, so callers cannot tell a
                // corrupt bucket from an empty one. The log argument falls back to the exception
                // class name when the message is null.
                AppLogger.logError(R.string.log_failed_parse_received_orders, arrayOf<Any>(e.message ?: e::class.java.simpleName), e)
                emptyList()
            }
        }

    /**
     * Reads the persisted archived orders.
     *
     * @return A list of archived orders, or an empty list if nothing is found or an error occurs.
     */
    suspend fun getArchivedOrders(): List<MobileKitchenOrder> =
        withContext(ioDispatcher) {
            val json: String = prefs.getString(KEY_ARCHIVED, null)?.takeIf { it.isNotEmpty() }
                ?: return@withContext emptyList()
            try {
                gson.fromJson<ArrayList<MobileKitchenOrder?>?>(
                    json,
                    object : TypeToken<ArrayList<MobileKitchenOrder?>?>() {}.type,
                )?.filterNotNull() ?: emptyList()
            } catch (e: Exception) {
                AppLogger.logError(R.string.log_failed_parse_archived_orders, arrayOf<Any>(e.message ?: e::class.java.simpleName), e)
                emptyList()
            }
        }

    /**
     * Persists the received orders bucket.
     *
     * Orders with status 1 are filtered out before saving.
     *
     * @param orders The list of received orders to save locally.
     */
    suspend fun saveReceivedOrders(orders: List<MobileKitchenOrder>) {
        withContext(ioDispatcher) {
            // Status 1 is filtered on save as well as on read.
            val openOnly: List<MobileKitchenOrder> = orders.filter { order: MobileKitchenOrder -> order.status != 1 }
            val json: String = gson.toJson(openOnly)
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            prefs.edit().putString(KEY_RECEIVED, json).apply()
        }
    }

    /**
     * Saves the first [MAX_ARCHIVED_ORDERS] of the provided orders to the archived bucket.
     *
     * @param orders The list of orders to save locally.
     */
    suspend fun saveArchivedOrders(orders: List<MobileKitchenOrder>) {
        withContext(ioDispatcher) {
            // Keeps entries by position in the given list. Passing 25 orders stores the first 20
            // and drops the last 5.
            val limited: List<MobileKitchenOrder> = orders.take(MAX_ARCHIVED_ORDERS)
            val json: String = gson.toJson(limited)
            prefs.edit().putString(KEY_ARCHIVED, json).apply()
        }
    }

    /**
     * Removes all orders from the received orders bucket.
     */
    suspend fun clearReceivedOrders() {
        withContext(ioDispatcher) {
            prefs.edit().remove(KEY_RECEIVED).apply()
        }
    }

    /**
     * Removes all orders from the archived bucket.
     */
    suspend fun clearArchivedOrders() {
        withContext(ioDispatcher) {
            prefs.edit().remove(KEY_ARCHIVED).apply()
        }
    }

    companion object {
        /**
         * Data already stored stays under these keys, so renaming them hides that data from both
         * readers.
         */
        private const val KEY_RECEIVED: String = "memory"
        private const val KEY_ARCHIVED: String = "memory2"

        /** Maximum number of entries kept in the archived bucket. */
        private const val MAX_ARCHIVED_ORDERS: Int = 20
    }
}
