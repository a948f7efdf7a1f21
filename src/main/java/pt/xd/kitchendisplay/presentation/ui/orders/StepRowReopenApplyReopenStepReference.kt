/*
 * Adapts the fragment's applyConfiguredReopenStep to a plain function value and returns its
 * Boolean result for the given order unchanged.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Bound reference to applyConfiguredReopenStep, as (MobileKitchenOrder) -> Boolean.
 */
internal class StepRowReopenApplyReopenStepReference(
    private val receiver: ComposeStepRowViewFragment,
) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = receiver.applyConfiguredReopenStep(order)
}
