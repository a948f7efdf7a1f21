/*
 * Draws one order card in a staggered grid of a step's orders, picking the order from items by its
 * grid index. It works out whether a back button shows. It then builds the card's state from the
 * order, callbacks, transfer config, current time, selected key and client mode, and passes all of
 * this to StepOrderCardInternal.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

@OptIn(ExperimentalFoundationApi::class)
private class StepOrdersListItem(
    private val items: List<MobileKitchenOrder>,
    private val canGoBack: Boolean,
    private val step: ProductionStep,
    private val callbacks: ColumnOrderCallbacks,
    private val preferences: InterfacePreferences,
    private val transferConfig: ColumnTransferConfig,
    private val currentTime: Long,
    private val selectedKey: String,
    private val isClientMode: Boolean,
) {

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        p1: LazyStaggeredGridItemScope,
        p2: Int
    ) {
        // p2 is the grid's item index and must lie within items.
        val order = items[p2]
        // The back button needs canGoBack, and it stays hidden for a step whose id is 3 even when
        // canGoBack is true.
        val showBackButton = this.canGoBack && this.step.id != 3
        val cardState = rememberStepColumnOrderCardState(
            order = order,
            callbacks = this.callbacks,
            transferConfig = this.transferConfig,
            currentTime = this.currentTime,
            selectedOrderId = this.selectedKey,
            isClientMode = isClientMode,
        )
        StepOrderCardInternal(order, showBackButton, this.callbacks, this.preferences, cardState)
    }
}
