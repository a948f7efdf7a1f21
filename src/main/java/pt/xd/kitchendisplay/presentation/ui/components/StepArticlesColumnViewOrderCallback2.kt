package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * This is a no-op like StepArticlesColumnViewOrderCallback1, but it is a separate singleton
 * object.
 */
internal object StepArticlesColumnViewOrderCallback2 : (MobileKitchenOrder) -> Unit {
    override fun invoke(order: MobileKitchenOrder) {}
}
