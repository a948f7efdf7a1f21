/*
 * Loads and saves a list of zone-id/flag pairs as one JSON string under a single SharedPreferences
 * key, switching to the injected IO dispatcher for each call. Saving an empty list removes the
 * key, and loading treats a missing, empty or unparseable value as an empty list.
 */
package pt.xd.kitchendisplay.data.local

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlin.Pair
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.xdmapi.AppLogger

@Singleton
class UIPreferencesDataSource @Inject constructor(
    private val prefs: SharedPreferences,
    private val gson: Gson,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {
    companion object {
        private const val KEY_ZONES = "zones"
    }
    suspend fun getZoneSelections(): List<Pair<Int, Boolean>> = withContext(ioDispatcher) {
        val json = prefs.getString(KEY_ZONES, null)
        // A missing key (for example after an empty list was saved) and a stored empty string both
        // give an empty list without calling Gson.
        if (json.isNullOrEmpty()) {
            return@withContext emptyList<Pair<Int, Boolean>>()
        }
        try {
            // The TypeToken keeps the generic element type so Gson can rebuild the pairs. A JSON
            // null decodes to null, which the elvis turns into an empty list.
            gson.fromJson(json,
                object : TypeToken<ArrayList<Pair<Int, Boolean>>>() {}.type
            ) ?: emptyList<Pair<Int, Boolean>>()
        } catch (e: Exception) {
            // Any parse failure is logged with its message, or with the exception class name when
            // the message is null, and then reads as no selections.
            AppLogger.logError(R.string.log_failed_parse_zone_selections, e.message ?: e.javaClass.simpleName, e)
            emptyList<Pair<Int, Boolean>>()
        }
    }

    suspend fun saveZoneSelections(zones: List<Pair<Int, Boolean>>) = withContext(ioDispatcher) {
        val json = gson.toJson(zones)
        // apply() commits to memory at once and writes to disk in the background. An empty list
        // removes the key, as no stored list means no zone filter.
        if (zones.isEmpty()) prefs.edit().remove(KEY_ZONES).apply()
        else prefs.edit().putString(KEY_ZONES, json).apply()
    }
}
