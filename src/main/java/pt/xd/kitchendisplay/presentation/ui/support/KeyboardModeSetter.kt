/*
 * Callback object that turns a String key into a KeyboardMode through KeyboardMode.fromKey, then
 * passes that mode to setKeyboardMode.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardMode

internal class KeyboardModeSetter(
    private val keyboardManager: KeyboardConfigManager
) : (String) -> Unit {
    override fun invoke(value: String) {
        keyboardManager.setKeyboardMode(KeyboardMode.fromKey(value))
    }
}
