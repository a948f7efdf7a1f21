/*
 * Forwards the physical order, the selected lines and the completed steps, unchanged, to
 * goBackPartialStepOnPhysicalOrder; unlike the advance wrapper, it is not suspending, so it can be
 * called outside a coroutine.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Goes back partial step lines on the original physical order.
 */
private fun ComposeDefaultViewFragment.goBackPartialStepLines(
    physicalOrder: MobileKitchenOrder,
    selectedLines: ArrayList<MobileKitchenOrderContent>,
    completedSteps: List<ProductionStep>
) {
    goBackPartialStepOnPhysicalOrder(physicalOrder, selectedLines, completedSteps)
}
