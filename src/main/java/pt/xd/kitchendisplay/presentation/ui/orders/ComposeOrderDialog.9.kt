package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.extension.toString

/**
 * Identifies parent IDs that should be added in consolidated form.
 */
private fun identifyFullySelectedParents(
    contents: List<MobileKitchenOrderContent>,
    selectedCounts: Map<Int, Int>,
    childrenByParent: Map<Int, List<Int>>
): Set<Int> {
    // Only top-level rows whose id occurs once can be consolidated, since selectedCounts is keyed
    // by list index and a repeated id would not name one row.
    return contents
        .filter { it.quantity > 0 && it.parentId == 0 && it.id != 0 }
        .groupingBy { it.id }
        .eachCount()
        .filter { it.value == 1 }
        .keys
        .filter { parentId ->
            contents.indices.any { i ->
                contents[i].id == parentId &&
                (isParentFullySelected(contents[i], i, selectedCounts) ||
                 areAllChildrenFullySelected(contents[i].id, childrenByParent, contents, selectedCounts))
            }
        }
        .toSet()
}

private fun isParentFullySelected(
    content: MobileKitchenOrderContent,
    index: Int,
    selectedCounts: Map<Int, Int>
): Boolean {
    // toInt truncates, so a quantity of 2.5 compares as 2.
    val totalQuantity = content.quantity.toInt()
    return totalQuantity > 0 && (selectedCounts[index] ?: 0) == totalQuantity
}

private fun areAllChildrenFullySelected(
    parentId: Int,
    childrenByParent: Map<Int, List<Int>>,
    contents: List<MobileKitchenOrderContent>,
    selectedCounts: Map<Int, Int>
): Boolean {
    // Rows with zero or negative quantity are ignored here, so a parent whose only descendants are
    // such rows is not consolidated this way.
    val allIndices = getAllDescendantIndices(parentId, childrenByParent, contents)
        .filter { contents[it].quantity > 0 }

    return allIndices.isNotEmpty() && allIndices.all { idx ->
        contents[idx].quantity.toInt() == (selectedCounts[idx] ?: 0)
    }
}

private fun getAllDescendantIndices(
    parentId: Int,
    childrenByParent: Map<Int, List<Int>>,
    contents: List<MobileKitchenOrderContent>,
    result: MutableSet<Int> = mutableSetOf()
): MutableSet<Int> {
    childrenByParent[parentId]?.forEach { childIndex ->
        result.add(childIndex)
        // childrenByParent maps a parent id to child list indices, so recursion continues by the
        // child's id; the result set is shared by every call.
        getAllDescendantIndices(contents[childIndex].id, childrenByParent, contents, result)
    }
    return result
}

private fun processContentSelection(
    contents: List<MobileKitchenOrderContent>,
    selectedCounts: Map<Int, Int>,
    fullySelectedParentIds: Set<Int>
): Pair<ArrayList<MobileKitchenOrderContent>, Boolean> {
    val resultItems = ArrayList<MobileKitchenOrderContent>()
    var partial = false

    contents.forEachIndexed { index, content ->
        val selected = selectedCounts[index] ?: 0
        val totalQuantity = content.quantity.toInt()

        // Descendants of a consolidated parent are dropped because the parent's copy already
        // stands for them.
        if (shouldSkipChildOfFullySelectedParent(content, fullySelectedParentIds, contents)) {
            return@forEachIndexed
        }

        when {
            shouldAddConsolidatedParent(content, fullySelectedParentIds) -> {
                resultItems.add(deepCopy(content))
            }
            // The result is false for a partial pick and for an unpicked positive row; either one
            // makes the whole selection partial.
            !addContentIfSelected(resultItems, content, selected, totalQuantity) ||
                (selected == 0 && totalQuantity > 0) -> {
                partial = true
            }
        }
    }

    // The flag is true only when nothing was partial, every row is covered and at least one item
    // was produced.
    return Pair(
        resultItems,
        !partial && areAllItemsFullySelected(contents, selectedCounts, fullySelectedParentIds) && resultItems.isNotEmpty()
    )
}

private fun areAllItemsFullySelected(
    contents: List<MobileKitchenOrderContent>,
    selectedCounts: Map<Int, Int>,
    fullySelectedParentIds: Set<Int>
): Boolean {
    return contents.indices.all { index ->
        isItemFullySelected(contents[index], selectedCounts[index] ?: 0, fullySelectedParentIds, contents)
    }
}

private fun isItemFullySelected(
    content: MobileKitchenOrderContent,
    selectedCount: Int,
    fullySelectedParentIds: Set<Int>,
    contents: List<MobileKitchenOrderContent>
): Boolean {
    val totalQuantity = content.quantity.toInt()
    // Rows with zero or negative quantity never block a full selection.
    return totalQuantity <= 0 ||
           (content.parentId != 0 && hasAncestorInSet(content, fullySelectedParentIds, contents)) ||
           (content.parentId == 0 && content.id in fullySelectedParentIds) ||
           (selectedCount == totalQuantity && totalQuantity > 0)
}

private fun shouldSkipChildOfFullySelectedParent(
    content: MobileKitchenOrderContent,
    fullySelectedParentIds: Set<Int>,
    contents: List<MobileKitchenOrderContent>
): Boolean {
    return content.parentId != 0 && hasAncestorInSet(content, fullySelectedParentIds, contents)
}

