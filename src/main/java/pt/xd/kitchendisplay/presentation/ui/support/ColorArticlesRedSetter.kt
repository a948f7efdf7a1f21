/*
 * Callback object that writes each Long it receives to the colorArticlesRed setting, passing the
 * value on unchanged.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class ColorArticlesRedSetter(
    private val settingsManager: SettingsManager
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        settingsManager.colorArticlesRed = value
    }
}
