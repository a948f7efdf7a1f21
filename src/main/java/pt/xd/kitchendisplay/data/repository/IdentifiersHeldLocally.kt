package pt.xd.kitchendisplay.data.repository

/**
 * Function providing the current result of [OrdersRepository.identifiersStillHeldLocally].
 */
internal class IdentifiersHeldLocally(
    private val repository: OrdersRepository,
) : () -> Set<String> {
    /**
     * Queries the repository on every call, so the set reflects its state at that moment.
     */
    override fun invoke(): Set<String> = repository.identifiersStillHeldLocally()
}
