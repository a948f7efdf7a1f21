/*
 * Accepts a line when its quantity is above zero and its guid equals the candidate guid. A null
 * guid never matches.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

internal class PositiveQuantityGuidMatch(
    private val candidateGuid: String,
) : (MobileKitchenOrderContent) -> Boolean {
    override fun invoke(it: MobileKitchenOrderContent): Boolean = it.quantity > 0.0 && it.guid == candidateGuid
}
