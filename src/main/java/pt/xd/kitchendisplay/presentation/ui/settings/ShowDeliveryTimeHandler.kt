/*
 * Sets showDeliveryTime to the toggled value and, when it is turned off, also clears
 * orderByDeliveryTime; turning it on leaves ordering unchanged.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.MutableState

class ShowDeliveryTimeHandler(
    private val showDeliveryTime: MutableState<Boolean>,
    private val orderByDeliveryTime: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        showDeliveryTime.value = enabled
        if (!enabled) {
            orderByDeliveryTime.value = false
        }
    }
}
