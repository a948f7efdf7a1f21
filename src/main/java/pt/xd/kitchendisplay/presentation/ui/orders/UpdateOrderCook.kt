/*
 * Builds a cook selector from the dialog's order and asks the repository to record the chosen
 * cook's id and name, returning the repository's result unchanged.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.kitchendisplay.data.repository.CookUpdateResult
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.data.repository.OrderCookSelector
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.ProductionAreaEmployee

/**
 * Sets the given cook as the order's responsible cook through the repository.
 */
internal suspend fun updateOrderCook(
    order: MobileKitchenOrder,
    repository: IOrdersRepository,
    cook: ProductionAreaEmployee
): CookUpdateResult {
    val selector = OrderCookSelector.fromDialogOrder(order)

    // Suspends until the repository call completes.
    return repository.updateResponsibleCook(
        selector,
        cook.employeeId,
        cook.employeeName
    )
}
