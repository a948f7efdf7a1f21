/*
 * Accepts lines that have a positive quantity and a non-empty guid, that are linked to the
 * original guid, and whose own guid differs from it, so the original line never matches itself.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

internal class LinkedTransferMatch(
    private val originalGuid: String,
) : (MobileKitchenOrderContent) -> Boolean {
    override fun invoke(it: MobileKitchenOrderContent): Boolean = it.quantity > 0.0 &&
        it.guid?.isNotEmpty() == true &&
        it.linkedToGuid == originalGuid &&
        it.guid != originalGuid
}
