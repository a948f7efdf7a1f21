/*
 * Provides a base Android application class that subclasses extend to supply their id, database
 * name and default port; the base getters for these throw UnsupportedOperationException until
 * overridden. onCreate hands the injected logger to AppLogger and only then initializes XDApi.
 * Connection, device and colour settings are read from the default SharedPreferences, which each
 * accessor caches in prefs on first use. saveDeviceConfiguration writes the connection keys that
 * ip, port, terminal, token and license read back, and clearDeviceConfiguration removes them.
 * Nested Settings helpers format preference summaries and switch the locale, and the companion
 * gets the instance from any Context.
 */
package pt.xd.xdmapi.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.util.TypedValue
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import java.io.File
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.networkutils.XDApi

abstract class Application : android.app.Application() {

    /**
     * Must be set before onCreate reaches AppLogger.initialize; reading a lateinit property
     * earlier throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var appLogger: AppLogger

    /**
     * Starts null and is filled with the default SharedPreferences by whichever accessor runs
     * first, which is why every accessor repeats the null check.
     */
    protected var prefs: SharedPreferences? = null

    override fun onCreate() {
        super.onCreate()
        AppLogger.initialize(appLogger)
        XDApi.initialize(this)
    }

    /**
     * LocalBroadcastManager delivers only within this process, to receivers added through
     * registerLocalReceiver.
     */
    open fun sendLocalBroadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    open fun registerLocalReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    /**
     * Must be given the same receiver instance that was passed to registerLocalReceiver.
     */
    open fun unregisterLocalReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    /**
     * Subclasses must override this; serverId reads it, so serverId throws too when it is not
     * overridden.
     */
    open val id: Int
        get() = throw UnsupportedOperationException()

    /**
     * Maps id through getServerId: for example, an id of 3 gives Server.XD_POS, and any id other
     * than 1, 2, 3 or 5 gives Server.NONE.
     */
    open val serverId: Int
        get() = getServerId(this.id)

    open val name: String = ""

    /**
     * databasePath and databaseFile both go through this name, so they also throw unless it is
     * overridden.
     */
    open val databaseName: String
        get() = throw UnsupportedOperationException()

    /**
     * Resolved by Context.getDatabasePath into the app's private database location; the file does
     * not have to exist yet.
     */
    open val databasePath: String
        get() = getDatabasePath(databaseName).absolutePath

    open val databaseFile: File
        get() = File(databasePath)

    /**
     * The port getter evaluates this as the default argument of getInt on every read, even when
     * pref_key_port is stored, so subclasses must override it for port to work at all.
     */
    open fun getDefaultPort(): Int {
        throw UnsupportedOperationException()
    }

    open val token: String
        get() {
            // The empty-string default means this returns "" rather than null when no token has
            // been saved, which is what the !! relies on.
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            return prefs!!.getString("pref_key_token", "")!!
        }

