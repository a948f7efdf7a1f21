/*
 * Previews OrderCard for an order with two lines, kept in list order. The first line is quantity
 * 2.0 with a preparation time of 15.0, and the second is quantity 1.0 with none. It uses default
 * InterfacePreferences and no-op callbacks.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * timeReceived is 300000 ms (five minutes) before the moment this lambda runs, so the age shown
 * depends on when the preview composes.
 */
internal val orderCardPreviewTwoItems: @Composable (() -> Unit) = {
    val order = MobileKitchenOrder()
    order.orderId = 123
    order.tableNumber = 5
    order.status = 0
    order.userId = 1
    order.userName = "João"
    order.timeReceived = System.currentTimeMillis() - 300000

    val content1 = MobileKitchenOrderContent()
    content1.quantity = 2.0
    content1.itemShortName = "Pizza Margherita"
    content1.preparationTime = 15.0

    val content2 = MobileKitchenOrderContent()
    content2.quantity = 1.0
    content2.itemShortName = "Coca-Cola"
    content2.preparationTime = 0.0

    order.content = arrayListOf(content1, content2)

    val prefs = InterfacePreferences()
    
    OrderCard(order = order, onOrderClaim = { }, onOrderComplete = { }, interfacePrefs = prefs)
}
