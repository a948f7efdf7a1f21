/*
 * Maps an archived order to a lazy sequence over the identifiers that
 * extractAllMatchingIdentifiers pulls from that order's content.
 */
package pt.xd.kitchendisplay.domain.usecase

import kotlin.sequences.Sequence
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.xdmapi.entities.MobileKitchenOrder

private object ArchiveIdentifierSequence : (MobileKitchenOrder) -> Sequence<String> {
    override fun invoke(archived: MobileKitchenOrder): Sequence<String> = archived.content.extractAllMatchingIdentifiers().asSequence()
}
