/*
 * Boolean toggle callback that writes the new value directly into the caller-owned
 * orderByDeliveryTime Compose state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class OrderByDeliveryTimeHandler(
    private val orderByDeliveryTime: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        orderByDeliveryTime.value = enabled
    }
}
