/*
 * Orders content lines by ascending preparationTime using compareValues, which ranks a null before
 * any non-null value.
 */
package pt.xd.kitchendisplay.domain.usecase

import kotlin.comparisons.compareValues
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private object PreparationTimeComparator : Comparator<MobileKitchenOrderContent> {
    override fun compare(
        o: MobileKitchenOrderContent,
        o1: MobileKitchenOrderContent,
    ): Int = compareValues(o.preparationTime, o1.preparationTime)
}
