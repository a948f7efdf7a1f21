package pt.xd.kitchendisplay.data

import kotlin.comparisons.compareValues

/**
 * Compares two [AreaFollowUp] entries using a primary comparator and breaking ties with [AreaFollowUp.areaId] in descending order.
 *
 * @constructor Creates an instance of the comparator.
 * @property comparator The primary [Comparator] to use for comparing [AreaFollowUp] entries.
 */
class ThenByDescendingAreaIdComparator(
    private val comparator: Comparator<AreaFollowUp>,
) : Comparator<AreaFollowUp> {
    /**
     * Compares two [AreaFollowUp] objects.
     *
     * If the primary comparator considers them equal, this comparator then compares them
     * by their [AreaFollowUp.areaId] in descending order.
     *
     * @param a The first [AreaFollowUp] to compare.
     * @param b The second [AreaFollowUp] to compare.
     * @return A negative integer, zero, or a positive integer as [a] sorts before, equal to,
     * or after [b].
     */
    override fun compare(
        a: AreaFollowUp,
        b: AreaFollowUp,
    ): Int {
        // Only ties under the primary comparator fall through to the areaId check. With
        // RemainingComparator, entries with remaining 3 and areaIds 2 and 5 sort as 5 then 2.
        // Entries with remaining 1 still come before both.
        val primaryResult: Int = comparator.compare(a, b)
        if (primaryResult != 0) {
            return primaryResult
        }
        // Tie-breaker: compare by areaId in descending order
        return compareValues(b.areaId, a.areaId)
    }
}
