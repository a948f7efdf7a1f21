/*
 * Handles the standard-view step behavior toggle by first updating the observed settings state, so
 * the screen recomposes, and then writing the same value to the settings manager.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class StandardViewStepBehaviorChange(
    private val settingsManager: SettingsManager,
    private val settingsState: MutableState<ApplicationSettingsState>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        settingsState.value = settingsState.value.copy(standardViewStepBehavior = value)
        settingsManager.standardViewStepBehavior = value
    }
}
