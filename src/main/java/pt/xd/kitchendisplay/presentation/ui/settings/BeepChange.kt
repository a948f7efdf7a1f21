/*
 * Handles a beep toggle by writing the same value to the Compose settings state and to the
 * settings manager.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class BeepChange(
    private val settingsManager: SettingsManager,
    private val settingsState: MutableState<ApplicationSettingsState>
) : (Boolean) -> Unit {
   override fun invoke(it: Boolean) {
        // Assigning a new copy rather than mutating in place is what lets Compose see the change.
        settingsState.value = settingsState.value.copy(beep = it)
        settingsManager.beep = it
    }
}
