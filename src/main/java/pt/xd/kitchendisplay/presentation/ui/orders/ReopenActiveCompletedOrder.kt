/*
 * Publishes the held snapshot through the given repository as a reopened order, always passing
 * false as the second argument.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class ReopenActiveCompletedOrder(private val snapshot: MobileKitchenOrder) {
    suspend operator fun invoke(repository: OrdersRepository) {
        repository.publishReopenedOrder(snapshot, false)
    }
}
