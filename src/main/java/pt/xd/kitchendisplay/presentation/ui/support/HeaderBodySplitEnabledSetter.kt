/*
 * Callback object that hands each Boolean it receives to setHeaderBodySplitEnabled on the keyboard
 * config manager, calling it once per invocation.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class HeaderBodySplitEnabledSetter(
    private val keyboardConfigManager: KeyboardConfigManager
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        keyboardConfigManager.setHeaderBodySplitEnabled(value)
    }
}
