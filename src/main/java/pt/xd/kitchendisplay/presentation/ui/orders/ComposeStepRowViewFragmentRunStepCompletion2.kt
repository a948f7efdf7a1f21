package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to updateAfterCompletion on the given fragment.
 */
internal class ComposeStepRowViewFragmentRunStepCompletion2(
    receiver: ComposeStepRowViewFragment,
) :
    FunctionReferenceImpl(
        0,
        receiver,
        ComposeStepRowViewFragment::class.java,
        "updateAfterCompletion",
        "updateAfterCompletion()V",
        0,
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as ComposeStepRowViewFragment).updateAfterCompletion()
    }
}
