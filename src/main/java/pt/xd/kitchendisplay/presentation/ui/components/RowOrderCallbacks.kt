/*
 * Holds the per-order actions a row takes; onConfirmCancellation defaults to null, so callers may
 * leave it out.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

data class RowOrderCallbacks(
    val onClick: (MobileKitchenOrder) -> Unit,
    val onLongClick: (MobileKitchenOrder) -> Unit,
    val onMoveBack: (MobileKitchenOrder) -> Unit,
    val onConfirmCancellation: ((MobileKitchenOrder) -> Unit)? = null
)
