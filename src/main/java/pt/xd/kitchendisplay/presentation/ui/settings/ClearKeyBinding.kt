/*
 * Callback that sets one action's key code to 0 in the shared config state and then saves that
 * updated config.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfig
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class ClearKeyBinding(
    private val action: KeyboardAction,
    private val configManager: KeyboardConfigManager,
    private val keyboardConfig: MutableState<KeyboardConfig>
) : () -> Unit {
    override fun invoke() {
        keyboardConfig.value = keyboardConfig.value.setKeyCodeForAction(action, 0)
        // Runs after the assignment, so the saved config already includes the cleared code.
        configManager.saveKeyboardConfig(keyboardConfig.value)
    }
}
