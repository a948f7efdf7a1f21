/*
 * Sorts buffered messages by their order's event sequence id, ascending, through compareValues.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

internal class BufferedMessageOrderComparator : Comparator<StartViewModel.BufferedMessage> {
    override fun compare(a: StartViewModel.BufferedMessage, b: StartViewModel.BufferedMessage): Int =
        compareValues(a.order.eventSequenceId, b.order.eventSequenceId)
}
