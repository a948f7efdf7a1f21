/*
 * Callback object that stores each Int it receives as timeThresholdWarning; zero and negative
 * numbers pass through unchecked.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class TimeThresholdWarningSetter(
    private val settingsManager: SettingsManager
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        settingsManager.timeThresholdWarning = value
    }
}
