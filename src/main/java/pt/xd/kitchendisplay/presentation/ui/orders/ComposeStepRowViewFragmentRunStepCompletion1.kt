package pt.xd.kitchendisplay.presentation.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Arity is 3 because the suspend function's Continuation counts as a parameter; the JVM signature
 * therefore ends in Continuation and returns Object.
 */
internal class ComposeStepRowViewFragmentRunStepCompletion1(
    receiver: ComposeStepRowViewFragment,
) :
    FunctionReferenceImpl(
        3,
        receiver,
        ComposeStepRowViewFragment::class.java,
        "completeOrderToArchive",
        "completeOrderToArchive(Lpt/xd/xdmapi/entities/MobileKitchenOrder;Ljava/util/List;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend (MobileKitchenOrder, List<MobileKitchenOrderContent>) -> Unit {
    /**
     * Suspends until completeOrderToArchive finishes for the order and its contents.
     */
    override suspend fun invoke(
        order: MobileKitchenOrder,
        contents: List<MobileKitchenOrderContent>,
    ): Unit = (this.receiver as ComposeStepRowViewFragment).completeOrderToArchive(order, contents)
}
