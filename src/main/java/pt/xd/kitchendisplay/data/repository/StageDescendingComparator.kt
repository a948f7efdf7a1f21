package pt.xd.kitchendisplay.data.repository

import kotlin.comparisons.compareValues

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Compares indices into [currentOrders] with [comparator] and breaks its ties by the
 * KD production stage of the indexed orders, **descending**.
 */
class StageDescendingComparator(
    private val comparator: Comparator<Int>,
    private val currentOrders: List<MobileKitchenOrder>,
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        val priCompare = comparator.compare(a, b)
        // Stages are looked up only on a tie, so indices must then be valid in currentOrders;
        // stage 3 sorts before stage 1.
        if (priCompare != 0) return priCompare
        // Fall back - process later stage first.
        return compareValues(currentOrders[b].kdProductionStageId, currentOrders[a].kdProductionStageId)
    }
}
