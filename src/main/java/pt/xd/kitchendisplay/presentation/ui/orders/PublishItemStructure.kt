package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.snapshots.SnapshotStateList

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Publishes the item count, the buttons and the item toggle action into the focus state.
 */
internal suspend fun publishItemStructure(
    focusState: DialogFocusState,
    items: List<SelectionItem>,
    buttons: List<DialogButtonBinding>,
    selectedItems: SnapshotStateList<Boolean>,
    order: MobileKitchenOrder,
    config: DialogConfiguration,
    struckItemKeys: Set<String>
) {
    // Each call builds a new toggle action bound to these items and config, so it must be
    // republished when they change.
    focusState.publishStructure(
        items.size,
        buttons,
        ToggleItemSelectionAction(items, selectedItems, order, config, struckItemKeys)
    )
}
