package pt.xd.kitchendisplay.presentation.keyboard

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SharedPreferences storage for keyboard settings.
 *
 * Manages the keyboard integration toggle, the keyboard mode
 * (Kitchen / Conventional / Custom), and a per-mode
 * `KeyboardAction key → Int keyCode` map. Each mode owns its own
 * preference key so customisations survive mode switches.
 *
 * Storage layout (all under one [PreferenceManager] default instance):
 *
 * - [KEY_KEYBOARD_ENABLED] — global switch (boolean).
 * - [KEY_KEYBOARD_MODE] — the key of the active mode.
 * - `pref_key_keyboard_config_<mode key>` — JSON map per mode.
 * - [KEY_KEYBOARD_CONFIG_LEGACY] — legacy single blob,
 *   migrated on first read and then removed.
 *
 * Reactive observation is exposed via [keyboardEnabledFlow] /
 * [headerBodySplitFlow].
 */
class KeyboardConfigManager(context: Context) {

    /**
     * This is the app-wide default preferences file, so every key here carries the
     * pref_key_keyboard prefix.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    init {
        // Seeds the shared flows only for the first instance in the process. Later instances do
        // not reread, so the flows follow only writes made through the setters below.
        primeProcessState(prefs)
    }

    /**
     * Check if keyboard integration is enabled.
     *
     * @return true if keyboard integration is enabled, false otherwise.
     */
    fun isKeyboardEnabled(): Boolean = prefs.getBoolean(
        KEY_KEYBOARD_ENABLED,
        DEFAULT_KEYBOARD_ENABLED,
    )

    /**
     * Enable or disable keyboard integration.
     *
     * @param enabled true to enable, false to disable.
     */
    fun setKeyboardEnabled(enabled: Boolean) {
        prefs.edit {
            putBoolean(KEY_KEYBOARD_ENABLED, enabled)
        }
        // edit applies the change to the in-memory preferences before the flow is updated, so a
        // collector that rereads the preferences sees the same value.
        _keyboardEnabledFlow.value = enabled
    }

    /**
     * Whether the split header/body layout is enabled.
     *
     * @return true when the split layout is active.
     */
    fun isHeaderBodySplitEnabled(): Boolean = prefs.getBoolean(
        KEY_HEADER_BODY_SPLIT,
        DEFAULT_HEADER_BODY_SPLIT,
    )

    /**
     * Update the split header/body layout flag.
     *
     * @param enabled true to enable the split layout.
     */
    fun setHeaderBodySplitEnabled(enabled: Boolean) {
        prefs.edit {
            putBoolean(KEY_HEADER_BODY_SPLIT, enabled)
        }
        _headerBodySplitFlow.value = enabled
    }

    /** Returns the active [KeyboardMode] (default [KeyboardMode.KITCHEN]). */
    fun getKeyboardMode(): KeyboardMode = KeyboardMode.fromKey(
        prefs.getString(KEY_KEYBOARD_MODE, KeyboardMode.KITCHEN.key),
    )

    /**
     * Persist the active [KeyboardMode].
     *
     * Does not touch the stored configurations, so each mode keeps its
     * customisations; call [resetToDefault] to clear the current mode's.
     */
    fun setKeyboardMode(mode: KeyboardMode) {
        // Neither the configuration buckets nor the flows are touched.
        prefs.edit {
            putString(KEY_KEYBOARD_MODE, mode.key)
        }
    }

    /**
     * Retrieve the stored configuration for the currently active mode.
     *
     * A legacy single-config blob, if present, is first migrated to the
     * active mode's bucket and removed — see [migrateLegacyConfigIfNeeded].
     *
     * If no stored value exists (or the blob is corrupted) the
     * defaults for the active mode are returned.
     *
     * @return The keyboard configuration for the current mode.
     */
    fun getKeyboardConfig(): KeyboardConfig {
        val activeMode = getKeyboardMode()
        // Must run before the read, so the first read after a legacy blob exists already sees it
        // in the active mode's bucket.
        migrateLegacyConfigIfNeeded(activeMode)
        return readConfigForMode(activeMode)
    }

    /**
     * Save the keyboard configuration under its own [KeyboardMode] bucket.
     *
     * The stored mode is also updated to the config's mode.
     *
     * @param config The keyboard configuration to save.
     */
    fun saveKeyboardConfig(config: KeyboardConfig) {
        // The whole map is written, KEYCODE_UNKNOWN entries included, so a later read does not
        // depend on defaults for these actions.
        val json = Gson().toJson(config.actionToKeyCode)
        prefs.edit {
            putString(configKeyFor(config.mode), json)
            // Same edit as the bucket, so the mode and its configuration are applied together.
            putString(KEY_KEYBOARD_MODE, config.mode.key)
        }
    }

    /**
     * Wipe the stored customisations for the current mode.
     *
     * The next [getKeyboardConfig] call returns the defaults
     * for the active mode. Other modes are untouched.
     */
    fun resetToDefault() {
        val activeMode = getKeyboardMode()
        // Only the bucket is removed. readConfigForMode then finds no key and returns
        // KeyboardConfig(mode).
        prefs.edit { remove(configKeyFor(activeMode)) }
    }

