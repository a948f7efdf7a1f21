/*
 * Sends the employee visibility flag to the display callbacks, then stores it in the settings
 * manager's showEmployee property, in that order.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class DisplayShowEmployeeChange(private val callbacks: DisplaySettingsCallbacks, private val settingsManager: SettingsManager) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        callbacks.onShowEmployeeChange(value)
        settingsManager.showEmployee = value
    }
}
