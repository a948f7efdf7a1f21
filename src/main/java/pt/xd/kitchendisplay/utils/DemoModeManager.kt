/*
 * Reads and writes two boolean flags in the default shared preferences. Demo mode reads as false
 * until set, and first run reads as true until set. The setters use apply, so the in-memory value
 * changes at once and a read right after a set sees it, while the disk write happens later.
 */
package pt.xd.kitchendisplay.utils

import android.content.Context

import androidx.preference.PreferenceManager

object DemoModeManager {

    const val PREF_KEY_IS_DEMO_MODE = "pref_key_is_demo_mode"
    const val PREF_KEY_IS_APP_FIRST_RUN = "pref_key_is_app_first_run"

    fun isDemoMode(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(PREF_KEY_IS_DEMO_MODE, false)
    }

    fun setDemoMode(context: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(PREF_KEY_IS_DEMO_MODE, enabled)
            .apply()
    }

    fun isAppFirstRun(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(PREF_KEY_IS_APP_FIRST_RUN, true)
    }

    fun setAppFirstRun(context: Context, isFirstRun: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(PREF_KEY_IS_APP_FIRST_RUN, isFirstRun)
            .apply()
    }
}
