/*
 * Accepts a line when its own guid or its linkedToGuid is in the set, so both original lines and
 * the lines linked to them match. Null values never match.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private class TransferGuidMatcher(
    private val transferGuidsToMatch: Set<String>,
) : (MobileKitchenOrderContent) -> Boolean {
    override fun invoke(item: MobileKitchenOrderContent): Boolean = (item.guid != null && item.guid in transferGuidsToMatch) ||
        (item.linkedToGuid != null && item.linkedToGuid in transferGuidsToMatch)
}
