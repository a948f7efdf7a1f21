/*
 * Bundles whether an order entry is selected, which region is selected, and whether split cards
 * are on.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager

internal data class OrderEntrySelection(
    val isSelected: Boolean,
    val selectedRegion: OrderSelectionManager.Region,
    val splitCardsEnabled: Boolean
)
