package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Same target as the reopen reference (applyConfiguredReopenStep), as a separate bound instance.
 */
internal class StepRowRestoreApplyReopenStepReference(
    private val receiver: ComposeStepRowViewFragment,
) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = receiver.applyConfiguredReopenStep(order)
}
