package pt.xd.kitchendisplay.data

import kotlin.comparisons.compareValues

/**
 * Compares two [AreaFollowUp] entries by [AreaFollowUp.remaining] in ascending order.
 *
 * @constructor Creates an instance of the comparator.
 */
class RemainingComparator : Comparator<AreaFollowUp> {
    /**
     * Compares two [AreaFollowUp] objects.
     *
     * @param a The first [AreaFollowUp] to compare.
     * @param b The second [AreaFollowUp] to compare.
     * @return A negative integer, zero, or a positive integer as [a] has fewer, the same,
     * or more remaining items than [b].
     */
    override fun compare(
        a: AreaFollowUp,
        b: AreaFollowUp,
    ): Int = compareValues(a.remaining, b.remaining)
}
