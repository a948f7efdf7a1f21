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

private inline fun <reified T : Serializable> Intent.serializableExtra(key: String): T? =
    IntentCompat.getSerializableExtra(this, key, T::class.java)

/**
 * Sums the selection weights of the selected expanded items, keyed by their original index.
 */
fun calculateSelectedCounts(
    selectedExpandedItems: List<Boolean>,
    expandedItems: List<SelectionItem>
): Map<Int, Int> {
    // Keeps keys in the order their first selected item appears.
    val counts = LinkedHashMap<Int, Int>()
    // Flags line up with expandedItems by position; getOrNull ignores flags past the end of that
    // list. Several expanded items sharing one originalIndex add their weights together.
    selectedExpandedItems.forEachIndexed { index, selected ->
        if (selected) {
            expandedItems.getOrNull(index)?.let { item ->
                counts[item.originalIndex] = (counts[item.originalIndex] ?: 0) + item.selectionWeight
            }
        }
    }
    return counts
}

fun createExpandedItemsMapping(order: MobileKitchenOrder): List<SelectionItem> {
    val items = mutableListOf<SelectionItem>()
    val projection = createDialogContentProjection(order.content ?: emptyList(), false)
    for (content in projection.contents) {
        // Type 3 items without a parent are left out
        if (content.itemType == 3 && content.parentId == 0) {
            continue
        }
        items.add(
            SelectionItem(
                content.deepCopy(),
                projection.sourceIndexOf(content),
                items.size,
                content.quantity.toInt().coerceAtLeast(1)
            )
        )
    }
    return items
}

private fun createGroupedItemsMapping(order: MobileKitchenOrder): List<SelectionItem> {
    val projection = createDialogContentProjection(order.content ?: emptyList(), true)
    val contents = projection.contents
    val context = ItemMappingContext(projection)
    val rootItems = contents.filter { it.parentId == 0 }
    val childrenByParentId = contents.filter { it.parentId != 0 }.groupBy { it.parentId }
    for (item in rootItems) {
        addItemWithDescendants(item, childrenByParentId, context)
    }
    // Runs after the tree walk, so only contents not already reached from a root can be added
    // here, at the end.
    addOrphanItems(contents, context)
    return context.groupedItems
}

/**
 * Clones the source contents, remembering each clone's source index, sorts them by id
 * and reorders them so complements follow their parents.
 */
private fun createDialogContentProjection(
    sourceContents: List<MobileKitchenOrderContent>,
    deduplicateGuids: Boolean
): DialogContentProjection {
    // Keyed by identity, so clones that compare equal still map back to their own source
    // positions.
    val sourceIndices = IdentityHashMap<MobileKitchenOrderContent, Int>()
    val clones = sourceContents.mapIndexed { index, content ->
        content.clone().also { sourceIndices[it] = index }
    }
    // Sorting is stable, so contents with equal ids keep their source order; a new ArrayList
    // leaves the clones list itself untouched.
    val sorted = ArrayList(clones.sortedBy { it.id })
    // Orphan complements are relinked before the reorder, so the reorder places them under their
    // relinked parents.
    ComplementContentOrder.relinkOrphanComplements(sorted)
    val reordered = ComplementContentOrder.reorderItemsWithComplements(sorted, deduplicateGuids)
    return DialogContentProjection(reordered, sourceIndices)
}

private fun addItemWithDescendants(
    item: MobileKitchenOrderContent,
    childrenByParentId: Map<Int, List<MobileKitchenOrderContent>>,
    context: ItemMappingContext
) {
    // An item reachable from more than one parent is added only the first time it is met.
    if (isAlreadyAdded(item, context)) {
        return
    }
    // A parentless type-3 item is not added itself, but its children are still walked.
    if (shouldIncludeItem(item)) {
        addItemToContext(item, context)
    }
    for (child in sortChildrenByType(childrenByParentId[item.id] ?: emptyList())) {
        addItemWithDescendants(child, childrenByParentId, context)
    }
}

private fun addOrphanItems(contents: List<MobileKitchenOrderContent>, context: ItemMappingContext) {
    for (content in contents) {
        if (!isAlreadyAdded(content, context) && shouldIncludeOrphanItem(content)) {
            addItemToContext(content, context)
        }
    }
}

private fun isAlreadyAdded(item: MobileKitchenOrderContent, context: ItemMappingContext): Boolean =
    context.addedItems.contains(item)

private fun shouldIncludeItem(item: MobileKitchenOrderContent): Boolean =
    item.itemType != 3 || item.parentId != 0

// Children of type 3 are placed after the others
private fun sortChildrenByType(children: List<MobileKitchenOrderContent>): List<MobileKitchenOrderContent> =
    children.sortedBy { if (it.itemType == 3) 1 else 0 }

private fun addItemToContext(item: MobileKitchenOrderContent, context: ItemMappingContext) {
    context.addedItems.add(item)
    context.groupedItems.add(
        SelectionItem(
            item.deepCopy(),
            context.projection.sourceIndexOf(item),
            context.groupedIndex,
            item.quantity.toInt().coerceAtLeast(1)
        )
    )
    // The index advances only when an item is actually added, so grouped indices stay contiguous
    // from 0.
    context.groupedIndex = context.groupedIndex + 1
}

@Composable
fun OrderItemCard(
    expandedItem: SelectionItem,
    indices: ItemCardIndices,
    state: OrderItemCardState,
    actions: OrderItemCardActions,
    modifier: Modifier = Modifier
) {
    // With the editing feature off, every item stays interactive whatever its editable flag.
    val fsmEnabled = !state.editingFeatureEnabled || state.isEditable
    val content = expandedItem.content
    // Indices outside the state lists fall back to unselected, active and a quantity of 1.
    val isSelected = state.selectedRegularItems.getOrElse(indices.originalIndex) { false }
    val isActive = state.activeRegularItems.getOrElse(expandedItem.selectionIndex) { true }
    val selectedQuantity = state.selectedQuantities.getOrElse(indices.originalIndex) { 1 }
    // Quantity controls need editing on, an editable order, a handler, and a selected quantity
    // still below the item quantity.
    val canChangeSelectedQuantity = state.editingFeatureEnabled && state.isEditable &&
            actions.onQuantityChange != null &&
            content.quantity > 1 &&
            selectedQuantity < content.quantity

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // The card is dimmed only when editing is enabled and the item is inactive.
                // Dimming takes precedence over the selected colour.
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
            Checkbox(
                checked = isSelected,
                onCheckedChange = {
                    if (fsmEnabled) actions.onItemToggle(indices.originalIndex, expandedItem.selectionIndex, it)
                },
                enabled = fsmEnabled && OrderDialogFsmMapper.canEditItem(state.orderState, content)
            )

            Spacer(sizeTokenDp(SizeTokens.SPACING_S))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "${content.quantity}x ${localizedItemName(content)}",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer 
                           else MaterialTheme.colorScheme.onSurface
                )
                if (content.hasModifier == 1) {
                    Text(
                        text = content.modifierText,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                               else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            if (canChangeSelectedQuantity) {
                OrderItemQuantityControls(selectedQuantity, indices, actions)
            } else {
                // Show quantity badge
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer
                ) {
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
    // Without the emptiness check, an item with an empty itemGuid would treat every item with an
    // empty itemFatherGuid as its complement.
    return allContents.filter { it.itemFatherGuid == this.itemGuid && it.itemFatherGuid.isNotEmpty() }
}
