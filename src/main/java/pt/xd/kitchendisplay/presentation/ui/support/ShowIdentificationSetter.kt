/*
 * Callback object that forwards each Boolean it receives into the showIdentification setting,
 * replacing any earlier value.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class ShowIdentificationSetter(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        settingsManager.showIdentification = value
    }
}
