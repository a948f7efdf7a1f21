/*
 * Handles the check-all-children toggle by writing the flag into the observed settings state first
 * and then into the settings manager, both with the received value.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class CheckAllChildrenChange(
    private val settingsManager: SettingsManager,
    private val settingsState: MutableState<ApplicationSettingsState>
) : (Boolean) -> Unit {
   override fun invoke(value: Boolean) {
        // Only this field changes, and copy carries the other settings over unchanged.
        settingsState.value = settingsState.value.copy(checkAllChildren = value)
        settingsManager.checkAllChildren = value
    }
}
