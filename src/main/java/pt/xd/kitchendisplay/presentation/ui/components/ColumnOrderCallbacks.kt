package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Per-order interaction callbacks used by a column.
 */
data class ColumnOrderCallbacks(
    val onClick: (MobileKitchenOrder) -> Unit,
    val onLongClick: (MobileKitchenOrder) -> Unit,
    val onMoveBack: (MobileKitchenOrder) -> Unit,
    val onConfirmCancellation: ((MobileKitchenOrder) -> Unit)? = null
)
