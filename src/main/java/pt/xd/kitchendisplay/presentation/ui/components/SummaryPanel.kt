/*
 * Builds a kitchen display panel that adds up item quantities across a list of orders and shows
 * the totals, largest first. SummaryPanel computes the totals during composition and recomputes
 * them only when the orders list changes. Each content line of each order passes through
 * addItemToSummary, which resolves a display name with getItemName and adds the quantity to a map
 * keyed by that name. An empty result shows a centered message instead of the list. Each row shows
 * the name next to a badge, with the quantity formatted as a whole number or to one decimal place.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import java.util.Locale

private const val PANEL_PADDING = 16
private const val PANEL_CORNER_RADIUS = 8
private const val PANEL_ELEVATION = 2
private const val TITLE_BOTTOM_PADDING = 16
private const val ITEMS_SPACING = 8
private const val ITEM_HORIZONTAL_PADDING = 16
private const val ITEM_VERTICAL_PADDING = 12
private const val BADGE_START_PADDING = 8
private const val BADGE_HORIZONTAL_PADDING = 12
private const val BADGE_VERTICAL_PADDING = 4
private const val BADGE_CORNER_RADIUS = 12
/**
 * Fallback name used when no name, description or key lookup resolves, so all such items are
 * merged into one row under this name.
 */
private const val DEFAULT_ITEM_NAME = "Item"

@Composable
fun SummaryPanel(
    orders: List<MobileKitchenOrder>,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // With no keys, remember keeps the first provider for as long as this composable stays in the
    // composition, so it is not rebuilt on each recomposition.
    val offlineDataProvider = remember { OfflineDataProvider(context) }
    // The totals, including any offline name lookups, are computed synchronously during
    // composition whenever a different orders list arrives.
    val summaryItems = remember(orders) { calculateSummary(orders, offlineDataProvider) }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(PANEL_CORNER_RADIUS.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = PANEL_ELEVATION.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(PANEL_PADDING.dp)
        ) {
            SummaryTitle()
            // Empty when there are no orders, or when every order has null or empty content.
            if (summaryItems.isEmpty()) {
                EmptyStateMessage()
            } else {
                SummaryItemList(summaryItems)
            }
        }
    }
}

@Composable
private fun SummaryTitle() {
    Text(
        text = stringResource(R.string.summary2),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(bottom = TITLE_BOTTOM_PADDING.dp)
    )
}

@Composable
private fun EmptyStateMessage() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.filter_no_items),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun SummaryItemList(summaryItems: List<SummaryItem>) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(ITEMS_SPACING.dp)
    ) {
        // Names are safe as keys because calculateSummary merges entries by name, so each name
        // occurs once, and LazyColumn rejects duplicate keys.
        items(
            items = summaryItems,
            key = { it.itemShortName }
        ) { item ->
            SummaryItemRow(item = item)
        }
    }
}

@Composable
internal fun SummaryItemRow(
    item: SummaryItem,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ITEM_HORIZONTAL_PADDING.dp, vertical = ITEM_VERTICAL_PADDING.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.itemShortName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                modifier = Modifier.weight(1f)
            )
            Surface(
                shape = RoundedCornerShape(BADGE_CORNER_RADIUS.dp),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = BADGE_START_PADDING.dp)
            ) {
                Text(
                    text = formatQuantity(item.totalQuantity),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.padding(horizontal = BADGE_HORIZONTAL_PADDING.dp, vertical = BADGE_VERTICAL_PADDING.dp)
                )
            }
        }
    }
}

private fun calculateSummary(
    orders: List<MobileKitchenOrder>,
    offlineDataProvider: OfflineDataProvider
): List<SummaryItem> {
    // Keyed by the resolved display name, so different items that resolve to the same name are
    // summed together.
    val itemMap = mutableMapOf<String, Double>()
    for (order in orders) {
        // Orders with null content add nothing.
        val contents = order.content ?: continue
        for (item in contents) {
            addItemToSummary(itemMap, item, offlineDataProvider)
        }
    }
    // mutableMapOf keeps insertion order and the sort is stable, so items with equal totals stay
    // in the order they were first seen.
    return itemMap.map { (name, quantity) ->
        SummaryItem(name, quantity)
    }.sortedByDescending { it.totalQuantity }
}

private fun addItemToSummary(
    itemMap: MutableMap<String, Double>,
    content: MobileKitchenOrderContent,
    offlineDataProvider: OfflineDataProvider
) {
    val itemName = getItemName(content, offlineDataProvider)
    val currentQuantity = itemMap[itemName] ?: 0.0
    // For example, "Soup" with quantity 2 in one order and 1.5 in another gives a total of 3.5.
    itemMap[itemName] = currentQuantity + content.quantity
}

private fun getItemName(
    content: MobileKitchenOrderContent,
    offlineDataProvider: OfflineDataProvider
): String {
    // The name is taken from the short name, then the description, then an offline lookup by key,
    // and empty strings count as missing. For example, an empty short name with the description
    // "Soup" yields "Soup". An empty lookup result also falls back to DEFAULT_ITEM_NAME.
    return when {
        !content.itemShortName.isNullOrEmpty() -> content.itemShortName!!
        !content.itemDescription.isNullOrEmpty() -> content.itemDescription!!
        !content.itemKeyId.isNullOrEmpty() -> {
            offlineDataProvider.getItemName(content.itemKeyId!!)
                .takeIf { it.isNotEmpty() } ?: DEFAULT_ITEM_NAME
        }
        else -> DEFAULT_ITEM_NAME
    }
}

private fun formatQuantity(quantity: Double): String {
    // For example, 3.0 is shown as "3" and 2.56 as "2.6". Locale.US keeps the dot as the decimal
    // separator on every device locale.
    return if (isWholeNumber(quantity)) {
        quantity.toInt().toString()
    } else {
        String.format(Locale.US, "%.1f", quantity)
    }
}

private fun isWholeNumber(value: Double): Boolean {
    // The remainder after dividing by 1.0 is zero only when there is no fractional part. A
    // negative whole number gives -0.0, which also compares equal to 0.0.
    return value % 1.0 == 0.0
}
