/*
 * Accepts lines whose parentId equals 0 and whose quantity is strictly above zero.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private object ZeroParentPositiveQuantityFilter : (MobileKitchenOrderContent) -> Boolean {
    override fun invoke(it: MobileKitchenOrderContent): Boolean = (it.parentId == 0) && it.quantity > 0.0
}
