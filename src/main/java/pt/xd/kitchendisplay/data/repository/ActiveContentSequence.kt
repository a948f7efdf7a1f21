package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/** Contents of one ticket as a sequence; a missing list reads as empty. */
internal object ActiveContentSequence : (MobileKitchenOrder) -> Sequence<MobileKitchenOrderContent> {
    /**
     * A null content list yields an empty sequence, so callers see no lines instead of failing.
     */
    override fun invoke(order: MobileKitchenOrder) = (order.content ?: emptyList()).asSequence()
}
