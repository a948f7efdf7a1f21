/*
 * Wraps the fragment's completeRowOrderAfterLegacyFinalStep as a (MobileKitchenOrder) -> Unit
 * function value, forwarding each order unchanged.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class StepRowCompleteAfterLegacyFinalStepReference(
    private val receiver: ComposeStepRowViewFragment,
) : (MobileKitchenOrder) -> Unit {
    override fun invoke(
        order: MobileKitchenOrder,
    ) {
        receiver.completeRowOrderAfterLegacyFinalStep(order)
    }
}
