/*
 * Wraps the app's default SharedPreferences in typed Kotlin properties. Each property reads its
 * key with a fallback from Defaults and writes back through apply(). Keys are grouped in
 * InterfaceKeys and ApplicationKeys, while the client-mode entries below use literal key strings
 * inline. Several properties normalise values on the way in or out: numbers are clamped, mode
 * strings are sanitised, and the timer, transfer and language settings also migrate or rewrite
 * older stored forms. Client mode depends on call order: saveClientModeBackup snapshots display
 * settings and raises the active flag, and restoreClientModeBackup later reads that snapshot,
 * clears the flag and writes the values back through the normal setters.
 */
package pt.xd.kitchendisplay.presentation.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.Locale
import pt.xd.kitchendisplay.utils.AnulationActionMode
import pt.xd.kitchendisplay.utils.OrderNumberDisplayMode
import pt.xd.kitchendisplay.utils.SecurePreferences
import pt.xd.kitchendisplay.utils.TransferActionMode

/**
 * Keeps no setting values in fields: each property reads or writes the preferences store on every
 * access, so nothing here can go stale between reads.
 */
class SettingsManager(context: Context) {
    companion object {
        // Custom language IDs used internally by the app
        private const val LANGUAGE_CODE_PT_PT = "pt"
        /**
         * Both Portuguese IDs are exact-match results of sanitizeLanguageCode; PT_PT is plain
         * "pt", so a stored "pt" always means the European variant.
         */
        private const val LANGUAGE_CODE_PT_BR = "pt-br"
        private const val LANGUAGE_CODE_ES = "es"
        private const val LANGUAGE_CODE_FR = "fr"
        private const val LANGUAGE_CODE_EN = "en"

        /**
         * Public key for the flag that saveClientModeBackup sets to true and
         * restoreClientModeBackup sets to false; isClientModeActive reads it with a default of
         * false.
         */
        const val CLIENT_MODE_ACTIVE_PREF = "client_mode_active"
        /**
         * Default for clientModeExpirationMinutes, and inside the 1 to 60 range its setter clamps
         * to.
         */
        const val DEFAULT_CLIENT_MODE_EXPIRATION_MINUTES = 10
    }

    /**
     * These strings identify values already on disk, so renaming one makes the matching property
     * fall back to its default on existing installs. SWAP_TIME_TABLE, FONT_SIZE_MULTIPLIER and
     * ORDER_FONT_SIZE_MULTIPLIER have no pref_key_ prefix and are read exactly as written.
     */
    object InterfaceKeys {
        const val THEME = "pref_key_theme"
        const val ORDER_BY_PREPARATION_TIME = "pref_key_orderbypreparationtime"
        const val PREPARE_PRODUCTS_BY_TIME = "pref_key_prepareproductsbytime"
        const val FORCE_ORDER_BY_TIME = "pref_key_forceorderbytime"
        const val ORDER_SORT_ASCENDING = "pref_key_order_sort_ascending"
        const val SHOW_TIMER = "pref_key_showtimer"
        const val SHOW_IDENTIFICATION = "pref_key_showidentification"
        const val SHOW_EXTENDER_TYPE = "pref_key_showextendertype"
        const val SHOW_CUSTOMER_NAME = "pref_key_showcustomername"
        const val SHOW_EXTRA_INFO = "pref_key_showextrainfo"
        const val SHOW_ORDER_NUMBER = "pref_key_showordernumber"
        const val ORDER_NUMBER_DISPLAY_MODE = "pref_key_order_number_display_mode"
        const val SHOW_EMPLOYEE = "pref_key_showemployee"
        const val VOID_PRIORITY = "pref_key_voidpriority"
        const val SIMPLIFY_GROUPED = "pref_key_simplifygrouped"
        const val SHOW_SHORT_DESCRIPTION = "pref_key_showshortdescription"
        const val SHOULD_GROUP = "pref_key_shouldgroup"
        const val SHOW_TABLE_IN_GROUPED = "pref_key_showtableingrouped"
        const val SWAP_TIME_TABLE = "swap_time_table"
        const val FONT_SIZE_MULTIPLIER = "font_size_multiplier"
        const val SHOW_ARTICLES = "pref_key_showarticles"
        const val SHOW_DELIVERY_TIME = "pref_key_showdeliverytime"
        const val SHOW_DELIVERY_DATE = "pref_key_showdeliverydate"
        const val ORDER_BY_DELIVERY_TIME = "pref_key_orderbydeliverytime"
        const val IDENTIFICATION_MODE = "pref_key_identification_mode"
        const val STANDARD_VIEW_STEP_BEHAVIOR = "pref_key_standard_view_step_behavior"
        const val GROUP_ORDERS_BY_TABLE = "pref_key_group_orders_by_table"
        const val TABLE_ADDITION_HIGHLIGHT_COLOR = "pref_key_table_addition_highlight_color"
        const val STRIKETHROUGH_ON_COMPLETE = "pref_key_strikethrough_on_complete"
        const val SHOW_TOP_BAR_CLOCK = "pref_key_show_top_bar_clock"
        const val TIMER_DISPLAY_MODE = "pref_key_timer_display_mode"
        const val ORDER_FONT_SIZE_MULTIPLIER = "order_font_size_multiplier"
    }
    
