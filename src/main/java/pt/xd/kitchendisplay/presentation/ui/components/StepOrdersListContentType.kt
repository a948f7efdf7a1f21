/*
 * Content types for an order list. Indexing checks the position first, and then every item reports
 * null.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

private class StepOrdersListContentType(
    private val items: List<MobileKitchenOrder>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
