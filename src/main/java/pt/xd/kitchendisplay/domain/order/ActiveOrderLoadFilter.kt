/*
 * Decides whether an order counts as fully archived by summing its requested quantity per content
 * GUID and requiring the archived total for each GUID to match within a small tolerance.
 */
package pt.xd.kitchendisplay.domain.order

import kotlin.math.abs
import pt.xd.xdmapi.entities.MobileKitchenOrder

object ActiveOrderLoadFilter {
    private const val ARCHIVE_QUANTITY_EPSILON = 0.0001

    fun isOrderFullyArchived(
        order: MobileKitchenOrder,
        archivedQuantities: Map<String, Double>,
    ): Boolean {
        val requestedByGuid =
            order.content
                ?.mapNotNull { line ->
                    val guid = line.guid?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                    // Negative quantities count as zero, and lines that share a GUID are summed;
                    // for example, lines of 1.0 and 2.0 give 3.0.
                    guid to line.quantity.coerceAtLeast(0.0)
                }?.groupingBy { it.first }
                ?.fold(0.0) { total, item -> total + item.second }
                .orEmpty()
        // An order with no GUID-bearing lines, or with only zero-quantity lines, is never reported
        // as archived.
        if (requestedByGuid.isEmpty() || requestedByGuid.values.all { it <= ARCHIVE_QUANTITY_EPSILON }) {
            return false
        }
        return requestedByGuid.all { (guid, requestedQuantity) ->
            val archivedQuantity = archivedQuantities[guid] ?: 0.0
            // For example, with 2.0 requested, an archived 2.00005 passes, while an archived 1.5
            // or 3.0 fails.
            archivedQuantity >= requestedQuantity - ARCHIVE_QUANTITY_EPSILON &&
                abs(archivedQuantity - requestedQuantity) <= ARCHIVE_QUANTITY_EPSILON
        }
    }
}
