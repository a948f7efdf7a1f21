/*
 * Collects the string keys under which the app's settings and sync state are stored, grouped by
 * the comments into security, usage, sync state, display, sorting, printer and transfer settings.
 * Each constant is a compile-time string, so callers get the literal itself. The string, not the
 * Kotlin name, identifies a stored entry. Changing a value leaves entries written under the old
 * string unread, while renaming a constant changes nothing that is stored.
 */
package pt.xd.kitchendisplay.utils

/**
 * Every string in this object is distinct. A new key must not reuse an existing string, since two
 * constants with the same value would read and write the same entry wherever they share a store.
 */
object PreferenceKeys {
    // Security
    const val PORT = "pref_key_port"
    const val SSID = "pref_key_ssid"
    const val TOKEN = "pref_key_token"
    const val IP = "pref_key_ip"
    const val DEVICE_ID = "pref_key_deviceid"
    /**
     * The stored string uses camel case ("credentialsId"), unlike most keys here; keys are matched
     * as exact, case-sensitive strings, so "pref_key_credentialsid" would be a different entry.
     */
    const val CREDENTIALS_ID = "pref_key_credentialsId"
    const val LICENSE = "pref_key_license"
    /**
     * VERSION and PRINTERS are bare words without the "pref_key_" prefix that their neighbours
     * carry. Nothing here adds or strips that prefix, so lookups must use the full value exactly
     * as written.
     */
    const val VERSION = "version"
    const val PRINTERS = "printers"

    // App Usage
    const val VIEW = "view"
    const val MEMORY = "memory"
    /**
     * The stored string "memory2" does not follow the constant's name, so a search of stored data
     * for this setting has to look for "memory2".
     */
    const val MEMORY_ARCHIVED = "memory2"
    const val ZONES = "zones"

    // App State
    const val SYNC_SCOPE_LICENSE = "sync_scope_license_of_fingerprint"
    /**
     * The sync keys spell out long descriptive strings instead of the "pref_key_" form. They share
     * the "sync_" prefix, which sets them apart from the settings keys in this object.
     */
    const val SYNC_RECONCILIATION_REMAINING = "sync_reconciliation_remaining_broadcasts"
    const val SYNC_RESYNC_CURSOR = "sync_resync_cursor_max_event_sequence_id"
    const val SYNC_RESYNC_BLOCKED_SEQUENCES = "sync_resync_blocked_failed_sequences"
    const val SYNC_RESYNC_SCOPE = "sync_resync_server_scope_fingerprint"
    const val SYNC_CONTEXT_GENERATION = "sync_context_generation"
    const val SYNC_BUSINESS_QUARANTINE_STARTED_AT = "sync_business_quarantine_started_at"
    const val SYNC_BUSINESS_QUARANTINE = "sync_business_context_quarantine"
    /**
     * The "_v1" is part of the stored key itself. A format kept under a "_v2" string would start
     * empty rather than overwrite the entries kept under this one.
     */
    const val RESPONSIBLE_COOK_METADATA_V1 = "responsible_cook_metadata_v1"

    // Setup / device identity
    const val IS_ON_CERTIFICATION_MODE = "is_on_certification_mode"
    const val CERTIFICATION_MODE_CONFIG_HOST_ADDRESS = "certification_mode_config_host_address"

    // Standard localization / view
    const val LANGUAGE = "pref_key_language"
    const val THEME = "pref_key_theme"

    // Standard operation
    const val REFRESH_TIME_SECONDS = "refresh_time_seconds"
    const val SHOW_COMPLETED_ORDERS = "show_completed_orders"

    // Printer
    const val DEFAULT_PRINTER = "pref_key_defaultprinter"
    /**
     * As with the credentials key, these three strings keep camel case ("printerDpi",
     * "printerWidth", "charNbr"), and the exact casing must be preserved for existing entries to
     * be found.
     */
    const val PRINTER_DPI = "pref_key_printerDpi"
    const val PRINTER_WIDTH = "pref_key_printerWidth"
    const val CHAR_NBR = "pref_key_charNbr"

    // Behaviour
    const val BACKGROUND_COLOR_1 = "pref_key_backgroundcolor1"
    /**
     * The five background colour keys differ only in their final digit, 1 through 5. Index n maps
     * to "pref_key_backgroundcolor" followed by n, and no key exists for 0 or 6.
     */
    const val BACKGROUND_COLOR_2 = "pref_key_backgroundcolor2"
    const val BACKGROUND_COLOR_3 = "pref_key_backgroundcolor3"
    const val BACKGROUND_COLOR_4 = "pref_key_backgroundcolor4"
    const val BACKGROUND_COLOR_5 = "pref_key_backgroundcolor5"
    const val SWAP_TIME_TABLE = "swap_time_table"
    const val VOID_PRIORITY = "pref_key_voidpriority"
    const val BEEP = "pref_key_beep"
    const val PREPARE_PRODUCTS_BY_TIME = "pref_key_prepareproductsbytime"
    const val ANULATION_ACTION_MODE = "pref_key_anulation_action_mode"
    const val SHOW_TIMER = "pref_key_showtimer"
    const val ALSO_REMOVE_ORIGINAL = "pref_key_alsoremoveoriginal"

