/*
 * Wraps one fragment method as a plain function value from an order to a Boolean, so it can be
 * passed wherever such a predicate is expected.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class StepRowRestoreSelectedItemsApplyReopenStepReference(
    private val receiver: ComposeStepRowViewFragment,
) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = receiver.applyConfiguredReopenStep(order)
}
