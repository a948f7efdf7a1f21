/*
 * Pairs a content line with the fixed order given at construction. LinkedTransferSequence maps its
 * matched lines through this class, so each result carries that order.
 */
package pt.xd.kitchendisplay.domain.usecase

import kotlin.Pair
import kotlin.to
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

internal class LinkedContentPairWithOrder(
    private val order: MobileKitchenOrder,
) : (MobileKitchenOrderContent) -> Pair<MobileKitchenOrder, MobileKitchenOrderContent> {
    override fun invoke(content: MobileKitchenOrderContent): Pair<MobileKitchenOrder, MobileKitchenOrderContent> = order to content
}
