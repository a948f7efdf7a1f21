/*
 * Renders a preview of an order received 180000 ms before composition, holding two items with
 * equal quantity, different preparation times and the same parentId, through OrderContent on a
 * padded dark box.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/** Sample order with two items, shown through [OrderContent] on a dark background. */
internal val orderContentPreviewTwoItems: @Composable () -> Unit = {
    Box(modifier = Modifier
        .background(Palette.gray975)
        .padding(16.dp)) {
        // The order is rebuilt on every recomposition, so its receive time moves with the clock
        // rather than staying fixed.
        val previewOrder = MobileKitchenOrder().apply {
            orderId = 456
            status = 2
            timeReceived = System.currentTimeMillis() - 180000 // 3 minutes ago
            content = arrayListOf(
                MobileKitchenOrderContent().apply {
                    quantity = 1.0
                    itemShortName = "Hambúrguer"
                    preparationTime = 10.0
                    parentId = 0
                },
                MobileKitchenOrderContent().apply {
                    quantity = 1.0
                    itemShortName = "Batatas Fritas"
                    preparationTime = 5.0
                    parentId = 0
                }
            )
        }
        // The current time is read again here, so OrderContent sees about 180000 ms elapsed, for
        // example 3 minutes, plus the brief gap between the two reads.
        OrderContent(previewOrder, System.currentTimeMillis())
    }
}
