package pt.xd.kitchendisplay.presentation.ui.orders

/**
 * Configuration flags for an order item.
 */
internal data class OrderDialogItemConfig(
    val selectionEnabled: Boolean = true,
    val isStruck: Boolean = false,
    val isDirectModeAnulated: Boolean = false,
    val isDirectModeTransferred: Boolean = false,
    val isTableAddition: Boolean = false
)
