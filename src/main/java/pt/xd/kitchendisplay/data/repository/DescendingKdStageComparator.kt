/*
 * Sorts tickets with the highest KD production stage first by swapping the arguments to
 * compareValues.
 */
package pt.xd.kitchendisplay.data.repository

import kotlin.comparisons.compareValues

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Orders tickets by KD production stage **descending**.
 */
class DescendingKdStageComparator : Comparator<MobileKitchenOrder> {
    /**
     * compareValues ranks null below any value, so with swapped arguments null stages sort last.
     */
    override fun compare(a: MobileKitchenOrder, b: MobileKitchenOrder) =
        compareValues(b.kdProductionStageId, a.kdProductionStageId)
}
