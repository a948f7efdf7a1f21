/*
 * Stores the edited printer flags as a JSON array under the "printers" key, then calls onSave and
 * after it onDismiss.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.gson.Gson

internal class SavePrinterStates(
    private val prefs: SharedPreferences,
    private val onSave: () -> Unit,
    private val onDismiss: () -> Unit,
    private val editablePrinterStates: MutableState<List<Boolean>>
) : () -> Unit {
    override fun invoke() {
        val savedPrinters = prefs.edit()
        val json = Gson().toJson(editablePrinterStates.value)
        // apply commits in memory at once and writes to disk in the background, so onSave can read
        // the new value right away.
        savedPrinters.putString("printers", json).apply()
        onSave()
        onDismiss()
    }
}
