/*
 * Snapshots the display's settings from SettingsManager, KeyboardConfigManager, the default shared
 * preferences and the encrypted preferences into one KdsConfigBackup, turns it into JSON with Gson
 * and can write it to a timestamped file in the cache directory. Import runs the other way:
 * importFromText checks the text, parse validates format and version, and apply writes each
 * non-null field back through the same stores. A BackupApplyCounter records how many fields were
 * written and how many were null. Failures in createBackupFile and importFromText become null or
 * an ImportOutcome value, while collect and apply let exceptions reach their caller.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfig
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.utils.SecurePreferences
import pt.xd.xdmapi.AppLogger

object SupportConfigBackup {

    /**
     * parse rejects any other number, so raising this makes every file written with the old number
     * come back as UnsupportedVersion.
     */
    const val CURRENT_VERSION = 1
    /**
     * Written into every backup and compared first on parse, so JSON that parses but carries
     * another format string is reported as InvalidFile.
     */
    const val FILE_FORMAT = "kds-config-backup"

    private const val FILE_NAME_PREFIX = "KDS_Backup_"
    /**
     * Uses dashes and an underscore instead of colons and spaces, so the formatted time is safe
     * inside a file name, giving names of the form KDS_Backup_ plus
     * year-month-day_hour-minute-second plus .json.
     */
    private const val FILE_NAME_PATTERN = "yyyy-MM-dd_HH-mm-ss"
    private const val FILE_EXTENSION = ".json"

    /**
     * Gson instances are thread-safe, so this one instance serves export, toJson and parse.
     */
    private val gson: Gson = Gson()

    /**
     * The result of reading text only; producing it never touches any stored setting.
     */
    sealed class ParseResult {
        data class Valid(val backup: KdsConfigBackup) : ParseResult()
        data object InvalidFile : ParseResult()
        data object UnsupportedVersion : ParseResult()
    }

    /**
     * appliedCount counts non-null fields that were written; skippedCount counts null fields
     * inside a section that was present, while a whole missing section adds to neither.
     */
    data class Summary(val appliedCount: Int, val skippedCount: Int)

    /**
     * What importFromText reports: Applied only when at least one field was written,
     * NothingApplied when the file was valid but every field or section was null, and ApplyFailed
     * when writing threw.
     */
    sealed class ImportOutcome {
        data class Applied(val summary: Summary) : ImportOutcome()
        data object NothingApplied : ImportOutcome()
        data object InvalidFile : ImportOutcome()
        data object UnsupportedVersion : ImportOutcome()
        data object ApplyFailed : ImportOutcome()
    }

    /**
     * The same nowMs is used for exportedAtMs and for the file name in createBackupFile, so the two
     * always match.
     */
    fun collect(context: Context, nowMs: Long = System.currentTimeMillis()): KdsConfigBackup {
        // Fresh managers are built on each call, so the snapshot reflects whatever is stored at
        // the moment of collection.
        val settings = SettingsManager(context)
        val kbManager = KeyboardConfigManager(context)
        val encryptedPrefs = SecurePreferences.getEncryptedPreferences(context)

        val interfaceConfig = KdsInterfaceConfigBackup(
            theme = settings.theme,
            orderByPreparationTime = settings.orderByPreparationTime,
            prepareProductsByTime = settings.prepareProductsByTime,
            forceOrderByTime = settings.forceOrderByTime,
            orderSortAscending = settings.orderSortAscending,
            timerDisplayMode = settings.timerDisplayMode,
            showIdentification = settings.showIdentification,
            showExtenderType = settings.showExtenderType,
            showCustomerName = settings.showCustomerName,
            showExtraInfo = settings.showExtraInfo,
            showOrderNumber = settings.showOrderNumber,
            orderNumberDisplayMode = settings.orderNumberDisplayMode,
            showEmployee = settings.showEmployee,
            voidPriority = settings.voidPriority,
            simplifyGrouped = settings.simplifyGrouped,
            showShortDescription = settings.showShortDescription,
            shouldGroup = settings.shouldGroup,
            showTableInGrouped = settings.showTableInGrouped,
            swapTimeTable = settings.swapTimeTable,
            fontSizeMultiplier = settings.fontSizeMultiplier,
            showArticles = settings.showArticles,
            showDeliveryTime = settings.showDeliveryTime,
            showDeliveryDate = settings.showDeliveryDate,
            orderByDeliveryTime = settings.orderByDeliveryTime,
            identificationMode = settings.identificationMode,
            orderFontSizeMultiplier = settings.orderFontSizeMultiplier,
            standardViewStepBehavior = settings.standardViewStepBehavior,
            groupOrdersByTable = settings.groupOrdersByTable,
            tableAdditionHighlightColor = settings.tableAdditionHighlightColor,
            strikethroughOnComplete = settings.strikethroughOnComplete,
            showTopBarClock = settings.showTopBarClock
        )

        val operationConfig = KdsOperationConfigBackup(
            beep = settings.beep,
            checkAllChildren = settings.checkAllChildren,
            alsoRemoveOriginal = settings.alsoRemoveOriginal,
            handleComplementsAsIndependentItems = settings.handleComplementsAsIndependentItems,
            printItemsOnOneTicket = settings.printItemsOnOneTicket,
            language = settings.language,
            refreshTimeSeconds = settings.refreshTimeSeconds,
            colorArticlesByTime = settings.colorArticlesByTime,
            colorCardBackground = settings.colorCardBackground,
            colorArticlesGreen = settings.colorArticlesGreen,
            colorArticlesYellow = settings.colorArticlesYellow,
            colorArticlesRed = settings.colorArticlesRed,
            timeThresholdWarning = settings.timeThresholdWarning,
            timeThresholdCritical = settings.timeThresholdCritical,
            completeOrderAction = settings.completeOrderAction,
            transferActionMode = settings.transferActionMode,
            anulationActionMode = settings.anulationActionMode,
            clientModeType = settings.clientModeType,
            clientModeExpirationMinutes = settings.clientModeExpirationMinutes
        )

        // bindings is the action-to-key-code map of the current keyboard configuration, exported
        // as is.
        val keyboardConfig = KdsKeyboardConfigBackup(
            enabled = kbManager.isKeyboardEnabled(),
            mode = kbManager.getKeyboardMode().key,
            headerBodySplit = kbManager.isHeaderBodySplitEnabled(),
            bindings = kbManager.getKeyboardConfig().actionToKeyCode
        )

        // view is read from the default shared preferences while the other two values come from
        // the encrypted store; on import view is written to both.
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Absent keys read as 0 or false, so an export always carries a value for these three
        // fields even on a device that never set them.
        val secureUiConfig = KdsSecureUiConfigBackup(
            view = defaultPrefs.getInt("view", 0),
            showCompletedOrders = encryptedPrefs.getBoolean("show_completed_orders", false),
            stepHeaderLeft = encryptedPrefs.getBoolean("step_header_left", false)
        )

        // appVersion is a fixed string here and is not read from the installed package.
        return KdsConfigBackup(
            format = FILE_FORMAT,
            version = CURRENT_VERSION,
            exportedAtMs = nowMs,
            appVersion = "2027.01",
            interfaceConfig = interfaceConfig,
            operationConfig = operationConfig,
            keyboardConfig = keyboardConfig,
            secureUiConfig = secureUiConfig
        )
    }

    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own; Locale.US keeps the digits
     * ASCII, and the device's default time zone decides the hour shown.
     */
    fun buildFileName(nowMs: Long): String {
        val formatter = SimpleDateFormat(FILE_NAME_PATTERN, Locale.US)
        return FILE_NAME_PREFIX + formatter.format(Date(nowMs)) + FILE_EXTENSION
    }

    /**
     * Returns null after logging if collecting, naming or writing throws; two exports within the
     * same second get the same name, and writeText replaces the earlier file.
     */
    fun createBackupFile(context: Context, nowMs: Long = System.currentTimeMillis()): File? {
        return try {
            val backup = collect(context, nowMs)
            val file = File(context.cacheDir, buildFileName(nowMs))
            // cacheDir normally exists already; mkdirs returns false without failing when it does.
            file.parentFile?.mkdirs()
            file.writeText(gson.toJson(backup), Charsets.UTF_8)
            file
        } catch (t: Throwable) {
            AppLogger.logError(
                messageResId = R.string.unexpected_error_exporting_settings,
                throwable = t
            )
            null
        }
    }

    /**
     * Produces the same JSON that createBackupFile writes, without touching the file system.
     */
    fun toJson(backup: KdsConfigBackup): String = gson.toJson(backup)

    /**
     * Checks run in order: unreadable JSON or a null result, then a wrong format, then a wrong
     * version; only a backup that passes all three is Valid.
     */
    fun parse(text: String): ParseResult {
        // runCatching turns a Gson syntax or type error into null, so malformed text ends as
        // InvalidFile instead of throwing.
        val backup = runCatching {
            gson.fromJson(text, KdsConfigBackup::class.java)
        }.getOrNull()

        if (backup == null) return ParseResult.InvalidFile
        if (backup.format != FILE_FORMAT) return ParseResult.InvalidFile
        if (backup.version != CURRENT_VERSION) return ParseResult.UnsupportedVersion

        return ParseResult.Valid(backup)
    }

    /**
     * Holds the two counts for one apply run; the private setters leave applyIfPresent as the only
     * way to change them.
     */
    private class BackupApplyCounter {
        var appliedCount: Int = 0
            private set
        var skippedCount: Int = 0
            private set

        /**
         * The T : Any bound hands write a non-null value; if write throws, appliedCount is not
         * raised and the exception leaves apply.
         */
        fun <T : Any> applyIfPresent(value: T?, write: (T) -> Unit) {
            if (value != null) {
                write(value)
                appliedCount++
            } else {
                skippedCount++
            }
        }
    }

    fun importFromText(context: Context, text: String?): ImportOutcome {
        // Null or empty text stops here as InvalidFile before Gson is called.
        if (text.isNullOrEmpty()) return ImportOutcome.InvalidFile

        return when (val parsed = parse(text)) {
            is ParseResult.InvalidFile -> ImportOutcome.InvalidFile
            is ParseResult.UnsupportedVersion -> ImportOutcome.UnsupportedVersion
            is ParseResult.Valid -> applyParsedBackup(context, parsed.backup)
        }
    }

    /**
     * Any exception from apply becomes ApplyFailed, and writes made before the throw stay in place
     * because nothing is undone. For example, a valid file whose four sections are all null gives
     * a summary of 0 and 0 and so returns NothingApplied.
     */
    private fun applyParsedBackup(context: Context, backup: KdsConfigBackup): ImportOutcome {
        val summary = try {
            apply(context, backup)
        } catch (_: Throwable) {
            return ImportOutcome.ApplyFailed
        }
        return if (summary.appliedCount == 0) {
            ImportOutcome.NothingApplied
        } else {
            ImportOutcome.Applied(summary)
        }
    }

    /**
     * Sections are applied in a fixed order: secure UI, interface, operation, keyboard. Each field
     * present counts once, so a file with every field set gives 3 + 31 + 19 + 4 = 57 applied and 0
     * skipped. Unlike importFromText, this public entry lets exceptions propagate.
     */
    fun apply(context: Context, backup: KdsConfigBackup): Summary {
        val counter = BackupApplyCounter()

        applySecureUi(context, backup.secureUiConfig, counter)
        applyInterface(context, backup.interfaceConfig, counter)
        applyOperation(context, backup.operationConfig, counter)
        applyKeyboard(context, backup.keyboardConfig, counter)

        return Summary(appliedCount = counter.appliedCount, skippedCount = counter.skippedCount)
    }

    private fun applySecureUi(
        context: Context,
        section: KdsSecureUiConfigBackup?,
        counter: BackupApplyCounter
    ) {
        // A missing section returns without touching the counter, so its fields are counted
        // neither as applied nor as skipped.
        val backup = section ?: return
        val prefs = SecurePreferences.getEncryptedPreferences(context)
        val editor = prefs.edit()

        // view counts once but lands in two stores: the default preferences are committed at once
        // with their own apply, while the encrypted copy waits for the shared editor below.
        counter.applyIfPresent(backup.view) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("view", it).apply()
            editor.putInt("view", it)
        }
        counter.applyIfPresent(backup.showCompletedOrders) { editor.putBoolean("show_completed_orders", it) }
        counter.applyIfPresent(backup.stepHeaderLeft) { editor.putBoolean("step_header_left", it) }

        // One asynchronous apply commits every encrypted put together; without it the view copy
        // and the two flags would never reach the encrypted store.
        editor.apply()
    }

    private fun applyInterface(
        context: Context,
        section: KdsInterfaceConfigBackup?,
        counter: BackupApplyCounter
    ) {
        val backup = section ?: return
        // Each assignment below goes through a SettingsManager setter, so how and when a value is
        // stored is decided there, one field at a time.
        val settings = SettingsManager(context)

        counter.applyIfPresent(backup.theme) { settings.theme = it }
        counter.applyIfPresent(backup.orderByPreparationTime) { settings.orderByPreparationTime = it }
        counter.applyIfPresent(backup.prepareProductsByTime) { settings.prepareProductsByTime = it }
        counter.applyIfPresent(backup.forceOrderByTime) { settings.forceOrderByTime = it }
        counter.applyIfPresent(backup.orderSortAscending) { settings.orderSortAscending = it }
        counter.applyIfPresent(backup.timerDisplayMode) { settings.timerDisplayMode = it }
        counter.applyIfPresent(backup.showIdentification) { settings.showIdentification = it }
        counter.applyIfPresent(backup.showExtenderType) { settings.showExtenderType = it }
        counter.applyIfPresent(backup.showCustomerName) { settings.showCustomerName = it }
        counter.applyIfPresent(backup.showExtraInfo) { settings.showExtraInfo = it }
        counter.applyIfPresent(backup.showOrderNumber) { settings.showOrderNumber = it }
        counter.applyIfPresent(backup.orderNumberDisplayMode) { settings.orderNumberDisplayMode = it }
        counter.applyIfPresent(backup.showEmployee) { settings.showEmployee = it }
        counter.applyIfPresent(backup.voidPriority) { settings.voidPriority = it }
        counter.applyIfPresent(backup.simplifyGrouped) { settings.simplifyGrouped = it }
        counter.applyIfPresent(backup.showShortDescription) { settings.showShortDescription = it }
        counter.applyIfPresent(backup.shouldGroup) { settings.shouldGroup = it }
        counter.applyIfPresent(backup.showTableInGrouped) { settings.showTableInGrouped = it }
        counter.applyIfPresent(backup.swapTimeTable) { settings.swapTimeTable = it }
        counter.applyIfPresent(backup.fontSizeMultiplier) { settings.fontSizeMultiplier = it }
        counter.applyIfPresent(backup.showArticles) { settings.showArticles = it }
        counter.applyIfPresent(backup.showDeliveryTime) { settings.showDeliveryTime = it }
        counter.applyIfPresent(backup.showDeliveryDate) { settings.showDeliveryDate = it }
        counter.applyIfPresent(backup.orderByDeliveryTime) { settings.orderByDeliveryTime = it }
        counter.applyIfPresent(backup.identificationMode) { settings.identificationMode = it }
        counter.applyIfPresent(backup.orderFontSizeMultiplier) { settings.orderFontSizeMultiplier = it }
        counter.applyIfPresent(backup.standardViewStepBehavior) { settings.standardViewStepBehavior = it }
        counter.applyIfPresent(backup.groupOrdersByTable) { settings.groupOrdersByTable = it }
        counter.applyIfPresent(
            backup.tableAdditionHighlightColor
        ) { settings.tableAdditionHighlightColor = it }
        counter.applyIfPresent(
            backup.strikethroughOnComplete
        ) { settings.strikethroughOnComplete = it }
        counter.applyIfPresent(backup.showTopBarClock) { settings.showTopBarClock = it }
    }

    private fun applyOperation(
        context: Context,
        section: KdsOperationConfigBackup?,
        counter: BackupApplyCounter
    ) {
        val backup = section ?: return
        // Built separately from the one in applyInterface, so these writes do not depend on any
        // state left by that section.
        val settings = SettingsManager(context)

        counter.applyIfPresent(backup.beep) { settings.beep = it }
        counter.applyIfPresent(backup.checkAllChildren) { settings.checkAllChildren = it }
        counter.applyIfPresent(backup.alsoRemoveOriginal) { settings.alsoRemoveOriginal = it }
        counter.applyIfPresent(
            backup.handleComplementsAsIndependentItems
        ) { settings.handleComplementsAsIndependentItems = it }
        counter.applyIfPresent(backup.printItemsOnOneTicket) { settings.printItemsOnOneTicket = it }
        counter.applyIfPresent(backup.language) { settings.language = it }
        counter.applyIfPresent(backup.refreshTimeSeconds) { settings.refreshTimeSeconds = it }
        counter.applyIfPresent(backup.colorArticlesByTime) { settings.colorArticlesByTime = it }
        counter.applyIfPresent(backup.colorCardBackground) { settings.colorCardBackground = it }
        counter.applyIfPresent(backup.colorArticlesGreen) { settings.colorArticlesGreen = it }
        counter.applyIfPresent(backup.colorArticlesYellow) { settings.colorArticlesYellow = it }
        counter.applyIfPresent(backup.colorArticlesRed) { settings.colorArticlesRed = it }
        counter.applyIfPresent(backup.timeThresholdWarning) { settings.timeThresholdWarning = it }
        counter.applyIfPresent(backup.timeThresholdCritical) { settings.timeThresholdCritical = it }
        counter.applyIfPresent(backup.completeOrderAction) { settings.completeOrderAction = it }
        counter.applyIfPresent(backup.transferActionMode) { settings.transferActionMode = it }
        counter.applyIfPresent(backup.anulationActionMode) { settings.anulationActionMode = it }
        counter.applyIfPresent(backup.clientModeType) { settings.clientModeType = it }
        counter.applyIfPresent(
            backup.clientModeExpirationMinutes
        ) { settings.clientModeExpirationMinutes = it }
    }

    private fun applyKeyboard(
        context: Context,
        section: KdsKeyboardConfigBackup?,
        counter: BackupApplyCounter
    ) {
        val backup = section ?: return
        // Keyboard state is written through the manager's setters rather than directly to
        // preferences.
        val kbManager = KeyboardConfigManager(context)

        counter.applyIfPresent(backup.enabled) { kbManager.setKeyboardEnabled(it) }
        // The stored key is converted back to a KeyboardMode through fromKey before it is saved.
        counter.applyIfPresent(backup.mode) { kbManager.setKeyboardMode(KeyboardMode.fromKey(it)) }
        counter.applyIfPresent(backup.headerBodySplit) { kbManager.setHeaderBodySplitEnabled(it) }
        // Runs after the mode step, and builds the configuration with the mode read back from the
        // manager at that point, so this step must stay after it for the bindings to be paired
        // with an imported mode rather than the earlier one.
        counter.applyIfPresent(backup.bindings) {
            kbManager.saveKeyboardConfig(KeyboardConfig.fromMap(it, kbManager.getKeyboardMode()))
        }
    }
}