/**
 * Checks if any ancestor of the given content is in the specified set of parent IDs.
 */
private fun hasAncestorInSet(
    content: MobileKitchenOrderContent,
    ancestorIds: Set<Int>,
    contents: List<MobileKitchenOrderContent>
): Boolean {
    var currentParentId = content.parentId

    while (currentParentId != 0) {
        if (currentParentId in ancestorIds) {
            return true
        }
        // A parent id absent from the list ends the walk as if it were top level.
        currentParentId = contents.firstOrNull { it.id == currentParentId }?.parentId ?: 0
    }

    return false
}

private fun shouldAddConsolidatedParent(
    content: MobileKitchenOrderContent,
    fullySelectedParentIds: Set<Int>
): Boolean {
    return content.quantity > 0 &&
           content.parentId == 0 &&
           content.id in fullySelectedParentIds
}

private fun addContentIfSelected(
    resultItems: ArrayList<MobileKitchenOrderContent>,
    content: MobileKitchenOrderContent,
    selectedCount: Int,
    totalQuantity: Int
): Boolean {
    return when {
        // A negative row is copied unchanged once anything is selected on it.
        totalQuantity < 0 && selectedCount > 0 -> {
            resultItems.add(deepCopy(content))
            true
        }
        selectedCount == totalQuantity && totalQuantity > 0 -> {
            val contentCopy = deepCopy(content)
            // Only child rows take the selected count; a top-level row keeps its own quantity.
            if (contentCopy.parentId != 0) {
                contentCopy.quantity = selectedCount.toDouble()
            }
            resultItems.add(contentCopy)
            true
        }
        selectedCount > 0 -> {
            val contentCopy = deepCopy(content)
            // For example, quantity 3 with 1 selected yields a copy with quantity 1.0.
            contentCopy.quantity = selectedCount.toDouble()
            resultItems.add(contentCopy)
            false
        }
        totalQuantity > 0 -> false
        else -> true
    }
}

fun normalizeSelection(items: ArrayList<MobileKitchenOrderContent>): ArrayList<MobileKitchenOrderContent> {
    val normalized = ArrayList<MobileKitchenOrderContent>()
    // The linked map keeps first-seen order; merged rows take all fields but quantity from the
    // first, so rows with the same guid and quantities 1 and 2 become one row of 3.
    val groups = linkedMapOf<String, MutableList<MobileKitchenOrderContent>>()

    items.forEach { item ->
        groups.getOrPut(selectionNormalizationKey(item)) { mutableListOf() }.add(item)
    }

    groups.values.forEach { group ->
        if (group.size == 1) {
            normalized.add(group.first())
        } else {
            val merged = deepCopy(group.first())
            merged.quantity = group.sumOf { it.quantity }
            normalized.add(merged)
        }
    }

    return normalized
}

private fun selectionNormalizationKey(content: MobileKitchenOrderContent): String {
    // The sign is part of the key, so negative rows never merge with positive ones.
    val sign = if (content.quantity < 0) "negative" else "positive"
    return when {
        !content.guid.isNullOrEmpty() -> "$sign:guid:${content.guid}"
        content.quantity < 0 -> "$sign:linked:${content.linkedToGuid}:tracking:${content.trackingId}:item:${content.itemKeyId ?: ""}:id:${content.id}:parent:${content.parentId}"
        else -> "$sign:item:${content.itemKeyId ?: ""}:id:${content.id}:parent:${content.parentId}"
    }
}

/**
 * Calculates the appropriate colors for item text based on background brightness.
 */
@Composable
private fun calculateItemColors(): ItemColors {
    val backgroundColor = MaterialTheme.colorScheme.surface
    // Channels are 0 to 1 and weighted .299, .587, .114; a white surface gives 1.0 and black text.
    val brightness = backgroundColor.red * 0.299 +
                    backgroundColor.green * 0.587 +
                    backgroundColor.blue * 0.114
    val isLight = brightness > 0.5

    return ItemColors(
        if (isLight) Color.Black else Color.White,
        if (isLight) Color.Gray else Color.White
    )
}

private fun getItemName(content: MobileKitchenOrderContent): String {
    // An empty short name also falls back to the description, and a missing description gives an
    // empty string.
    return if (content.itemShortName.isNullOrEmpty()) {
        content.itemDescription ?: ""
    } else {
        content.itemShortName!!
    }
}

/**
 * Formats the item text for display.
 */
@Composable
private fun formatItemText(itemName: String, content: MobileKitchenOrderContent): String {
    return stringResource(R.string.item_quantity_without_table_format, content.quantity.toString(3, false), itemName)
}

/**
 * Renders the checkbox for an order item.
 */
@Composable
private fun OrderDialogCheckbox(
    isSelected: Boolean,
    onSelectionChanged: (Boolean) -> Unit,
    uncheckedColor: Color
) {
    Checkbox(
        checked = isSelected,
        onCheckedChange = onSelectionChanged,
        colors = CheckboxDefaults.colors(
            checkedColor = Color(0xFF1976D2),
            uncheckedColor = uncheckedColor
        )
    )
}
