package pt.xd.kitchendisplay.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.HiltAndroidApp
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pt.xd.kitchendisplay.GetLocalDataAsyncTask
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.repository.CanonicalCookPersistenceGuard
import pt.xd.kitchendisplay.domain.order.ActiveOrderLoadFilter
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.kitchendisplay.domain.order.PrinterWhitelistResolver
import pt.xd.kitchendisplay.domain.sync.KdsMessageIdentityTracker
import pt.xd.kitchendisplay.entities.CanonicalInitialStageResolution
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStylePreferencesManager
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileItemFamily
import pt.xd.xdmapi.entities.MobileKitchenItem
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerSettings
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.entities.ProductionArea
import pt.xd.xdmapi.entities.ProductionAreaStage
import pt.xd.xdmapi.entities.ProductionPrinter
import pt.xd.xdmapi.entities.ProductionStage
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars

@HiltAndroidApp(pt.xd.xdmapi.utils.Application::class)
open class Application: pt.xd.kitchendisplay.utils.Hilt_Application() {
    companion object {
        fun get(cxt: Context): Application {
            // Throws ClassCastException if the application context is not this class.
            return cxt.applicationContext as Application
        }

        /**
         * Maximum number of archived orders persisted in the memory2 snapshot.
         */
        const val ARCHIVED_ORDERS_LIMIT = 20

        const val PRINTERS_LIMIT = 20

        /**
         * Deprecated: Use SettingsManager.getClientModeExpirationMs() instead.
         */
        @Deprecated(
            message = "Use SettingsManager.getClientModeExpirationMs() for configurable expiration time",
            replaceWith = ReplaceWith("SettingsManager(context).getClientModeExpirationMs()")
        )
        const val CLIENT_MODE_EXPIRATION_MS = 600000L // 10 minutes

        fun getSupportedEntities(): ArrayList<Class<*>> {
            val supportedClasses = ArrayList<Class<*>>()
            return supportedClasses
        }

        /**
         * 26 × 60 × 60 × 1000 = 93,600,000 ms. Blocked sequences older than this are logged and
         * dropped.
         */
        private const val RESYNC_BLOCK_LIFETIME_MS = 26 * 60 * 60 * 1000L
        /** Reconciliation broadcasts armed whenever the resync cursor is reset. */
        const val RECONCILIATION_BROADCAST_CYCLES = 2
        private const val STAGE_BACKUP_FLUSH_DELAY_MS = 500L

        /**
         * Minimum elapsed time before a persisted quarantine may be cleared. The quarantine stays
         * in effect until this window expires **and** the reconciliation broadcasts are complete.
         */
        const val BUSINESS_QUARANTINE_MIN_MS = 30_000L
    }

    private val isDownloadingFromServer = AtomicBoolean(false)
    /**
     * Holds callbacks from callers that arrived while a download was already running.
     */
    private val pendingDownloadCompletions = CopyOnWriteArrayList<() -> Unit>()
    private val offlineDataLoadedListeners = CopyOnWriteArrayList<() -> Unit>()

    fun addOfflineDataLoadedListener(listener: () -> Unit) {
        offlineDataLoadedListeners.add(listener)
    }

    fun removeOfflineDataLoadedListener(listener: () -> Unit) {
        offlineDataLoadedListeners.remove(listener)
    }

    /**
     * Notifies offline-data listeners after settings changes made outside [downloadFromServer].
     */
    fun notifyOfflineDataConfigurationChanged() {
        notifyOfflineDataLoaded()
    }

    private fun notifyOfflineDataLoaded() {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
        // while being notified. A listener that throws does not stop the rest.
        offlineDataLoadedListeners.forEach { listener ->
            try {
                listener()
            } catch (e: Exception) {
                AppLogger.logError(R.string.error, "offlineDataLoadedListener", throwable = e)
            }
        }
    }
    private var receivedOrders: ArrayList<MobileKitchenOrder>? = null
    private val ordersLock = Any()
    /**
     * Created once. Each call looks up the current list.
     */
    private val receivedOrdersLegacyView by lazy { LockedOrderList { getReceivedOrdersLocked() } }
    private val archivedOrdersLegacyView by lazy { LockedOrderList { getArchivedOrdersLocked() } }
    /** Processed event group ids, keyed by event group id. */
    val processedEventGroupIds: MutableMap<String, String> = ConcurrentHashMap()
    private val resyncCursorLock = Any()
    private val resyncBlockedSequencesGson = Gson()
    internal data class BlockedSequence(val sequenceId: Int, val rejectedAtMs: Long)
    /**
     * The highest sequence that succeeded without moving the cursor. It is kept in memory only and
     * reset to 0 by reconciliation and by process restart.
     */
    @Volatile
    private var processedButSuppressedHighWater = 0
    /**
     * Not persisted. After a restart it is null, and the wall-clock start in preferences is used
     * instead.
     */
    private var businessQuarantineMonoStartNanos: Long? = null

    /**
     * Monotonic and wall sources are instance-bound so quarantine elapsed checks use the same
     * clock as [BUSINESS_QUARANTINE_MIN_MS] comparisons.
     */
    internal var monotonicNowNanos: () -> Long = { System.nanoTime() }
    internal var wallClockNowMs: () -> Long = { System.currentTimeMillis() }
    private var archivedOrders: ArrayList<MobileKitchenOrder>? = null
    @Volatile
    private var storagePending = false // Track pending storage write operations

    private val storageExecutor = Executors.newSingleThreadExecutor()
    private val storageGson = Gson()

    data class SyncContextState(
        val generation: Long,
        val businessContextChanged: Boolean
    )

    @Volatile
    private var syncGenerationLoaded = false

    /**
     * Holds generation 0 until loadSyncGenerationIfNeeded runs. syncContextFlow loads before
     * returning it.
     */
    private val syncContextState = MutableStateFlow(SyncContextState(0L, false))
    val syncContextFlow: StateFlow<SyncContextState>
        get() {
            loadSyncGenerationIfNeeded()
            return syncContextState
        }

    fun currentSyncGeneration(): Long = syncContextFlow.value.generation
    @Volatile
    private var stageBackupCache: MutableMap<String, String>? = null
    @Volatile
    private var stageBackupDirty = false
    /**
     * The handler is bound to the main looper, so delayed flushes run on the main thread.
     */
    private val stageBackupHandler by lazy { Handler(Looper.getMainLooper()) }
    private val stageBackupFlushRunnable = Runnable { flushStageBackupToDiskInternal() }
    private val stageBackupLock = Any()

    override fun onCreate() {
        super.onCreate()

        // Initialize StrikethroughManager for offline strikethrough persistence
        StrikethroughManager.init(this)
        ModifierStylePreferencesManager.init(this)

        // Open the database early so its tables exist.
        try {
            // Touching readableDatabase makes the helper create or upgrade the schema now. A
            // failure is logged and startup continues.
            val helper = OfflineDataProvider(this)
            helper.readableDatabase
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_converting_database_column, "Database initialization", throwable = e)
        }