    /**
     * The application context outlives any Activity, so keeping it here does not hold a screen in
     * memory.
     */
    private val appContext: Context = context.applicationContext
    /**
     * The package's default preferences file; every plain property and both listener methods below
     * operate on this one instance.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)

    /**
     * Preference keys used by the application-level settings.
     */
    object ApplicationKeys {
        const val REFRESH_TIME_SECONDS = "refresh_time_seconds"
        const val LANGUAGE = "pref_key_language"
        const val BEEP = "pref_key_beep"
        const val CHECK_ALL_CHILDREN = "pref_key_checkallchildren"
        const val ALSO_REMOVE_ORIGINAL = "pref_key_alsoremoveoriginal"
        const val HANDLE_COMPLEMENTS_AS_INDEPENDENT_ITEMS =
            "pref_key_handlecomplementsasindependentitems"
        const val PRINT_ITEMS_ON_ONE_TICKET = "pref_key_printItemsOnOneTicket"
        const val COLOR_ARTICLES_BY_TIME = "pref_key_color_articles_by_time"
        const val COLOR_CARD_BACKGROUND = "pref_key_color_card_background"
        const val COLOR_ARTICLES_GREEN = "pref_key_color_articles_green"
        const val COLOR_ARTICLES_YELLOW = "pref_key_color_articles_yellow"
        const val COLOR_ARTICLES_RED = "pref_key_color_articles_red"
        const val TIME_THRESHOLD_WARNING = "pref_key_time_threshold_warning"
        const val TIME_THRESHOLD_CRITICAL = "pref_key_time_threshold_critical"
        const val COMPLETE_ORDER_ACTION = "pref_key_complete_order_action"
        // Holds the older Boolean that transferActionMode still writes alongside the
        // TRANSFER_ACTION_MODE string, in both the plain and the encrypted store.
        const val SHOW_TRANSFER_NOTIFICATIONS = "pref_key_show_transfer_notifications"
        const val TRANSFER_ACTION_MODE = "pref_key_transfer_action_mode"
        const val ANULATION_ACTION_MODE = "pref_key_anulation_action_mode"
    }

    /**
     * Default values of the settings.
     */
    object Defaults {
        // Timed Mode
        const val SHOW_TIMER = true
        const val ORDER_BY_PREPARATION_TIME = false
        const val PREPARE_PRODUCTS_BY_TIME = false
        const val FORCE_ORDER_BY_TIME = true
        const val ORDER_SORT_ASCENDING = true
        const val GROUP_ORDERS_BY_TABLE = false
        const val STRIKETHROUGH_ON_COMPLETE = false
        const val SHOW_TOP_BAR_CLOCK = false
        /**
         * Used only by restoreClientModeBackup when no backup mode was saved; the value passes
         * through the timerDisplayMode setter, which turns any string outside its three modes into
         * "elapsed".
         */
        const val TIMER_DISPLAY_MODE = "elapsed"
        const val ORDER_FONT_SIZE_MULTIPLIER = 1.0f

        // Order Information
        const val SHOW_IDENTIFICATION = true
        /**
         * The fallback both for identificationMode and for a missing backup value in
         * restoreClientModeBackup.
         */
        const val IDENTIFICATION_MODE = "all"
        const val SHOW_EXTENDER_TYPE = true
        const val SHOW_CUSTOMER_NAME = true
        const val SHOW_EXTRA_INFO = true
        const val SHOW_EMPLOYEE = true
        const val SHOW_ARTICLES = true
        const val SHOW_DELIVERY_TIME = true
        const val SHOW_DELIVERY_DATE = false
        const val ORDER_BY_DELIVERY_TIME = false
        const val SHOW_ORDER_NUMBER = true
        const val ORDER_NUMBER_DISPLAY_MODE = "number_only"

        // Article Display
        const val SHOW_SHORT_DESCRIPTION = false
        const val SIMPLIFY_GROUPED = true
        const val SHOW_TABLE_IN_GROUPED = true
        const val VOID_PRIORITY = false
        const val SWAP_TIME_TABLE = false

        // Standard View
        const val STANDARD_VIEW_STEP_BEHAVIOR = false

        // Appearance & Sound
        const val FONT_SIZE_MULTIPLIER = 1.0f
        /**
         * getThemeDisplayName looks this id up in the themesIds array, and "1" is also that
         * method's hard-coded fallback id.
         */
        const val THEME = "1"
        const val SHOW_TRANSFER_NOTIFICATIONS = false

        const val SHOULD_GROUP = false
        const val BEEP = false
        const val CHECK_ALL_CHILDREN = false
        /**
         * Lies within the 1 to 60 second range that refreshTimeSeconds clamps writes to; the
         * getter returns stored values without clamping.
         */
        const val REFRESH_TIME_SECONDS = 1
        const val LANGUAGE = ""
        const val ALSO_REMOVE_ORIGINAL = true
        const val HANDLE_COMPLEMENTS_AS_INDEPENDENT_ITEMS = false
        const val PRINT_ITEMS_ON_ONE_TICKET = false
        const val COLOR_ARTICLES_BY_TIME = false
        const val COLOR_CARD_BACKGROUND = false

        // Article time thresholds (in minutes)
        const val TIME_THRESHOLD_WARNING = 5
        /**
         * Sits above the warning default of 5 and within the 2 to 999 range the critical setter
         * enforces.
         */
        const val TIME_THRESHOLD_CRITICAL = 15

        // Receipt screen
        const val COMPLETE_ORDER_ACTION = "long_press"
        /**
         * Fallback passed to getBoolean in readLegacyShowTransferNotifications; that call is only
         * made after contains() has confirmed the key is present.
         */
        const val DISPLAY_TRANSFERS = false

        const val TRANSFER_ACTION_MODE = "require_reading_confirmation"
        const val ANULATION_ACTION_MODE = "require_reading_confirmation"
    }
    
    // Theme (default: 1)
    var theme: String
        get() = prefs.getString(InterfaceKeys.THEME, Defaults.THEME) ?: Defaults.THEME
        set(value) = prefs.edit().putString(InterfaceKeys.THEME, value).apply()
    
