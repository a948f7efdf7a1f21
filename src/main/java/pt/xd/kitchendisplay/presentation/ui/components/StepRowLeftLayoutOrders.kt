/*
 * Fills a lazy list with one card per order of a single step, each card sized to the given width
 * and the full height. The class only stores its arguments and forwards them to the private inline
 * extension, so callers can pass it as LazyListScope content. Each card's state comes from
 * rememberStepRowOrderCardState, built from the order, callbacks, transfer settings, current time,
 * selection key and client mode.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

private inline fun LazyListScope.stepRowLeftLayoutOrdersItems(
    orders: List<MobileKitchenOrder>,
    step: ProductionStep,
    canGoBack: Boolean,
    isClientMode: Boolean,
    callbacks: RowOrderCallbacks,
    preferences: InterfacePreferences,
    transferConfig: RowTransferConfig,
    currentTime: Long,
    selectedKey: String,
    cardWidth: Dp,
) {
    // The key joins step id, order id, time received and position, so step 2, order 17, time 1000
    // at position 0 gives "step_2_order_17_1000_idx_0". Because the position is part of the key,
    // an order that moves to another place gets a new key.
    itemsIndexed(
        orders,
        key = { index, order -> "step_${step.id}_order_${order.orderId}_${order.timeReceived}_idx_$index" }
    ) { _, order ->
        val canGoBackCard = canGoBack && step.id != 3 && !isClientMode
        StepRowOrderCardInternal(
            order = order,
            showRevertButton = canGoBackCard,
            callbacks = callbacks,
            preferences = preferences,
            cardState = rememberStepRowOrderCardState(
                order, callbacks, transferConfig, currentTime, selectedKey, isClientMode
            ),
            modifier = Modifier
                .width(cardWidth)
                .fillMaxHeight()
        )
    }
}

internal class StepRowLeftLayoutOrders(
    private val orders: List<MobileKitchenOrder>,
    private val step: ProductionStep,
    private val canGoBack: Boolean,
    private val isClientMode: Boolean,
    private val callbacks: RowOrderCallbacks,
    private val preferences: InterfacePreferences,
    private val transferConfig: RowTransferConfig,
    private val currentTime: Long,
    private val selectedKey: String,
    private val cardWidth: Dp
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        scope.stepRowLeftLayoutOrdersItems(
            orders = orders,
            step = step,
            canGoBack = canGoBack,
            isClientMode = isClientMode,
            callbacks = callbacks,
            preferences = preferences,
            transferConfig = transferConfig,
            currentTime = currentTime,
            selectedKey = selectedKey,
            cardWidth = cardWidth
        )
    }
}
