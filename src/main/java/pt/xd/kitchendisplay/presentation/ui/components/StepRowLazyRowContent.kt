/*
 * Fills a lazy horizontal row with one order card per order in a production step, serving as the
 * content lambda handed to a LazyRow. Each invocation walks the orders list, builds each card's
 * state from the shared callbacks, transfer config, current time and selected key, and then draws
 * the card. Every value is fixed at construction, so new orders or a new clock value need a new
 * instance.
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

/**
 * Conteúdo do LazyRow de um passo: um cartão por pedido, com chave
 * composta por passo, pedido, hora de receção e índice.
 */
internal class StepRowLazyRowContent(
    private val orders:          List<MobileKitchenOrder>,
    private val step:            ProductionStep,
    private val canGoBack:       Boolean,
    private val isClientMode:    Boolean,
    private val callbacks:       RowOrderCallbacks,
    private val preferences:     InterfacePreferences,
    private val transferConfig:  RowTransferConfig,
    private val currentTime:     Long,
    private val selectedKey:     String?,
    private val cardWidth:       Dp,
) : Function1<LazyListScope, Unit> {

    /**
     * Only registers the items with the row's scope; the item lambdas run lazily, as cards come
     * into view.
     */
    override fun invoke(lazyRow: LazyListScope) {
        with(lazyRow) {
            // Lazy lists reject duplicate keys, so the index keeps two entries with the same order
            // and time distinct, e.g. step 2, order 12, time 1000 at index 0 gives
            // "step_2_order_12_1000_idx_0".
            itemsIndexed(
                items = orders,
                key   = { idx, o -> "step_${step.id}_order_${o.orderId}_${o.timeReceived}_idx_$idx" },
            ) { _, order ->
                val cardState = rememberStepRowOrderCardState(
                    order           = order,
                    callbacks       = callbacks,
                    transferConfig  = transferConfig,
                    currentTime     = currentTime,
                    selectedKey     = selectedKey,
                    isClientMode    = isClientMode,
                )
                // The button is shown only if going back is allowed, the step id is not 3 and
                // client mode is off.
                val showRevertBtn = canGoBack && step.id != 3 && !isClientMode
                StepRowOrderCardInternal(
                    order              = order,
                    showRevertButton   = showRevertBtn,
                    callbacks          = callbacks,
                    preferences        = preferences,
                    cardState          = cardState,
                    modifier           = Modifier
                        .width(cardWidth)
                        .fillMaxHeight(),
                )
            }
        }
    }
}
