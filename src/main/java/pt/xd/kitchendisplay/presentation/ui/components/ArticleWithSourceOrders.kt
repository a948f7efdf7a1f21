/*
 * Bundles one MobileKitchenOrder, the article, with a list of MobileKitchenOrder source orders; as
 * a data class, instances compare by both values.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal data class ArticleWithSourceOrders(
    val article: MobileKitchenOrder,
    val sourceOrders: List<MobileKitchenOrder>
)
