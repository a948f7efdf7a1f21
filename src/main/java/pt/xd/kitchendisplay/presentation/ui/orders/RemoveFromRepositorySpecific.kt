/*
 * Removes an order from the repository in one of two ways, chosen by the held guid set. A
 * non-empty set removes only those entries and passes the completion flag and the order's
 * production stage.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import kotlinx.coroutines.CoroutineScope
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class RemoveFromRepositorySpecific(private val guids: Set<String>, private val repository: OrdersRepository, private val order: MobileKitchenOrder, private val countsAsCompleted: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (guids.isNotEmpty()) {
            repository.removeSpecificOrderByGuids(
                order.orderId,
                order.tableNumber,
                guids,
                countsAsCompleted,
                order.kdProductionStageId
            )
        } else {
            // With an empty set, e.g. order 5 at table 3, the whole of order 5 is removed from
            // table 3.
            repository.removeOrderFromTable(order.orderId, order.tableNumber)
        }
    }
}
