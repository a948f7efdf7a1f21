/*
 * Forwards the simplify-grouped flag to the grouping callbacks, then stores it as simplifyGrouped
 * on the settings manager, in that order.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class GroupingSimplifyGroupedChange(private val callbacks: GroupingSettingsCallbacks, private val settingsManager: SettingsManager) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        callbacks.onSimplifyGroupedChange(value)
        settingsManager.simplifyGrouped = value
    }
}
