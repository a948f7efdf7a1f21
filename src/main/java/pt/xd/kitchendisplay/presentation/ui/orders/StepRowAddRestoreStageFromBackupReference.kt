/*
 * Wraps a ComposeStepRowViewFragment so its tryRestoreStageFromBackup can be passed wherever a
 * (MobileKitchenOrder) -> Boolean is expected.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Bound reference to the fragment's tryRestoreStageFromBackup.
 */
internal class StepRowAddRestoreStageFromBackupReference(
    private val receiver: ComposeStepRowViewFragment,
) : (MobileKitchenOrder) -> Boolean {
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = receiver.tryRestoreStageFromBackup(order)
}
