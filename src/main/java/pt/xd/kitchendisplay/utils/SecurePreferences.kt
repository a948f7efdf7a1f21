package pt.xd.kitchendisplay.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.GeneralSecurityException
import java.security.KeyStoreException
import java.security.ProviderException
import java.util.Locale
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R

private const val FALLBACK_WRITE_OPERATION = "fallback write"

/**
 * Encrypted SharedPreferences manager for secure storage of sensitive data.
 * Uses Android Keystore to encrypt credentials, tokens, and other sensitive information.
 * 
 * This replaces plain SharedPreferences for storing:
 * - API tokens
 * - License codes
 * - Credentials
 * - IP addresses
 * - Port numbers
 */
object SecurePreferences {
    
    private const val ENCRYPTED_PREFS_NAME = "secure_preferences"
    private const val FALLBACK_PREFS_NAME = "fallback_preferences"
    
    // Legacy preferences name for migration
    private const val LEGACY_PREFS_NAME = "encrypted_prefs"
    
    // Keys that should use Int type instead of String
    private val INT_KEYS = setOf(
        "pref_key_port",
        "pref_key_terminal"
    )

    @Volatile
    private var cachedPreferences: SharedPreferences? = null

    @Volatile
    private var keystoreAvailable: Boolean? = null

    /**
     * Starts as true, so isEncryptionEnabled reports true until getEncryptedPreferences has picked
     * a store. Each store path sets it again, so clearCache does not need to reset it.
     */
    @Volatile
    private var isUsingEncryption: Boolean = true
    
    /**
     * Checks if Android Keystore is available and working on this device.
     * This check is cached for performance.
     */
    fun isKeystoreAvailable(context: Context): Boolean {
        // Only a definite true or false is cached; clearCache resets it to null so the probe runs
        // again.
        keystoreAvailable?.let { return it }
        return try {
            // Try to create a MasterKey - this will fail on devices with keystore issues
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Try to create encrypted preferences to verify keymaster works
            EncryptedSharedPreferences.create(
                context,
                "keystore_test_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // The probe store "keystore_test_prefs" stays on disk and is only used to prove that
            // key creation and encryption work.
            keystoreAvailable = true
            true
        } catch (e: GeneralSecurityException) {
            AppLogger.logError(R.string.error, "Android Keystore unavailable on this device. Using fallback storage.", throwable = e)
            keystoreAvailable = false
            false
        } catch (e: ProviderException) {
            AppLogger.logError(R.string.error, "Android Keystore unavailable on this device. Using fallback storage.", throwable = e)
            keystoreAvailable = false
            false
        } catch (e: KeyStoreException) {
            AppLogger.logError(R.string.error, "Android Keystore unavailable on this device. Using fallback storage.", throwable = e)
            keystoreAvailable = false
            false
        } catch (e: SecurityException) {
            AppLogger.logError(R.string.error, "Android Keystore unavailable on this device. Using fallback storage.", throwable = e)
            keystoreAvailable = false
            false
        } catch (e: Exception) {
            // Errors that do not look keystore-related propagate and leave keystoreAvailable
            // unset, so the next call probes again.
            if (!isKeystoreRelatedError(e)) {
                throw e
            }
            // Catch any other keystore-related errors
            AppLogger.logError(R.string.error, "Android Keystore error: ${e.message}", throwable = e)
            keystoreAvailable = false
            false
        }
    }

    /**
     * Recognizes keystore failures by exception class name or by keywords in the
     * error message or in the message of its direct cause.
     */
    private fun isKeystoreRelatedError(error: Exception): Boolean {
        // Compared by name so the class is never referenced directly; subclasses of it do not
        // match here and fall through to the message checks.
        if (error.javaClass.name == "android.security.keystore.KeyPermanentlyInvalidatedException") {
            return true
        }
        // Only the direct cause is inspected, one level deep; a null message counts as empty and
        // matches nothing.
        val message = error.message?.lowercase(Locale.ROOT).orEmpty()
        val causeMessage = error.cause?.message?.lowercase(Locale.ROOT).orEmpty()
        return message.contains("keystore") ||
            message.contains("keymaster") ||
            message.contains("dead_object") ||
            message.contains("generatekeyinternal") ||
            causeMessage.contains("keystore") ||
            causeMessage.contains("keymaster")
    }
    
    /**
     * Gets or creates encrypted SharedPreferences for secure storage.
     * Falls back to regular SharedPreferences if Keystore is unavailable.
     * 
     * The instance is cached for performance.
     */
    fun getEncryptedPreferences(context: Context): SharedPreferences {
        // Return cached instance if available
        cachedPreferences?.let { return it }
        
        // Double-checked locking: the unsynchronized read above relies on @Volatile, and the
        // second check here keeps two threads from building separate instances.
        return synchronized(this) {
            // Double-check after acquiring lock
            cachedPreferences ?: run {
                // First check if Keystore is available at all
                val result = if (!isKeystoreAvailable(context)) {
                    // Keystore unavailable, use fallback immediately
                    createFallbackPreferences(context)
                } else {
                    try {
                        createResilientEncryptedPreferences(context)
                    } catch (e: Exception) {
                        handleEncryptionFailure(context, e)
                    }
                }
                // Whichever store was chosen, encrypted or fallback, is cached until clearCache,
                // so a keystore failure sticks for the rest of the process.
                cachedPreferences = result
                result
            }
        }
    }
    
    /**
     * Creates EncryptedSharedPreferences for secure storage.
     */
    private fun createResilientEncryptedPreferences(context: Context): SharedPreferences {
        return ResilientSharedPreferences(
            encryptedPrefs = createEncryptedPreferences(context),
            fallbackPrefs = openFallbackPreferences(context),
            onSecureStorageError = SecurePreferences::logSecureStorageError
        )
    }

    private fun createEncryptedPreferences(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            ENCRYPTED_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).also { isUsingEncryption = true }
    }

