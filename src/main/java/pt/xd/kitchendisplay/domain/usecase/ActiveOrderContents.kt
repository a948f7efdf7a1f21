/*
 * Turns an order into a lazy sequence over its content lines, and yields an empty sequence when
 * the order's content is null.
 */
package pt.xd.kitchendisplay.domain.usecase

import kotlin.sequences.Sequence
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private object ActiveOrderContents : (MobileKitchenOrder) -> Sequence<MobileKitchenOrderContent> {
    override fun invoke(order: MobileKitchenOrder): Sequence<MobileKitchenOrderContent> = (order.content ?: emptyList()).asSequence()
}
