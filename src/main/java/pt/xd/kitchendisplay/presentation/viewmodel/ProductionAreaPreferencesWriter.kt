package pt.xd.kitchendisplay.presentation.viewmodel

import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Writes the selected production area id and, when requested, the printer and
 * board-zone configuration.
 */
object ProductionAreaPreferencesWriter {

    /**
     * Persists the selected area id and optionally overwrites the local configuration.
     *
     * @param prefs [SharedPreferences] to write to.
     * @param gson serializer for printer and board-zone lists.
     * @param areaId selected production area id.
     * @param overwriteLocalConfiguration whether printers and board zones should be written.
     * @param printers list stored under the `printers` key, or null to remove it.
     * @param zones list stored under the `zones` key; empty removes the key.
     * @return true when all SharedPreferences changes were committed.
     */
    fun saveSelection(
        prefs: SharedPreferences,
        gson: Gson,
        areaId: Int,
        overwriteLocalConfiguration: Boolean,
        printers: List<Boolean>?,
        zones: List<Pair<Int, Boolean>>
    ): Boolean {
        // The id and the configuration share one editor, so a single commit writes them together.
        val editor = prefs.edit()
            .putInt("current_production_area_id", areaId)
        // When false, the printers and zones keys are left untouched, whatever printers and zones
        // hold.
        if (overwriteLocalConfiguration) {
            if (printers != null) {
                editor.putString("printers", gson.toJson(printers))
            } else {
                editor.remove("printers")
            }

            // An empty list removes the key instead of storing an empty JSON array.
            if (zones.isNotEmpty()) {
                editor.putString("zones", gson.toJson(zones))
            } else {
                editor.remove("zones")
            }
        }

        // commit() writes synchronously and returns false if the write failed.
        return editor.commit()
    }

}
