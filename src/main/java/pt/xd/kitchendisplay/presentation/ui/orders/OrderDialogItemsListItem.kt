/*
 * Builds the per-index content lambda that a lazy list calls to render each order dialog item. For
 * each index it reads the SelectionItem, derives display flags from the key sets and dialog
 * configuration, and passes them to OrderDialogItem. Selection state is shared through
 * selectedItems, indexed by uniqueIndex rather than list position: a missing entry reads as
 * unselected, and toggles go through updateItemSelection with the order and the configuration's
 * grouping and child options. A line counts as direct-mode annulled when its key is in the
 * annulled set, or when it is top-level with a negative quantity (for example quantity -1.0 and
 * parentId 0).
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import pt.xd.kitchendisplay.entities.directModeAnulationItemKey
import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleArticleContext
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderMerge
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Factory that produces the content lambda for a single order-dialog list item.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun orderDialogItemsListItem(
    items: List<SelectionItem>,
    focusedItemIndex: Int,
    articleAttributesIndex: Map<Int, ModifierStyleArticleContext.ArticleAttributes>,
    selectedItems: MutableList<Boolean>,
    selectionEnabled: Boolean,
    struckItemKeys: Set<String>,
    anulatedKeysForCard: Set<String>,
    transferredKeysForCard: Set<String>,
    dialogConfig: DialogConfiguration,
    order: MobileKitchenOrder,
    onInfoClick: (MobileKitchenOrderContent) -> Unit
): @Composable (LazyItemScope.(Int) -> Unit) = { index ->
    val item = items[index]
    val content = item.content
    val uniqueIndex = item.uniqueIndex
    val isFocused = index == focusedItemIndex
    val requester = remember { BringIntoViewRequester() }
    LaunchedEffect(isFocused) {
        // The effect is keyed on isFocused, so it reruns when this item gains or loses focus but
        // scrolls only on gaining it. The requester is remembered so it survives recomposition,
        // and it is attached through the item's modifier, so this row is brought into view as the
        // focused index moves.
        if (isFocused) requester.bringIntoView()
    }
    val attrs = articleAttributesIndex[content.id]
    val productTypeId = attrs?.productTypeId
    val checked = selectedItems.getOrNull(uniqueIndex) ?: false
    val config = OrderDialogItemConfig(
        selectionEnabled = selectionEnabled,
        isStruck = StrikethroughManager.isStruckForDisplay(content, struckItemKeys),
        isDirectModeAnulated =
            anulatedKeysForCard.contains(content.directModeAnulationItemKey()) ||
                (content.quantity < 0.0 && content.parentId == 0),
        isDirectModeTransferred = transferredKeysForCard.contains(content.directModeAnulationItemKey()),
        isTableAddition = dialogConfig.tableAdditionItemKeys.isNotEmpty() &&
            StandardViewOrderMerge.isTableAdditionLine(content, dialogConfig.tableAdditionItemKeys)
    )
    OrderDialogItem(
        content = content,
        isSelected = checked,
        onSelectionChanged = { selected ->
            updateItemSelection(
                selectedItems = selectedItems,
                order = order,
                uniqueIndex = uniqueIndex,
                isSelected = selected,
                checkAllChildren = dialogConfig.checkAllChildren,
                handleComplementsIndependently = dialogConfig.handleComplementsIndependently,
                struckItemKeys = struckItemKeys,
                shouldGroupItems = dialogConfig.shouldGroupItems
            )
        },
        config = config,
        modifier = Modifier.bringIntoViewRequester(requester),
        articleProductTypeId = productTypeId,
        onInfoClick = { onInfoClick(content) },
        isFocused = isFocused
    )
}
