/*
 * Builds grid item keys from the step id, order id, receive time and position.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder

private class StepOrdersListKey(
    private val step: ProductionStep
) : (Int, MobileKitchenOrder) -> Any {

    /**
     * For example, step 2, order 15, time 1000 and index 0 give step_2_order_15_1000_idx_0.
     */
    override fun invoke(p1: Int, p2: MobileKitchenOrder): Any = "step_${step.id}_order_${p2.orderId}_${p2.timeReceived}_idx_$p1"
}
