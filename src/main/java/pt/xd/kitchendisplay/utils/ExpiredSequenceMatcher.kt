/*
 * Predicate true for a blocked sequence contained in the expired list, compared by equals.
 */
package pt.xd.kitchendisplay.utils

private class ExpiredSequenceMatcher(private val expired: List<Application.BlockedSequence>) :
    (Application.BlockedSequence) -> Boolean {
    override fun invoke(it: Application.BlockedSequence): Boolean = expired.contains(it)
}
