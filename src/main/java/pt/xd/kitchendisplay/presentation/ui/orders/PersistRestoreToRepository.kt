/*
 * Holds the values that describe a restored order and, when invoked with a repository, passes them
 * to persistRestoredOrder in constructor order. Because the values are fixed at construction, each
 * call passes the same arguments again.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

internal class PersistRestoreToRepository(
    private val reactivatedSnapshot: MobileKitchenOrder,
    private val archivedOrderId: Int,
    private val archivedTableNumber: Int,
    private val remainingSnapshot: List<MobileKitchenOrderContent>,
    private val clearedIdentifiers: Set<String>
) {
    /**
     * Suspends until the repository call returns, and any exception it throws reaches the caller.
     */
    suspend operator fun invoke(repository: OrdersRepository) {
        repository.persistRestoredOrder(
            reactivatedSnapshot,
            archivedOrderId,
            archivedTableNumber,
            remainingSnapshot,
            clearedIdentifiers
        )
    }
}
