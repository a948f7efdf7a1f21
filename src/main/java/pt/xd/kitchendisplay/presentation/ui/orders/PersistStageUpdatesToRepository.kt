/*
 * Applies each held snapshot to the repository as a remote stage update, one at a time in list
 * order.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import kotlinx.coroutines.CoroutineScope
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class PersistStageUpdatesToRepository(private val snapshots: List<MobileKitchenOrder>, private val repository: OrdersRepository) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // An empty list makes no calls, and if one update throws, the rest are skipped.
        snapshots.forEach { snapshot ->
            repository.applyRemoteStageUpdate(snapshot)
        }
    }
}
