/*
 * Finds the line in an order that corresponds to a given content line, tests whether a line is
 * already present, and merges the quantities of two matched lines. Matching tries weaker
 * identities in turn: GUID, then tracking id, then id with item key, then an item key that is
 * unique in the list.
 */
package pt.xd.kitchendisplay.presentation.utils

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

object OrderContentMatcher {
    fun findMatchingContent(
        order: MobileKitchenOrder,
        targetContent: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        return findMatchingContent(order.content, targetContent)
    }

    fun findMatchingContent(
        contents: List<MobileKitchenOrderContent>?,
        targetContent: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        // A null or empty list gives null at once.
        val orderContents = contents ?: return null
        if (orderContents.isNullOrEmpty()) return null
        // Empty strings count as absent, so blank GUIDs never match each other.
        val targetGuid = targetContent.guid?.takeIf { it.isNotEmpty() }
        if (targetGuid != null) {
            orderContents.firstOrNull { it.guid == targetGuid }?.let { return it }
        }

        val targetTrackingId = targetContent.trackingId?.takeIf { it.isNotEmpty() }
        if (targetTrackingId != null) {
            orderContents.firstOrNull { it.trackingId == targetTrackingId }?.let { return it }
        }

        val targetPrimaryId = targetContent.id
        val targetItemKeyId = targetContent.itemKeyId?.takeIf { it.isNotEmpty() }
        // An id of zero is treated as unset, so this step needs both a nonzero id and a nonempty
        // item key.
        if (targetPrimaryId != 0 && targetItemKeyId != null) {
            orderContents.firstOrNull { content ->
                content.id == targetPrimaryId && content.itemKeyId == targetItemKeyId
            }?.let { return it }
        }

        val itemKeyMatches = if (targetItemKeyId != null) {
            orderContents.filter { it.itemKeyId == targetItemKeyId }
        } else {
            emptyList()
        }

        // The item key alone is accepted only when it is unambiguous; two lines with that key give
        // null rather than a guess.
        if (itemKeyMatches.size == 1) {
            return itemKeyMatches.first()
        }

        return null
    }

    /**
     * Whether this order-content row is already present in the order.
     *
     * Rows with a GUID are identified by it alone, then rows with an id by that id;
     * only the rest fall back to content matching.
     */
    fun contentAlreadyPresent(order: MobileKitchenOrder, orderContent: MobileKitchenOrderContent): Boolean {
        val mergedContent = order.content ?: return false
        val targetGuid = orderContent.guid?.takeIf { it.isNotEmpty() }
        // When the target has a GUID, the answer rests on it alone, and a miss returns false
        // without trying the id or the content match.
        if (targetGuid != null) return mergedContent.any { it.guid == targetGuid }

        val targetPrimaryId = orderContent.id
        if (targetPrimaryId != 0) return mergedContent.any { it.id == targetPrimaryId }

        return findMatchingContent(mergedContent, orderContent) != null
    }

    /**
     * Merge two representations of the same row.
     *
     * Rows sharing a GUID keep the larger quantity; all other rows add their quantities.
     */
    fun mergeQuantities(existing: MobileKitchenOrderContent, incoming: MobileKitchenOrderContent) {
        val existingGuid = existing.guid?.takeIf { it.isNotEmpty() }
        val incomingGuid = incoming.guid?.takeIf { it.isNotEmpty() }
        if (existingGuid != null && existingGuid == incomingGuid) {
            if (incoming.quantity > existing.quantity) {
                existing.quantity = incoming.quantity
            }
        } else {
            // Without a shared GUID, quantities 2 and 3 become 5; with one, they become 3. Either
            // way the existing line is changed in place.
            existing.quantity += incoming.quantity
        }
    }
}
