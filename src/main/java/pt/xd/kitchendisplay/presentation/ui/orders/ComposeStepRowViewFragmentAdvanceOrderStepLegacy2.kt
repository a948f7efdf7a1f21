package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Bound reference to completeRowOrderAfterLegacyFinalStep, taking one MobileKitchenOrder and
 * returning Unit; arity 1 must match the Function1 interface.
 */
internal class ComposeStepRowViewFragmentAdvanceOrderStepLegacy2(
    receiver: ComposeStepRowViewFragment,
) :
    FunctionReferenceImpl(
        1,
        receiver,
        ComposeStepRowViewFragment::class.java,
        "completeRowOrderAfterLegacyFinalStep",
        "completeRowOrderAfterLegacyFinalStep(Lpt/xd/xdmapi/entities/MobileKitchenOrder;)V",
        0,
    ),
    Function1<MobileKitchenOrder, Unit> {
    /**
     * Runs only for its effect on the fragment; nothing is returned.
     */
    override fun invoke(
        order: MobileKitchenOrder,
    ) {
        (this.receiver as ComposeStepRowViewFragment).completeRowOrderAfterLegacyFinalStep(order)
    }
}
