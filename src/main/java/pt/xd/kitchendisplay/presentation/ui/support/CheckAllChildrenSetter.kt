/*
 * Callback object that forwards each Boolean it receives into the checkAllChildren setting of the
 * held settings manager.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class CheckAllChildrenSetter(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        settingsManager.checkAllChildren = value
    }
}
