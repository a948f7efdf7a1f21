package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Callback container for grouped item card interactions.
 *
 * Groups click and long-click callbacks together for better parameter organization.
 */
data class GroupedItemCardCallbacks(
    val onClick: () -> Unit,
    val onLongClick: () -> Unit
)
