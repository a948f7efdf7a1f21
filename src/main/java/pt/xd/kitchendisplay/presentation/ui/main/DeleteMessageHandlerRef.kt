/*
 * Adapts IncomingDeleteMessageHandler to a plain two-argument function type. Callers that hold
 * only a function can then pass an order and its optional completion identity straight to
 * handler.handle.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.sync.IncomingDeleteMessageHandler
import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class DeleteMessageHandlerRef(
    private val handler: IncomingDeleteMessageHandler
) : (MobileKitchenOrder, CompletionEventIdentity?) -> Unit {
    override fun invoke(order: MobileKitchenOrder, identity: CompletionEventIdentity?) = handler.handle(order, identity)
}
