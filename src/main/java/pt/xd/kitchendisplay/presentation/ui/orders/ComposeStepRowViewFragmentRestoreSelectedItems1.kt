package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Also bound to applyConfiguredReopenStep on the given fragment; the Boolean result is returned
 * unchanged to the caller.
 */
internal class ComposeStepRowViewFragmentRestoreSelectedItems1(
    receiver: ComposeStepRowViewFragment,
) :
    FunctionReferenceImpl(
        1,
        receiver,
        ComposeStepRowViewFragment::class.java,
        "applyConfiguredReopenStep",
        "applyConfiguredReopenStep(Lpt/xd/xdmapi/entities/MobileKitchenOrder;)Z",
        0,
    ),
    Function1<MobileKitchenOrder, Boolean> {
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = (this.receiver as ComposeStepRowViewFragment).applyConfiguredReopenStep(order)
}
