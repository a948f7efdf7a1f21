package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Same target as ComposeStepRowViewFragmentAdd1, but a separate bound instance; the Boolean result
 * is passed back unchanged.
 */
internal class ComposeStepRowViewFragmentAssignProductionStageToUnassignedOrders1(
    private val receiver: ComposeStepRowViewFragment,
) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = receiver.tryRestoreStageFromBackup(order)
}
