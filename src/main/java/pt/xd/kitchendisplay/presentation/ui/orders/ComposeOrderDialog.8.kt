package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.presentation.modifierstyle.rememberArticleAttributesIndex
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.presentation.utils.rememberDirectAnulatedItemKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectTransferredItemKeys
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Composable
private fun OrderDialogItemsList(
    order: MobileKitchenOrder,
    items: List<SelectionItem>,
    selectedItems: List<Boolean>,
    struckItemKeys: Set<String>,
    onInfoClick: (MobileKitchenOrderContent) -> Unit,
    config: DialogConfiguration,
    focusedItemIndex: Int,
    modifier: Modifier = Modifier
) {
    val isTransferOrder = isCancellationOrder(order)
    // Status 2: pedido concluído
    val isCompleted = order.status == 2
    // Rows of completed or cancellation orders are rendered disabled.
    val isDirectModeInteractionEnabled = !isCompleted && !isTransferOrder
    val directBadgeKey = buildDirectModeBadgeKey(order)
    val rawAnulatedKeysByTable = rememberDirectAnulatedItemKeys()
    val rawTransferredKeysByTable = rememberDirectTransferredItemKeys()
    // When directBadgeKey is blank, both direct-mode flags below stay false whatever these sets
    // hold.
    val anulatedKeysForTable = rawAnulatedKeysByTable[directBadgeKey].orEmpty()
    val transferredKeysForTable = rawTransferredKeysByTable[directBadgeKey].orEmpty()
    // Index de fichas granulado — ver [rememberArticleAttributesIndex].
    val attributesIndex = rememberArticleAttributesIndex(order.content)

    LazyColumn(
        modifier = modifier.padding(vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Compose requires keys to be unique, so two items sharing a uniqueIndex would fail at
        // runtime.
        items(
            count = items.size,
            key = { index -> items[index].uniqueIndex }
        ) { index ->
            val item = items[index]
            val uniqueIndex = item.uniqueIndex
            // selectedItems is indexed by uniqueIndex, not by list position; an index outside it
            // reads as unselected.
            val isPendingSelected = selectedItems.getOrElse(uniqueIndex) { false }
            // Focus compares the list position, not uniqueIndex.
            val isFocused = focusedItemIndex == index
            val selectedComplementaryData = attributesIndex[uniqueIndex]
            val itemKey = StrikethroughManager.itemKey(item.content)
            // Direct-mode prevails over regular strikethrough.
            val isAnulatedInDirectMode = directBadgeKey.isNotBlank() &&
                    anulatedKeysForTable.any { eventKey ->
                        itemKey == eventKey || itemKey.startsWith("$eventKey#") || eventKey.startsWith("$itemKey#")
                    }
            // Transferred keys must match exactly, while annulled keys also match when either key
            // is the other followed by "#" and a suffix (for example "12" against "12#3").
            val isTransferredInDirectMode =
                directBadgeKey.isNotBlank() && itemKey in transferredKeysForTable
            val isDirectActionItem = isAnulatedInDirectMode || isTransferredInDirectMode
            // An item flagged by direct mode is never also drawn as a regular struck item.
            val isAlreadyStruck = (itemKey in struckItemKeys) && !isDirectActionItem
            val isItemSelected = isPendingSelected
            
            // Usar a quantidade direta do item (simplificado)
            val itemQuantity =
                if (item.content.itemQuantity.toInt() == 0) 1 else item.content.itemQuantity.toInt()
            val showExpeditedIndicator = isExpeditedOrder(item.content.status)

            OrderItemRow(
                content = item.content,
                itemQuantity = itemQuantity,
                isSelected = isItemSelected,
                isFocused = isFocused,
                isAlreadyStruck = isAlreadyStruck,
                isAnulatedInDirectMode = isAnulatedInDirectMode,
                isTransferredInDirectMode = isTransferredInDirectMode,
                enabled = isDirectModeInteractionEnabled,
                onItemClick = { },
                onInfoClick = { onInfoClick(item.content) },
                showAllergen = item.content.allergensText.isNotEmpty(),
                showInfoButton = item.content.hasInfo,
                hideInfoButton = config.hideInfoButton,
                hideCheckbox = config.hideCheckboxes,
                showExpeditedIndicator = showExpeditedIndicator,
                selectedComplementaryData = selectedComplementaryData
            )
        }
    }
}

/**
 * Atualiza a seleção de um item e propaga-a aos filhos e complementos relacionados.
 */
internal fun updateItemSelection(
    selectedItems: MutableList<Boolean>,
    order: MobileKitchenOrder,
    uniqueIndex: Int,
    isSelected: Boolean,
    checkAllChildren: Boolean,
    handleComplementsIndependently: Boolean,
    struckItemKeys: Set<String> = emptySet(),
    shouldGroupItems: Boolean = true
) {
    // An index beyond the list is ignored and nothing is written.
    if (uniqueIndex >= selectedItems.size) return
    
    // The item's own flag is written before any early return, so completed, cancellation, unlisted
    // and struck items still toggle themselves; only propagation is skipped.
    selectedItems[uniqueIndex] = isSelected
    
    // Pedidos concluídos (status 2) ou de cancelamento não propagam a seleção
    if (order.status == 2 || isCancellationOrder(order)) return

    val itemsForLayout = getItemsForLayout(order, shouldGroupItems)
    
    val selectionItem = itemsForLayout.firstOrNull { it.uniqueIndex == uniqueIndex } ?: return
    val item = selectionItem.content
    
    if (StrikethroughManager.itemKey(item) in struckItemKeys) return
    
    val isComplement = isComplementItem(item)
    
    if (!isComplement) {
        if (checkAllChildren) {
            // Descendants are matched by parentId alone, at every depth, while the complement
            // propagation below also requires the same parentOrder.
            propagateSelectionToAllDescendants(
                selectedItems = selectedItems,
                itemsForLayout = itemsForLayout,
                parentId = item.id,
                isSelected = isSelected,
                struckItemKeys = struckItemKeys
            )
        }
        if (!handleComplementsIndependently) {
            propagateSelectionToChildren(
                selectedItems = selectedItems,
                itemsForLayout = itemsForLayout,
                parentContent = item,
                isSelected = isSelected,
                includeOnlyComplements = true,
                struckItemKeys = struckItemKeys
            )
        }
        return
    }
    
    // With complements handled independently, a complement changes only its own flag.
    if (!handleComplementsIndependently) {
        syncComplementGroupSelection(
            selectedItems = selectedItems,
            itemsForLayout = itemsForLayout,
            currentContent = item,
            isSelected = isSelected,
            struckItemKeys = struckItemKeys
        )
        
        // Propagate to children if this complement acts as parent
        propagateSelectionToChildren(
            selectedItems = selectedItems,
            itemsForLayout = itemsForLayout,
            parentContent = item,
            isSelected = isSelected,
            includeOnlyComplements = false,
            struckItemKeys = struckItemKeys
        )
    }
}

private fun propagateSelectionToAllDescendants(
    selectedItems: MutableList<Boolean>,
    itemsForLayout: List<SelectionItem>,
    parentId: Int,
    isSelected: Boolean,
    struckItemKeys: Set<String>
) {
    itemsForLayout.forEach { item ->
        val idx = item.uniqueIndex
        val content = item.content
        if (content.parentId == parentId && idx < selectedItems.size) {
            if (StrikethroughManager.itemKey(content) !in struckItemKeys) {
                selectedItems[idx] = isSelected
            }
            // Recursion continues through struck children, so their own descendants are still
            // updated even though the struck child keeps its state.
            propagateSelectionToAllDescendants(
                selectedItems = selectedItems,
                itemsForLayout = itemsForLayout,
                parentId = content.id,
                isSelected = isSelected,
                struckItemKeys = struckItemKeys
            )
        }
    }
}

private fun propagateSelectionToChildren(
    selectedItems: MutableList<Boolean>,
    itemsForLayout: List<SelectionItem>,
    parentContent: MobileKitchenOrderContent,
    isSelected: Boolean,
    includeOnlyComplements: Boolean,
    struckItemKeys: Set<String>
) {
    val parentId = parentContent.id
    val parentOrder = parentContent.parentOrder
    itemsForLayout.forEach { item ->
        val idx = item.uniqueIndex
        val content = item.content
        val sameParent = content.parentId == parentId && content.parentOrder == parentOrder
        val shouldUpdate = if (includeOnlyComplements) {
            sameParent && isComplementItem(content)
        } else {
            sameParent
        }
        if (shouldUpdate && idx < selectedItems.size) {
            if (StrikethroughManager.itemKey(content) !in struckItemKeys) {
                selectedItems[idx] = isSelected
            }
        }
    }
}

/**
 * Sincroniza seleção com outros complementos do mesmo grupo e com o próprio pai
 */
private fun syncComplementGroupSelection(
    selectedItems: MutableList<Boolean>,
    itemsForLayout: List<SelectionItem>,
    currentContent: MobileKitchenOrderContent,
    isSelected: Boolean,
    struckItemKeys: Set<String>
) {
    val parentId = currentContent.parentId
    // A top-level item (parentId 0) has no group to sync.
    if (parentId == 0) return
    
    val parentOrder = currentContent.parentOrder
    itemsForLayout.forEach { item ->
        val idx = item.uniqueIndex
        if (idx >= selectedItems.size) {
            return@forEach
        }
        val sibling = item.content
        val isSameGroup = sibling.parentId == parentId && sibling.parentOrder == parentOrder
        // The parent is included, so selecting one complement selects its parent, and deselecting
        // it deselects the parent too.
        val isParentItself = sibling.id == parentId && sibling.parentOrder == parentOrder
        
        if ((isSameGroup || isParentItself) && StrikethroughManager.itemKey(sibling) !in struckItemKeys) {
            selectedItems[idx] = isSelected
        }
    }
}

/**
 * An item with parentId 0 is never a complement, whatever its itemType.
 */
private fun isComplementItem(content: MobileKitchenOrderContent): Boolean {
    return content.parentId != 0 && MobileItem.isComplement(content.itemType)
}

/**
 * Constrói o resultado da seleção a partir dos estados atuais.
 *
 * Itens já barrados são excluídos das contagens antes de `processContentSelection` e devolvidos à parte.
 */
fun buildSelectionResult(
    selectedItems: List<Boolean>,
    order: MobileKitchenOrder,
    initiallyStruckKeys: Set<String> = emptySet(),
    shouldGroupItems: Boolean = true
): SelectionResult {

    val itemsForLayout = getItemsForLayout(order, shouldGroupItems)
    // Struck items are collected from the unfiltered selection; the counts below use the filtered
    // one.
    val slashThroughItems = calculateSelectedStruckItems(
        selectedItems = selectedItems,
        expandedItems = itemsForLayout,
        initiallyStruckKeys = initiallyStruckKeys
    )
    val effectiveSelection = withoutStruckSelections(
        selectedItems = selectedItems,
        expandedItems = itemsForLayout,
        initiallyStruckKeys = initiallyStruckKeys
    )
    val selectedCounts = calculateSelectedCounts(effectiveSelection, itemsForLayout)

    // A null content list is treated as empty.
    val originalContent = order.content ?: emptyList()

    // These indices point into order.content, not into the layout list.
    val childrenByParent = buildChildrenByParentMap(originalContent)

    val parentIdsFullySelected = identifyFullySelectedParents(
        originalContent,
        selectedCounts,
        childrenByParent
    )

    val (items, isOrderQuote) = processContentSelection(
        originalContent,
        selectedCounts,
        parentIdsFullySelected
    )

    val orderMarkedForCancel = normalizeSelection(items)
    return SelectionResult(
        items = orderMarkedForCancel,
        isOrderQuote = isOrderQuote,
        slashThroughItems = slashThroughItems
    )
}

/**
 * Itens já barrados selecionados pelo utilizador, sem repetir a mesma chave.
 */
private fun calculateSelectedStruckItems(
    selectedItems: List<Boolean>,
    expandedItems: List<SelectionItem>,
    initiallyStruckKeys: Set<String>
): ArrayList<MobileKitchenOrderContent> {
    val struckItems = ArrayList<MobileKitchenOrderContent>()
    val seen = mutableSetOf<String>()

    // Here selectedItems is read by position in the layout list.
    expandedItems.forEachIndexed { index, selectionItem ->
        val isSelected = selectedItems.getOrNull(index) == true
        val key = StrikethroughManager.itemKey(selectionItem.content)
        // seen.add returns false for a repeated key, so each struck key yields at most one entry.
        if (isSelected && key in initiallyStruckKeys && seen.add(key)) {
            struckItems.add(selectionItem.content.deepCopy())
        }
    }
    return struckItems
}

/**
 * Remove da matemática de complementos os itens já barrados para não contarem como novos extras.
 */
private fun withoutStruckSelections(
    selectedItems: List<Boolean>,
    expandedItems: List<SelectionItem>,
    initiallyStruckKeys: Set<String>
): List<Boolean> {
    // With no struck keys, the same list instance is returned unchanged.
    if (initiallyStruckKeys.isEmpty()) return selectedItems
    return selectedItems.mapIndexed { index, isSelected ->
        val content = expandedItems.getOrNull(index)?.content ?: return@mapIndexed isSelected
        val key = StrikethroughManager.itemKey(content)
        isSelected && key !in initiallyStruckKeys
    }
}

/**
 * Mapa de id do pai → lista de índices dos filhos (itens com parentId != 0) em [contents].
 * Pais sem filhos não aparecem como chaves no mapa.
 */
private fun buildChildrenByParentMap(
    contents: List<MobileKitchenOrderContent>,
): Map<Int, List<Int>> {
    val map = mutableMapOf<Int, MutableList<Int>>()
    contents.forEachIndexed { index, item ->
        if (item.parentId != 0) {
            // For contents [A(id 1, parent 0), B(parent 1), C(parent 1)], the map is {1: [1, 2]},
            // mapping parent id to positions in contents.
            map.getOrPut(item.parentId) { mutableListOf() }.add(index)
        }
    }
    return map
}
