/*
 * Callback object that forwards each Boolean it receives straight into the alsoRemoveOriginal
 * setting, replacing any earlier value.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class AlsoRemoveOriginalSetter(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        settingsManager.alsoRemoveOriginal = value
    }
}
