/*
 * Callback object that builds a KeyboardConfig from a map of String keys to Int values and saves
 * it through the manager.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfig
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class KeyboardConfigSaver(
    private val keyboardManager: KeyboardConfigManager
) : (Map<String, Int>) -> Unit {
    override fun invoke(value: Map<String, Int>) {
        // The mode is read anew on every call, so the built config uses whatever mode is current
        // at save time.
        val config = KeyboardConfig.fromMap(value, keyboardManager.getKeyboardMode())
        keyboardManager.saveKeyboardConfig(config)
    }
}