    open val license: String
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            return prefs!!.getString("pref_key_license", "")!!
        }

    // In certification mode a non-blank configured host overrides the stored IP
    open val ip: String
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // The host is read first but used only when is_on_certification_mode is true;
            // otherwise any stored host is ignored.
            val ip_pref = prefs!!.getString("certification_mode_config_host_address", "")
            if (prefs!!.getBoolean("is_on_certification_mode", false) && !ip_pref.isNullOrBlank())
                return ip_pref!!
            // Returns "" when no IP has been saved or after clearDeviceConfiguration.
            return prefs!!.getString("pref_key_ip", "")!!
        }

    open val port: Int
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            return prefs!!.getInt("pref_key_port", getDefaultPort())
        }

    open val terminal: Int
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Returns 0 when no terminal has been saved.
            return prefs!!.getInt("pref_key_terminal", 0)
        }

    open val version: Int
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Returns 0 until a version is stored; clearVersion removes the key so this reads 0
            // again.
            return prefs!!.getInt("version", 0)
        }

    open val errorLogFile: File
        get() {
            // getExternalFilesDir returns null when external storage is unavailable, and File with
            // a null parent then yields the relative path errorlog.txt.
            val logDirectory = getExternalFilesDir("logs")
            logDirectory?.mkdirs()
            return File(logDirectory, "errorlog.txt")
        }

    open val backupFolder: File?
        get() {
            // Null when external storage is unavailable; mkdirs creates the folder on first access
            // and has no effect once it exists.
            val target = getExternalFilesDir("backups")
            target?.mkdirs()
            return target
        }

    open val deviceId: String
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // On the first read a random UUID is generated and stored, so later reads return the
            // same value; apply writes asynchronously, but the caller gets the new value directly.
            // This key is separate from the pref_key_deviceUniqueId used by
            // ApplicationIdentification.
            if (prefs!!.getString("pref_key_deviceid", "")!!.isEmpty()) {
                val uuid = UUID.randomUUID().toString()
                prefs!!.edit().putString("pref_key_deviceid", uuid).apply()
                return uuid
            }
            return prefs!!.getString("pref_key_deviceid", "")!!
        }

    open val defaultPrinter: String?
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Returns null, not "", when no printer has been chosen.
            return prefs!!.getString("pref_key_defaultprinter", null)
        }

    open val backgroundColor1: String?
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Each background colour getter returns the stored colour string or its own fixed hex
            // default when the key is unset.
            return prefs!!.getString("pref_key_backgroundcolor1", "#203A43")
        }

    open val backgroundColor2: String?
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            return prefs!!.getString("pref_key_backgroundcolor2", "#2C5364")
        }

    open val backgroundColor3: String?
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            return prefs!!.getString("pref_key_backgroundcolor3", "#325F73")
        }

    open val backgroundColor4: String?
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            return prefs!!.getString("pref_key_backgroundcolor4", "#000000")
        }

    open val backgroundColor5: String?
        get() {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
            return prefs!!.getString("pref_key_backgroundcolor5", "#325F73")
        }

    fun clearVersion() {
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs!!.edit().remove("version").apply()
    }

    open fun getAccentColor(cxt: Context): Int {
        val typedValue = TypedValue()
        // Resolves against the given Context's theme, so an Activity with its own theme gets its
        // own accent; if the attribute does not resolve, typedValue stays empty and 0 is returned.
        cxt.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true)
        return typedValue.data
    }

    open fun saveDeviceConfiguration(deviceConfiguration: DeviceConfiguration) {
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // All fields go into one editor, so they are committed together; the licence field is
        // stored under pref_key_license, the key the license getter reads.
        prefs!!.edit()
            .putString("pref_key_ip", deviceConfiguration.serverIP)
            .putInt("pref_key_terminal", deviceConfiguration.terminal)
            .putString("pref_key_token", deviceConfiguration.token)
            .putInt("pref_key_port", deviceConfiguration.port)
            .putString("pref_key_license", deviceConfiguration.licence)
            .putString("pref_key_credentialsId", deviceConfiguration.credentialId)
            .apply()
    }

    open fun clearDeviceConfiguration() {
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // After this, ip, token and license read as "", terminal reads as 0, and port falls back
        // to getDefaultPort.
        prefs!!.edit()
            .remove("pref_key_ip")
            .remove("pref_key_terminal")
            .remove("pref_key_token")
            .remove("pref_key_port")
            .remove("pref_key_license")
            .apply()
    }

    /**
     * Holds only companion helpers, so it is used without creating an instance.
     */
    abstract class Settings {
        companion object {
            /**
             * For the listed keys, a value of "12" gives the current-value string followed by "
             * 12", and "" gives the not-set string; pref_key_ssid always gets a fixed description,
             * and any other key gives null.
             */
            fun getSummary(cxt: Context, key: String, value: String): String? {
                return when (key) {
                    "pref_key_ip", "pref_key_port", "pref_key_license", "pref_key_printerWidth", "pref_key_charNbr", "pref_key_printerDpi", "pref_key_deviceIdentification" ->
                        if (value.isNotEmpty()) cxt.getString(R.string.current) + " " + value
                        else cxt.getString(R.string.notset)
                    "pref_key_ssid" -> cxt.getString(R.string.ssiddesc)
                    else -> null
                }
            }

            fun timeoutSet(cxt: Context, pref: EditTextPreference, key: String, active: Boolean) {
                // Text that is null or not numeric counts as below the minimum. The
                // 5-second minimum is enforced only when active, but the summary is refreshed
                // either way.
                if ((pref.text?.toIntOrNull() ?: 0) < 5 && active) {
                    pref.text = "5"
                    Toast.makeText(cxt, R.string.timeoutdescminimum, Toast.LENGTH_SHORT).show()
                }

                // A value of 8 shows the generic description instead of the number; any other
                // value, for example 12, is shown as the current-value string followed by " 12s".
                if (pref.text?.toIntOrNull() == 8)
                    pref.summary = cxt.getString(R.string.timeoutdesc)
                else
                    pref.summary = cxt.getString(R.string.current) + " " + pref.text + "s"
            }

            fun languageSet(cxt: Context, pref: ListPreference, key: String, active: Boolean) {
                if (pref.value != null) {
                    // The locale is switched before the summary is built, so when active, the
                    // summary strings below are read with the new language.
                    if (active)
                        applyLanguage(cxt, pref.value)

                    val languagesMenu = cxt.resources.getStringArray(R.array.languages)

                    // Each code picks its label by position: "" uses index 0 and "en" uses index
                    // 5, so the languages array must hold at least six entries in that order; an
                    // unrecognised code leaves the summary unchanged.
                    when (pref.value) {
                        "en" -> pref.summary = cxt.getString(R.string.current) + " " + languagesMenu[5]
                        "pt" -> pref.summary = cxt.getString(R.string.current) + " " + languagesMenu[1]
                        "pt-br" -> pref.summary = cxt.getString(R.string.current) + " " + languagesMenu[2]
                        "es" -> pref.summary = cxt.getString(R.string.current) + " " + languagesMenu[3]
                        "fr" -> pref.summary = cxt.getString(R.string.current) + " " + languagesMenu[4]
                        "" -> pref.summary = cxt.getString(R.string.current) + " " + languagesMenu[0]
                    }
                }
            }

            /**
             * Sets the default locale and the resources' configuration to the language value: "en",
             * "pt", "pt-br", "es", "fr", or "" for the system language. An unknown value changes
             * nothing.
             */
            fun applyLanguage(cxt: Context, value: String) {
                when (value) {
                    "en" -> {
                        val locale = Locale("en")
                        // Setting both the default Locale and the resources configuration keeps
                        // Locale-based formatting and resource lookups in the same language.
                        Locale.setDefault(locale)
                        val configuration = Configuration()
                        configuration.locale = locale
                        cxt.resources.updateConfiguration(configuration, cxt.resources.displayMetrics)
                    }
                    "pt" -> {
                        // Locale converts the country to upper case, so this is pt_PT, and the
                        // pt-br branch gives pt_BR.
                        val locale = Locale("pt", "pt")
                        Locale.setDefault(locale)
                        val configuration = Configuration()
                        configuration.locale = locale
                        cxt.resources.updateConfiguration(configuration, cxt.resources.displayMetrics)
                    }
                    "pt-br" -> {
                        val locale = Locale("pt", "br")
                        Locale.setDefault(locale)
                        val configuration = Configuration()
                        configuration.locale = locale
                        cxt.resources.updateConfiguration(configuration, cxt.resources.displayMetrics)
                    }
                    "es" -> {
                        val locale = Locale("es")
                        Locale.setDefault(locale)
                        val configuration = Configuration()
                        configuration.locale = locale
                        cxt.resources.updateConfiguration(configuration, cxt.resources.displayMetrics)
                    }
                    "fr" -> {
                        val locale = Locale("fr")
                        Locale.setDefault(locale)
                        val configuration = Configuration()
                        configuration.locale = locale
                        cxt.resources.updateConfiguration(configuration, cxt.resources.displayMetrics)
                    }
                    "" -> {
                        // Keeps only the language of the system locale and drops its country; for
                        // example, a system locale of pt_BR gives plain pt.
                        val locale = Locale(Resources.getSystem().configuration.locale.language)
                        Locale.setDefault(locale)
                        val configuration = Configuration()
                        configuration.locale = locale
                        cxt.resources.updateConfiguration(configuration, cxt.resources.displayMetrics)
                    }
                }
            }
        }
    }

    class Server {
        companion object {
            const val NONE = 0
            const val XD_POS = 1
            const val XD_GC = 2
        }
    }

    open class Port {
        companion object {
            const val ORDERS_SERVER = 8978
            const val SMART_CONNECT = 8978
            const val DATA_SYNC_SERVICE = 8988
        }
    }

    /**
     * getServerId matches these numbers as literals; XD_MOBILE_POS (6) has no case there, so it
     * maps to Server.NONE.
     */
    class Id {
        companion object {
            const val XD_ORDERS = 1
            const val XD_ITEMS = 2
            const val KITCHEN_DISPLAY = 3
            const val XD_SAT = 5
            const val XD_MOBILE_POS = 6
        }
    }

    companion object {
        @JvmStatic
        operator fun get(cxt: Context): Application {
            // Throws ClassCastException if the app's Application class is not a subclass of this
            // one.
            return cxt.applicationContext as Application
        }

        fun getServerId(applicationId: Int): Int {
            return when (applicationId) {
                1 -> Server.XD_POS
                2 -> Server.XD_GC
                3 -> Server.XD_POS
                5 -> Server.XD_GC
                else -> Server.NONE
            }
        }
    }
}
