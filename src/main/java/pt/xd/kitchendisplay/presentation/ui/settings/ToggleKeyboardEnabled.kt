/*
 * Enabled-switch callback that stores the new flag in shared state first, then passes that same
 * value to configManager.setKeyboardEnabled.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class ToggleKeyboardEnabled(
    private val configManager: KeyboardConfigManager,
    private val keyboardEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        keyboardEnabled.value = enabled
        configManager.setKeyboardEnabled(keyboardEnabled.value)
    }
}
