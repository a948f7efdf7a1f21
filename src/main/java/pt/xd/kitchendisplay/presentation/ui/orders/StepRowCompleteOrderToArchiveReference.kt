/*
 * Exposes a fragment method as a suspending two-argument function value, usable wherever that
 * suspend function type is expected.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Bound reference to the fragment's completeOrderToArchive.
 */
internal class StepRowCompleteOrderToArchiveReference(
    private val receiver: ComposeStepRowViewFragment,
) : suspend (MobileKitchenOrder, List<MobileKitchenOrderContent>) -> Unit {
    /**
     * Must run inside a coroutine; order and contents pass through unchanged, and any exception
     * from the fragment reaches the caller.
     */
    override suspend fun invoke(
        order: MobileKitchenOrder,
        contents: List<MobileKitchenOrderContent>,
    ): Unit = receiver.completeOrderToArchive(order, contents)
}
