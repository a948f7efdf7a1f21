/*
 * Bundles the chosen order contents, a full-completion flag, and any struck items to restore,
 * which default to an empty list.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

data class SelectionResult(
    val items: ArrayList<MobileKitchenOrderContent>,
    val isFullCompletion: Boolean,
    val struckItemsToRestore: ArrayList<MobileKitchenOrderContent> = ArrayList()
)
