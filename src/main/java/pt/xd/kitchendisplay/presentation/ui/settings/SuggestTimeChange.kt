/*
 * Toggle handler that reports the suggest-time flag to onSuggestTimeChange first, then writes it
 * to settingsManager.prepareProductsByTime, so the setting is skipped if the callback throws.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class SuggestTimeChange(
    private val onSuggestTimeChange: (Boolean) -> Unit,
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onSuggestTimeChange(enabled)
        settingsManager.prepareProductsByTime = enabled
    }
}
