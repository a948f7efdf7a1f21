/*
 * Turns an (index, order) key function into an index-only one by looking up the order at that
 * index.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

private class StepOrdersListIndexedKey(
    private val key: (Int, MobileKitchenOrder) -> Any,
    private val items: List<MobileKitchenOrder>
) : (Int) -> Any {

    override fun invoke(p1: Int): Any = key.invoke(p1, items[p1])
}
