package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Maps an order plus the global strikethrough keys to the struck keys that
 * should be rendered for that order.
 *
 * The order's own struck items are merged with [globalStruckKeys] before
 * being resolved for display.
 */
internal class StruckItemsResolver(
    private val globalStruckKeys: Set<String>
) : (MobileKitchenOrder) -> Set<String> {

    override fun invoke(order: MobileKitchenOrder): Set<String> {
        val personal = StrikethroughManager.struckItemsFor(order)
        // Set union, so a key struck both for this order and globally is passed once before
        // display resolution filters it.
        return StrikethroughManager.struckKeysForDisplay(order, personal + globalStruckKeys)
    }
}
