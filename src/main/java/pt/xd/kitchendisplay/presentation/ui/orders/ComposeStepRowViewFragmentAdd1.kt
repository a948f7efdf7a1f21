package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Bound reference to the fragment's tryRestoreStageFromBackup; the name and JVM signature strings
 * must stay in step with that method's declaration.
 */
internal class ComposeStepRowViewFragmentAdd1(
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
    /**
     * The cast cannot fail, since the constructor only accepts a ComposeStepRowViewFragment.
     */
    override fun invoke(
        order: MobileKitchenOrder,
    ): Boolean = (this.receiver as ComposeStepRowViewFragment).tryRestoreStageFromBackup(order)
}
