/*
 * Callback object that stores each Int it receives as timeThresholdCritical; zero and negative
 * numbers pass through unchecked.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class TimeThresholdCriticalSetter(
    private val settingsManager: SettingsManager
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        settingsManager.timeThresholdCritical = value
    }
}
