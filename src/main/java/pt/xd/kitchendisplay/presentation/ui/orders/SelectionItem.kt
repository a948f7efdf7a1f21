/*
 * Holds one order content entry along with its original position, a unique index and a selection
 * weight.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

data class SelectionItem(
    val content: MobileKitchenOrderContent,
    val originalIndex: Int,
    val uniqueIndex: Int,
    val selectionWeight: Int
)
