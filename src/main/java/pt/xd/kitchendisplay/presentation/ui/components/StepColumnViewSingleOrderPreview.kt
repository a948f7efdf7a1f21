/*
 * Renders StepColumnView in the Compose preview, in a 400 by 400 dp frame, with a single order at
 * production step 0. The order is for table 5 and holds one content line of quantity 2. The list
 * of one order is wrapped in a MutableLiveData, and the callbacks do nothing.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.MutableLiveData
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Preview(showBackground = true, widthDp = 400, heightDp = 400)
@Composable
private fun StepColumnViewSingleOrderPreview() {
    val order = MobileKitchenOrder().apply {
        orderId = 201
        tableNumber = 5
        status = 0
        userId = 5
        userName = "Nuno"
        // 3 × 60 × 1000 = 180,000 ms, so the order is three minutes old at render.
        timeReceived = System.currentTimeMillis() - 3 * 60 * 1000
        setProductionStep(this, 0)
        content = arrayListOf(
            MobileKitchenOrderContent().apply {
                quantity = 2.0
                itemShortName = "Hambúrguer"
                preparationTime = 12.0
            }
        )
    }
    
    val ordersList = listOf(order)
    val ordersLiveData = MutableLiveData(ordersList)
    
    // showCompletedColumn is false here, while the multi-order previews pass true, so both settings
    // have a rendered preview.
    StepColumnView(
        ordersLiveData = ordersLiveData,
        callbacks = ColumnOrderCallbacks({}, {}, {}),
        displayConfig = StepColumnDisplayConfig(showCompletedColumn = false)
    )
}