    // Order Display Options
    const val SHOW_ORDER_NUMBER = "pref_key_showordernumber"
    const val SHOW_SHORT_DESCRIPTION = "pref_key_showshortdescription"
    const val IDENTIFICATION_MODE = "pref_key_identification_mode"
    const val SHOW_CUSTOMER_NAME = "pref_key_showcustomername"
    const val ORDER_NUMBER_DISPLAY_MODE = "pref_key_order_number_display_mode"
    const val COLOR_CARD_BACKGROUND = "pref_key_color_card_background"

    // Order Sorting Options
    const val SHOULD_GROUP = "pref_key_shouldgroup"
    const val ORDER_SORT_ASCENDING = "pref_key_order_sort_ascending"
    const val ORDER_BY_PREPARATION_TIME = "pref_key_orderbypreparationtime"
    const val ORDER_BY_DELIVERY_TIME = "pref_key_orderbydeliverytime"
    const val FORCE_ORDER_BY_TIME = "pref_key_forceorderbytime"
    const val SHOW_DELIVERY_DATE = "pref_key_showdeliverydate"
    const val SHOW_DELIVERY_TIME = "pref_key_showdeliverytime"
    const val CHECK_ALL_CHILDREN = "pref_key_checkallchildren"
    const val STANDARD_VIEW_STEP_BEHAVIOR = "pref_key_standard_view_step_behavior"
    const val COMPLETE_ORDER_ACTION = "pref_key_complete_order_action"
    const val STRIKETHROUGH_ON_COMPLETE = "pref_key_strikethrough_on_complete"
    const val HANDLE_COMPLEMENTS_INDEPENDENT = "pref_key_handlecomplementsasindependentitems"

    // Table arrangement
    const val TABLE_ADDITION_HIGHLIGHT_COLOR = "pref_key_table_addition_highlight_color"
    const val GROUP_ORDERS_BY_TABLE = "pref_key_group_orders_by_table"

    // Display Info + misc
    const val DISPLAY_TRANSFERS = "pref_key_display_transfers"
    const val SHOW_TOP_BAR_CLOCK = "pref_key_show_top_bar_clock"
    const val TIMER_DISPLAY_MODE = "pref_key_timer_display_mode"
    const val TIME_THRESHOLD_WARNING = "pref_key_time_threshold_warning"
    const val TIME_THRESHOLD_CRITICAL = "pref_key_time_threshold_critical"

    // Orders
    const val SHOW_ARTICLES = "pref_key_showarticles"
    const val SHOW_EXTENDER_TYPE = "pref_key_showextendertype"
    const val SHOW_EXTRA_INFO = "pref_key_showextrainfo"
    const val SIMPLIFY_GROUPED = "pref_key_simplifygrouped"
    /**
     * This string also keeps camel case ("printItemsOnOneTicket"), unlike the lower-case keys
     * around it.
     */
    const val PRINT_ITEMS_ONE_TICKET = "pref_key_printItemsOnOneTicket"
    const val SHOW_EMPLOYEE = "pref_key_showemployee"
    const val SHOW_TABLE_IN_GROUPED = "pref_key_showtableingrouped"
    const val SHOW_IDENTIFICATION = "pref_key_showidentification"

    // Color-coded articles and font sizing
    const val COLOR_ARTICLES_BY_TIME = "pref_key_color_articles_by_time"
    /**
     * These two keys lack the prefix, and the second string ends with the first. A match on the
     * ending "font_size_multiplier" would therefore catch both entries.
     */
    const val FONT_SIZE_MULTIPLIER = "font_size_multiplier"
    const val ORDER_FONT_SIZE_MULTIPLIER = "order_font_size_multiplier"
    const val TERMINAL = "pref_key_terminal"

    /**
     * These three keys and COLOR_ARTICLES_BY_TIME all begin with "pref_key_color_articles_", so a
     * match on that prefix catches all four entries.
     */
    const val COLOR_ARTICLES_RED = "pref_key_color_articles_red"
    const val COLOR_ARTICLES_YELLOW = "pref_key_color_articles_yellow"
    const val COLOR_ARTICLES_GREEN = "pref_key_color_articles_green"

    // Production area selection
    const val CURRENT_PRODUCTION_AREA_ID = "current_production_area_id"
    const val STEP_HEADER_LEFT = "step_header_left"

    // Transfer Settings
    const val SHOW_TRANSFER_NOTIFICATIONS = "pref_key_show_transfer_notifications"
    const val TRANSFER_ACTION_MODE = "pref_key_transfer_action_mode"

    // Order stage backup
    const val ORDER_STAGE_BACKUP = "order_stage_backup"
}
