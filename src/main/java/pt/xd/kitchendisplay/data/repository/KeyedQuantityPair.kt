package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Pairs a line's key with its quantity; lines without a key yield null.
 */
internal class KeyedQuantityPair(
    private val keyOf: (MobileKitchenOrderContent) -> String?,
) : (MobileKitchenOrderContent) -> Pair<String, Double>? {
    /**
     * Only a null key drops the line, so zero or negative quantities are still paired.
     */
    override fun invoke(line: MobileKitchenOrderContent) =
        keyOf(line)?.let { it to line.quantity }
}
