/*
 * Previews OrderCard with one order line whose quantity is -1.0, to show how the card renders a
 * negative amount. It uses default InterfacePreferences and no-op claim and complete callbacks.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * timeReceived is set 60000 ms (one minute) before the moment this lambda runs.
 */
internal val orderCardPreviewNegativeQuantity: @Composable (() -> Unit) = {
    val order = MobileKitchenOrder()
    order.orderId = 1
    order.tableNumber = 333
    order.status = 0
    order.userId = 7
    order.userName = "Tiago"
    order.timeReceived = System.currentTimeMillis() - 60000

    val content = MobileKitchenOrderContent()
    content.quantity = -1.0
    content.itemShortName = "Sanduíche de Frango"
    content.preparationTime = 0.0

    order.content = arrayListOf(content)

    val prefs = InterfacePreferences()
    
    OrderCard(order = order, onOrderClaim = { }, onOrderComplete = { }, interfacePrefs = prefs)
}
