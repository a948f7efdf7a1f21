/*
 * Confirm button of the reset dialog: it restores defaults in the manager, then reloads the config
 * and mode into the UI states and closes the dialog.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfig
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode

@Composable
internal fun ResetDefaultsButton(configManager: KeyboardConfigManager, keyboardConfigState: MutableState<KeyboardConfig>, keyboardModeState: MutableState<KeyboardMode>, showResetDialogState: MutableState<Boolean>) {
    // The states are refreshed only after resetToDefault, so they hold the manager's defaults
    // rather than the values from before the reset.
    TextButton(onClick = {
        configManager.resetToDefault()
        keyboardConfigState.value = configManager.getKeyboardConfig()
        keyboardModeState.value = configManager.getKeyboardMode()
        showResetDialogState.value = false
    }) { Text("Reset") }
}
