package pt.xd.kitchendisplay.presentation.utils

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * Checks if a specific field should be shown based on user preferences.
 *
 * @param context Mandatory context for accessing preferences
 * @param fieldKey The key of the field to check
 * @return true if the field should be shown, false otherwise
 */
fun shouldShowField(context: Context, fieldKey: String): Boolean {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    // Every known field defaults to shown except "prepareproductsbytime", which defaults to false.
    // Unknown or misspelled keys return true, so the field still shows.
    return when (fieldKey) {
        "ordernumber" -> preferences.getBoolean("pref_key_showordernumber", true)
        "extendertype" -> preferences.getBoolean("pref_key_showextendertype", true)
        "timer" -> preferences.getBoolean("pref_key_showtimer", true)
        "identification" -> preferences.getBoolean("pref_key_showidentification", true)
        "customername" -> preferences.getBoolean("pref_key_showcustomername", true)
        "employee" -> preferences.getBoolean("pref_key_showemployee", true)
        "prepareproductsbytime" -> preferences.getBoolean("pref_key_prepareproductsbytime", false)
        else -> true // Default to showing unknown fields
    }
}
