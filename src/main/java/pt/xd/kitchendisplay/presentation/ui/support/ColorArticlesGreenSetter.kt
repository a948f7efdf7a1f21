/*
 * Callback object that writes each Long it receives to the colorArticlesGreen setting, passing the
 * value on unchanged.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class ColorArticlesGreenSetter(
    private val settingsManager: SettingsManager
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        settingsManager.colorArticlesGreen = value
    }
}