    /**
     * Handles encryption failure with fallback to regular SharedPreferences.
     * Also updates the cached keystore availability status.
     */
    private fun handleEncryptionFailure(context: Context, e: Exception): SharedPreferences {
        AppLogger.logError(
            R.string.error,
            "EncryptedSharedPreferences failed. Falling back to normal SharedPreferences. " +
                "This device may have Keystore/Keymaster issues.",
            throwable = e
        )
        // Marking the keystore unavailable also makes openLegacyPrefs return null afterwards, so
        // legacy migration is skipped.
        keystoreAvailable = false
        return createFallbackPreferences(context)
    }

    /**
     * Creates fallback SharedPreferences when encryption is not available.
     */
    private fun createFallbackPreferences(context: Context): SharedPreferences {
        isUsingEncryption = false
        AppLogger.logError(R.string.error, "WARNING: Using unencrypted SharedPreferences. Sensitive data will not be encrypted on this device.")
        return ResilientSharedPreferences(
            encryptedPrefs = null,
            fallbackPrefs = openFallbackPreferences(context),
            onSecureStorageError = SecurePreferences::logSecureStorageError
        )
    }

    private fun openFallbackPreferences(context: Context): SharedPreferences {
        return openPlainPreferences(context, FALLBACK_PREFS_NAME)
    }

