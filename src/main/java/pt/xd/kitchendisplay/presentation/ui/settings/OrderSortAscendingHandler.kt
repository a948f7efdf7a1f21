/*
 * Boolean toggle callback that writes the new value directly into the caller-owned
 * orderSortAscending Compose state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class OrderSortAscendingHandler(
    private val orderSortAscending: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        orderSortAscending.value = enabled
    }
}
