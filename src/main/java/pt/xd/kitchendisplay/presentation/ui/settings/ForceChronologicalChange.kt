/*
 * Toggle handler that reports the new chronological-order flag to onForceChronologicalChange
 * first, then writes it to settingsManager.forceOrderByTime, so the setting is skipped if the
 * callback throws.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class ForceChronologicalChange(
    private val onForceChronologicalChange: (Boolean) -> Unit,
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onForceChronologicalChange(enabled)
        settingsManager.forceOrderByTime = enabled
    }
}