        // Migrate existing sensitive data to encrypted storage
        try {
            // Runs even if the database step failed. A migration failure is logged and startup
            // continues.
            pt.xd.kitchendisplay.utils.SecurePreferences.migrateSensitiveData(this)
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_processing_file, "SecurePreferences migration", throwable = e)
        }
    }

    private fun getSecurePrefs(): SharedPreferences {
        return pt.xd.kitchendisplay.utils.SecurePreferences.getEncryptedPreferences(this)
    }

    fun getCurrentAreaId(): Int {
        // -1 when no area was chosen. hasProductionAreaSelected treats any value <= 0 as none.
        return getSecurePrefs().getInt("current_production_area_id", -1)
    }

    fun hasProductionAreaSelected(): Boolean = getCurrentAreaId() > 0

    /**
     * First stage of the selected production area, read from the local offline database.
     */
    fun getSelectedAreaFirstStage(): Pair<Int, Int>? {
        val areaId = getCurrentAreaId()
        if (areaId <= 0) return null

        val stages = OfflineDataProvider(this).getProductionAreaStages(areaId)
        // Null when the area has no stages. The pair is (areaId, stageId).
        val firstStage = stages.firstOrNull() ?: return null
        return areaId to firstStage.id
    }

    /**
     * Check if encryption is enabled for this installation.
     */
    fun isEncryptionEnabled(): Boolean {
        return pt.xd.kitchendisplay.utils.SecurePreferences.isEncryptionEnabled()
    }

    override val name: String get() {
        return "Kitchen Display"
    }

    override val databaseName: String get() {
        return "application.db"
    }

    /**
     * Marks orders cache as stale so it will be reloaded from storage on next getReceivedOrders call.
     */
    fun invalidateReceivedOrdersCache() {
        synchronized(ordersLock) {
            // Only received orders are dropped. The archived cache stays.
            receivedOrders = null
        }
    }

    fun getMaxEventSequenceId(): Int {
        synchronized(resyncCursorLock) {
            return pt.xd.kitchendisplay.utils.SecurePreferences
                .getEncryptedPreferences(this)
                .getInt("sync_resync_cursor_max_event_sequence_id", 0)
        }
    }

    /** Hard-stop: while > 0, suppress ordinary-resync cursor mutations. */
    private fun reconciliationRemainingLocked(): Int =
        pt.xd.kitchendisplay.utils.SecurePreferences
            .getEncryptedPreferences(this)
            .getInt("sync_reconciliation_remaining_broadcasts", 0)

    private fun loadBlockedSequencesLocked(): MutableList<BlockedSequence> {
        val json = pt.xd.kitchendisplay.utils.SecurePreferences.getEncryptedPreferences(this)
            .getString("sync_resync_blocked_failed_sequences", null)
        // A missing or empty payload means no blocked sequences.
        if (json.isNullOrEmpty()) return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<BlockedSequence>>() {}.type
            // A JSON null gives an empty list.
            resyncBlockedSequencesGson.fromJson<MutableList<BlockedSequence>>(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            // An unreadable payload is dropped so it cannot block the cursor forever.
            AppLogger.logError(
                R.string.error,
                "Dropping unreadable resync blocked-sequences payload: ${e.message}",
                throwable = e
            )
            mutableListOf()
        }
    }

    private fun pruneExpiredBlockedSequencesLocked(
        blocked: MutableList<BlockedSequence>,
        nowMs: Long
    ): Boolean {
        if (blocked.isEmpty()) return false
        // Strictly older than the lifetime is dropped; an entry exactly at the limit is kept.
        val expired = blocked.filter { nowMs - it.rejectedAtMs > RESYNC_BLOCK_LIFETIME_MS }
        if (expired.isEmpty()) return false
        expired.forEach { block ->
            AppLogger.logError(
                R.string.error,
                "Event sequence ${block.sequenceId} failed processing and is no longer recoverable: " +
                    "it left the XD Rest pending window. Manual recovery needed - re-issue the order " +
                    "at the POS, then run 'Limpar Pedidos' on this display."
            )
        }
        blocked.removeAll(expired)
        return true
    }

    private fun persistResyncStateLocked(
        cursor: Int,
        blocked: List<BlockedSequence>
    ) {
        pt.xd.kitchendisplay.utils.SecurePreferences.getEncryptedPreferences(this)
            .edit()
            .putInt("sync_resync_cursor_max_event_sequence_id", cursor)
            .putString("sync_resync_blocked_failed_sequences", resyncBlockedSequencesGson.toJson(blocked))
            .apply()
    }

    /** Advances the ordinary-resync cursor after a successful sequence. */
    fun advanceResyncCursor(
        eventSequenceId: Int,
        nowMs: Long = System.currentTimeMillis()
    ) {
        if (eventSequenceId <= 0) return
        synchronized(resyncCursorLock) {
            // While reconciliation broadcasts remain, the cursor is frozen. The success is only
            // remembered in the in-memory high-water, so a later duplicate can still move the
            // cursor.
            if (reconciliationRemainingLocked() > 0) {
                recordSuppressedSuccessLocked(eventSequenceId)
                return
            }
            // getMaxEventSequenceId takes resyncCursorLock again. JVM monitors are reentrant, so
            // this nesting does not deadlock.
            val previousCursor = getMaxEventSequenceId()
            val blocked = loadBlockedSequencesLocked()
            // Expired blocks are dropped before the hole check, so a sequence stuck longer than 26
            // hours no longer holds back later successes.
            val pruned = pruneExpiredBlockedSequencesLocked(blocked, nowMs)
            // A success on a blocked sequence removes its block, so a retried sequence closes its
            // own hole here.
            val removedBlockedEntry = blocked.removeAll { it.sequenceId == eventSequenceId }
            // A success above the lowest still-blocked sequence must not move the cursor past that
            // hole. Example: with cursor 10, rejecting 7 gives cursor 6 and blocked [7]. A success
            // for 8 then keeps the cursor at 6 and raises the suppressed high-water to 8. A later
            // success for 7 lifts its block, and the cursor becomes max(6, 7) = 7.
            val suppressedBehindBlockedHole =
                blocked.isNotEmpty() && eventSequenceId > blocked.minOf { it.sequenceId }
            if (suppressedBehindBlockedHole) {
                recordSuppressedSuccessLocked(eventSequenceId)
            }
            val cursor = if (suppressedBehindBlockedHole) {
                previousCursor
            } else {
                max(previousCursor, eventSequenceId)
            }
            // Nothing is written unless the blocked list or the cursor actually changed.
            if (removedBlockedEntry || pruned || cursor != previousCursor) {
                persistResyncStateLocked(cursor, blocked)
            }
        }
    }

    /**
     * Records a permanent processing failure without advancing the ordinary-resync cursor.
     *
     * The exclusive cursor is therefore pulled below this sequence, so the next ordinary resync
     * asks again for every sequence at or after it.
     */
    fun rejectResyncCursorSequence(
        eventSequenceId: Int,
        nowMs: Long = System.currentTimeMillis()
    ) {
        if (eventSequenceId <= 0) return
        synchronized(resyncCursorLock) {
            // During reconciliation a rejection is dropped entirely: nothing is blocked and the
            // cursor stays as the reset left it.
            if (reconciliationRemainingLocked() > 0) return
            val previousCursor = getMaxEventSequenceId()
            val blocked = loadBlockedSequencesLocked()
            pruneExpiredBlockedSequencesLocked(blocked, nowMs)
            // A repeated rejection replaces the old entry, so its timestamp and 26-hour lifetime
            // restart from nowMs.
            blocked.removeAll { it.sequenceId == eventSequenceId }
            blocked.add(BlockedSequence(eventSequenceId, nowMs))
            if (blocked.size > 1) blocked.sortBy { it.sequenceId }
            // The stored cursor is one below the rejected sequence, so the failure itself is
            // requested again. Example: cursor 10 and rejecting 7 stores 6. Rejecting 12 with
            // cursor 10 keeps 10.
            persistResyncStateLocked(
                cursor = min(previousCursor, eventSequenceId - 1),
                blocked = blocked
            )
        }
    }

    /** True when this exact sequence is currently preserved for an ordinary-resync retry. */
    fun isResyncSequencePendingRetry(eventSequenceId: Int): Boolean {
        if (eventSequenceId <= 0) return false
        synchronized(resyncCursorLock) {
            return loadBlockedSequencesLocked().any { it.sequenceId == eventSequenceId }
        }
    }

    private fun recordSuppressedSuccessLocked(eventSequenceId: Int) {
        if (eventSequenceId > processedButSuppressedHighWater) {
            processedButSuppressedHighWater = eventSequenceId
        }
    }

    /**
     * Duplicates are cursor-safe only for the exact committed sequence. If that sequence
     * is preserved as blocked, or if the sequence is beyond the suppressed high-water,
     * the duplicate is ignored so it cannot advance the cursor across the hole.
     */
    fun noteDuplicateSequence(
        eventSequenceId: Int,
        nowMs: Long = System.currentTimeMillis()
    ) {
        if (eventSequenceId <= 0) return
        synchronized(resyncCursorLock) {
            if (reconciliationRemainingLocked() > 0) return
            val blocked = loadBlockedSequencesLocked()
            // A duplicate of a blocked sequence is not proof that it was processed, so it never
            // closes the hole.
            if (blocked.any { it.sequenceId == eventSequenceId }) return
            // The high-water only covers successes recorded while the cursor was frozen or behind
            // a hole. It lives in memory only, so after a process restart it is 0 and duplicates
            // cannot move the cursor until a new suppressed success is recorded.
            if (eventSequenceId > processedButSuppressedHighWater) return
            // This re-enters resyncCursorLock, which is reentrant, and still applies its own hole
            // check. Continuing the example: with cursor 7, no blocks and high-water 8, a
            // duplicate of 8 moves the cursor to 8.
            advanceResyncCursor(eventSequenceId, nowMs)
        }
    }

    /**
     * Clears the cursor and the blocked sequences, arms the reconciliation broadcasts and resets
     * the suppressed high-water.
     */
    fun resetResyncCursorForReconciliation() {
        synchronized(resyncCursorLock) {
            // The cursor and blocked list are cleared in one edit. The broadcast counter follows
            // in a second, separate edit.
            persistResyncStateLocked(0, emptyList())
            pt.xd.kitchendisplay.utils.SecurePreferences.getEncryptedPreferences(this)
                .edit()
                .putInt(
                    "sync_reconciliation_remaining_broadcasts",
                    RECONCILIATION_BROADCAST_CYCLES
                )
                .apply()
            // Reset together with the cursor, so a duplicate from the previous context cannot move
            // the new cursor.
            processedButSuppressedHighWater = 0
        }
    }

    /** Sequence to cover in the next outbound refresh request. */
    fun resyncCursorForBroadcast(): Int = synchronized(resyncCursorLock) {
        // Reading under the lock keeps the value consistent with an advance or reject in progress.
        getMaxEventSequenceId()
    }

    /** Decrements the remaining reconciliation broadcasts, if any. */
    fun onResyncBroadcastDelivered() {
        synchronized(resyncCursorLock) {
            val remaining = reconciliationRemainingLocked()
            // The counter never goes below zero. Deliveries reported after it reached 0 are
            // ignored.
            if (remaining <= 0) return
            pt.xd.kitchendisplay.utils.SecurePreferences.getEncryptedPreferences(this)
                .edit()
                .putInt("sync_reconciliation_remaining_broadcasts", remaining - 1)
                .apply()
        }
    }

    /** True while the business-context quarantine is in effect. */
    fun isBusinessContextQuarantineActive(): Boolean {
        synchronized(resyncCursorLock) {
            val prefs = pt.xd.kitchendisplay.utils.SecurePreferences
                .getEncryptedPreferences(this)
            // Without the persisted flag there is no quarantine, whatever the counters hold.
            if (!prefs.getBoolean("sync_business_context_quarantine", false)) return false
            // The quarantine holds while broadcasts remain, even if the 30-second floor has
            // already passed.
            if (reconciliationRemainingLocked() > 0) return true
            // Clear only once BOTH the minimum window and the broadcast reconciliation are satisfied.
            if (!businessQuarantineFloorElapsedLocked()) return true
            // The query itself clears the persisted flag once both conditions hold, so this call
            // can have a side effect.
            prefs.edit().putBoolean("sync_business_context_quarantine", false).apply()
            businessQuarantineMonoStartNanos = null
            return false
        }
    }

    /** True once the minimum quarantine window has elapsed (falls back to the persisted wall-clock start). */
    private fun businessQuarantineFloorElapsedLocked(): Boolean {
        // The monotonic start lasts only for this process and ignores wall-clock changes. Example:
        // a difference of 30_000_000_000 ns divides to 30_000 ms, which meets the floor.
        val mono = businessQuarantineMonoStartNanos
        if (mono != null) {
            return (monotonicNowNanos() - mono) / 1_000_000 >= BUSINESS_QUARANTINE_MIN_MS
        }
        // After a restart the in-memory start is null, so the persisted wall-clock start is used.
        // A missing value reads as 0, and the floor then counts as elapsed.
        val startedAtMs = pt.xd.kitchendisplay.utils.SecurePreferences
            .getEncryptedPreferences(this)
            .getLong("sync_business_quarantine_started_at", 0L)
        return wallClockNowMs() - startedAtMs >= BUSINESS_QUARANTINE_MIN_MS
    }

    /** Loads the persisted sync generation once. */
    private fun loadSyncGenerationIfNeeded() {
        // Double-checked load. The volatile flag lets later reads skip the lock, and the second
        // check inside the lock stops two threads from loading twice.
        if (syncGenerationLoaded) return
        synchronized(resyncCursorLock) {
            if (syncGenerationLoaded) return
            val persisted = pt.xd.kitchendisplay.utils.SecurePreferences
                .getEncryptedPreferences(this)
                .getLong("sync_context_generation", 0L)
            // A plain load always reports businessContextChanged as false. Only a scope change in
            // this process reports true.
            syncContextState.value = SyncContextState(persisted, false)
            syncGenerationLoaded = true
        }
    }

    /** Stable scope fingerprint (token|license) so forget/re-claim can detect server switches. */
    private fun computeSyncScopeFingerprint(): String {
        // Only token and license feed the fingerprint. Changing port or IP alone leaves it equal,
        // and the check below returns early.
        val raw = "${token}|${license}"
        val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives 64
        // characters.
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }

    /** Invalidates the resync state when the server scope fingerprint changes. */
    fun invalidateResyncCursorIfServerScopeChanged() {
        synchronized(resyncCursorLock) {
            val prefs = pt.xd.kitchendisplay.utils.SecurePreferences
                .getEncryptedPreferences(this)
            val scope = computeSyncScopeFingerprint()
            val storedScope = prefs.getString("sync_resync_server_scope_fingerprint", null)
            // An unchanged scope leaves generation, quarantine and cursor untouched. This is what
            // lets re-claiming the same server keep the cursor.
            if (storedScope == scope) return
            // A scope switch bumps the durable generation; the quarantine is set only when the
            // license changed (see [isBusinessContextQuarantineActive]).
            val nextGeneration = prefs.getLong("sync_context_generation", 0L) + 1L
            val storedLicense = prefs.getString("sync_scope_license_of_fingerprint", null)
            // On first use no license has been stored yet, so only the generation is bumped and no
            // quarantine is set.
            val licenseChanged = storedLicense != null && storedLicense != license
            // One edit writes the scope, quarantine and new generation together.
            prefs.edit()
                .putString("sync_resync_server_scope_fingerprint", scope)
                .putString("sync_scope_license_of_fingerprint", license)
                .putLong("sync_context_generation", nextGeneration)
                .putBoolean("sync_business_context_quarantine", licenseChanged)
                .putLong("sync_business_quarantine_started_at", wallClockNowMs())
                .putInt(
                    "sync_reconciliation_remaining_broadcasts",
                    RECONCILIATION_BROADCAST_CYCLES
                )
                .apply()
            if (licenseChanged) {
                // Anchor the elapsed floor on the clock we actually compare against.
                businessQuarantineMonoStartNanos = monotonicNowNanos()
            }
            // syncGenerationLoaded is set here so a later lazy load cannot overwrite the bumped
            // generation with an older value.
            syncContextState.value = SyncContextState(nextGeneration, licenseChanged)
            syncGenerationLoaded = true
        }
        // Called after the lock is released. It takes resyncCursorLock itself, clears the cursor,
        // blocks and high-water, and arms the broadcasts again.
        resetResyncCursorForReconciliation()
    }

    /**
     * Clears only the order stage backup.
     */
    fun clearOrderStageBackup() {
        persistOrderStageBackupMap(mutableMapOf())
    }
    /**
     * Returns which printers are currently active for this process.
     * Delegates to [PrinterWhitelistResolver].
     */
    fun getAllowedPrinters(): ArrayList<Boolean> =
        ArrayList(PrinterWhitelistResolver.resolve(this))

    /** Received orders with the current printer filter applied. */
    fun getUniqueReceivedOrders(): List<MobileKitchenOrder> =
        OrderPrinterFilter.filterOrdersForDisplay(getReceivedOrdersSnapshot(), getAllowedPrinters())

    suspend fun savePrinters(areaId: Int = getCurrentAreaId(), list: ArrayList<Boolean>) {
        getSecurePrefs().edit().putString("printers", Gson().toJson(list)).apply()
    }

    /** Null while no zone selection is saved (Gson reads the empty "zones" string as null). */
    fun getAllowedZones(): ArrayList<Pair<Int, Boolean>>? {
        return Gson().fromJson(getSecurePrefs().getString("zones", ""), object : TypeToken<ArrayList<Pair<Int, Boolean>>>() {}.type)
    }

    fun getReceivedOrders(): ArrayList<MobileKitchenOrder> {
        // The locked call forces the first load. The returned view then forwards each call to
        // whatever list is current, including one reloaded after invalidation.
        synchronized(ordersLock) {
            // Keep compatibility for callers that expect a live ArrayList.
            getReceivedOrdersLocked()
        }
        return receivedOrdersLegacyView
    }

    internal fun getReceivedOrdersLocked(): ArrayList<MobileKitchenOrder> {
        if (prefs == null) {
            prefs = getSecurePrefs()
        }

        val _prefs = prefs!!

        // The list is filled at most once per invalidation. Null means reload from "memory".
        if (receivedOrders == null) {
            receivedOrders = ArrayList()

            val storedReceivedOrders = _prefs.getString("memory", "")
            if (!storedReceivedOrders.isNullOrEmpty()) {
                // Skip orders with status 1, orders without content and orders whose content
                // is already fully archived.
                val archivedQuantities = getArchivedContentQuantitiesLocked()
                // Archived quantities are read first, which also loads the archived list for the
                // fully-archived filter. A parse failure leaves an empty but non-null list, so the
                // blob is not read again until the cache is invalidated.
                val fromMemory: List<MobileKitchenOrder> = try {
                    val type = object : TypeToken<ArrayList<MobileKitchenOrder>>() {}.type
                    Gson().fromJson<ArrayList<MobileKitchenOrder?>>(storedReceivedOrders, type)
                        .orEmpty()
                        .filterNotNull()
                        .filter { order ->
                            order.status != 1 &&
                                order.content?.isNotEmpty() == true &&
                                !ActiveOrderLoadFilter.isOrderFullyArchived(order, archivedQuantities)
                        }
                } catch (e: Exception) {
                    AppLogger.logError(
                        pt.xd.kitchendisplay.R.string.log_failed_parse_received_orders,
                        e.message ?: e.javaClass.simpleName,
                        throwable = e
                    )
                    emptyList()
                }
                receivedOrders!!.addAll(fromMemory)
            }
        }

        return receivedOrders!!
    }

    /**
     * Copy of the received orders taken under [ordersLock].
     */
    fun getReceivedOrdersSnapshot(): List<MobileKitchenOrder> {
        synchronized(ordersLock) {
            return ArrayList(getReceivedOrdersLocked())
        }
    }

    /**
     * [block] receives the live active-orders [ArrayList] under [ordersLock]. Callers mutate it
     * and then call [updateStorage]. Do NOT leak the list outside [block].
     */
    fun <T> withReceivedOrdersLocked(block: (ArrayList<MobileKitchenOrder>) -> T): T {
        synchronized(ordersLock) {
            return block(getReceivedOrdersLocked())
        }
    }

    /** Archived-orders counterpart of [withReceivedOrdersLocked] (live list under [ordersLock]). */
    fun <T> withArchivedOrdersLocked(block: (ArrayList<MobileKitchenOrder>) -> T): T {
        synchronized(ordersLock) {
            return block(getArchivedOrdersLocked())
        }
    }

    /** Multi-collection counterpart (touches received AND archived). */
    fun <T> withOrdersLocked(
        block: (ArrayList<MobileKitchenOrder>, ArrayList<MobileKitchenOrder>) -> T
    ): T {
        synchronized(ordersLock) {
            return block(getReceivedOrdersLocked(), getArchivedOrdersLocked())
        }
    }

    /**
     * Example: archived content with guid A at quantities 2 and -1, plus guid B with a null
     * quantity, gives {A: 2.0, B: 0.0}. Content without a guid is skipped.
     */
    private fun getArchivedContentQuantitiesLocked(): Map<String, Double> {
        val quantities = mutableMapOf<String, Double>()
        getArchivedOrdersLocked()
            .asSequence()
            .flatMap { order -> order.content.orEmpty().asSequence() }
            .mapNotNull { content ->
                // Negative quantities count as zero.
                val guid = content.guid?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                guid to (content.quantity ?: 0.0).coerceAtLeast(0.0)
            }
            .forEach { (guid, quantity) ->
                quantities[guid] = (quantities[guid] ?: 0.0) + quantity
            }
        return quantities
    }

    fun getArchivedOrders(): ArrayList<MobileKitchenOrder> {
        synchronized(ordersLock) {
            // Preserved for compatibility callers that still require ArrayList.
            getArchivedOrdersLocked()
        }
        return archivedOrdersLegacyView
    }

    internal fun getArchivedOrdersLocked(): ArrayList<MobileKitchenOrder> {
        if (prefs == null) {
            prefs = getSecurePrefs()
        }

        val _prefs = prefs!!

        if (archivedOrders == null) {
            archivedOrders = ArrayList()

            val storedArchivedOrders = _prefs.getString("memory2", "")
            if (!storedArchivedOrders.isNullOrEmpty()) {
                // A parse failure gives an empty archive and is not logged.
                val parsedOrders = try {
                    val type = object : TypeToken<ArrayList<MobileKitchenOrder>>() {}.type
                    Gson().fromJson<ArrayList<MobileKitchenOrder>>(storedArchivedOrders, type) ?: ArrayList()
                } catch (e: Exception) {
                    ArrayList()
                }

                archivedOrders!!.addAll(parsedOrders)
            }
        }

        return archivedOrders!!
    }

    /** Snapshot of archived orders under the canonical orders lock. */
    fun getArchivedOrdersSnapshot(): List<MobileKitchenOrder> = synchronized(ordersLock) {
        ArrayList(getArchivedOrdersLocked())
    }

    fun getArchivedContentQuantitiesSnapshot(): Map<String, Double> = synchronized(ordersLock) {
        getArchivedContentQuantitiesLocked()
    }

    /** Null until Hilt injection (or a test install) provides the canonical instance. */
    @Volatile
    private var cookPersistenceGuard: CanonicalCookPersistenceGuard? = null

    /**
     * Canonical cook persistence guard, provided by Hilt through method injection.
     * Tests can set it with [installCookPersistenceGuard].
     */
    @Inject
    fun injectCookPersistenceGuard(guard: CanonicalCookPersistenceGuard) {
        cookPersistenceGuard = guard
    }

    /**
     * Installs [guard] as the canonical holder, bypassing Hilt injection. Pass `null` to clear it.
     */
    fun installCookPersistenceGuard(guard: CanonicalCookPersistenceGuard?) {
        cookPersistenceGuard = guard
    }

    /** Returns the current guard, or null if none was provided yet. */
    fun peekCookPersistenceGuard(): CanonicalCookPersistenceGuard? = cookPersistenceGuard

    fun updateStorage() {
        // The flag only collapses writes that are queued but not yet started. The queued task
        // reads the lists when it runs, so later mutations are still written.
        if (storagePending) return // Debounce: skip if write already queued
        storagePending = true

        // A single-thread executor runs the writes one at a time, in submission order.
        storageExecutor.execute {
            try {
                // Clear the flag before reading the lists so a mutation made during the write
                // queues another one.
                storagePending = false

                // A failure is only logged. The next updateStorage call queues a fresh write.
                writeOrdersSnapshotToPreferences()
            } catch (e: Exception) {
                // Log error but don't crash on storage failure
                AppLogger.logError(R.string.error, "Error in updateStorage: ${e.message}", throwable = e)
            }
        }
    }

    fun writeOrdersSnapshotToPreferences() {
        if (prefs == null) {
            prefs = getSecurePrefs()
        }

        val _prefs = prefs ?: return

        // Copy the live lists inside the orders lock, then merge and serialize outside it.
        val receivedSnapshot: ArrayList<MobileKitchenOrder>
        val archivedSnapshot: ArrayList<MobileKitchenOrder>
        val waterMarkPair: Pair<List<MobileKitchenOrder>, List<MobileKitchenOrder>>
        synchronized(ordersLock) {
            receivedSnapshot = ArrayList(getReceivedOrdersLocked())
            archivedSnapshot = ArrayList(getArchivedOrdersLocked())
        }
        // The merge runs outside ordersLock, on the copies. With no guard installed, the snapshots
        // are written unchanged.
        waterMarkPair = cookPersistenceGuard?.mergeLegacySnapshots(receivedSnapshot, archivedSnapshot)
            ?: Pair(receivedSnapshot, archivedSnapshot)
        val (receivedWithWaterMark, archivedWithWaterMark) = waterMarkPair

        // Only the first 20 archived orders, in list order, reach memory2. The in-memory archived
        // list is not trimmed.
        val receivedJson = storageGson.toJson(receivedWithWaterMark)
        // Keep at most [ARCHIVED_ORDERS_LIMIT] archived orders in memory2.
        val archivedJson = storageGson.toJson(archivedWithWaterMark.take(ARCHIVED_ORDERS_LIMIT))

        // Both blobs are written in one edit, so received and archived orders are stored together.
        _prefs.edit().putString("memory", receivedJson).putString("memory2", archivedJson).apply()
    }

    fun setPort(port: Int) {
        // Port is not part of the fingerprint, so this check returns early unless token or license
        // changed.
        getSecurePrefs().edit().putInt("pref_key_port", port).apply()
        invalidateResyncCursorIfServerScopeChanged()
    }

    fun setIp(ip: String) {
        // A blank IP is ignored and nothing is written.
        if (ip.isBlank()) return

        getSecurePrefs().edit().putString("pref_key_ip", ip).apply()
        invalidateResyncCursorIfServerScopeChanged()
    }

    fun setTerminal(terminal: Int) {
        // Non-positive terminal numbers are ignored. The terminal is not part of the fingerprint,
        // so no scope check follows.
        if (terminal <= 0) return

        getSecurePrefs().edit().putInt("pref_key_terminal", terminal).apply()
    }

    /**
     * Downloads reference data from the server (areas, stages, items, users, etc.).
     * Use [onComplete] to chain UI-only steps after the download finishes.
     */
    fun downloadFromServer(activity: Activity, onComplete: (() -> Unit)? = null) {
        // Only one download runs at a time. A concurrent caller's onComplete is queued and runs
        // when the current download finishes; no second download is started.
        if (!isDownloadingFromServer.compareAndSet(false, true)) {
            onComplete?.let { pendingDownloadCompletions.add(it) }
            return
        }

        // Order: listeners first, then this caller's onComplete, then the flag is cleared and
        // queued callbacks run. Because the flag is cleared first, a queued callback may start a
        // new download.
        fun finishDownload() {
            try {
                // Notify listeners that the reference data was reloaded.
                notifyOfflineDataLoaded()
                invokeDownloadCompletion(onComplete)
            } finally {
                isDownloadingFromServer.set(false)
                // The queue is copied and cleared before the callbacks run. Callbacks queued after
                // the copy wait for the next download.
                val waiters = pendingDownloadCompletions.toList()
                pendingDownloadCompletions.clear()
                waiters.forEach { invokeDownloadCompletion(it) }
            }
        }

        var started = false
        try {
            // With no license nothing is requested, but listeners, callbacks and the flag reset
            // still run.
            if (license.isEmpty()) {
                finishDownload()
                return
            }

            val toDownload = getSupportedEntitiesForKitchenDisplay()
            if (toDownload.isEmpty()) {
                finishDownload()
                return
            }

            // The shared counters are reset before any task is queued. neededRuns ends equal to
            // the number of entity classes.
            SyncVars.countRuns = 0
            SyncVars.neededRuns = 0
            SyncVars.error = null

            val progressDialogHandler = ProgressDialogAsyncTask(
                activity,
                activity.getString(pt.xd.kitchendisplay.R.string.loading_data),
                activity.getString(pt.xd.kitchendisplay.R.string.syncing_with_server)
            )
            // The progress task goes on the thread pool so it does not wait behind the serial
            // download tasks.
            progressDialogHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

            for (c in toDownload) {
                SyncVars.neededRuns = SyncVars.neededRuns + 1
                // Each entity class gets its own task on SERIAL_EXECUTOR, so the tasks run one
                // after another in list order.
                GetLocalDataAsyncTask(activity, progressDialogHandler).apply {
                    onAllEntitiesLoaded = { finishDownload() }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, GetDataListMessage(c, token).apply {
                    setSupportForCompression(true)
                }.makeDeliverable().prepMessage)
                // Once the first task is queued, the catch below leaves completion to the tasks.
                started = true
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_processing_send_data_message, throwable = e)
            // Once a task is running it completes the download itself.
            if (!started) finishDownload()
        }
    }

    private fun invokeDownloadCompletion(onComplete: (() -> Unit)?) {
        if (onComplete == null) return
        // Each callback's exception is logged and swallowed, so the remaining callbacks and the
        // flag reset still happen.
        try {
            onComplete()
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, "downloadFromServer onComplete", throwable = e)
        }
    }

    /**
     * Defines which entities are needed for Kitchen Display functionality.
     */
    private fun getSupportedEntitiesForKitchenDisplay(): ArrayList<Class<*>> {
        val entitiesToSync = ArrayList<Class<*>>()
        entitiesToSync.add(MobileBoardZone::class.java)         // Tables/zones
        entitiesToSync.add(MobileUser::class.java)              // Staff members
        entitiesToSync.add(MobileServerSettings::class.java)    // Server settings
        entitiesToSync.add(ProductionPrinter::class.java)       // Kitchen printers
        entitiesToSync.add(ProductionStage::class.java)         // Kitchen workflow stages
        entitiesToSync.add(ProductionArea::class.java)          // Production areas
        entitiesToSync.add(MobileKitchenItem::class.java)       // Menu items
        entitiesToSync.add(MobileItemFamily::class.java)        // Item families
        return entitiesToSync
    }

    /**
     * Returns the ordered stages for the currently selected production area,
     * read from the local offline database.
     */
    fun getProductionAreaStages(): List<ProductionAreaStage> {
        return try {
            val areaId = getCurrentAreaId()
            // An unset area returns an empty list without touching the database.
            if (areaId <= 0) return emptyList()

            val helper = OfflineDataProvider(this)
            helper.getProductionAreaStages(areaId)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun getAllProductionStages(): List<ProductionAreaStage> {
        return try {
            val helper = OfflineDataProvider(this)
            helper.getAllProductionAreaStages()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Stage ids of each production area's workflow, one list per area.
     * Returns an empty list when the stages cannot be read.
     */
    fun getAllAreaWorkflowStageIds(): List<List<Int>> {
        return try {
            val helper = OfflineDataProvider(this)
            // Area ids come from all stages, deduplicated in first-seen order; each area's stages
            // are then read again.
            getAllProductionStages().map { it.productionAreaId }.distinct().map { areaId ->
                helper.getProductionAreaStages(areaId).map { it.id }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Resolve the canonical initial stage for the current stage graph.
     * 0 is reserved for the PENDING fallback; physical stages must be resolved explicitly.
     */
    fun resolveCanonicalInitialStageId(): Int {
        val graphs = getAllAreaWorkflowStageIds()
        // Unavailable and ambiguous both return 0, and only ambiguity is logged.
        return when (val resolution = ProductionStep.resolveCanonicalInitialStage(graphs)) {
            is CanonicalInitialStageResolution.Resolved -> resolution.stageId
            CanonicalInitialStageResolution.Unavailable -> 0
            is CanonicalInitialStageResolution.Ambiguous -> {
                AppLogger.logError(
                    R.string.error,
                    "Ambiguous canonical initial stage candidates=${resolution.candidateIds}; " +
                        "physical stage 0 will not invent a stage (fallback PENDING)"
                )
                0
            }
        }
    }


    /**
     * Clears the in-memory orders cache WITHOUT deleting from storage.
     * The storage data (prefs) remains intact for persistence across app restarts.
     * Note: For user-initiated clearing, use clearAllData() instead.
     */
    fun invalidateOrdersMemoryCache() {
        // Nulling makes the next access reload from storage. Views returned earlier follow the
        // reloaded lists.
        synchronized(ordersLock) {
            // Clear cached collections to free memory
            // They will be reloaded from storage when needed
            receivedOrders = null
            archivedOrders = null
        }
    }

    /**
     * Drops the in-memory orders, processed event group ids and message dedup state without
     * touching persisted data.
     */
    fun clearInMemoryOrderState() {
        synchronized(ordersLock) {
            // The lists are emptied in place rather than nulled, so nothing is reloaded from
            // storage.
            receivedOrders?.clear()
            archivedOrders?.clear()
        }
        processedEventGroupIds.clear()
        KdsMessageIdentityTracker.clear()
    }

    fun clearAllData() {
        // Every step sits in one try. A failure part way leaves the later steps undone and is only
        // logged.
        try {
            // Clear in-memory collections
            synchronized(ordersLock) {
                // Fresh empty lists, not null, so a read made before the storage edit below cannot
                // reload the old blobs.
                receivedOrders = ArrayList()
                archivedOrders = ArrayList()
            }
            processedEventGroupIds.clear()
            // Reset the per-message dedup history together with the board.
            KdsMessageIdentityTracker.clear()

            // Clear persisted orders data AND the selected production area.
            getSecurePrefs().edit()
                .putString("memory", "")
                .putString("memory2", "")
                .remove("current_production_area_id")
                .apply()

            // Start over with a reset resync cursor.
            resetResyncCursorForReconciliation()

            // Also erase the legacy order-memory blobs.
            SecurePreferences.clearLegacyOrderMemory(this)

            // Clear SQLite offline data
            @Suppress("LocalVariableName")
            val providerFinsalClearAllData = OfflineDataProvider(this)
            providerFinsalClearAllData.clearAllData()
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, "Error clearing data: ${e.message}", throwable = e)
        }
    }

    /**
     * Loads (or returns cached) the stage backup map from secure preferences.
     * Must be called within [synchronized(stageBackupLock)].
     */
    private fun loadStageBackupCacheLocked(): MutableMap<String, String> {
        // The map is loaded at most once. Later saves replace the cached map instead of reloading
        // it.
        stageBackupCache?.let { return it }

        val loaded = try {
            val backupJson = getSecurePrefs().getString("order_stage_backup", null)
            if (!backupJson.isNullOrEmpty()) {
                val type = object : TypeToken<Map<String, String>>() {}.type
                // Unparseable JSON ends in the catch below and yields an empty map.
                Gson().fromJson<Map<String, String>>(backupJson, type)?.toMutableMap() ?: mutableMapOf()
            } else {
                mutableMapOf()
            }
        } catch (e: Exception) {
            // Degrade to an empty map; the stage backup is only a fallback.
            AppLogger.logError(R.string.error, "Error loading stage backup cache: ${e.message}", throwable = e)
            mutableMapOf()
        }
        stageBackupCache = loaded
        return loaded
    }

    private fun scheduleStageBackupFlushLocked() {
        // Removing the pending flush first makes this a debounce: consumes within 500 ms of each
        // other produce one write, 500 ms after the last.
        stageBackupHandler.removeCallbacks(stageBackupFlushRunnable)
        // The flush runs on the main looper, while flushStageBackupNow runs on the caller's
        // thread. stageBackupLock serialises the two.
        stageBackupHandler.postDelayed(stageBackupFlushRunnable, STAGE_BACKUP_FLUSH_DELAY_MS)
    }

    private fun flushStageBackupToDiskInternal() {
        try {
            synchronized(stageBackupLock) {
                // Nothing is written unless a consume changed the cache since the last write.
                if (!stageBackupDirty) return
                val cache = stageBackupCache ?: return
                val editor = getSecurePrefs().edit()
                // An empty map removes the key instead of storing an empty object.
                if (cache.isEmpty()) {
                    editor.remove("order_stage_backup")
                } else {
                    editor.putString("order_stage_backup", Gson().toJson(cache))
                }
                editor.apply()
                stageBackupDirty = false
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, "Error flushing stage backup: ${e.message}", throwable = e)
        }
    }

    /** Forces pending debounced backup changes to disk (e.g. before activity exit). */
    fun flushStageBackupNow() {
        // Cancels the delayed flush and writes on the calling thread.
        stageBackupHandler.removeCallbacks(stageBackupFlushRunnable)
        flushStageBackupToDiskInternal()
    }

    /**
     * Saves a mapping of kitchenOrderId (orderId_tableNumber) to "stageId:areaId" for the
     * received orders that have a stage set, replacing the previous backup.
     */
    fun saveOrderStageBackup() {
        try {
            persistOrderStageBackupMap(buildOrderStageBackupMap())
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, "Error saving stage backup: ${e.message}", throwable = e)
        }
    }

    private fun buildOrderStageBackupMap(): MutableMap<String, String> {
        // The map is built under ordersLock and persisted afterwards under stageBackupLock, so the
        // two locks are not held together here.
        synchronized(ordersLock) {
            val orders = getReceivedOrdersLocked()
            val stageBackup = mutableMapOf<String, String>()
            if (orders.isNotEmpty()) {
                val activeOrders = orders.filter {
                    // Orders at stage 0 get no backup entry.
                    it.kdProductionStageId != 0
                }
                activeOrders.forEach { order ->
                    val kitchenOrderId = "${order.orderId}_${order.tableNumber}"
                    // When several received orders share orderId and tableNumber, the first in
                    // list order wins.
                    if (!stageBackup.containsKey(kitchenOrderId)) {
                        stageBackup[kitchenOrderId] =
                            "${order.kdProductionStageId}:${order.kdProductionAreaId}"
                    }
                }
            }
            return stageBackup
        }
    }

    private fun persistOrderStageBackupMap(backupMap: MutableMap<String, String>) = synchronized(stageBackupLock) {
        // The map becomes the cache and is written at once. Any pending debounced flush is
        // cancelled and the dirty flag cleared.
        stageBackupCache = backupMap
        stageBackupDirty = false
        stageBackupHandler.removeCallbacks(stageBackupFlushRunnable)
        // The core-ktx edit block commits with apply by default.
        getSecurePrefs().edit {
            if (backupMap.isEmpty()) {
                remove("order_stage_backup")
            } else {
                putString("order_stage_backup", Gson().toJson(backupMap))
            }
        }
    }

    /**
     * Gets the saved stage/area pair for an order from the backup.
     * Uses in-memory cache to avoid repeated SharedPreferences reads.
     *
     * @param orderId The order ID
     * @param tableNumber The table number
     * @return the stored pair, or null if not found
     */
    fun getOrderStageFromBackup(orderId: Int, tableNumber: Int): Pair<Int, Int>? {
        return try {
            synchronized(stageBackupLock) {
                val stageBackup = loadStageBackupCacheLocked()
                val kitchenOrderId = "${orderId}_$tableNumber"
                // Returns null for a missing entry, an entry without exactly two ':'-separated
                // parts, or a part that is not an integer. The cache is not modified.
                val stageAreaInfo = stageBackup[kitchenOrderId] ?: return null

                val parts = stageAreaInfo.split(":")
                if (parts.size != 2) return null

                val areaId = parts[0].toIntOrNull() ?: return null
                val stageId = parts[1].toIntOrNull() ?: return null
                stageId to areaId
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Consumes a backup entry (returns the stored pair and removes it from cache + storage).
     */
    fun consumeOrderStageBackup(orderId: Int, tableNumber: Int): Pair<Int, Int>? {
        try {
            synchronized(stageBackupLock) {
                val stageBackup = loadStageBackupCacheLocked()
                val kitchenOrderId = "${orderId}_$tableNumber"
                // The entry leaves the cache before it is parsed.
                val stageAreaInfo = stageBackup.remove(kitchenOrderId) ?: return null

                val parts = stageAreaInfo.split(":")
                if (parts.size != 2) return null

                val areaId = parts[0].toIntOrNull() ?: return null
                val stageId = parts[1].toIntOrNull() ?: return null

                // Only a parsed removal marks the cache dirty and schedules the flush.
                stageBackupDirty = true
                scheduleStageBackupFlushLocked()
                return stageId to areaId
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, "Error consuming stage backup: ${e.message}", throwable = e)
        }
        return null
    }


    override val token: String get() {
        return getSecurePrefs().getString("pref_key_token", "")!!
    }

    override val license: String get() {
        return getSecurePrefs().getString("pref_key_license", "")!!
    }

    override val port: Int get() {
        return getSecurePrefs().getInt("pref_key_port", getDefaultPort())
    }

    override val terminal: Int get() {
        return getSecurePrefs().getInt("pref_key_terminal", 0)
    }

    override val ip: String get() {
        if (prefs == null) {
            prefs = getSecurePrefs()
        }
        // In certification mode, a non-blank host address in prefs overrides the stored IP.
        // Otherwise the stored IP is used.
        val CERTIFICATION_MODE_CONFIG_HOST_ADDRESS = prefs!!.getString("certification_mode_config_host_address", "")
        if (prefs!!.getBoolean("is_on_certification_mode", false)) {
            if (CERTIFICATION_MODE_CONFIG_HOST_ADDRESS.isNullOrBlank()){
                return getSecurePrefs().getString("pref_key_ip", "")!!
            } else {
                return CERTIFICATION_MODE_CONFIG_HOST_ADDRESS
            }
        } else {
            return getSecurePrefs().getString("pref_key_ip", "")!!
        }
    }

    override val deviceId: String get() {
        var id: String = getSecurePrefs().getString("pref_key_deviceid", "")!!
        if (id.isEmpty()) {
            // Generated on the first call and persisted. Later calls return the stored id.
            id = UUID.randomUUID().toString()
            getSecurePrefs().edit().putString("pref_key_deviceid", id).apply()
        }
        return id
    }

    override fun saveDeviceConfiguration(deviceConfiguration: DeviceConfiguration) {
        // All fields are written in one edit before the scope check reads token and license back.
        getSecurePrefs().edit().putString("pref_key_ip", deviceConfiguration.serverIP)
            .putInt("pref_key_terminal", deviceConfiguration.terminal)
            .putString("pref_key_token", deviceConfiguration.token)
            .putInt("pref_key_port", deviceConfiguration.port)
            .putString("pref_key_license", deviceConfiguration.licence)
            .putString("pref_key_credentialsId", deviceConfiguration.credentialId)
            .apply()
        // Invalidate by scope fingerprint so re-claiming the SAME server keeps the ordinary
        // resync cursor while a different token/license clears it.
        invalidateResyncCursorIfServerScopeChanged()
    }

    override fun clearDeviceConfiguration() {
        // Afterwards the fingerprint is computed from an empty token and license. It differs from
        // the stored one unless that was already empty, and then the cursor is reset.
        getSecurePrefs().edit().remove("pref_key_ip").remove("pref_key_terminal").remove("pref_key_token")
            .remove("pref_key_port").remove("pref_key_license").apply()
        invalidateResyncCursorIfServerScopeChanged()
    }



    override fun getDefaultPort(): Int {
        return 8988
    }

    // Key used by the Kitchen Display app
    override val id: Int get() {
        return 3
    }

    /** Snapshot semantics for explicit off-lock iteration. Mutation delegates to the live list. */
    private inner class LockedOrderIterator(
        snapshot: List<MobileKitchenOrder>,
        private val target: () -> ArrayList<MobileKitchenOrder>
    ) : MutableIterator<MobileKitchenOrder> {
        private val snapshot = snapshot
        private var index = 0
        private var current: MobileKitchenOrder? = null

        override fun hasNext(): Boolean = index < snapshot.size

        override fun next(): MobileKitchenOrder {
            val element = snapshot[index++]
            current = element
            return element
        }

        /**
         * Removes the first equal element from the live list, or nothing if it is already gone. A
         * second remove without next throws.
         */
        override fun remove() {
            val element = checkNotNull(current) { "next() has not been called" }
            synchronized(ordersLock) { target().remove(element) }
            current = null
        }
    }

    /** ArrayList view that forwards every call to the live list under [ordersLock]. */
    inner class LockedOrderList(
        private val target: () -> ArrayList<MobileKitchenOrder>
    ) : ArrayList<MobileKitchenOrder>() {
        /**
         * Each overridden member forwards to the list that target returns at call time, under
         * ordersLock.
         */
        override val size: Int
            get() = synchronized(ordersLock) { target().size }
        override fun isEmpty(): Boolean = synchronized(ordersLock) { target().isEmpty() }
        override fun get(index: Int): MobileKitchenOrder =
            synchronized(ordersLock) { target()[index] }
        override fun set(index: Int, element: MobileKitchenOrder): MobileKitchenOrder =
            synchronized(ordersLock) { target().set(index, element) }
        override fun add(element: MobileKitchenOrder): Boolean =
            synchronized(ordersLock) { target().add(element) }
        override fun add(index: Int, element: MobileKitchenOrder) =
            synchronized(ordersLock) { target().add(index, element) }
        override fun addAll(elements: Collection<MobileKitchenOrder>): Boolean =
            synchronized(ordersLock) { target().addAll(elements) }
        override fun addAll(index: Int, elements: Collection<MobileKitchenOrder>): Boolean =
            synchronized(ordersLock) { target().addAll(index, elements) }
        override fun clear() = synchronized(ordersLock) { target().clear() }
        override fun contains(element: MobileKitchenOrder): Boolean =
            synchronized(ordersLock) { element in target() }
        override fun containsAll(elements: Collection<MobileKitchenOrder>): Boolean =
            synchronized(ordersLock) { target().containsAll(elements) }
        override fun indexOf(element: MobileKitchenOrder): Int =
            synchronized(ordersLock) { target().indexOf(element) }
        override fun lastIndexOf(element: MobileKitchenOrder): Int =
            synchronized(ordersLock) { target().lastIndexOf(element) }
        override fun remove(element: MobileKitchenOrder): Boolean =
            synchronized(ordersLock) { target().remove(element) }
        override fun removeAll(elements: Collection<MobileKitchenOrder>): Boolean =
            synchronized(ordersLock) { target().removeAll(elements) }
        override fun removeAt(index: Int): MobileKitchenOrder =
            synchronized(ordersLock) { target().removeAt(index) }
        override fun retainAll(elements: Collection<MobileKitchenOrder>): Boolean =
            synchronized(ordersLock) { target().retainAll(elements) }
        private fun snapshotForIteration(): ArrayList<MobileKitchenOrder> =
            synchronized(ordersLock) { ArrayList(target()) }
        /**
         * Iteration runs over a copy taken under the lock, so the live list can change during a
         * loop without ConcurrentModificationException.
         */
        override fun iterator(): MutableIterator<MobileKitchenOrder> =
            LockedOrderIterator(snapshotForIteration(), target)
        override fun listIterator(): MutableListIterator<MobileKitchenOrder> =
            LockedOrderListIterator(snapshotForIteration(), target, 0)
        override fun listIterator(index: Int): MutableListIterator<MobileKitchenOrder> =
            LockedOrderListIterator(snapshotForIteration(), target, index)
        /**
         * Returns a copy. Changes to it do not reach the live list.
         */
        override fun subList(fromIndex: Int, toIndex: Int): MutableList<MobileKitchenOrder> =
            synchronized(ordersLock) { ArrayList(target().subList(fromIndex, toIndex)) }

        override fun <T> toArray(array: Array<out T?>): Array<T?> = synchronized(ordersLock) {
            @Suppress("UNCHECKED_CAST")
            target().toArray(array as Array<Any?>) as Array<T?>
        }

        /**
         * Sorts a copy outside the lock, then replaces the live contents with it in one locked
         * step. A null comparator uses natural order.
         */
        override fun sort(comparator: Comparator<in MobileKitchenOrder>?) {
            val sorted = snapshotForIteration()
            if (comparator == null) {
                @Suppress("UNCHECKED_CAST")
                (sorted as MutableList<Comparable<Any?>>).sort()
            } else {
                sorted.sortWith(comparator)
            }
            synchronized(ordersLock) {
                target().clear()
                target().addAll(sorted)
            }
        }

        override fun toArray(): Array<Any?> = synchronized(ordersLock) { target().toArray() }
        /**
         * Compares the live contents with any ArrayList.
         */
        override fun equals(other: Any?): Boolean =
            other is ArrayList<*> && synchronized(ordersLock) { target() == other }
        override fun hashCode(): Int = synchronized(ordersLock) { target().hashCode() }
        override fun toString(): String = synchronized(ordersLock) { target().toString() }
        /**
         * Returns a plain ArrayList copy, not a view.
         */
        override fun clone(): Any = snapshotForIteration()
    }

    /** Locked iterator state shared by both list-iterator construction paths. */
    private inner class LockedOrderListIterator(
        snapshot: List<MobileKitchenOrder>,
        private val target: () -> ArrayList<MobileKitchenOrder>,
        startIndex: Int
    ) : MutableListIterator<MobileKitchenOrder> {
        private val snapshot = snapshot
        private var index = startIndex
        private var current: MobileKitchenOrder? = null
        override fun hasNext(): Boolean = index < snapshot.size
        override fun next(): MobileKitchenOrder {
            current = snapshot[index++]
            return current as MobileKitchenOrder
        }
        override fun hasPrevious(): Boolean = index > 0
        override fun previous(): MobileKitchenOrder {
            current = snapshot[--index]
            return current as MobileKitchenOrder
        }
        override fun nextIndex(): Int = index
        override fun previousIndex(): Int = index - 1
        /**
         * Inserts into the live list at the iterator's index. The snapshot and index are left
         * unchanged.
         */
        override fun add(element: MobileKitchenOrder) {
            synchronized(ordersLock) { target().add(index, element) }
        }
        override fun remove() {
            val element = checkNotNull(current) { "next() or previous() has not been called" }
            synchronized(ordersLock) { target().remove(element) }
            current = null
        }
        override fun set(element: MobileKitchenOrder) {
            val picked = checkNotNull(current) { "next() or previous() has not been called" }
            synchronized(ordersLock) {
                // The picked element is found by equality. If it is no longer in the live list,
                // set does nothing.
                val realIdx = target().indexOf(picked)
                if (realIdx >= 0) target()[realIdx] = element
            }
        }
    }
}
