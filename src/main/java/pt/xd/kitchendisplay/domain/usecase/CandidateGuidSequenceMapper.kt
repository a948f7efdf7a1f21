/*
 * For a candidate guid, lazily yields the live content lines that have that guid and a positive
 * quantity, filtered by PositiveQuantityGuidMatch. Each call walks the whole list again.
 */
package pt.xd.kitchendisplay.domain.usecase

import kotlin.sequences.Sequence
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private class CandidateGuidSequenceMapper(
    private val liveContent: List<MobileKitchenOrderContent>,
) : (String) -> Sequence<MobileKitchenOrderContent> {
    override fun invoke(candidateGuid: String): Sequence<MobileKitchenOrderContent> = liveContent
        .asSequence()
        .filter(PositiveQuantityGuidMatch(candidateGuid))
}
