/*
 * Accepts a content line only when its guid equals the stored guid and its quantity is above zero.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private class LiveQuantityGuidFilter(private val guid: String) : (MobileKitchenOrderContent) -> Boolean {
    override fun invoke(it: MobileKitchenOrderContent): Boolean = it.guid == guid && it.quantity > 0.0
}