    internal fun openPlainPreferences(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private fun logSecureStorageError(operation: String, key: String?, throwable: Throwable) {
        val keyDescription = key?.let { " for key '$it'" }.orEmpty()
        // The action text depends on the operation. Operation "read" with key "pref_key_token"
        // logs "Secure preferences read failed for key 'pref_key_token'. Using fallback storage."
        val action = if (operation == FALLBACK_WRITE_OPERATION) {
            "Fallback storage is unavailable."
        } else {
            "Using fallback storage."
        }
        AppLogger.logError(
            R.string.error,
            "Secure preferences $operation failed$keyDescription. $action",
            throwable = throwable
        )
    }
    
    /**
     * Checks if encryption is currently enabled.
     * This may be false if a fallback was used due to Keystore issues.
     */
    fun isEncryptionEnabled(): Boolean {
        return isUsingEncryption
    }

    /**
     * Opens the legacy encrypted preferences store for migration.
     */
    private fun openLegacyPrefs(context: Context): SharedPreferences? {
        // If Keystore is not available, legacy encrypted prefs cannot be read
        if (!isKeystoreAvailable(context)) {
            // Legacy values are encrypted, so without the keystore they cannot be read at all.
            return null
        }
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                LEGACY_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, "Cannot open legacy encrypted prefs", throwable = e)
            null
        }
    }

    internal fun getLegacyEncryptedPreferences(context: Context): SharedPreferences? {
        return openLegacyPrefs(context)
    }
    
    /**
     * Gets the default SharedPreferences for non-sensitive data.
     * Use this for preferences that don't contain sensitive information.
     */
    fun getDefaultPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
    
    /**
     * Migrates credentials from unencrypted SharedPreferences to encrypted storage.
     * This should be called once during app upgrade.
     */
    fun migrateSensitiveData(context: Context) {
        // The port and terminal keys are also listed in INT_KEYS, which legacy migration reads
        // with getInt.
        val sensitiveKeys = listOf(
            "pref_key_token",
            "pref_key_license",
            "pref_key_ip",
            "pref_key_port",
            "pref_key_terminal",
            "pref_key_deviceid",
            "pref_key_credentialsId"
        )
        // Migrate from default SharedPreferences (original location)
        try {
            // Sources are tried in order: default, then fallback, then legacy. Because keys
            // already in the target are skipped, the earliest source holding a key wins. Each step
            // has its own try so one failure does not stop the rest.
            migrateFromDefaultPrefs(context, sensitiveKeys)
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_processing_file, "SecurePreferences migration (default)", throwable = e)
        }
        
        // Migrate from fallback preferences (emergency fallback storage)
        try {
            migrateFromFallbackPrefs(context, sensitiveKeys)
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_processing_file, "SecurePreferences migration (fallback)", throwable = e)
        }
        
        // Migrate from legacy encrypted preferences (if any)
        try {
            migrateFromLegacyEncryptedPrefs(context, sensitiveKeys)
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_processing_file, "SecurePreferences migration (legacy)", throwable = e)
        }

        try {
            migratePersistenceData(context)
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_processing_file, "SecurePreferences migration (persistence)", throwable = e)
        }
    }

    /**
     * Migrates persisted UI/order state from standalone preference stores.
     */
    fun migratePersistenceData(context: Context) {
        // "memory" and "memory2" are moved from the default preferences into the secure store and
        // removed from the default store only after the secure commit succeeds.
        migrateFromDefaultPrefs(context, listOf("memory", "memory2"))

        migrateLegacyPlainStore(
            context = context,
            storeName = "modifier_style_preferences",
            keys = listOf(
                "modifier_style_rules",
                "modifier_styles_enabled"
            )
        )

        migrateLegacyPlainStore(
            context = context,
            storeName = "strikethrough_state",
            keys = listOf("struck_map")
        )

        migrateLegacyPlainStore(
            context = context,
            storeName = "step_order_preferences",
            keys = listOf(
                "custom_step_order",
                "use_custom_order"
            )
        )
    }

    /**
     * Moves persisted UI values to the secure store and removes them from the legacy store
     * only after the target commit succeeds.
     */
    fun migrateLegacyPlainStore(context: Context, storeName: String, keys: List<String>) {
        val legacyPrefs = openPlainPreferences(context, storeName)
        val encryptedPrefs = getEncryptedPreferences(context)
        val migratedKeys = migrateKeys(legacyPrefs, encryptedPrefs, keys)
        removeMigratedSourceKeys(legacyPrefs, migratedKeys)
    }

    /**
     * Removes the legacy OrderMemory values from the default preferences.
     */
    fun clearLegacyOrderMemory(context: Context) {
        // apply is asynchronous, so the removal may not be on disk yet when this returns.
        getDefaultPreferences(context).edit()
            .remove("memory")
            .remove("memory2")
            .apply()
    }
    
    /**
     * Migrates sensitive data from default SharedPreferences (original location) to encrypted storage.
     */
    private fun migrateFromDefaultPrefs(context: Context, sensitiveKeys: List<String>) {
        val defaultPrefs = getDefaultPreferences(context)
        val encryptedPrefs = getEncryptedPreferences(context)
        val migratedKeys = migrateKeys(defaultPrefs, encryptedPrefs, sensitiveKeys)
        removeMigratedSourceKeys(defaultPrefs, migratedKeys)
    }

    /**
     * Migrates values from the emergency fallback store back into encrypted storage.
     */
    private fun migrateFromFallbackPrefs(context: Context, sensitiveKeys: List<String>) {
        // With encryption off, the cached store reads and writes this same fallback file, so there
        // is nothing to move.
        if (!isEncryptionEnabled()) {
            return
        }

        // The fallback copies are removed by the editor only once the encrypted commit succeeds;
        // a failed one writes the values back to this same fallback file, so none is lost.
        migrateKeys(
            sourcePrefs = openFallbackPreferences(context),
            targetPrefs = getEncryptedPreferences(context),
            keys = sensitiveKeys,
            cleanupFallback = true
        )
    }

    private fun migrateKeys(
        sourcePrefs: SharedPreferences,
        targetPrefs: SharedPreferences,
        keys: List<String>,
        cleanupFallback: Boolean = false
    ): Set<String> {
        return migrateValues(sourcePrefs, targetPrefs, keys, isEncryptionEnabled(), cleanupFallback)
    }

    /**
     * Copies values without committing any change if a required write fails.
     * Legacy sources are removed only after the caller observed a successful copy.
     */
    internal fun migrateValues(
        sourcePrefs: SharedPreferences,
        targetPrefs: SharedPreferences,
        keys: List<String>,
        preferEncryptedTarget: Boolean,
        cleanupFallback: Boolean = false
    ): Set<String> {
        // The ResilientSharedPreferences editor variant is used only when encryption is on.
        // Otherwise, or for any other SharedPreferences type, the plain editor is used.
        val editor = if (preferEncryptedTarget) {
            (targetPrefs as? ResilientSharedPreferences)?.edit(cleanupFallbackOnEncryptedWrite = cleanupFallback)
                ?: targetPrefs.edit()
        } else {
            targetPrefs.edit()
        }
        // Keys already present in the target are skipped, so existing target values are never
        // overwritten. Keys whose value has an unsupported type are dropped by the second filter
        // and stay in the source.
        val migratedKeys = keys
            .filter { key ->
            sourcePrefs.contains(key) &&
                !targetContainsKey(targetPrefs, key, preferEncryptedTarget)
        }
            .filter { key ->
                migrateExistingValue(key, sourcePrefs.all[key], editor)
            }
            .toSet()

        // Nothing to write, so no commit is attempted and the caller removes nothing.
        if (migratedKeys.isEmpty()) {
            return emptySet()
        }

        // A failed commit returns an empty set, so callers keep every source value. commit is
        // synchronous, which lets the result be checked before any removal.
        if (!editor.commit()) {
            AppLogger.logError(
                R.string.error,
                "Secure preferences migration failed. Legacy values were kept in source storage."
            )
            return emptySet()
        }

        return migratedKeys
    }

    private fun removeMigratedSourceKeys(
        sourcePrefs: SharedPreferences,
        migratedKeys: Set<String>
    ) {
        if (migratedKeys.isEmpty()) {
            return
        }

        // Runs only after migrateValues has committed. If this commit fails, it is only logged and
        // the values remain in both stores.
        sourcePrefs.edit().apply {
            migratedKeys.forEach(::remove)
        }.also { editor ->
            if (!editor.commit()) {
                AppLogger.logError(
                    R.string.error,
                    "Secure preferences source cleanup failed after successful migration."
                )
            }
        }
    }

    private fun targetContainsKey(
        targetPrefs: SharedPreferences,
        key: String,
        preferEncryptedTarget: Boolean
    ): Boolean {
        val resilientTarget = targetPrefs as? ResilientSharedPreferences
        // This matches the editor choice in migrateValues, so the presence check and the writes
        // use the same target selection.
        return if (preferEncryptedTarget && resilientTarget != null) {
            resilientTarget.containsInEncryptedStorage(key)
        } else {
            targetPrefs.contains(key)
        }
    }

    private fun migrateExistingValue(
        key: String,
        value: Any?,
        editor: SharedPreferences.Editor
    ): Boolean {
        return when (value) {
            is String -> editor.putString(key, value).let { true }
            is Int -> editor.putInt(key, value).let { true }
            is Boolean -> editor.putBoolean(key, value).let { true }
            is Long -> editor.putLong(key, value).let { true }
            is Float -> editor.putFloat(key, value).let { true }
            is Set<*> -> editor.putStringSet(key, value.mapNotNull { item -> item as? String }.toMutableSet()).let { true }
            else -> false
        }
    }
    
    /**
     * Migrates sensitive data from legacy encrypted preferences to current encrypted storage.
     * Uses type-appropriate get/set methods to preserve data integrity.
     */
    private fun migrateFromLegacyEncryptedPrefs(context: Context, sensitiveKeys: List<String>) {
        // If legacy encrypted prefs don't exist, nothing to do
        val legacyPrefs = openLegacyPrefs(context) ?: return
        val encryptedPrefs = getEncryptedPreferences(context)
        
        // Check if legacy prefs have any data
        if (!hasAnyLegacyData(legacyPrefs, sensitiveKeys)) {
            return
        }
        
        // Only migrate if secure prefs don't have data yet (don't overwrite)
        if (!hasAnyMissingData(encryptedPrefs, sensitiveKeys)) {
            return
        }
        
        val editor = encryptedPrefs.edit()
        for (key in sensitiveKeys) {
            migrateSingleKey(key, legacyPrefs, encryptedPrefs, editor)
        }
        // apply writes asynchronously without a result, and the legacy store is left untouched.
        editor.apply()
    }
    
    /**
     * Checks if legacy encrypted prefs contain any data for the given keys.
     */
    private fun hasAnyLegacyData(prefs: SharedPreferences, keys: List<String>): Boolean {
        // Zero and empty string count as absent, so a stored port of 0 or an empty token is never
        // migrated. getInt on a key stored as a String throws ClassCastException, which is caught
        // in migrateSensitiveData.
        return keys.any { key ->
            if (INT_KEYS.contains(key)) {
                prefs.getInt(key, 0) != 0
            } else {
                prefs.getString(key, "")?.isNotEmpty() == true
            }
        }
    }
    
    /**
     * Checks if secure prefs are missing data for any of the given keys.
     */
    private fun hasAnyMissingData(prefs: SharedPreferences, keys: List<String>): Boolean {
        return keys.any { key ->
            if (INT_KEYS.contains(key)) {
                prefs.getInt(key, 0) == 0
            } else {
                // A null result counts as missing, the same as an empty string.
                prefs.getString(key, "")?.isEmpty() != false
            }
        }
    }
    
    /**
     * Migrates a single key from legacy to secure storage.
     */
    private fun migrateSingleKey(
        key: String,
        legacy: SharedPreferences,
        secure: SharedPreferences,
        editor: SharedPreferences.Editor
    ) {
        if (INT_KEYS.contains(key)) {
            val legacyInt = legacy.getInt(key, 0)
            // Writes only when legacy has a non-zero value and secure has none. For example,
            // legacy 8080 with secure 0 is copied, while legacy 8080 with secure 9000 is kept as
            // 9000.
            if (legacyInt != 0 && secure.getInt(key, 0) == 0) {
                editor.putInt(key, legacyInt)
            }
        } else {
            val legacyString = legacy.getString(key, null)
            if (!legacyString.isNullOrEmpty() && secure.getString(key, "")?.isEmpty() != false) {
                editor.putString(key, legacyString)
            }
        }
    }
    
    /**
     * Clears the cached preferences instance.
     * Useful for testing or when forcing a re-initialization.
     */
    fun clearCache() {
        // Taken under the same lock as getEncryptedPreferences, so a reset cannot interleave with
        // creation.
        synchronized(this) {
            cachedPreferences = null
            keystoreAvailable = null
        }
    }
}
