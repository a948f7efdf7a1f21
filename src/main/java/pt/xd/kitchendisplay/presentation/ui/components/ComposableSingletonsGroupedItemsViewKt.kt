/*
 * Builds two sample screens that pass fixed order lists to GroupedItemsContent with two columns,
 * empty click and long-click handlers and default InterfacePreferences. The first sample gives
 * each order a status, a user and a receive time offset from the current clock. The second sample
 * gives the orders only table numbers and one content line each. Each lambda builds its orders
 * when it runs, so receive times are measured from the current time at that moment.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable

import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Singleton object holding composable lambdas that render sample data.
 */
internal object ComposableSingletonsGroupedItemsViewKt {

    /**
     * Grouped items content for two orders with user and timing details.
     */
    val lambda1: @Composable () -> Unit = {
        val mockOrders = listOf(
            // Order 1: received 5 minutes ago
            MobileKitchenOrder().apply {
                orderId = 123
                tableNumber = 5
                status = 0
                userId = 1
                userName = "João"
                // 5 * 60 * 1000 is 300000 ms, so the order always appears five minutes old,
                // measured from the moment this lambda runs.
                timeReceived = System.currentTimeMillis() - 5 * 60 * 1000
                content = arrayListOf(
                    MobileKitchenOrderContent().apply {
                        quantity = 2.0
                        itemShortName = "Pizza"
                        preparationTime = 15.0
                    }
                )
            },
            // Order 2: received 2 minutes ago
            MobileKitchenOrder().apply {
                orderId = 456
                // This order sets tableFirstNomenclatureDescription and leaves tableNumber unset,
                // unlike the first order.
                tableFirstNomenclatureDescription = "A3"
                status = 2
                userId = 2
                userName = "Maria"
                // 2 * 60 * 1000 is 120000 ms, which makes this order three minutes newer than the
                // first one.
                timeReceived = System.currentTimeMillis() - 2 * 60 * 1000
                content = arrayListOf(
                    MobileKitchenOrderContent().apply {
                        quantity = 1.0
                        itemShortName = "Hambúrguer"
                        preparationTime = 10.0
                    }
                )
            }
        )

        GroupedItemsContent(
            orders = mockOrders,
            numberOfColumns = 2,
            onOrderLongClick = {},
            onOrderClick = {},
            preferences = InterfacePreferences()
        )
    }

    /**
     * Grouped items content for two orders on different tables.
     */
    val lambda2: @Composable () -> Unit = {
        val mockOrders = listOf(
            // Table 5, Order 1
            MobileKitchenOrder().apply {
                orderId = 123
                tableNumber = 5
                content = arrayListOf(
                    MobileKitchenOrderContent().apply { quantity = 2.0; itemShortName = "Pizza" }
                )
            },
            // Table 8, Order 1
            MobileKitchenOrder().apply {
                orderId = 456
                // The table number 8 differs from the 5 of the first order, so the two orders
                // belong to different tables.
                tableNumber = 8
                content = arrayListOf(
                    MobileKitchenOrderContent().apply { quantity = 1.0; itemShortName = "Hambúrguer" }
                )
            }
        )

        GroupedItemsContent(
            orders = mockOrders,
            numberOfColumns = 2,
            onOrderLongClick = {},
            onOrderClick = {},
            preferences = InterfacePreferences()
        )
    }
}
