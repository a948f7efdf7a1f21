/*
 * Carries three flags for an order card's selection state.
 */
package pt.xd.kitchendisplay.presentation.ui.components

internal data class OrderCardSelectionInfo(
    val isHeaderRegionSelected: Boolean,
    val isBodyRegionSelected: Boolean,
    val showFullCardSelection: Boolean
)
