/*
 * Toggle handler that reports the organize-by-time flag to onOrganizeByTimeChange first, then
 * writes it to settingsManager.orderByPreparationTime, so the setting is skipped if the callback
 * throws.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class OrganizeByTimeChange(
    private val onOrganizeByTimeChange: (Boolean) -> Unit,
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onOrganizeByTimeChange(enabled)
        settingsManager.orderByPreparationTime = enabled
    }
}
