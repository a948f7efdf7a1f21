/*
 * Callback object that stores each String it receives as the completeOrderAction setting, with no
 * check on its content.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class CompleteOrderActionSetter(
    private val settingsManager: SettingsManager
) : (String) -> Unit {
    override fun invoke(value: String) {
        settingsManager.completeOrderAction = value
    }
}
