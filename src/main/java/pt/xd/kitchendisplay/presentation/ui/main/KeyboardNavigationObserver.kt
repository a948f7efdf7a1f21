/*
 * Collects KeyboardConfigManager.keyboardEnabledFlow into KeyboardNavigationCollector. The call
 * suspends until the flow completes or the calling coroutine is cancelled.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager

internal class KeyboardNavigationObserver {
    suspend operator fun invoke() {
        KeyboardConfigManager.keyboardEnabledFlow.collect(KeyboardNavigationCollector)
    }
}
