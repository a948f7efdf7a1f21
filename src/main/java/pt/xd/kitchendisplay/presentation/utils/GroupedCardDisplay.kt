/*
 * Builds the display data for a grouped kitchen card by matching each content line of a combined
 * order to the original order it came from. Callers first build the map of originals with
 * originalOrdersFrom and then pass it to from. from gathers the distinct tables, one occurrence
 * per main item with its employee name, the complement summaries and the total article quantity.
 * Model.subtitle then chooses which of these to show from the table count and the display flags.
 */
package pt.xd.kitchendisplay.presentation.utils

import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

object GroupedCardDisplay {

    fun from(
        order: MobileKitchenOrder,
        originalOrdersById: Map<Int, MobileKitchenOrder>,
    ): Model {
        val lines = order.content.orEmpty()
        // This is an insertion-ordered set, so tables keep the order they first appear in and
        // several lines from the same table count once.
        val tableNumbers = linkedSetOf<Int>()
        var firstTableDescription: String? = null

        lines.forEach { line ->
            val originalOrder = originalOrdersById[line.parentOrder] ?: return@forEach
            // add returns true only for a table not seen before. The description therefore comes
            // from the earliest resolved line, and a later new table is tried only while it is
            // still null.
            if (tableNumbers.add(originalOrder.tableNumber) && firstTableDescription == null) {
                firstTableDescription = originalOrder.getTableDescription()
            }
        }

        return Model(
            occurrences = buildOccurrences(lines, originalOrdersById),
            complementSummaries = buildComplementSummaries(lines),
            uniqueTableNumbers = tableNumbers.toList(),
            firstTableDescription = firstTableDescription,
            totalQuantity = GroupedItemsProjection.articleQuantity(order),
        )
    }

    fun originalOrdersFrom(
        order: MobileKitchenOrder,
        resolveOriginal: (Int) -> MobileKitchenOrder?,
    ): Map<Int, MobileKitchenOrder> = buildMap {
        order.content.orEmpty().forEach { line ->
            val originalOrderId = line.parentOrder.takeIf { it != 0 } ?: return@forEach
            if (!containsKey(originalOrderId)) {
                resolveOriginal(originalOrderId)?.let { put(originalOrderId, it) }
            }
        }
    }

    private fun buildOccurrences(
        contents: List<MobileKitchenOrderContent>,
        originalOrdersById: Map<Int, MobileKitchenOrder>,
    ): List<Occurrence> = contents.mapNotNull { line ->
        if (!GroupedItemsProjection.isPendingDisplayContent(line)) return@mapNotNull null
        if (ComplementContentOrder.isComplementLine(line)) return@mapNotNull null

        val originalOrder = originalOrdersById[line.parentOrder] ?: return@mapNotNull null
        Occurrence(
            quantity = line.quantity,
            employeeName = originalOrder.userName.orEmpty(),
            originalOrder = originalOrder,
        )
    }

    private fun buildComplementSummaries(contents: List<MobileKitchenOrderContent>): List<String> =
        contents.mapNotNull { line ->
            if (!ComplementContentOrder.isComplementLine(line)) return@mapNotNull null
            // Complements with no description are dropped. The quantity is truncated, so 2.7
            // becomes "Sauce: 2".
            line.itemDescription?.let { description ->
                "$description: ${line.quantity.toInt()}"
            }
        }

    data class Model(
        val occurrences: List<Occurrence>,
        val complementSummaries: List<String>,
        val uniqueTableNumbers: List<Int>,
        val firstTableDescription: String?,
        val totalQuantity: Double,
    ) {
        fun subtitle(
            simplifyGrouped: Boolean,
            showFull: Boolean,
            totalQuantityLabel: String,
            tablesLabel: String,
            differentTablesLabel: String,
            showTable: Boolean = true,
        ): String {
            val complementsHeader = complementSummaries.joinToString("") { "$it\n" }
            val totalsText = "$totalQuantityLabel: ${totalQuantity.toInt()}"
            // With one table described as "T5" and simplifyGrouped false, the result is the
            // complement header followed by "T5, Total: 3". With three tables and both showTable
            // and showFull set, it is "3 different tables" with no complements or totals.
            return when {
                uniqueTableNumbers.size <= 1 && (!showTable || simplifyGrouped || firstTableDescription.isNullOrEmpty()) ->
                    "$complementsHeader$totalsText"
                // This branch is reached only when showTable is true, simplifyGrouped is false and
                // a description exists.
                uniqueTableNumbers.size <= 1 ->
                    "$complementsHeader$firstTableDescription, $totalsText"
                showTable && showFull ->
                    "${uniqueTableNumbers.size} ${differentTablesLabel.lowercase()}"
                showTable && !simplifyGrouped ->
                    "${complementsHeader}${uniqueTableNumbers.size} ${tablesLabel.lowercase()}, $totalsText"
                else -> "$complementsHeader$totalsText"
            }
        }
    }

    data class Occurrence(
        val quantity: Double,
        val employeeName: String,
        val originalOrder: MobileKitchenOrder?,
    )
}
