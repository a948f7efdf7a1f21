/*
 * Writes the view Int to two places. It is applied at once to the default shared preferences. It
 * is also staged under the same "view" key on the given editor, which the caller must commit.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

private class SecureUiViewSetter(
    private val context: Context,
    private val secureEditor: SharedPreferences.Editor
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putInt("view", value)
            .apply()
        secureEditor.putInt("view", value)
    }
}
