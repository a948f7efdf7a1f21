package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Same target as the reopen reference, as a separate bound instance; the signature string must
 * match applyConfiguredReopenStep.
 */
internal class ComposeStepRowViewFragmentRestore1(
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
