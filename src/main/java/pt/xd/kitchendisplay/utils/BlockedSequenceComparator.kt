/*
 * Comparator ordering blocked sequences by ascending sequenceId; equal ids compare as zero.
 */
package pt.xd.kitchendisplay.utils

import java.util.Comparator

private class BlockedSequenceComparator<T> : Comparator<Application.BlockedSequence> {
    override fun compare(a: Application.BlockedSequence, b: Application.BlockedSequence): Int =
        compareValues(a.sequenceId, b.sequenceId)
}
