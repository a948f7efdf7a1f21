/*
 * Shows two order lists side by side, with a thin vertical divider between them. SplitOrderView
 * observes both LiveData sources and one shared card clock, then gives each side its own click and
 * long-click handlers from SplitOrderHandlers. Both sides get the same column count, preferences
 * and transfer config, and each takes half the width. SplitOrderColumn draws each side as a
 * staggered grid of OrderCards, and ClientModeSplitOrderView calls it as well.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.LiveData
import pt.xd.kitchendisplay.entities.buildStageAwareKey
import pt.xd.kitchendisplay.presentation.ui.components.OrderCard
import pt.xd.kitchendisplay.presentation.ui.components.StandardTransferConfig
import pt.xd.kitchendisplay.presentation.ui.components.rememberCardClock
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Split view: the active orders on the left and the completed orders on the right, each side in
 * [numberOfColumns] columns. Completed cards open in completed mode and reopen on a long press.
 */
@Composable
internal fun SplitOrderView(
    activeOrdersLiveData: LiveData<List<MobileKitchenOrder>>,
    completedOrdersLiveData: LiveData<List<MobileKitchenOrder>>,
    numberOfColumns: Int,
    handlers: SplitOrderHandlers,
    modifier: Modifier = Modifier,
    interfacePreferences: InterfacePreferences = InterfacePreferences(),
    transferConfig: StandardTransferConfig = StandardTransferConfig(),
) {
    // Both sides show nothing until their LiveData first emits.
    val activeOrders by activeOrdersLiveData.observeAsState(emptyList())
    val completedOrders by completedOrdersLiveData.observeAsState(emptyList())
    // The clock is read once here and passed to both columns, so every card on both sides receives
    // the same currentTime value.
    val currentTime = rememberCardClock()

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Weight 1f on both columns splits the width left after the divider equally between the
        // two sides.
        SplitOrderColumn(
            orders = activeOrders,
            numberOfColumns = numberOfColumns,
            onClick = handlers.onOrderClick,
            onLongClick = handlers.onOrderLongClick,
            interfacePreferences = interfacePreferences,
            transferConfig = transferConfig,
            currentTime = currentTime,
            modifier = Modifier.weight(1f),
        )
        // The divider width comes from the same responsiveDimens helper as the grid padding, so it
        // scales with the other dimensions.
        VerticalDivider(modifier = Modifier.fillMaxHeight().width(responsiveDimens().size(1f)))
        // This side uses onCompletedOrderClick and onCompletedOrderLongClick instead of the
        // active-order handlers.
        SplitOrderColumn(
            orders = completedOrders,
            numberOfColumns = numberOfColumns,
            onClick = handlers.onCompletedOrderClick,
            onLongClick = handlers.onCompletedOrderLongClick,
            interfacePreferences = interfacePreferences,
            transferConfig = transferConfig,
            currentTime = currentTime,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Lays out one list as a staggered grid with a fixed column count. A card's claim action calls
 * onClick with that card's order, and its complete action calls onLongClick.
 */
@Composable
internal fun SplitOrderColumn(
    orders: List<MobileKitchenOrder>,
    numberOfColumns: Int,
    onClick: (MobileKitchenOrder) -> Unit,
    onLongClick: (MobileKitchenOrder) -> Unit,
    interfacePreferences: InterfacePreferences,
    transferConfig: StandardTransferConfig,
    currentTime: Long,
    modifier: Modifier = Modifier,
) {
    val dimens = responsiveDimens()
    // coerceAtLeast(1) keeps the grid's required positive column count, so a numberOfColumns of 0
    // or -3 becomes one column.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(numberOfColumns.coerceAtLeast(1)),
        modifier = modifier.fillMaxHeight(),
        contentPadding = PaddingValues(dimens.paddingMedium),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
        verticalItemSpacing = dimens.paddingMedium,
    ) {
        // The key joins the stage-aware key with the list index, so index 2 gives "<key>_2". Two
        // entries with equal stage-aware keys still get distinct keys, but an order's key changes
        // whenever its position in the list shifts.
        itemsIndexed(
            items = orders,
            key = { index, order -> "${order.buildStageAwareKey()}_$index" },
        ) { _, order ->
            OrderCard(
                order = order,
                onOrderClaim = { onClick(order) },
                onOrderComplete = { onLongClick(order) },
                interfacePrefs = interfacePreferences,
                transferConfig = transferConfig,
                currentTime = currentTime,
            )
        }
    }
}
