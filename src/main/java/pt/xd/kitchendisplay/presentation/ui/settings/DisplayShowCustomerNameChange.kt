/*
 * Reports the customer-name toggle to the display callbacks before assigning the same flag to the
 * settings manager, so an exception in the callback skips the assignment.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class DisplayShowCustomerNameChange(private val callbacks: DisplaySettingsCallbacks, private val settingsManager: SettingsManager) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        callbacks.onShowCustomerNameChange(value)
        settingsManager.showCustomerName = value
    }
}
