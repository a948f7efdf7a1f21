package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Same target as ComposeStepRowViewFragmentAdd1, but a separate bound instance; the Boolean result
 * is passed back unchanged.
 */
internal class ComposeStepRowViewFragmentAssignProductionStageToUnassignedOrders1(
    receiver: ComposeStepRowViewFragment,
) :
    FunctionReferenceImpl(
        1,
        receiver,
        ComposeStepRowViewFragment::class.java,
        "tryRestoreStageFromBackup",
        "tryRestoreStageFromBackup(Lpt/xd/xdmapi/entities/MobileKitchenOrder;)Z",
        0,
    ),
    Function1<MobileKitchenOrder, Boolean> {
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = (this.receiver as ComposeStepRowViewFragment).tryRestoreStageFromBackup(order)
}
