package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.entities.MobileKitchenOrder

// region Private Composables - UI Elements

@Composable
private fun DialogActionButton(
    modifier: Modifier,
    icon: ImageVector,
    contentDescription: String,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    isFocused: Boolean = false
) {
    val dimens = responsiveDimens()
    // Icon and label both use this color, so a disabled button greys out as a whole.
    val primaryTextColor = if (enabled) Color.White else Color.Gray

    // Apply focus indicator border if this button is focused
    val buttonModifier = if (isFocused) {
        modifier
            .border(
                BorderStroke(dimens.size(3f), Palette.orange500),
                RoundedCornerShape(dimens.cornerSmall)
            )
            .fillMaxHeight()
    } else {
        modifier.fillMaxHeight()
    }

    Column(
        modifier = buttonModifier.clickable(
            enabled = enabled,
            onClick = { if (enabled) onClick() }
        ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(dimens.iconMedium),
            tint = primaryTextColor
        )

        Spacer(modifier = Modifier.height(dimens.paddingXSmall))

        // Line height is 1.1 times the font size (10sp text gives 11sp lines), keeping two-line
        // labels compact.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = dimens.paddingSmall),
            color = primaryTextColor,
            fontSize = dimens.textXSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = dimens.textXSmall * 1.1f,
            maxLines = 2
        )
    }
}
// endregion

// region Private Data Classes and Helper Functions

/**
 * Initializes selection state for all items with a simple boolean list
 */
fun initializeSelectedItems(
    selectedItems: MutableList<Boolean>,
    order: MobileKitchenOrder,
    shouldGroupItems: Boolean = true
) {
    // Cleared first so the list length always equals the item count for this layout, even when it
    // is reused after a mode change.
    selectedItems.clear()

    // Get items for the current layout
    val itemsForLayout = getItemsForLayout(order, shouldGroupItems)
    itemsForLayout.forEach { _ ->
        selectedItems.add(false) // Start with no items selected
    }
}

/**
 * Handles the select/deselect all items logic
 */
private fun handleSelectAllItems(
    selectedItems: MutableList<Boolean>,
    order: MobileKitchenOrder,
    struckItemKeys: Set<String> = emptySet(),
    onSelectAllClick: (List<Boolean>) -> Unit,
    shouldGroupItems: Boolean = true
) {
    // Rebuilt from the current layout so each index matches the item at the same position in
    // getItemsForLayout; grouped and expanded modes give different lists.
    val itemsForLayout = getItemsForLayout(order, shouldGroupItems)

    selectedItems.clear()
    // Struck-through items stay unselected, so "select all" only picks items still pending.
    itemsForLayout.forEach { item ->
        selectedItems.add(!struckItemKeys.contains(StrikethroughManager.itemKey(item.content)))
    }
    // The caller gets the same list instance that was just filled, not a copy.
    onSelectAllClick(selectedItems)
}

/**
 * Gets the appropriate items list based on layout mode
 */
fun getItemsForLayout(order: MobileKitchenOrder, shouldGroupItems: Boolean = true): List<SelectionItem> {
    // Selection indices built with one mode are not valid for the other, so callers must pass the
    // same shouldGroupItems flag everywhere.
    return if (shouldGroupItems) createGroupedItemsMapping(order) else createExpandedItemsMapping(order)
}
// endregion
