/*
 * Reads and writes kitchen-display settings from three stores: the injected SharedPreferences, the
 * app's default preferences, and, for one older flag, an encrypted store. Printer and zone
 * whitelists are mirrored into StateFlows, so observers see the result of every load or save.
 * Suspend accessors switch to the IO dispatcher, while the plain getters read synchronously on the
 * caller's thread. Zones are kept as Gson JSON under "zones", and several getters fall back
 * through older keys when the newer key is absent.
 */
package pt.xd.kitchendisplay.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.google.gson.Gson

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.kitchendisplay.domain.order.PrinterWhitelistResolver
import pt.xd.kitchendisplay.utils.AnulationActionMode
import pt.xd.kitchendisplay.utils.SecurePreferences
import pt.xd.kitchendisplay.utils.TransferActionMode
import pt.xd.xdmapi.AppLogger

@Singleton
class PreferencesDataSource @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: SharedPreferences,
    private val gson: Gson,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * Fetched lazily, so the default preferences are only obtained on first use by a getter that
     * reads this field.
     */
    private val defaultPrefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    // ==================== Allowed Printers ====================

    private val _allowedPrinters = MutableStateFlow<List<Boolean>>(emptyList())
    /**
     * Read-only view that starts as an empty list, so collectors see an empty list until a get or
     * save call publishes a value.
     */
    val allowedPrinters: Flow<List<Boolean>> = _allowedPrinters.asStateFlow()

    /**
     * Gets the whitelist from PrinterWhitelistResolver on the IO dispatcher and publishes it to
     * allowedPrinters before returning it.
     */
    suspend fun getAllowedPrinters(): List<Boolean> = withContext(ioDispatcher) {
        val resolved = PrinterWhitelistResolver.resolve(context)
        _allowedPrinters.value = resolved
        resolved
    }

    // ==================== Allowed Zones ====================

    private val _allowedZones = MutableStateFlow<List<Pair<Int, Boolean>>>(emptyList())
    val allowedZones: Flow<List<Pair<Int, Boolean>>> = _allowedZones.asStateFlow()

    /**
     * Returns null both when nothing is stored and when parsing fails, while the flow receives an
     * empty list in both cases. For example, with no "zones" key, observers get [] and the caller
     * gets null.
     */
    suspend fun getAllowedZones(): List<Pair<Int, Boolean>>? = withContext(ioDispatcher) {
        val json = prefs.getString("zones", null)
        if (json.isNullOrEmpty()) {
            _allowedZones.value = emptyList()
            return@withContext null
        }
        try {
            // The token supplies the full generic element type so Gson can build the Pair
            // elements. A JSON literal null yields a null list, which the elvis below turns into
            // an empty flow value.
            val zones: List<Pair<Int, Boolean>>? = gson.fromJson(json, ZonesTypeToken().type)
            _allowedZones.value = zones ?: emptyList()
            zones
        } catch (e: Exception) {
            // Logs the exception message, or the exception's class name when the message is null.
            AppLogger.logError(
                R.string.log_failed_parse_allowed_zones,
                arrayOf<Any>(e.message ?: e.javaClass.simpleName),
                e
            )
            _allowedZones.value = emptyList()
            null
        }
    }

    /**
     * apply() queues the write asynchronously, so the flow is updated before the value is on disk.
     */
    suspend fun saveAllowedPrinters(printers: List<Boolean>) =
        withContext(ioDispatcher) {
            val json = gson.toJson(printers)
            prefs.edit().putString("printers", json).apply()
            _allowedPrinters.value = printers
        }

    /**
     * Serializes the whole list as one JSON string that replaces any previous "zones" value, then
     * publishes the same list.
     */
    suspend fun saveAllowedZones(zones: List<Pair<Int, Boolean>>) =
        withContext(ioDispatcher) {
            val json = gson.toJson(zones)
            prefs.edit().putString("zones", json).apply()
            _allowedZones.value = zones
        }

    // ==================== View State ====================

    suspend fun getSelectedView(): Int = withContext(ioDispatcher) {
        // Returns 0 when no view has been saved.
        prefs.getInt("view", 0)
    }

    suspend fun saveSelectedView(view: Int) = withContext(ioDispatcher) {
        prefs.edit().putInt("view", view).apply()
    }

    suspend fun shouldShowCompletedOrders(): Boolean = withContext(ioDispatcher) {
        prefs.getBoolean("show_completed_orders", false)
    }

    suspend fun saveShowCompletedOrders(show: Boolean) = withContext(ioDispatcher) {
        prefs.edit().putBoolean("show_completed_orders", show).apply()
    }

    // ==================== Step Header Position ====================

    suspend fun isStepHeaderLeft(): Boolean = withContext(ioDispatcher) {
        prefs.getBoolean("step_header_left", false)
    }

    suspend fun saveStepHeaderLeft(isLeft: Boolean) = withContext(ioDispatcher) {
        prefs.edit().putBoolean("step_header_left", isLeft).apply()
    }

    // ==================== Time Table Swap ====================

    suspend fun isSwapTimeTable(): Boolean = withContext(ioDispatcher) {
        defaultPrefs.getBoolean("swap_time_table", false)
    }

    suspend fun saveSwapTimeTable(swap: Boolean) = withContext(ioDispatcher) {
        prefs.edit().putBoolean("swap_time_table", swap).apply()
    }

    // ==================== App Preferences ====================

    fun getTheme(): String {
        // The elvis keeps "1" even if the stored value is null.
        return defaultPrefs.getString("pref_key_theme", "1") ?: "1"
    }

    fun shouldBeep(): Boolean = defaultPrefs.getBoolean("pref_key_beep", false)

    fun shouldOrderByPreparationTime(): Boolean {
        return defaultPrefs.getBoolean("pref_key_orderbypreparationtime", false)
    }

    /**
     * Resolution order: an explicit "pref_key_alsoremoveoriginal" boolean wins; otherwise a
     * non-blank cancellation mode is compared with "remove_original_on_cancellation_removal";
     * otherwise the result is true. For example, with no boolean stored and a mode of "keep", the
     * result is false.
     */
    fun shouldAlsoRemoveOriginal(): Boolean {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val actionModeFromPrefs = defaultPrefs.getString("pref_key_anulation_action_mode", null)
        return when {
            defaultPrefs.contains("pref_key_alsoremoveoriginal") -> {
                defaultPrefs.getBoolean("pref_key_alsoremoveoriginal", true)
            }
            !actionModeFromPrefs.isNullOrBlank() -> {
                actionModeFromPrefs == "remove_original_on_cancellation_removal"
            }
            else -> true
        }
    }

    fun shouldStrikethroughOnComplete(): Boolean {
        return defaultPrefs.getBoolean("pref_key_strikethrough_on_complete", false)
    }

    fun shouldForceOrderByTime(): Boolean {
        // Unlike most flags here, this defaults to true when unset.
        return defaultPrefs.getBoolean("pref_key_forceorderbytime", true)
    }

    fun shouldHandleVoidPriority(): Boolean {
        return defaultPrefs.getBoolean("pref_key_voidpriority", false)
    }

    fun shouldHandleComplementsAsIndependent(): Boolean {
        // Defaults to true when the key has never been written.
        return defaultPrefs.getBoolean("pref_key_handlecomplementsasindependentitems", true)
    }

    fun shouldPrintItemsOnOneTicket(): Boolean {
        // Read from the injected store, not from the default preferences used by the neighbouring
        // getters.
        return prefs.getBoolean("pref_key_printItemsOnOneTicket", false)
    }

    /**
     * A non-blank stored mode is sanitized and returned. Otherwise the older show-transfer flag
     * decides: false maps to "hide_transfers", and both true and unset map to
     * "require_reading_confirmation".
     */
    fun getTransferActionMode(): String {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val actionModeFromPrefs = defaultPrefs.getString("pref_key_transfer_action_mode", null)
        if (!actionModeFromPrefs.isNullOrBlank()) {
            return TransferActionMode.sanitize(actionModeFromPrefs)
        }
        val legacyVisible = readLegacyShowTransferNotifications(defaultPrefs)
        return when (legacyVisible) {
            false -> "hide_transfers"
            true -> "require_reading_confirmation"
            null -> "require_reading_confirmation"
        }
    }

    fun getAnulationActionMode(): String {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val actionModeFromPrefs = defaultPrefs.getString("pref_key_anulation_action_mode", null)
        // The stored value is null when unset and is passed directly to sanitize.
        return AnulationActionMode.sanitize(actionModeFromPrefs)
    }

    /**
     * Checks the encrypted store first, then the default preferences. If opening or reading the
     * encrypted store throws, only the default preferences are consulted. Null means neither store
     * holds the key.
     */
    private fun readLegacyShowTransferNotifications(defaultPrefs: SharedPreferences): Boolean? {
        return try {
            val encryptedPrefs = SecurePreferences.getEncryptedPreferences(context)
            when {
                encryptedPrefs.contains("pref_key_show_transfer_notifications") ->
                    encryptedPrefs.getBoolean("pref_key_show_transfer_notifications", false)
                defaultPrefs.contains("pref_key_show_transfer_notifications") ->
                    defaultPrefs.getBoolean("pref_key_show_transfer_notifications", false)
                else -> null
            }
        } catch (_: Exception) {
            if (defaultPrefs.contains("pref_key_show_transfer_notifications")) {
                defaultPrefs.getBoolean("pref_key_show_transfer_notifications", false)
            } else {
                null
            }
        }
    }
}
