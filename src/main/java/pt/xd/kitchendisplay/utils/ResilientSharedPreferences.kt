/*
 * Implements SharedPreferences over two stores: an optional encrypted one and a required fallback
 * one. Reads try the encrypted store first, then the fallback store, then the caller's default.
 * getAll merges both stores. Every encrypted access goes through runEncrypted, which returns null
 * when the encrypted store is absent or when it throws a RuntimeException, and reports the
 * exception to onSecureStorageError. Writes go through a new ResilientEditor built on each edit
 * call with the same stores and error callback.
 */
package pt.xd.kitchendisplay.utils

import android.content.SharedPreferences

internal class ResilientSharedPreferences(
    private val encryptedPrefs: SharedPreferences?,
    private val fallbackPrefs: SharedPreferences,
    private val onSecureStorageError: (operation: String, key: String?, error: Throwable) -> Unit,
) : SharedPreferences {

    override fun getAll(): MutableMap<String, *> {
        val fallbackValues = fallbackPrefs.all.toMutableMap()
        // A missing or failing encrypted store contributes an empty map, so the fallback entries
        // are still returned.
        val encryptedValues = runEncrypted("read all", null) { it.all } ?: emptyMap()
        // On a duplicate key, the encrypted value replaces the fallback one.
        fallbackValues.putAll(encryptedValues)
        return fallbackValues
    }

    /**
     * The encrypted read passes null as its default, so a null result makes readValue fall through
     * to the fallback store instead of returning null.
     */
    override fun getString(key: String, defValue: String?): String? = readValue(
        key = key,
        encryptedRead = { prefs -> prefs.getString(key, null) },
        fallbackRead = { prefs -> prefs.getString(key, defValue) },
        defaultValue = defValue,
    )

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? = readValue(
        key = key,
        encryptedRead = { prefs -> prefs.getStringSet(key, null) },
        fallbackRead = { prefs -> prefs.getStringSet(key, defValues) },
        defaultValue = defValues,
    )

    /**
     * Passing defValue to the encrypted read is harmless because readValue only calls it after
     * contains has confirmed the key exists.
     */
    override fun getInt(key: String, defValue: Int): Int = readValue(
        key = key,
        encryptedRead = { prefs -> prefs.getInt(key, defValue) },
        fallbackRead = { prefs -> prefs.getInt(key, defValue) },
        defaultValue = defValue,
    )

    override fun getLong(key: String, defValue: Long): Long = readValue(
        key = key,
        encryptedRead = { prefs -> prefs.getLong(key, defValue) },
        fallbackRead = { prefs -> prefs.getLong(key, defValue) },
        defaultValue = defValue,
    )

    override fun getFloat(key: String, defValue: Float): Float = readValue(
        key = key,
        encryptedRead = { prefs -> prefs.getFloat(key, defValue) },
        fallbackRead = { prefs -> prefs.getFloat(key, defValue) },
        defaultValue = defValue,
    )

    override fun getBoolean(key: String, defValue: Boolean): Boolean = readValue(
        key = key,
        encryptedRead = { prefs -> prefs.getBoolean(key, defValue) },
        fallbackRead = { prefs -> prefs.getBoolean(key, defValue) },
        defaultValue = defValue,
    )

    override fun contains(key: String): Boolean {
        // An error in the encrypted store counts as absent there, so the result then depends on
        // the fallback store alone.
        return runEncrypted("contains", key) { it.contains(key) } == true || fallbackPrefs.contains(key)
    }

    /**
     * Ignores the fallback store, and returns false when the encrypted store is null or throws.
     */
    fun containsInEncryptedStorage(key: String): Boolean {
        return runEncrypted("contains", key) { it.contains(key) } == true
    }

    override fun edit(): SharedPreferences.Editor = edit(cleanupFallbackOnEncryptedWrite = true)

    fun edit(cleanupFallbackOnEncryptedWrite: Boolean): SharedPreferences.Editor = ResilientEditor(
        encryptedPrefs = encryptedPrefs,
        fallbackPrefs = fallbackPrefs,
        onSecureStorageError = onSecureStorageError,
        cleanupFallbackOnEncryptedWrite = cleanupFallbackOnEncryptedWrite,
    )

    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?,
    ) {
        // With no encrypted store, the listener is registered on the fallback store only.
        encryptedPrefs?.registerOnSharedPreferenceChangeListener(listener)
        fallbackPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?,
    ) {
        encryptedPrefs?.unregisterOnSharedPreferenceChangeListener(listener)
        fallbackPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    // Prefers a non-null value from encrypted storage, then the fallback store, then the default.
    private fun <T> readValue(
        key: String,
        encryptedRead: (SharedPreferences) -> T,
        fallbackRead: (SharedPreferences) -> T,
        defaultValue: T,
    ): T {
        // Checking contains first keeps primitive getters from returning the encrypted store's
        // default for a key it lacks, which would hide a value held in the fallback store.
        val encryptedContainsKey = runEncrypted("contains", key) { it.contains(key) } == true
        if (encryptedContainsKey) {
            // A null result, from an error or from a stored null, falls through to the fallback
            // lookup.
            runEncrypted("read", key, encryptedRead)?.let { return it }
        }
        return if (fallbackPrefs.contains(key)) {
            fallbackRead(fallbackPrefs)
        } else {
            defaultValue
        }
    }

    private fun <T> runEncrypted(
        operation: String,
        key: String?,
        block: (SharedPreferences) -> T,
    ): T? {
        val prefs = encryptedPrefs ?: return null
        return try {
            block(prefs)
        } catch (error: RuntimeException) {
            onSecureStorageError(operation, key, error)
            null
        }
    }
}
