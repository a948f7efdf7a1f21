/*
 * Decides whether a kitchen order counts as fully completed by comparing quantity totals per
 * content key. Both completion checks keep only positive quantities and turn each side into a map
 * with buildContentTotals. They then require every key of the order to be covered by the completed
 * side, and extra completed keys are ignored. The local check also refuses whenever a printer is
 * blocked, while the remote check tolerates a tiny shortfall. Keys come from the
 * semicolon-separated GUID parts or, when there are none, from the item key and id.
 */
package pt.xd.kitchendisplay.domain.order

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

object OrderCompletionRules {
    fun isStrictPrinterWhitelistActive(allowedPrinters: List<Boolean>): Boolean {
        // Only the first 20 flags count, so an empty list or an all-true prefix means no
        // restriction, while [true, false] activates it.
        val count = minOf(20, allowedPrinters.size)
        return count > 0 && (0 until count).any { !allowedPrinters[it] }
    }

    fun calculateActualIsFullCompletion(
        requestedFullCompletion: Boolean,
        originalOrder: MobileKitchenOrder?,
        selectedOrder: MobileKitchenOrder,
        allowedPrinters: List<Boolean>
    ): Boolean {
        if (!requestedFullCompletion) return false

        // Any blocked printer among the first 20 forces a partial result whatever the quantities
        // are.
        if (isStrictPrinterWhitelistActive(allowedPrinters)) return false

        if (originalOrder == null) return false

        val originalItems = originalOrder.content?.filter { it.quantity > 0.0 } ?: emptyList()
        val completedItems = selectedOrder.content?.filter { it.quantity > 0.0 } ?: emptyList()
        if (originalItems.isEmpty() || completedItems.isEmpty()) return false

        val originalTotals = buildContentTotals(originalItems)
        val completedTotals = buildContentTotals(completedItems)

        // Each original key must be met exactly or exceeded, so guid:a needing 2.0 fails with
        // 1.9999 completed.
        return originalTotals.all { (key, required) ->
            (completedTotals[key] ?: 0.0) >= required
        }
    }

    fun isRemoteFullCompletionForTarget(
        completedContent: Iterable<MobileKitchenOrderContent>,
        targetOrder: MobileKitchenOrder
    ): Boolean {
        val targetItems = targetOrder.content?.filter { it.quantity > 0.0 } ?: emptyList()
        val completedItems = completedContent.filter { it.quantity > 0.0 }
        if (targetItems.isEmpty() || completedItems.isEmpty()) return false

        val targetTotals = buildContentTotals(targetItems)
        val completedTotals = buildContentTotals(completedItems)

        // Unlike the local check, a shortfall below QUANTITY_EPSILON passes, so 1.99995 completed
        // against 2.0 counts as full.
        return targetTotals.all { (key, required) ->
            (completedTotals[key] ?: 0.0) + QUANTITY_EPSILON >= required
        }
    }

    private const val QUANTITY_EPSILON = 0.0001
    fun buildContentTotals(contents: Iterable<MobileKitchenOrderContent>): Map<String, Double> {
        val totals = mutableMapOf<String, Double>()

        contents.forEach { content ->
            val guidParts = content.guidParts()
            if (guidParts.isNotEmpty()) {
                // A quantity shared by several GUIDs is split evenly between them
                val sharedQuantity = if (guidParts.size > 1) content.quantity / guidParts.size else content.quantity
                guidParts.forEach { guidPart ->
                    val totalKey = "guid:$guidPart"
                    totals[totalKey] = (totals[totalKey] ?: 0.0) + sharedQuantity
                }
            } else {
                // Contents without usable GUID parts share a key when item key and id match, and
                // their quantities accumulate.
                val key = buildContentKey(content)
                totals[key] = (totals[key] ?: 0.0) + content.quantity
            }
        }

        return totals
    }

    fun buildContentKey(content: MobileKitchenOrderContent): String {
        return when {
            !content.guid.isNullOrEmpty() -> "guid:${content.guid}"
            else -> "item:${content.itemKeyId ?: ""}:id:${content.id}"
        }
    }

    /**
     * A null guid gives an empty list, and blank parts between semicolons are dropped after
     * trimming.
     */
    fun guidPartsOf(content: MobileKitchenOrderContent): List<String> =
        content.guid
            ?.split(';')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

    private fun MobileKitchenOrderContent.guidParts(): List<String> = guidPartsOf(this)
}
