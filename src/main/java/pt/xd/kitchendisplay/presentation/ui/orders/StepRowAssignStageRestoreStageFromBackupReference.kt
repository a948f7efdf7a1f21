package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Same target as StepRowAddRestoreStageFromBackupReference, but a separate bound instance; the
 * Boolean result is passed back unchanged.
 */
internal class StepRowAssignStageRestoreStageFromBackupReference(
    private val receiver: ComposeStepRowViewFragment,
) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = receiver.tryRestoreStageFromBackup(order)
}
