/*
 * Finds the live lines linked to one original guid and pairs each with the given order. Lines pass
 * through LinkedTransferMatch, then LinkedContentPairWithOrder. Because the sequence is lazy,
 * nothing is filtered until a caller consumes it.
 */
package pt.xd.kitchendisplay.domain.usecase

import kotlin.Pair
import kotlin.sequences.Sequence
import kotlin.sequences.filter
import kotlin.sequences.map
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private class LinkedTransferSequence(
    private val liveContent: List<MobileKitchenOrderContent>,
    private val originalGuid: String,
    private val order: MobileKitchenOrder,
) : () -> Sequence<Pair<MobileKitchenOrder, MobileKitchenOrderContent>> {
    /**
     * Each invoke starts a new pass over liveContent, so changes made to that list before
     * consumption show up in the results.
     */
    override fun invoke(): Sequence<Pair<MobileKitchenOrder, MobileKitchenOrderContent>> = liveContent
        .asSequence()
        .filter(LinkedTransferMatch(originalGuid))
        .map(LinkedContentPairWithOrder(order))
}
