package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Matches a line with the given `guid` and a quantity above 0.0001.
 */
internal class ActiveQuantityLineMatch(
    private val guid: String,
) : (MobileKitchenOrderContent) -> Boolean {
    /**
     * The guid must match exactly, and quantities of 0.0001 or less, including zero and negatives,
     * never match.
     */
    override fun invoke(line: MobileKitchenOrderContent) = line.guid == guid && line.quantity > 0.0001
}
