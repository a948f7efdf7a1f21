/*
 * Sorts order lines that have status zero and a nonzero quantity into complement lines and article
 * groups, across several orders. Article groups are keyed by item key and composition signature.
 * Both groupPendingContent and articleQuantity filter through isPendingDisplayContent and
 * ComplementContentOrder.isComplementLine, so they apply the same pending and complement rules.
 */
package pt.xd.kitchendisplay.presentation.utils

import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.kitchendisplay.entities.compositionSignature
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Projection rules over pending order content: complements are kept apart
 * from the article groups, and quantities sum the article lines.
 */
object GroupedItemsProjection {

    data class ArticleGroup(
        val itemKeyId: String?,
        val compositionSignature: List<String>
    )

    data class PendingContent(
        val articlesByGroup: Map<ArticleGroup, List<MobileKitchenOrderContent>>,
        val complements: List<MobileKitchenOrderContent>
    )

    fun isPendingDisplayContent(content: MobileKitchenOrderContent): Boolean {
        /**
         * Any nonzero quantity passes, including negative ones; only zero lines drop out.
         */
        val hasValidQuantity = content.quantity < 0 || content.quantity > 0
        return content.status == 0 && hasValidQuantity
    }

    fun groupPendingContent(orders: List<MobileKitchenOrder>): PendingContent {
        // A linked map keeps groups in the order their first line is met, so the output follows
        // the input order.
        val articlesByGroup = linkedMapOf<ArticleGroup, MutableList<MobileKitchenOrderContent>>()
        val complements = mutableListOf<MobileKitchenOrderContent>()

        for (order in orders) {
            val orderContent = order.content.orEmpty()
            for (content in orderContent) {
                if (!isPendingDisplayContent(content)) continue
                if (ComplementContentOrder.isComplementLine(content)) {
                    complements.add(content)
                    continue
                }

                // The signature is built from the line's own order contents, and lines share a
                // group only when both the item key and the signature list are equal.
                val signature = content.compositionSignature(orderContent)
                val group = ArticleGroup(
                    itemKeyId = content.itemKeyId,
                    compositionSignature = signature
                )
                articlesByGroup.getOrPut(group) { mutableListOf() }.add(content)
            }
        }

        return PendingContent(articlesByGroup, complements)
    }

    fun articleQuantity(order: MobileKitchenOrder): Double {
        val content = order.content.orEmpty()
            .asSequence()
            .filter(::isPendingDisplayContent)
            .filterNot(ComplementContentOrder::isComplementLine)
            .toList()

        // Positive lines take priority, so 2, 1 and -1 sum to 3. Only when no line is positive do
        // the negatives sum, so -1 and -2 give -3.
        val positiveQuantity = content.filter { it.quantity > 0.0 }
        val quantitySource = if (positiveQuantity.isNotEmpty()) positiveQuantity else content
        return quantitySource.sumOf { it.quantity }
    }
}
