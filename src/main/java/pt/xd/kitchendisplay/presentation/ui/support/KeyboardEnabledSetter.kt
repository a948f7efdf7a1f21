/*
 * Callback object that hands each Boolean it receives to setKeyboardEnabled on the keyboard config
 * manager, once per invocation.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class KeyboardEnabledSetter(
    private val keyboardConfigManager: KeyboardConfigManager
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        keyboardConfigManager.setKeyboardEnabled(value)
    }
}
