package pt.xd.xdmapi.utils

import android.app.Activity
import android.content.Intent
import android.util.TypedValue
import androidx.preference.PreferenceManager
import java.text.Normalizer
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.entities_editors.ItemEditorActivity
import pt.xd.xdmapi.entities_editors.UserEditorActivity

class Utils {

    companion object {

        /**
         * Applies the language chosen in the settings (pref_key_language) to the activity. Without
         * a stored choice nothing changes.
         */
        fun setLocale(activity: Activity) {
            val language = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_key_language", null) ?: return
            Application.Settings.applyLanguage(activity, language)
        }

        /**
         * Converts dp to pixels with the activity's display density, e.g. 8 dp at density 2 gives 16.
         */
        fun getDpSize(activity: Activity, dp: Int): Int {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), activity.resources.displayMetrics).toInt()
        }

        /**
         * The editor activity for the entity: UserEditorActivity for a MobileUser, ItemEditorActivity
         * otherwise.
         */
        fun getXDEditorIntent(activity: Activity, entity: Any): Intent {
            return if (entity is MobileUser) Intent(activity, UserEditorActivity::class.java)
            else Intent(activity, ItemEditorActivity::class.java)
        }

        /**
         * The text without diacritics, e.g. "Pão" gives "Pao", so printers without those characters
         * print it.
         */
        fun getClearString(text: String): String {
            return Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        }
    }
}
