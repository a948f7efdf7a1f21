package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to updateOrderInRepository; the "()V" signature means it takes
 * nothing and returns nothing.
 */
internal class ComposeStepRowViewFragmentAdvanceOrderStepLegacy1(
    receiver: ComposeStepRowViewFragment,
) :
    FunctionReferenceImpl(
        0,
        receiver,
        ComposeStepRowViewFragment::class.java,
        "updateOrderInRepository",
        "updateOrderInRepository()V",
        0,
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ComposeStepRowViewFragment).updateOrderInRepository()
    }
}
