package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Singleton object holding composable lambdas that render sample data.
 */
internal object ComposableSingletonsGroupedItemCardKt {

    /**
     * Grouped item card for an order with two lines of the same item.
     */
    val lambda1: @Composable () -> Unit = {
        // --- Setup fake data INSIDE the composable scope ---
        val mockOrder = MobileKitchenOrder().apply {
            // The order is built inside the lambda, so every composition creates fresh instances
            // instead of sharing mutable ones.
            orderId = 123
            tableNumber = 5
            content = arrayListOf(
                MobileKitchenOrderContent().apply {
                    // Both lines have the same itemShortName with different quantities, 5.0 and
                    // 3.0 (8.0 in all), so the card shows one item split across two lines.
                    quantity = 5.0; itemShortName = "Pizza Margherita"
                },
                MobileKitchenOrderContent().apply {
                    quantity = 3.0; itemShortName = "Pizza Margherita"
                }
            )
        }

        val mockActions = GroupedItemCardCallbacks({}, {})

        GroupedItemCard(
            order = mockOrder,
            callbacks = mockActions,
            preferences = InterfacePreferences(),
            modifier = Modifier,
        )
    }

    /**
     * Grouped item card for an order with a single line.
     */
    val lambda2: @Composable () -> Unit = {
        // --- Setup fake data INSIDE the composable scope ---
        val mockOrder = MobileKitchenOrder().apply {
            // A different orderId from the first sample keeps the two samples distinct.
            orderId = 456
            tableNumber = 5 // Same table as above
            content = arrayListOf(
                MobileKitchenOrderContent().apply {
                    // With a single line, this sample shows the card with no repeated item.
                    quantity = 12.0; itemShortName = "Pastel de Nata"
                }
            )
        }

        val mockActions = GroupedItemCardCallbacks({}, {})

        GroupedItemCard(
            order = mockOrder,
            callbacks = mockActions,
            preferences = InterfacePreferences(),
            modifier = Modifier,
        )
    }
}
