/*
 * Saves the chosen language on settingsManager, dismisses the dialog, then calls applyThemeChange.
 * The dialog is therefore closed before that call runs.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager

internal class LanguageSelectionAction(
    private val settingsManager: SettingsManager,
    private val value: String,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        settingsManager.language = value
        onDismiss()
        settingsManager.applyThemeChange()
    }
}
