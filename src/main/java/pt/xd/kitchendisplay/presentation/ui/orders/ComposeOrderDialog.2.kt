/*
 * Draws one order item as a selectable card and finds an item's complements among an order's
 * contents. OrderItemCard reads the selection, active flag and selected quantity for the item from
 * the list-based state, by index, falling back to defaults when an index is out of range. It
 * derives the card colours, border and elevation from those flags. The checkbox reports toggles
 * through the actions object, and the card's trailing end shows either quantity controls or a
 * plain quantity badge. getComplements links child contents to a parent by matching itemFatherGuid
 * to itemGuid.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import java.io.Serializable
import java.util.IdentityHashMap
import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Composable
fun OrderItemCard(
    expandedItem: SelectionItem,
    indices: ItemCardIndices,
    state: OrderItemCardState,
    actions: OrderItemCardActions,
    modifier: Modifier = Modifier
) {
    // True whenever the editing feature is off; otherwise it follows isEditable.
    val fsmEnabled = !state.editingFeatureEnabled || state.isEditable
    val content = expandedItem.content
    // Selection uses originalIndex, but the active flag on the next line uses selectionIndex, so
    // the two lists are indexed differently. Missing entries count as unselected, active and a
    // quantity of 1.
    val isSelected = state.selectedRegularItems.getOrElse(indices.originalIndex) { false }
    val isActive = state.activeRegularItems.getOrElse(expandedItem.selectionIndex) { true }
    val selectedQuantity = state.selectedQuantities.getOrElse(indices.originalIndex) { 1 }
    // Quantity controls need editing on, an editable order, a handler, and a selected quantity
    // not above the item quantity.
    val canChangeSelectedQuantity = state.editingFeatureEnabled && state.isEditable &&
            actions.onQuantityChange != null &&
            content.quantity > 1 &&
            selectedQuantity <= content.quantity

    // Greys out a card (surfaceVariant) only when editing is on and the item is inactive;
    // otherwise selection decides the colour.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // Example: editing on and inactive gives surfaceVariant even if selected; editing
                // off gives primaryContainer or surface whatever isActive is.
                !(isActive || !state.editingFeatureEnabled) -> MaterialTheme.colorScheme.surfaceVariant
                isSelected -> MaterialTheme.colorScheme.primaryContainer
                else -> MaterialTheme.colorScheme.surface
            }
        ),
        border = BorderStroke(
            width = if (isSelected) 2.dp else 1.dp,
            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isSelected) 4.dp else 1.dp)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggles are dropped when fsmEnabled is false, and the box is also disabled unless
            // the mapper allows editing this item in the current order state.
            Checkbox(
                checked = isSelected,
                onCheckedChange = {
                    if (fsmEnabled) actions.onItemToggle(indices.originalIndex, expandedItem.selectionIndex, it)
                },
                enabled = fsmEnabled && OrderDialogFsmMapper.canEditItem(state.orderState, content)
            )

            Spacer(sizeTokenDp(SizeTokens.SPACING_S))

            // The weight makes the text column take the leftover width, pushing the quantity
            // control or badge to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "${content.quantity}x ${localizedItemName(content)}",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer 
                           else MaterialTheme.colorScheme.onSurface
                )
                // The flag is an Int, and only the value 1 shows the modifier line.
                if (content.hasModifier == 1) {
                    Text(
                        text = content.modifierText,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                               else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Example: quantity 3, selected 2, editing on, editable, with a handler, shows
            // controls. Quantity 1, or selected 4 of 3, falls back to the badge.
            if (canChangeSelectedQuantity) {
                OrderItemQuantityControls(selectedQuantity, indices, actions)
            } else {
                // Show quantity badge
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer
                ) {
                    // The badge shows the item's full quantity, not the selected quantity.
                    Text(
                        text = "${content.quantity}",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}

/**
 * Extension function to get complements for a MobileKitchenOrderContent.
 * Complements have itemFatherGuid equal to this content's itemGuid.
 */
fun MobileKitchenOrderContent.getComplements(allContents: List<MobileKitchenOrderContent>): List<MobileKitchenOrderContent> {
    // Keeps list order and returns an empty list when nothing matches. Because blank father guids
    // are skipped, a parent with an empty itemGuid never collects unrelated items.
    return allContents.filter { it.itemFatherGuid == this.itemGuid && it.itemFatherGuid.isNotEmpty() }
}
