/*
 * Maps a display-row index to its item's unique index and flips that item's selection, handing the
 * cascading update to updateItemSelection along with the configuration flags and struck keys.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.snapshots.SnapshotStateList

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Toggles the selection of the row at the given display index.
 */
internal class ToggleItemSelectionAction(
    private val items: List<SelectionItem>,
    private val selectedItems: SnapshotStateList<Boolean>,
    private val order: MobileKitchenOrder,
    private val config: DialogConfiguration,
    private val struckItemKeys: Set<String>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Display indexes outside the items list are ignored.
        val item = items.getOrNull(index) ?: return
        val uniqueIndex = item.uniqueIndex
        // The unique index addresses selectedItems, not the display list; for example, with four
        // flags, uniqueIndex 4 is ignored.
        if (uniqueIndex !in 0 until selectedItems.size) return
        val newState = !selectedItems[uniqueIndex]
        updateItemSelection(
            selectedItems = selectedItems,
            order = order,
            uniqueIndex = uniqueIndex,
            isSelected = newState,
            checkAllChildren = config.checkAllChildren,
            handleComplementsIndependently = config.handleComplementsIndependently,
            struckItemKeys = struckItemKeys,
            shouldGroupItems = config.shouldGroupItems
        )
    }
}
