package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/** Contents of one archived ticket as a sequence; a missing list reads as empty. */
internal object ArchivedContentSequence : (MobileKitchenOrder) -> Sequence<MobileKitchenOrderContent> {
    /**
     * A null content list reads as an empty sequence, so the ticket contributes no lines.
     */
    override fun invoke(order: MobileKitchenOrder) = (order.content ?: emptyList()).asSequence()
}
