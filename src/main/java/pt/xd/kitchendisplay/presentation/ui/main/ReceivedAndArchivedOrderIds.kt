/*
 * Function object that returns the set of order IDs currently held in the repository's received
 * and archived lists, read fresh on each call.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal class ReceivedAndArchivedOrderIds(
    private val activity: StartActivity
) : () -> Set<Int> {
    /**
     * The set union drops duplicates. For example, received {1,2} and archived {2,3} give {1,2,3}.
     */
    override fun invoke(): Set<Int> =
        activity.ordersRepository.receivedOrders.value.map { it.orderId }.toSet() +
            activity.ordersRepository.archivedOrders.value.map { it.orderId }.toSet()
}
