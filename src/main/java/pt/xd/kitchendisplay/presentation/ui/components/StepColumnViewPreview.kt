/*
 * Renders StepColumnView in the Compose preview with four in-memory orders, ids 101 to 104, passed
 * to setProductionStep with steps 0, 1, 2 and 3 in turn. Their receive times are 5, 10, 15 and 20
 * minutes before render, so their ages rise in the same order as the steps. Each order has a
 * single content line, and unlike the articles preview these lines set no itemKeyId. The list goes
 * into a MutableLiveData that starts out holding it, and the three callbacks are no-ops.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.TimeUnit
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Preview(showBackground = true, widthDp = 600, heightDp = 900)
@Composable
private fun StepColumnViewPreview() {
    val order1 = MobileKitchenOrder().apply {
        orderId = 101
        tableNumber = 10
        status = 0
        userId = 1
        userName = "Bruno"
        timeReceived = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)
        setProductionStep(this, 0)
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 1.0
                itemShortName = "Pizza Margherita"
                preparationTime = 15.0
            }
        )
    }
    
    val order2 = MobileKitchenOrder().apply {
        orderId = 102
        tableNumber = 12
        status = 0
        userId = 2
        userName = "Marta"
        timeReceived = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10)
        setProductionStep(this, 1)
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 2.0
                itemShortName = "Francesinha"
                preparationTime = 20.0
            }
        )
    }
    
    val order3 = MobileKitchenOrder().apply {
        orderId = 103
        tableNumber = 15
        status = 0
        userId = 3
        userName = "Hugo"
        timeReceived = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15)
        setProductionStep(this, 2)
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 1.0
                itemShortName = "Bacalhau"
                preparationTime = 25.0
            }
        )
    }
    
    val order4 = MobileKitchenOrder().apply {
        orderId = 104
        tableNumber = 8
        // order4 is the only order here with status 1; the other three use 0.
        status = 1
        userId = 4
        userName = "Lara"
        // Int arithmetic gives 20 × 60 × 1000 = 1,200,000, well inside Int range, and that is
        // subtracted from the Long time, the same amount as TimeUnit.MINUTES.toMillis(20).
        timeReceived = System.currentTimeMillis() - 20 * 60 * 1000
        setProductionStep(this, 3)
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 3.0
                itemShortName = "Pastel de Nata"
                preparationTime = 5.0
            }
        )
    }
    
    // The list order is 101, 102, 103, 104, and the LiveData hands the orders to the view in that
    // order.
    val ordersList = listOf(order1, order2, order3, order4)
    val ordersLiveData = MutableLiveData(ordersList)
    
    // ColumnOrderCallbacks takes three no-op lambdas, and showCompletedColumn is true as in the
    // articles preview.
    StepColumnView(
        ordersLiveData = ordersLiveData,
        callbacks = ColumnOrderCallbacks({}, {}, {}),
        displayConfig = StepColumnDisplayConfig(showCompletedColumn = true)
    )
}
