/*
 * Hands the physical order, the selected lines and the completed steps on, unchanged, to
 * advancePartialStepOnPhysicalOrder and adds no work of its own; because it is private, only code
 * in this file can call it.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Advances partial step lines on the original physical order.
 */
private suspend fun ComposeDefaultViewFragment.advancePartialStepLinesWithoutStrikethrough(
    physicalOrder: MobileKitchenOrder,
    selectedLines: ArrayList<MobileKitchenOrderContent>,
    completedSteps: List<ProductionStep>
) {
    advancePartialStepOnPhysicalOrder(physicalOrder, selectedLines, completedSteps)
}
