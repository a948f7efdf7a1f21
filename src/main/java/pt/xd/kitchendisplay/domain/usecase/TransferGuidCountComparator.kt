package pt.xd.kitchendisplay.domain.usecase

import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder

/** Compares orders by how many of their content guids take part in a transfer. */
class TransferGuidCountComparator(
    private val transferGuids: Set<String>
) : Comparator<MobileKitchenOrder> {
    /**
     * Ascending by number of shared guids, so sorting puts orders with the fewest transfer guids
     * first; equal counts compare as 0.
     */
    override fun compare(first: MobileKitchenOrder, second: MobileKitchenOrder): Int =
        compareValues(
            first.content.extractGuids().intersect(transferGuids).size,
            second.content.extractGuids().intersect(transferGuids).size
        )
}
