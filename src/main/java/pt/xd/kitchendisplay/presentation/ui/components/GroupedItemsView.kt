/*
 * Shows grouped orders in a staggered grid with a fixed number of columns. GroupedItemsView turns
 * the fragment's LiveData into Compose state and passes plain values to GroupedItemsContent.
 * GroupedItemsContent also tells OrderSelectionManager the column count and visible orders, so
 * keyboard selection moves over the same list the grid shows. Each card gets the original orders
 * behind its lines from the optional index map and is highlighted when it holds the keyboard
 * selection.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.LiveData
import pt.xd.kitchendisplay.entities.buildStageAwareKey
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.utils.GroupedCardDisplay
import pt.xd.kitchendisplay.presentation.utils.GroupedItemsProjection
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Grouped items view: one card per grouped article, with its complements, bound to the
 * fragment's LiveData. [ordersIndexLiveData] resolves the original orders of each card's lines.
 */
@Composable
fun GroupedItemsView(
    visibleOrdersLiveData: LiveData<List<MobileKitchenOrder>>,
    numberOfColumns: Int,
    onOrderClick: (MobileKitchenOrder) -> Unit,
    onOrderLongClick: (MobileKitchenOrder) -> Unit,
    modifier: Modifier = Modifier,
    interfacePreferences: InterfacePreferences = InterfacePreferences(),
    ordersIndexLiveData: LiveData<Map<Int, MobileKitchenOrder>>? = null,
) {
    // Nothing is shown until the LiveData first emits.
    val orders by visibleOrdersLiveData.observeAsState(emptyList())
    // Without an index LiveData, or before it emits, the map is empty and every original-order
    // lookup finds nothing.
    val ordersById = ordersIndexLiveData?.observeAsState(emptyMap())?.value ?: emptyMap()

    GroupedItemsContent(
        orders = orders,
        numberOfColumns = numberOfColumns,
        onOrderClick = onOrderClick,
        onOrderLongClick = onOrderLongClick,
        preferences = interfacePreferences,
        modifier = modifier,
        ordersById = ordersById,
    )
}

/**
 * Holds no LiveData, so it can be driven with plain lists.
 */
@Composable
fun GroupedItemsContent(
    orders: List<MobileKitchenOrder>,
    numberOfColumns: Int,
    onOrderClick: (MobileKitchenOrder) -> Unit,
    onOrderLongClick: (MobileKitchenOrder) -> Unit,
    preferences: InterfacePreferences,
    modifier: Modifier = Modifier,
    ordersById: Map<Int, MobileKitchenOrder> = emptyMap(),
) {
    val dimens = responsiveDimens()
    // A count of 0 or below becomes one column, because StaggeredGridCells.Fixed needs a positive
    // count.
    val columns = numberOfColumns.coerceAtLeast(1)

    // Keyed on the count, so the manager is told again only when the count changes.
    LaunchedEffect(columns) {
        OrderSelectionManager.setColumnCount(columns)
    }
    // Reruns whenever the orders list changes; the manager gets the new list first, and then the
    // current selection is checked against it.
    LaunchedEffect(orders) {
        OrderSelectionManager.setVisibleOrders(orders)
        OrderSelectionManager.ensureValidSelection(orders)
    }
    // Compared below with each order's stage-aware key; the highlight also needs the keyboard to
    // be enabled.
    val selectedKey by OrderSelectionManager.selectedKey.collectAsState()
    val keyboardEnabled by KeyboardConfigManager.keyboardEnabledFlow.collectAsState()

    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(columns),
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(dimens.paddingMedium),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
        verticalItemSpacing = dimens.paddingMedium,
    ) {
        // The index in the key keeps two entries with the same orderId apart. A card that moves to
        // a new position gets a new key, so its remembered state is rebuilt.
        itemsIndexed(
            items = orders,
            key = { index, order -> "grouped_${order.orderId}_$index" },
        ) { _, order ->
            val originalOrdersById = remember(order, ordersById) {
                // Recomputed only when the order or the index map changes.
                GroupedCardDisplay.originalOrdersFrom(order) { ordersById[it] }
            }
            // The total quantity comes from GroupedItemsProjection.articleQuantity for the whole
            // grouped article.
            GroupedItemCard(
                order = order,
                callbacks = GroupedItemCardCallbacks(
                    onClick = { onOrderClick(order) },
                    onLongClick = { onOrderLongClick(order) },
                ),
                preferences = preferences,
                originalOrdersById = originalOrdersById,
                // Per-occurrence lines are shown when grouped products are not simplified.
                showOccurrenceDetails = !preferences.simplifyGrouped,
                isSelected = keyboardEnabled && selectedKey == order.buildStageAwareKey(),
                totalQuantity = GroupedItemsProjection.articleQuantity(order),
            )
        }
    }
}
