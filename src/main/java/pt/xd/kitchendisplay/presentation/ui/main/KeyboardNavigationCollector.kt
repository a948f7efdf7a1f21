/*
 * Stateless collector that applies each emitted value to OrderSelectionManager's keyboard
 * navigation setting. KeyboardNavigationObserver supplies those values.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import kotlinx.coroutines.flow.FlowCollector

import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager

internal object KeyboardNavigationCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        OrderSelectionManager.setKeyboardNavigationEnabled(value)
    }
}
