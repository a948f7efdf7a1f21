/*
 * Predicate matching a blocked sequence whose sequenceId equals the given event id.
 */
package pt.xd.kitchendisplay.utils

private class AdvanceSequenceMatcher(private val eventSequenceId: Int) : (Application.BlockedSequence) -> Boolean {
    override fun invoke(it: Application.BlockedSequence): Boolean = it.sequenceId == eventSequenceId
}
