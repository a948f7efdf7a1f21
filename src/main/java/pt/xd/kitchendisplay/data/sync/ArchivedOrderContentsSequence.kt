package pt.xd.kitchendisplay.data.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Exposes an order's content as a sequence, treating missing content as empty.
 */
internal object ArchivedOrderContentsSequence : (MobileKitchenOrder) -> Sequence<MobileKitchenOrderContent> {
    /**
     * Null content yields an empty sequence, so callers need no null check.
     */
    override fun invoke(order: MobileKitchenOrder) = order.content.orEmpty().asSequence()
}
