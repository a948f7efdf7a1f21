package pt.xd.kitchendisplay.presentation.utils

import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.kitchendisplay.entities.isShownAsCompleted
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.extension.toString

/**
 * Generates formatted text content for order items display.
 * Excludes items of type 8 and 3 from the output.
 * Sub-items are indented with "&emsp;" and shown in italic.
 */
fun getOrderContentText(order: MobileKitchenOrder): String {
    var text = ""
    // A null content list or a null entry throws NullPointerException here; neither is skipped.
    for (orderContent in order.content!!) {
        if (shouldSkipContent(orderContent!!)) continue

        val itemText = generateItemText(orderContent)
        text += formatItemTextWithColor(orderContent, itemText)
    }
    return text
}

/**
 * Determines if a content item should be skipped in display.
 */
private fun shouldSkipContent(orderContent: MobileKitchenOrderContent): Boolean {
    return orderContent.itemType == 8 || orderContent.itemType == 3
}

/**
 * Generates the text for a single order item.
 */
private fun generateItemText(orderContent: MobileKitchenOrderContent): String {
    val description = if (!orderContent.itemShortName.isNullOrEmpty())
        orderContent.itemShortName
    else
        orderContent.itemDescription

    // The short name wins only when it is non-null and non-empty; otherwise the full description
    // is used.
    var itemText = "${orderContent.quantity.toString(3, false)} x $description<br>"

    // Sub-items are indented
    if (orderContent.parentId != 0) {
        // Sub-items are those with a non-zero parentId. The same test in formatItemTextWithColor
        // also wraps them in italics, giving "<i>&emsp;… x Sauce<br></i>".
        itemText = "&emsp;$itemText"
    }

    return itemText
}

/**
 * Wraps sub-item text in italic.
 */
private fun formatItemTextWithColor(orderContent: MobileKitchenOrderContent, itemText: String): String {
    val isSubItem = orderContent.parentId != 0
    return if (isSubItem) "<i>$itemText</i>" else itemText
}

/**
 * Reorders order content items so complements appear directly under their parent items.
 * Delegates to domain layer implementation.
 *
 * @param content List of order content items to reorder
 * @param deduplicateGuids If true, duplicate guid items will be removed (default: true)
 */
fun reorderItemsWithComplements(
    content: List<MobileKitchenOrderContent>,
    deduplicateGuids: Boolean = true
): List<MobileKitchenOrderContent> {
    return ComplementContentOrder.reorderItemsWithComplements(content, deduplicateGuids)
}

/**
 * Reorders order content items so complements appear directly under their parent items,
 * after relinking orphan complements on cloned copies of the items.
 */
fun reorderItemsWithComplementsNormalized(
    content: List<MobileKitchenOrderContent>,
    deduplicateGuids: Boolean = true
): List<MobileKitchenOrderContent> {
    // Empty input returns at once, without calling the domain layer.
    if (content.isEmpty()) return emptyList()

    // Relinking then works on clone() results, not on the caller's objects.
    val deepCloned = content.map { it.clone() }
    // relinkOrphanComplements is given a MutableList.
    val normalizedContent = deepCloned.toMutableList()

    ComplementContentOrder.relinkOrphanComplements(normalizedContent)

    return ComplementContentOrder.reorderItemsWithComplements(normalizedContent, deduplicateGuids)
}

/**
 * Determines whether a displayed order is shown as completed.
 * The archived and received order lists are not used.
 */
fun isOrderReallyCompleted(
    selectedOrder: MobileKitchenOrder,
    archivedOrders: ArrayList<MobileKitchenOrder>,
    receivedOrders: ArrayList<MobileKitchenOrder>
): Boolean {
    return selectedOrder.isShownAsCompleted()
}
