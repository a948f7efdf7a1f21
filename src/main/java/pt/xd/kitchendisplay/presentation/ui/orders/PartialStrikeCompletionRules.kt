/*
 * Decides whether completing a selected quantity of an order line should consume part of it
 * instead of striking it, by comparing the selection with the line quantity and then checking
 * whether the line's guid is ambiguous.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

object PartialStrikeCompletionRules {
    private const val QUANTITY_EPSILON = 0.0001

    fun shouldConsumeInsteadOfStrike(
        targetOrder: MobileKitchenOrder,
        matchingContent: MobileKitchenOrderContent,
        selectedQuantity: Double
    ): Boolean {
        if (selectedQuantity <= 0.0) {
            return false
        }

        // Selecting 2 of a line with quantity 3 gives 2.0001 < 3, so the line is consumed;
        // selecting 3 goes on to the guid check.
        if (selectedQuantity + QUANTITY_EPSILON < matchingContent.quantity) {
            return true
        }

        return hasAmbiguousActiveGuid(targetOrder, matchingContent)
    }

    fun hasAmbiguousActiveGuid(
        targetOrder: MobileKitchenOrder,
        matchingContent: MobileKitchenOrderContent
    ): Boolean {
        val guid = matchingContent.guid
        // A line without a guid is never ambiguous.
        if (guid.isNullOrEmpty()) {
            return false
        }

        // More than a single unit (with tolerance) shares this guid
        if (matchingContent.quantity > 1.0001) {
            return true
        }

        // Otherwise the guid is ambiguous if another positive line shares it, or any such line
        // holds more than one unit.
        return targetOrder.content
            .orEmpty()
            .filter { content ->
                content.quantity > 0 && content.guid == guid
            }
            .let { activeMatches ->
                activeMatches.size > 1 || activeMatches.any { content ->
                    content.quantity > 1.0001
                }
            }
    }
}
