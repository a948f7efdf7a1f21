/*
 * Handles the key chosen for an action: it stores the new binding, persists it, then ends
 * configuration.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardAction
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfig
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class KeyboardKeyCodeSelected(val action: KeyboardAction, val configManager: KeyboardConfigManager, val keyboardConfigState: MutableState<KeyboardConfig>, val configuringActionState: MutableState<KeyboardAction?>) : (Int) -> Unit {
    override fun invoke(keyCode: Int) {
        // The result of setKeyCodeForAction is assigned back, and the save reads the state
        // afterwards, so the persisted config includes this binding.
        keyboardConfigState.value = keyboardConfigState.value.setKeyCodeForAction(action, keyCode)
        configManager.saveKeyboardConfig(keyboardConfigState.value)
        configuringActionState.value = null
    }
}
