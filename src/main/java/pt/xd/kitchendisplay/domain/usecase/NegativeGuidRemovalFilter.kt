/*
 * Selects lines to drop. A line matches only when its guid is non-null and listed in the set, and
 * its quantity is negative. A quantity of zero never matches.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private class NegativeGuidRemovalFilter(
    private val negativeGuidsToRemove: Set<String>,
) : (MobileKitchenOrderContent) -> Boolean {
    override fun invoke(item: MobileKitchenOrderContent): Boolean {
        val guid = item.guid ?: return false
        return item.quantity < 0.0 && guid in negativeGuidsToRemove
    }
}
