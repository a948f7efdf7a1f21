/*
 * Callback object that stores each String it receives as the anulationActionMode setting, passing
 * it on without any check.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class AnulationActionModeSetter(
    private val settingsManager: SettingsManager
) : (String) -> Unit {
    override fun invoke(value: String) {
        settingsManager.anulationActionMode = value
    }
}
