/*
 * Provides a suspend callable taking an order and a stage order; invoking it does no work.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class ExecuteCompletionWithCancellationHandling {
    suspend operator fun invoke(order: MobileKitchenOrder, stage: MobileKitchenOrder) { /* noop */ }
}
