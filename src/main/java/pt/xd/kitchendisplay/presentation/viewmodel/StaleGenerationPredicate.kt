/*
 * Marks a buffered message as stale when its nonzero sync generation differs from this predicate's
 * generation.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

internal class StaleGenerationPredicate(
    private val syncGeneration: Long,
) : (StartViewModel.BufferedMessage) -> Boolean {
    override fun invoke(bufferedMessage: StartViewModel.BufferedMessage): Boolean =
        bufferedMessage.syncGeneration != 0L && bufferedMessage.syncGeneration != syncGeneration
}
