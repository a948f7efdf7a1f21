/*
 * A click handler for an order that does nothing, for callbacks that must be given.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal object StepArticlesColumnViewArticleClickNoOp : (MobileKitchenOrder) -> Unit {
    override fun invoke(order: MobileKitchenOrder) {}
}
