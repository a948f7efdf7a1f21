/*
 * Writes the toggled value to both the showTopBarClock Compose state and SettingsManager, so the
 * screen and the stored setting change together.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

class ShowTopBarClockHandler(
    private val settingsManager: SettingsManager,
    private val showTopBarClock: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        showTopBarClock.value = enabled
        settingsManager.showTopBarClock = enabled
    }
}
