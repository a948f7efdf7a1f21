/*
 * Maps key-down events to keyboard actions: when input is enabled, it finds the first action in
 * priorityOrder bound to the key code in the current config, then returns the action handler's
 * result.
 */
package pt.xd.kitchendisplay.presentation.keyboard

import android.view.KeyEvent

class KeyboardEventHandler(
    private val configManager: KeyboardConfigManager,
    private val actionHandler: KeyboardActionHandler,
    private val priorityOrder: List<KeyboardAction>
) {
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        if (!configManager.isKeyboardEnabled()) return false
        // Auto-repeat events from a held key are also ACTION_DOWN, so they fire the action again;
        // key-up events return false.
        if (keyEvent.action != KeyEvent.ACTION_DOWN) return false
        
        val keyCode = keyEvent.keyCode
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) return false
        
        // The config is read on every event, so rebinding takes effect without rebuilding this
        // handler.
        val config = configManager.getKeyboardConfig()
        val action = findActionForKeyCode(config, keyCode)
        
        return if (action != null) {
            actionHandler.onKeyboardAction(action)
        } else {
            false
        }
    }
    
    // The first action in priority order bound to the key code wins.
    private fun findActionForKeyCode(config: KeyboardConfig, keyCode: Int): KeyboardAction? {
        return priorityOrder.firstOrNull { action ->
            config.getKeyCodeForAction(action) == keyCode
        }
    }
}
