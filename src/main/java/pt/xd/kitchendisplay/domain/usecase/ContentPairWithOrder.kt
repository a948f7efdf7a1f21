/*
 * Pairs each content line with the single order captured at construction, so a mapped sequence of
 * lines keeps track of which order they belong to.
 */
package pt.xd.kitchendisplay.domain.usecase

import kotlin.Pair
import kotlin.to
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private class ContentPairWithOrder(
    private val order: MobileKitchenOrder,
) : (MobileKitchenOrderContent) -> Pair<MobileKitchenOrder, MobileKitchenOrderContent> {
    override fun invoke(content: MobileKitchenOrderContent): Pair<MobileKitchenOrder, MobileKitchenOrderContent> = order to content
}
