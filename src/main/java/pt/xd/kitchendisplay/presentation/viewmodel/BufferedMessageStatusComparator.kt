/*
 * Wraps another buffered-message comparator and only breaks its ties, placing orders with status 1
 * ahead of the rest.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

internal class BufferedMessageStatusComparator(
    private val previousComparator: Comparator<StartViewModel.BufferedMessage>,
) : Comparator<StartViewModel.BufferedMessage> {
    override fun compare(a: StartViewModel.BufferedMessage, b: StartViewModel.BufferedMessage): Int {
        val originalCompare = previousComparator.compare(a, b)
        // A nonzero result from the wrapped comparator always decides the order.
        if (originalCompare != 0) return originalCompare

        // Orders with status 1 come before all others
        return compareValues(if (a.order.status == 1) 0 else 1, if (b.order.status == 1) 0 else 1)
    }
}
