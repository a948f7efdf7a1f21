/*
 * Callback object that stores each String it receives as the timerDisplayMode setting, with no
 * check on its content.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class TimerDisplayModeSetter(
    private val settingsManager: SettingsManager
) : (String) -> Unit {
    override fun invoke(value: String) {
        settingsManager.timerDisplayMode = value
    }
}
