/*
 * Forwards a toggled swap-timetable flag to the supplied callback first, then assigns the same
 * value to the settings manager's swapTimeTable property.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class CardFormatSwapTimeTableChange(private val onSwapTimeTableChange: (Boolean) -> Unit, private val settingsManager: SettingsManager) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        onSwapTimeTableChange(value)
        settingsManager.swapTimeTable = value
    }
}
