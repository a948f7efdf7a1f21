package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * This is a no-op like StepArticlesColumnViewArticleClickNoOp, but it is a separate singleton
 * object.
 */
internal object StepArticlesColumnViewArticleLongClickNoOp : (MobileKitchenOrder) -> Unit {
    override fun invoke(order: MobileKitchenOrder) {}
}
