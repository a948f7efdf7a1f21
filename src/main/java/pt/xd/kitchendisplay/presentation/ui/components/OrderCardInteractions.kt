/*
 * Holds an order card's callbacks; the header click and the complete-order action may be null.
 */
package pt.xd.kitchendisplay.presentation.ui.components

internal data class OrderCardInteractions(
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val onHeaderClick: (() -> Unit)?,
    val completeOrderAction: String?
)
