/*
 * Builds sample orders and renders them through StandardOrderContent, for checking the order grid
 * layout without live data. The first lambda lays out three orders in three columns. These orders
 * differ in how the table is identified, in status and in age. The second lambda shows one
 * delivery order in two columns. Each lambda passes no-op click callbacks and default
 * InterfacePreferences, so nothing responds to taps.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private val standardOrderPreviewMultiple: @Composable() (() -> Unit) = @Composable {
    val order1 = MobileKitchenOrder().apply {
        orderId = 101
        tableNumber = 12
        status = 0
        userId = 1
        userName = "Carlos"
        // Set 480_000 ms (8 minutes) before the moment the lambda runs. The age is measured again
        // on each composition, so it stays 8 minutes rather than growing.
        timeReceived = System.currentTimeMillis() - 480_000
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 1.0
                itemShortName = "Francesinha"
                preparationTime = 20.0
            }
        )
    }

    val order2 = MobileKitchenOrder().apply {
        orderId = 102
        // Identified by tableFirstNomenclatureDescription instead of tableNumber. This shows the
        // view when no table number is set.
        tableFirstNomenclatureDescription = "B2"
        status = 0
        userId = 2
        userName = "Ana"
        // 240_000 ms makes this order 4 minutes old.
        timeReceived = System.currentTimeMillis() - 240_000
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 2.0
                itemShortName = "Bifana"
                preparationTime = 10.0
            }
        )
    }

    val order3 = MobileKitchenOrder().apply {
        orderId = 103
        tableNumber = 7
        // The only order here with status 2; the others use 0.
        status = 2
        userId = 3
        userName = "Pedro"
        // 120_000 ms makes this order 2 minutes old, the newest of the three.
        timeReceived = System.currentTimeMillis() - 120_000
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 3.0
                itemShortName = "Pastel de Nata"
                preparationTime = 5.0
            }
        )
    }

    // Three orders across three columns fill one row, one order per column.
    StandardOrderContent(
        orders = listOf(order1, order2, order3),
        numberOfColumns = 3,
        callbacks = StandardOrderCallbacks(
            onClick = { _: MobileKitchenOrder -> },
            onLongClick = { _: MobileKitchenOrder -> }
        ),
        interfacePrefs = InterfacePreferences()
    )
}

private val standardOrderPreviewSingle: @Composable() (() -> Unit) = @Composable {
    val order = MobileKitchenOrder().apply {
        orderId = 201
        orderNumberDelivery = 15
        // isDelivery = 1 with orderNumberDelivery, and no table fields set. 600_000 ms below makes
        // it 10 minutes old.
        isDelivery = 1
        status = 0
        userId = 4
        userName = "Sofia"
        timeReceived = System.currentTimeMillis() - 600_000
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 2.0
                itemShortName = "Pizza 4 Queijos"
                preparationTime = 15.0
            }
        )
    }

    StandardOrderContent(
        orders = listOf(order),
        numberOfColumns = 2,
        callbacks = StandardOrderCallbacks(
            onClick = { _: MobileKitchenOrder -> },
            onLongClick = { _: MobileKitchenOrder -> }
        ),
        interfacePrefs = InterfacePreferences()
    )
}
