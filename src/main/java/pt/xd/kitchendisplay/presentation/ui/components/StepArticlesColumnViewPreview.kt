/*
 * Renders StepArticlesColumnView in the Compose preview with two in-memory orders, ids 101 and
 * 102. Each order has one content line with a quantity, short name, item key and preparation time.
 * Both orders go through setProductionStep, with steps 0 and 1, and their receive times are set
 * minutes before render. The list is wrapped in a MutableLiveData, and the click and long-click
 * handlers ignore their argument, so the preview shows layout only.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.TimeUnit
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Preview(showBackground = true, widthDp = 400, heightDp = 800)
@Composable
private fun StepArticlesColumnViewPreview() {
    val order1 = MobileKitchenOrder().apply {
        orderId = 101
        tableNumber = 10
        status = 0
        userId = 1
        userName = "Bruno"
        // Epoch millis five minutes back (5 × 60,000 = 300,000 ms), so the order is about five
        // minutes old whenever the preview renders.
        timeReceived = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)
        // Inside apply, this is the order being built, so the step is set on order1 before its
        // content is assigned.
        setProductionStep(this, 0)
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 1.0
                itemShortName = "Pizza Margherita"
                itemKeyId = "1"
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
                itemKeyId = "2"
                preparationTime = 20.0
            }
        )
    }
    
    val ordersList = listOf(order1, order2)
    val ordersLiveData = MutableLiveData(ordersList)
    
    StepArticlesColumnView(
        ordersLiveData = ordersLiveData,
        onArticleClick = { _ -> },
        onArticleLongClick = { _ -> },
        config = StepArticlesColumnConfig(showCompletedColumn = true)
    )
}