    /**
     * Deserialize the JSON bucket for [mode]. Returns the defaults on
     * missing or corrupted data.
     */
    private fun readConfigForMode(mode: KeyboardMode): KeyboardConfig {
        val json = prefs.getString(configKeyFor(mode), null) ?: return KeyboardConfig(mode)
        return try {
            val type = object : TypeToken<Map<String, Int>>() {}.type
            // A failed parse of any kind, including a value of the wrong type, ends in the catch
            // below.
            val map = Gson().fromJson<Map<String, Int>>(json, type)
            KeyboardConfig.fromMap(map, mode)
        } catch (throwable: Throwable) {
            // The corrupted blob is left in place, so this warning repeats on every read until the
            // mode is saved or reset.
            Log.w(
                TAG,
                "Corrupted keyboard config for mode=${mode.key}; falling back to defaults",
                throwable,
            )
            KeyboardConfig(mode)
        }
    }

    /**
     * Migrate the legacy single config blob to the per-mode layout.
     *
     * Runs on every [getKeyboardConfig] call but only acts when
     * [KEY_KEYBOARD_CONFIG_LEGACY] still exists. The blob is copied
     * to the bucket for [activeMode] only if that bucket is empty,
     * then the legacy key is removed.
     */
    private fun migrateLegacyConfigIfNeeded(activeMode: KeyboardMode) {
        val legacy = prefs.getString(KEY_KEYBOARD_CONFIG_LEGACY, null) ?: return
        val targetKey = configKeyFor(activeMode)
        // Checked before editing, so a per-mode customisation that already exists wins over the
        // legacy blob.
        val targetAlreadyExists = prefs.contains(targetKey)

        prefs.edit {
            if (!targetAlreadyExists) {
                // Copied as a raw string without parsing. A corrupted blob is handled later by
                // readConfigForMode's fallback.
                putString(targetKey, legacy)
            }
            // Removed even when not copied, so the blob only ever reaches the bucket of the mode
            // active at the first read.
            remove(KEY_KEYBOARD_CONFIG_LEGACY)
        }
    }

    companion object {
        private const val TAG = "KdsKeyboardConfig"

        private const val KEY_KEYBOARD_ENABLED = "pref_key_keyboard_enabled"
        private const val KEY_KEYBOARD_MODE = "pref_key_keyboard_mode"
        private const val KEY_HEADER_BODY_SPLIT = "pref_key_keyboard_header_body_split"

        /**
         * Legacy single-blob key. Only read for migration and never
         * written — see [migrateLegacyConfigIfNeeded].
         */
        const val KEY_KEYBOARD_CONFIG_LEGACY = "pref_key_keyboard_config"

        /** Prefix for per-mode JSON buckets, followed by the mode key. */
        private const val KEY_KEYBOARD_CONFIG_PREFIX = "pref_key_keyboard_config_"

        /**
         * For a mode key "<k>" this gives "pref_key_keyboard_config_<k>". The trailing underscore
         * keeps it distinct from the legacy key.
         */
        internal fun configKeyFor(mode: KeyboardMode): String = "$KEY_KEYBOARD_CONFIG_PREFIX${mode.key}"

        const val DEFAULT_KEYBOARD_ENABLED = false

        /** Default for the split header/body layout. */
        const val DEFAULT_HEADER_BODY_SPLIT = false

        /**
         * Process-wide flows, seeded from preferences by [primeProcessState].
         */
        private val _keyboardEnabledFlow = MutableStateFlow(DEFAULT_KEYBOARD_ENABLED)
        /**
         * Held in the companion, so all instances share one value per process.
         */
        val keyboardEnabledFlow: StateFlow<Boolean> = _keyboardEnabledFlow.asStateFlow()

        private val _headerBodySplitFlow = MutableStateFlow(DEFAULT_HEADER_BODY_SPLIT)
        val headerBodySplitFlow: StateFlow<Boolean> = _headerBodySplitFlow.asStateFlow()

        @Volatile private var stateInitialised = false
        private val stateLock = Any()

        /**
         * Seeds [_keyboardEnabledFlow] and [_headerBodySplitFlow] from
         * [prefs] once per process.
         */
        private fun primeProcessState(prefs: SharedPreferences) {
            // Fast path without the lock. @Volatile makes a true written by another thread visible
            // here.
            if (stateInitialised) return
            synchronized(stateLock) {
                // Rechecked inside the lock, so two instances created at once seed the flows only
                // once.
                if (stateInitialised) return
                _keyboardEnabledFlow.value = prefs.getBoolean(KEY_KEYBOARD_ENABLED, DEFAULT_KEYBOARD_ENABLED)
                _headerBodySplitFlow.value = prefs.getBoolean(KEY_HEADER_BODY_SPLIT, DEFAULT_HEADER_BODY_SPLIT)
                // Set last, so a thread that reads true also sees the seeded flow values.
                stateInitialised = true
            }
        }
    }
}