    // Timed Mode
    var showTimer: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_TIMER, Defaults.SHOW_TIMER)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_TIMER, value).apply()
    
    /**
     * Like the other Boolean properties here, the getter returns the Defaults value until a write
     * happens. apply() updates the in-memory copy at once and writes to disk in the background, so
     * a read right after a set already sees the new value.
     */
    var orderByPreparationTime: Boolean
        get() = prefs.getBoolean(InterfaceKeys.ORDER_BY_PREPARATION_TIME, Defaults.ORDER_BY_PREPARATION_TIME)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.ORDER_BY_PREPARATION_TIME, value).apply()
    
    var prepareProductsByTime: Boolean
        get() = prefs.getBoolean(InterfaceKeys.PREPARE_PRODUCTS_BY_TIME, Defaults.PREPARE_PRODUCTS_BY_TIME)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.PREPARE_PRODUCTS_BY_TIME, value).apply()
    
    var forceOrderByTime: Boolean
        get() = prefs.getBoolean(InterfaceKeys.FORCE_ORDER_BY_TIME, Defaults.FORCE_ORDER_BY_TIME)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.FORCE_ORDER_BY_TIME, value).apply()

    // Sort direction (default: ascending)
    var orderSortAscending: Boolean
        get() = prefs.getBoolean(InterfaceKeys.ORDER_SORT_ASCENDING, Defaults.ORDER_SORT_ASCENDING)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.ORDER_SORT_ASCENDING, value).apply()

    var groupOrdersByTable: Boolean
        get() = prefs.getBoolean(InterfaceKeys.GROUP_ORDERS_BY_TABLE, Defaults.GROUP_ORDERS_BY_TABLE)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.GROUP_ORDERS_BY_TABLE, value).apply()

    // Table-addition highlight color stored as ARGB Long.
    // Default = Palette.orange500.
    var tableAdditionHighlightColor: Long
        get() {
            // The default is rebuilt on every read: each channel of the Palette colour is
            // multiplied by 255 and truncated to Int, so a channel of 1.0 gives 255 and 0.5 gives
            // 127.
            val def = run {
                val c = pt.xd.kitchendisplay.presentation.theme.Palette.orange500
                // Color.argb yields a signed Int, so an opaque colour has its top bit set and
                // becomes a negative Long after toLong(); for example, opaque red packs to -65536.
                android.graphics.Color.argb(
                    (c.alpha * 255).toInt(), (c.red * 255).toInt(),
                    (c.green * 255).toInt(), (c.blue * 255).toInt()
                ).toLong()
            }
            // Guard: fall back to the default if the stored value cannot be read as a Long
            return try { prefs.getLong(InterfaceKeys.TABLE_ADDITION_HIGHLIGHT_COLOR, def) }
                   catch (e: Throwable) { def }
        }
        set(value) = prefs.edit().putLong(InterfaceKeys.TABLE_ADDITION_HIGHLIGHT_COLOR, value).apply()

    // Strikethrough on complete actions (default: false)
    var strikethroughOnComplete: Boolean
        get() = prefs.getBoolean(InterfaceKeys.STRIKETHROUGH_ON_COMPLETE, Defaults.STRIKETHROUGH_ON_COMPLETE)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.STRIKETHROUGH_ON_COMPLETE, value).apply()

    // Top bar clock display
    var showTopBarClock: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_TOP_BAR_CLOCK, Defaults.SHOW_TOP_BAR_CLOCK)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_TOP_BAR_CLOCK, value).apply()

    // Timer display mode: "elapsed" | "none" | "clock"
    var timerDisplayMode: String
        get() {
            // A null default, rather than a mode, lets the getter tell an unset key from a stored
            // one.
            val stored = prefs.getString(InterfaceKeys.TIMER_DISPLAY_MODE, null)
            // Blank strings count as unset too. Example: with no stored mode and SHOW_TIMER false
            // the result is "none"; with SHOW_TIMER also absent, its default true gives "elapsed".
            // Nothing is written back, so this derivation repeats on every read until the setter
            // runs.
            if (stored.isNullOrBlank()) {
                // Migration: derive from legacy showTimer boolean
                val showTimer = prefs.getBoolean(InterfaceKeys.SHOW_TIMER, Defaults.SHOW_TIMER)
                return if (showTimer) "elapsed" else "none"
            }
            // Any other stored string reads as "elapsed" without changing what is stored.
            return when (stored) { "elapsed", "none", "clock" -> stored; else -> "elapsed" }
        }
        set(value) {
            // Writes are normalised the same way as reads and the match is case-sensitive, so
            // setting "Clock" stores "elapsed".
            val mode = when (value) { "elapsed", "none", "clock" -> value; else -> "elapsed" }
            // Mode and SHOW_TIMER go in one edit so the older flag stays in step: "none" stores
            // false, and "elapsed" or "clock" store true. The showTimer setter does not touch the
            // mode key, so once a mode is stored, changing showTimer alone no longer affects this
            // getter.
            prefs.edit()
                .putString(InterfaceKeys.TIMER_DISPLAY_MODE, mode)
                .putBoolean(InterfaceKeys.SHOW_TIMER, mode != "none")
                .apply()
        }
    
    // Order Info Display
    var showIdentification: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_IDENTIFICATION, Defaults.SHOW_IDENTIFICATION)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_IDENTIFICATION, value).apply()
    
    var showExtenderType: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_EXTENDER_TYPE, Defaults.SHOW_EXTENDER_TYPE)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_EXTENDER_TYPE, value).apply()
    
    var showCustomerName: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_CUSTOMER_NAME, Defaults.SHOW_CUSTOMER_NAME)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_CUSTOMER_NAME, value).apply()
    
    var showExtraInfo: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_EXTRA_INFO, Defaults.SHOW_EXTRA_INFO)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_EXTRA_INFO, value).apply()

    var showOrderNumber: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_ORDER_NUMBER, Defaults.SHOW_ORDER_NUMBER)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_ORDER_NUMBER, value).apply()

    /**
     * Sanitised by OrderNumberDisplayMode both when read and when written, so a value stored by
     * any other path still goes through the same check before use.
     */
    var orderNumberDisplayMode: String
        get() = OrderNumberDisplayMode.sanitize(
            prefs.getString(InterfaceKeys.ORDER_NUMBER_DISPLAY_MODE, Defaults.ORDER_NUMBER_DISPLAY_MODE),
        )
        set(value) {
            prefs.edit()
                .putString(InterfaceKeys.ORDER_NUMBER_DISPLAY_MODE, OrderNumberDisplayMode.sanitize(value))
                .apply()
        }

    var showEmployee: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_EMPLOYEE, Defaults.SHOW_EMPLOYEE)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_EMPLOYEE, value).apply()
    
    // Configuration Settings
    var voidPriority: Boolean
        get() = prefs.getBoolean(InterfaceKeys.VOID_PRIORITY, Defaults.VOID_PRIORITY)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.VOID_PRIORITY, value).apply()
    
    var simplifyGrouped: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SIMPLIFY_GROUPED, Defaults.SIMPLIFY_GROUPED)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SIMPLIFY_GROUPED, value).apply()

    // Show the product's short description
    var showShortDescription: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_SHORT_DESCRIPTION, Defaults.SHOW_SHORT_DESCRIPTION)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_SHORT_DESCRIPTION, value).apply()

    var shouldGroup: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOULD_GROUP, Defaults.SHOULD_GROUP)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOULD_GROUP, value).apply()

    var showTableInGrouped: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_TABLE_IN_GROUPED, Defaults.SHOW_TABLE_IN_GROUPED)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_TABLE_IN_GROUPED, value).apply()

    var swapTimeTable: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SWAP_TIME_TABLE, Defaults.SWAP_TIME_TABLE)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SWAP_TIME_TABLE, value).apply()

    /**
     * Only writes are clamped, to 0.5 through 3.0: 0.2 is stored as 0.5 and 4.0 as 3.0, while the
     * getter returns whatever float is stored.
     */
    var fontSizeMultiplier: Float
        get() = prefs.getFloat(InterfaceKeys.FONT_SIZE_MULTIPLIER, Defaults.FONT_SIZE_MULTIPLIER)
        set(value) = prefs.edit().putFloat(InterfaceKeys.FONT_SIZE_MULTIPLIER, value.coerceIn(0.5f, 3.0f)).apply()

    var showArticles: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_ARTICLES, Defaults.SHOW_ARTICLES)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_ARTICLES, value).apply()

    var showDeliveryTime: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_DELIVERY_TIME, Defaults.SHOW_DELIVERY_TIME)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_DELIVERY_TIME, value).apply()

    var showDeliveryDate: Boolean
        get() = prefs.getBoolean(InterfaceKeys.SHOW_DELIVERY_DATE, Defaults.SHOW_DELIVERY_DATE)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.SHOW_DELIVERY_DATE, value).apply()

    var orderByDeliveryTime: Boolean
        get() = prefs.getBoolean(InterfaceKeys.ORDER_BY_DELIVERY_TIME, Defaults.ORDER_BY_DELIVERY_TIME)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.ORDER_BY_DELIVERY_TIME, value).apply()

    /**
     * Unlike the other mode strings, this one is stored and returned as given; the elvis only
     * covers a null from getString.
     */
    var identificationMode: String
        get() = prefs.getString(InterfaceKeys.IDENTIFICATION_MODE, Defaults.IDENTIFICATION_MODE)
            ?: Defaults.IDENTIFICATION_MODE
        set(value) = prefs.edit().putString(InterfaceKeys.IDENTIFICATION_MODE, value).apply()

    var standardViewStepBehavior: Boolean
        get() = prefs.getBoolean(InterfaceKeys.STANDARD_VIEW_STEP_BEHAVIOR, Defaults.STANDARD_VIEW_STEP_BEHAVIOR)
        set(value) = prefs.edit().putBoolean(InterfaceKeys.STANDARD_VIEW_STEP_BEHAVIOR, value).apply()

    // Client mode
    val isClientModeActive: Boolean get() = prefs.getBoolean(CLIENT_MODE_ACTIVE_PREF, false)

    /**
     * Uses a literal key string rather than the key objects. "normal" is returned until a type is
     * set, and isClientModeSteps compares the result against "steps".
     */
    var clientModeType: String
        get() = prefs.getString("client_mode_type", "normal") ?: "normal"
        set(value) = prefs.edit().putString("client_mode_type", value).apply()

    /** True when client mode is active with the "steps" type. */
    val isClientModeSteps: Boolean get() = isClientModeActive && clientModeType == "steps"

    // Pending client-mode navigation target; read and cleared once by consumePendingClientModeNavigation.
    fun setPendingClientModeNavigation(type: String) {
        // Overwrites any target not yet consumed, so only the most recent request survives.
        prefs.edit().putString("client_mode_pending_navigation", type).apply()
    }

    /**
     * Returns null when nothing is pending. The key is removed only when a value was found, so the
     * first call after setPendingClientModeNavigation returns the type and a second call returns
     * null.
     */
    fun consumePendingClientModeNavigation(): String? {
        val type = prefs.getString("client_mode_pending_navigation", null)
        if (type != null) prefs.edit().remove("client_mode_pending_navigation").apply()
        return type
    }

    /**
     * Returns 0 until a step id is stored; the setter accepts any Int without checking it.
     */
    var clientModeReadyStepId: Int
        get() = prefs.getInt("client_mode_ready_step_id", 0)
        set(value) = prefs.edit().putInt("client_mode_ready_step_id", value).apply()

    // Client mode expiration duration (in minutes, default 10)
    var clientModeExpirationMinutes: Int
        get() = prefs.getInt("client_mode_expiration_minutes", DEFAULT_CLIENT_MODE_EXPIRATION_MINUTES)
        set(value) = prefs.edit().putInt("client_mode_expiration_minutes", value.coerceIn(1, 60)).apply()

    /**
     * Computed in Long arithmetic through the 60L factor. The default of 10 minutes gives 600000
     * ms, and the setter's upper bound of 60 gives 3600000 ms.
     */
    val clientModeExpirationMs: Long get() = clientModeExpirationMinutes * 60L * 1000L

    // Client-mode backup/restore: save display prefs when client mode starts, restore them when it ends
    data class ClientModeBackup(
        val showTimer: Boolean,
        val identificationMode: String,
        val showExtenderType: Boolean,
        val showCustomerName: Boolean,
        val showExtraInfo: Boolean,
        val showEmployee: Boolean,
        val showArticles: Boolean,
        val showDeliveryTime: Boolean,
        val showOrderNumber: Boolean,
        val timerDisplayMode: String,
        val orderByDeliveryTime: Boolean
    )

    /**
     * Reads every current value through its getter, so derived values are saved as they resolve
     * now; for example, a timerDisplayMode still derived from SHOW_TIMER is saved as an explicit
     * string. The active flag goes in the same edit as the snapshot, so it turns true together
     * with a complete backup. Calling this again while already active overwrites the first
     * snapshot.
     */
    fun saveClientModeBackup() {
        prefs.edit()
            .putBoolean(CLIENT_MODE_ACTIVE_PREF, true)
            .putBoolean("backup_show_timer", showTimer)
            .putString("backup_identification_mode", identificationMode)
            .putBoolean("backup_show_extender_type", showExtenderType)
            .putBoolean("backup_show_customer_name", showCustomerName)
            .putBoolean("backup_show_extra_info", showExtraInfo)
            .putBoolean("backup_show_employee", showEmployee)
            .putBoolean("backup_show_articles", showArticles)
            .putBoolean("backup_show_delivery_time", showDeliveryTime)
            .putBoolean("backup_show_order_number", showOrderNumber)
            .putString("backup_timer_display_mode", timerDisplayMode)
            .putBoolean("backup_order_by_delivery_time", orderByDeliveryTime)
            .apply()
    }

    /**
     * Missing backup keys fall back to Defaults, so calling this without a prior save resets the
     * display settings to their defaults rather than leaving them as they are.
     */
    fun restoreClientModeBackup(): ClientModeBackup {
        val backup = ClientModeBackup(
            showTimer = prefs.getBoolean("backup_show_timer", Defaults.SHOW_TIMER),
            identificationMode = prefs.getString("backup_identification_mode", Defaults.IDENTIFICATION_MODE) ?: Defaults.IDENTIFICATION_MODE,
            showExtenderType = prefs.getBoolean("backup_show_extender_type", Defaults.SHOW_EXTENDER_TYPE),
            showCustomerName = prefs.getBoolean("backup_show_customer_name", Defaults.SHOW_CUSTOMER_NAME),
            showExtraInfo = prefs.getBoolean("backup_show_extra_info", Defaults.SHOW_EXTRA_INFO),
            showEmployee = prefs.getBoolean("backup_show_employee", Defaults.SHOW_EMPLOYEE),
            showArticles = prefs.getBoolean("backup_show_articles", Defaults.SHOW_ARTICLES),
            showDeliveryTime = prefs.getBoolean("backup_show_delivery_time", Defaults.SHOW_DELIVERY_TIME),
            showOrderNumber = prefs.getBoolean("backup_show_order_number", Defaults.SHOW_ORDER_NUMBER),
            timerDisplayMode = prefs.getString("backup_timer_display_mode", Defaults.TIMER_DISPLAY_MODE) ?: Defaults.TIMER_DISPLAY_MODE,
            orderByDeliveryTime = prefs.getBoolean("backup_order_by_delivery_time", Defaults.ORDER_BY_DELIVERY_TIME)
        )
        // Clear backup flag and restore original values
        prefs.edit().putBoolean(CLIENT_MODE_ACTIVE_PREF, false).apply()
        // Each assignment below runs its own setter and apply(), so the restore is eleven separate
        // edits rather than one atomic write, and a registered listener can be called once per
        // changed key.
        showTimer = backup.showTimer
        identificationMode = backup.identificationMode
        showExtenderType = backup.showExtenderType
        showCustomerName = backup.showCustomerName
        showExtraInfo = backup.showExtraInfo
        showEmployee = backup.showEmployee
        showArticles = backup.showArticles
        showDeliveryTime = backup.showDeliveryTime
        showOrderNumber = backup.showOrderNumber
        // Must stay after the showTimer assignment, because the timerDisplayMode setter rewrites
        // SHOW_TIMER from the mode and so decides the final flag. Example: a backup with showTimer
        // true and mode "none" ends with SHOW_TIMER false.
        timerDisplayMode = backup.timerDisplayMode
        orderByDeliveryTime = backup.orderByDeliveryTime
        // The returned snapshot lets the caller act on the restored values without reading them
        // back.
        return backup
    }

    /**
     * Clamped to 0.5 through 2.0, a narrower range than fontSizeMultiplier's 3.0 cap, so setting
     * 2.5 stores 2.0; the getter returns the stored float unclamped.
     */
    var orderFontSizeMultiplier: Float
        get() = prefs.getFloat(InterfaceKeys.ORDER_FONT_SIZE_MULTIPLIER, Defaults.ORDER_FONT_SIZE_MULTIPLIER)
        set(value) = prefs.edit().putFloat(InterfaceKeys.ORDER_FONT_SIZE_MULTIPLIER, value.coerceIn(0.5f, 2.0f)).apply()

    var beep: Boolean
        get() = prefs.getBoolean(ApplicationKeys.BEEP, Defaults.BEEP)
        set(value) = prefs.edit().putBoolean(ApplicationKeys.BEEP, value).apply()
    
    var checkAllChildren: Boolean
        get() = prefs.getBoolean(ApplicationKeys.CHECK_ALL_CHILDREN, Defaults.CHECK_ALL_CHILDREN)
        set(value) = prefs.edit().putBoolean(ApplicationKeys.CHECK_ALL_CHILDREN, value).apply()
    
    var alsoRemoveOriginal: Boolean
        get() = prefs.getBoolean(ApplicationKeys.ALSO_REMOVE_ORIGINAL, Defaults.ALSO_REMOVE_ORIGINAL)
        set(value) = prefs.edit().putBoolean(ApplicationKeys.ALSO_REMOVE_ORIGINAL, value).apply()
    
    var handleComplementsAsIndependentItems: Boolean
        get() = prefs.getBoolean(ApplicationKeys.HANDLE_COMPLEMENTS_AS_INDEPENDENT_ITEMS, Defaults.HANDLE_COMPLEMENTS_AS_INDEPENDENT_ITEMS)
        set(value) = prefs.edit().putBoolean(ApplicationKeys.HANDLE_COMPLEMENTS_AS_INDEPENDENT_ITEMS, value).apply()

    var printItemsOnOneTicket: Boolean
        get() = prefs.getBoolean(ApplicationKeys.PRINT_ITEMS_ON_ONE_TICKET, Defaults.PRINT_ITEMS_ON_ONE_TICKET)
        set(value) = prefs.edit().putBoolean(ApplicationKeys.PRINT_ITEMS_ON_ONE_TICKET, value).apply()

    var colorArticlesByTime: Boolean
        get() = prefs.getBoolean(ApplicationKeys.COLOR_ARTICLES_BY_TIME, Defaults.COLOR_ARTICLES_BY_TIME)
        set(value) = prefs.edit().putBoolean(ApplicationKeys.COLOR_ARTICLES_BY_TIME, value).apply()
    
    /**
     * Reading can write. An unset or unrecognised stored code is replaced by the device language,
     * and a recognised but non-canonical one is rewritten in its canonical form.
     */
    var language: String
        get() {
            val currentValue = prefs.getString(ApplicationKeys.LANGUAGE, null)
            val sanitizedValue = sanitizeLanguageCode(currentValue)
            // Example: a stored "de" sanitises to null, so the device language is resolved, saved
            // and returned; the next read finds a valid code and skips this branch.
            if (sanitizedValue.isNullOrEmpty()) {
                val resolvedLanguage = resolveDeviceLanguage()
                language = resolvedLanguage
                return resolvedLanguage
            }

            // Example: a stored "pt_BR" sanitises to "pt-br", which differs, so the canonical form
            // is saved back; assigning language calls the setter, which sanitises again and stores
            // the same result.
            if (sanitizedValue != currentValue) {
                language = sanitizedValue
            }

            return sanitizedValue
        }
        set(value) {
            // Unrecognised input is stored as given rather than rejected; the getter then treats
            // it as unset and replaces it on the next read.
            val sanitized = sanitizeLanguageCode(value) ?: value
            prefs.edit().putString(ApplicationKeys.LANGUAGE, sanitized).apply()
        }

    private fun resolveDeviceLanguage(): String {
        val deviceLanguage = Locale.getDefault()
        // The full tag is tried first so the region can choose the Portuguese variant: "pt-BR"
        // becomes "pt-br" and "pt-PT" becomes "pt".
        val languageTag = deviceLanguage.toLanguageTag()
        sanitizeLanguageCode(languageTag)?.let { return it }

        // Retries with the bare language when the region is one the exact matches do not cover;
        // for example, "pt-AO" fails above, but "pt" maps to European Portuguese.
        sanitizeLanguageCode(deviceLanguage.language)?.let { return it }

        // Any other device language, such as German, falls back to English.
        return LANGUAGE_CODE_EN
    }

    private fun sanitizeLanguageCode(languageCode: String?): String? {
        if (languageCode.isNullOrBlank()) {
            return null
        }

        // Underscores become hyphens and case is dropped, so "pt_BR", "PT-BR" and "pt-br" all
        // compare equal.
        val normalized = languageCode.replace('_', '-').lowercase(Locale.ROOT)

        return when {
            // English, Spanish and French match by prefix, so any region collapses to one code;
            // for example, "en-gb" gives "en".
            normalized.startsWith("en") -> LANGUAGE_CODE_EN
            normalized.startsWith("es") -> LANGUAGE_CODE_ES
            normalized.startsWith("fr") -> LANGUAGE_CODE_FR
            // Portuguese is matched exactly. The "pt-rpt" and "pt-rbr" forms cover Android's
            // resource-qualifier spelling, as in values-pt-rBR, after lowercasing.
            normalized == "pt-pt" || normalized == "pt-rpt" -> LANGUAGE_CODE_PT_PT
            normalized == "pt-br" || normalized == "pt-rbr" -> LANGUAGE_CODE_PT_BR
            // Bare "pt" maps to European Portuguese, while other regional forms such as "pt-ao"
            // fall through to null.
            normalized == "pt" -> LANGUAGE_CODE_PT_PT
            else -> null
        }
    }
    
    // Color settings for articles colored by time
    var colorCardBackground: Boolean
        get() = prefs.getBoolean(ApplicationKeys.COLOR_CARD_BACKGROUND, Defaults.COLOR_CARD_BACKGROUND)
        set(value) = prefs.edit().putBoolean(ApplicationKeys.COLOR_CARD_BACKGROUND, value).apply()

    /**
     * Builds its default with the same Palette-to-ARGB packing as tableAdditionHighlightColor on
     * every read; a stored value, when present, is returned exactly as saved.
     */
    var colorArticlesGreen: Long
        get() = run {
            val c = pt.xd.kitchendisplay.presentation.theme.Palette.articleTimeGreenDefault
            val defaultVal = android.graphics.Color.argb((c.alpha*255).toInt(),(c.red*255).toInt(),(c.green*255).toInt(),(c.blue*255).toInt()).toLong()
            prefs.getLong(ApplicationKeys.COLOR_ARTICLES_GREEN, defaultVal)
        }
        set(value) = prefs.edit().putLong(ApplicationKeys.COLOR_ARTICLES_GREEN, value).apply()

    var colorArticlesYellow: Long
        get() = run {
            val c = pt.xd.kitchendisplay.presentation.theme.Palette.articleTimeYellowDefault
            val defaultVal = android.graphics.Color.argb((c.alpha*255).toInt(),(c.red*255).toInt(),(c.green*255).toInt(),(c.blue*255).toInt()).toLong()
            prefs.getLong(ApplicationKeys.COLOR_ARTICLES_YELLOW, defaultVal)
        }
        set(value) = prefs.edit().putLong(ApplicationKeys.COLOR_ARTICLES_YELLOW, value).apply()

    var colorArticlesRed: Long
        get() = run {
            val c = pt.xd.kitchendisplay.presentation.theme.Palette.articleTimeRedDefault
            val defaultVal = android.graphics.Color.argb((c.alpha*255).toInt(),(c.red*255).toInt(),(c.green*255).toInt(),(c.blue*255).toInt()).toLong()
            prefs.getLong(ApplicationKeys.COLOR_ARTICLES_RED, defaultVal)
        }
        set(value) = prefs.edit().putLong(ApplicationKeys.COLOR_ARTICLES_RED, value).apply()

    /**
     * Writes all three colours in one edit. Each Int is sign-extended to Long, matching how the
     * getters' defaults are formed, so an opaque colour such as -16711936 (opaque green) is stored
     * as the same negative Long.
     */
    fun saveArticleTimeColors(greenColor: Int, yellowColor: Int, redColor: Int) {
        prefs.edit()
            .putLong(ApplicationKeys.COLOR_ARTICLES_GREEN, greenColor.toLong())
            .putLong(ApplicationKeys.COLOR_ARTICLES_YELLOW, yellowColor.toLong())
            .putLong(ApplicationKeys.COLOR_ARTICLES_RED, redColor.toLong())
            .apply()
    }

    // Product time threshold settings (in minutes)
    var timeThresholdWarning: Int
        get() = prefs.getInt(ApplicationKeys.TIME_THRESHOLD_WARNING, Defaults.TIME_THRESHOLD_WARNING)
        set(value) = prefs.edit().putInt(ApplicationKeys.TIME_THRESHOLD_WARNING, value.coerceIn(1, 999)).apply()

    /**
     * Clamped independently of the warning value, so setting 1 stores 2.
     */
    var timeThresholdCritical: Int
        get() = prefs.getInt(ApplicationKeys.TIME_THRESHOLD_CRITICAL, Defaults.TIME_THRESHOLD_CRITICAL)
        set(value) = prefs.edit().putInt(ApplicationKeys.TIME_THRESHOLD_CRITICAL, value.coerceIn(2, 999)).apply()

    /**
     * Applies the same clamps as the two setters but in a single edit, so both thresholds land
     * together; for example, (0, 1000) stores 1 and 999.
     */
    fun saveArticleTimeThresholds(warningMinutes: Int, criticalMinutes: Int) {
        prefs.edit()
            .putInt(ApplicationKeys.TIME_THRESHOLD_WARNING, warningMinutes.coerceIn(1, 999))
            .putInt(ApplicationKeys.TIME_THRESHOLD_CRITICAL, criticalMinutes.coerceIn(2, 999))
            .apply()
    }

    var refreshTimeSeconds: Int
        get() = prefs.getInt(ApplicationKeys.REFRESH_TIME_SECONDS, Defaults.REFRESH_TIME_SECONDS)
        set(value) {
            // Example: 0 stores 1, and 120 stores 60.
            val sanitized = value.coerceIn(1, 60)
            prefs.edit().putInt(ApplicationKeys.REFRESH_TIME_SECONDS, sanitized).apply()
        }

    // Complete-order receipt gesture
    var completeOrderAction: String
        get() = prefs.getString(ApplicationKeys.COMPLETE_ORDER_ACTION, Defaults.COMPLETE_ORDER_ACTION) ?: Defaults.COMPLETE_ORDER_ACTION
        set(value) = prefs.edit().putString(ApplicationKeys.COMPLETE_ORDER_ACTION, value).apply()

    // Legacy transfer-notification flag (Boolean), read as a fallback when the transfer action
    // mode key is absent. The encrypted prefs are checked first, then the plain preferences.
    private fun readLegacyShowTransferNotifications(): Boolean? {
        // Any exception while opening or reading the encrypted store yields null here, so the
        // plain preferences are consulted next instead of the read failing.
        val secure = try {
            if (securePrefs.contains(ApplicationKeys.SHOW_TRANSFER_NOTIFICATIONS)) {
                securePrefs.getBoolean(ApplicationKeys.SHOW_TRANSFER_NOTIFICATIONS, Defaults.DISPLAY_TRANSFERS)
            } else null
        } catch (e: Throwable) {
            null
        }
        // An encrypted value wins whenever one exists, even if the plain copy differs.
        if (secure != null) return secure
        if (prefs.contains(ApplicationKeys.SHOW_TRANSFER_NOTIFICATIONS)) {
            return prefs.getBoolean(ApplicationKeys.SHOW_TRANSFER_NOTIFICATIONS, Defaults.DISPLAY_TRANSFERS)
        }
        // Null means neither store has the key, and transferActionMode treats that the same as
        // true.
        return null
    }

    // Transfer-receipt response, sanitized by TransferActionMode. Migrates the legacy Boolean on read.
    var transferActionMode: String
        get() {
            val stored = prefs.getString(ApplicationKeys.TRANSFER_ACTION_MODE, null)
            // An explicitly stored mode takes precedence over the older flag and is sanitised on
            // every read.
            if (!stored.isNullOrBlank()) {
                return TransferActionMode.sanitize(stored)
            }
            // No explicit choice yet: derive from the legacy Boolean (default ON).
            val legacy = readLegacyShowTransferNotifications()
            // Only an explicit false maps to "hide_transfers"; true and a missing flag both give
            // "require_reading_confirmation". Nothing is written back here.
            return if (legacy == false) "hide_transfers"
                   else "require_reading_confirmation"
        }
        set(value) {
            val sanitized = TransferActionMode.sanitize(value)
            // The older flag is true only for "require_reading_confirmation"; every other
            // sanitised mode, such as "hide_transfers", stores false, so the fallback read in the
            // getter agrees with the mode.
            val legacyBool = sanitized == "require_reading_confirmation"
            prefs.edit()
                .putString(ApplicationKeys.TRANSFER_ACTION_MODE, sanitized)
                .putBoolean(ApplicationKeys.SHOW_TRANSFER_NOTIFICATIONS, legacyBool)
                .apply()
            // Mirrored into the encrypted store so that readLegacyShowTransferNotifications, which
            // checks the encrypted copy first, sees the same value. A failure here is ignored, and
            // the plain write above has already been applied.
            try {
                securePrefs.edit().putBoolean(ApplicationKeys.SHOW_TRANSFER_NOTIFICATIONS, legacyBool).apply()
            } catch (e: Throwable) { /* best-effort */ }
        }

    // Cancellation/anulation-receipt response, independent of the transfer choice.
    var anulationActionMode: String
        get() = AnulationActionMode.sanitize(
            prefs.getString(ApplicationKeys.ANULATION_ACTION_MODE, null)
        )
        set(value) = prefs.edit()
            .putString(ApplicationKeys.ANULATION_ACTION_MODE, AnulationActionMode.sanitize(value))
            .apply()

    /**
     * Restart the app from its launch activity so a theme change takes effect
     */
    fun applyThemeChange() {
        // getLaunchIntentForPackage returns null when the package has no launch activity, and the
        // safe call below then skips adding flags.
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        // NEW_TASK is needed to start an activity from a non-Activity context such as the
        // application context; CLEAR_TOP removes activities above an existing instance of the
        // launch activity.
        intent?.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
        // Finish current activity so the old one doesn't linger
        if (appContext is android.app.Activity) {
            appContext.finish()
        }
    }

    /**
     * Get theme display name
     */
    fun getThemeDisplayName(): String {
        // Ids and names are parallel resource arrays: the id at position i is shown with the name
        // at the same position, and the bounds check covers a names array shorter than the ids.
        val themesIds = appContext.resources.getStringArray(pt.xd.kitchendisplay.R.array.themesIds)
        val themesNames = appContext.resources.getStringArray(pt.xd.kitchendisplay.R.array.themes)
        val currentTheme = theme
        val index = themesIds.indexOf(currentTheme)
        return when {
            index >= 0 && index < themesNames.size -> themesNames[index]
            else -> {
                // Fallback to theme 1 if current theme not found
                val fallbackIndex = themesIds.indexOf("1").takeIf { it >= 0 }
                // The fallback chain is the name for id "1", then the first name, then the raw
                // theme id when no name is available.
                fallbackIndex?.let { themesNames.getOrNull(it) } ?: themesNames.firstOrNull() ?: currentTheme
            }
        }
    }
    
    /**
     * Get language display name
     */
    fun getLanguageDisplayName(): String {
        val languagesIds = appContext.resources.getStringArray(pt.xd.kitchendisplay.R.array.languagesIds)
        val languagesNames = appContext.resources.getStringArray(pt.xd.kitchendisplay.R.array.languages)
        // Reading language may save a resolved or canonical code as a side effect; see its getter.
        val currentLanguage = language
        val index = languagesIds.indexOf(currentLanguage)
        return when {
            index >= 0 && index < languagesNames.size -> languagesNames[index]
            else -> {
                // Fallback to pt-br, then to the first available language
                val fallbackIndex = languagesIds.indexOf("pt-br").takeIf { it >= 0 }
                // Uses the same chain as for themes, with "pt-br" as the preferred fallback id.
                // The getter always yields one of the five codes, so this branch is reached only
                // when that code is absent from languagesIds.
                fallbackIndex?.let { languagesNames.getOrNull(it) } ?: languagesNames.firstOrNull() ?: currentLanguage
            }
        }
    }

    // ── Encrypted settings ────────────────────────────────────────────────────

    /**
     * Encrypted parallel store for sensitive/config settings that should not be
     * easily read from a plain XML file.
     */
    private val securePrefs: SharedPreferences by lazy {
        // Created on first access rather than at construction, so building a SettingsManager does
        // not open the encrypted store; only the transfer-notification code touches it.
        SecurePreferences.getEncryptedPreferences(appContext)
    }

    /**
     * Registers a SharedPreferences.OnSharedPreferenceChangeListener on the underlying
     * plain (non-encrypted) preferences store. Use this to react to setting changes at
     * runtime.
     */
    fun registerOnSharedPreferenceChangeListener(
        listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        // Only the plain store is observed, so writes to securePrefs raise no callback.
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference or
        // callbacks can stop after garbage collection.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Pass the same listener instance that was registered; unregistering one that was never
     * registered has no effect.
     */
    fun unregisterOnSharedPreferenceChangeListener(
        listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
