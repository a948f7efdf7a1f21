/*
 * Toggle handler that reports the void-priority flag to onVoidPriorityChange first, then writes it
 * to settingsManager.voidPriority, so the setting is skipped if the callback throws.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class PriorityVoidChange(
    private val onVoidPriorityChange: (Boolean) -> Unit,
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onVoidPriorityChange(enabled)
        settingsManager.voidPriority = enabled
    }
}
