/*
 * Callback object that forwards each Boolean it receives into the showExtenderType setting,
 * replacing any earlier value.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class ShowExtenderTypeSetter(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        settingsManager.showExtenderType = value
    }
}
