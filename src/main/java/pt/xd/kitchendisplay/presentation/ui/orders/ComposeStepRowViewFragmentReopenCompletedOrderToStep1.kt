package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Bound reference to applyConfiguredReopenStep; the "Z" in the signature marks a Boolean return,
 * matching Function1<MobileKitchenOrder, Boolean>.
 */
internal class ComposeStepRowViewFragmentReopenCompletedOrderToStep1(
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
