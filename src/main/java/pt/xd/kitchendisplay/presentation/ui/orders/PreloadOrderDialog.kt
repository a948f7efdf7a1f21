package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Context

import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.data.repository.OrderCookMatcher
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.ProductionAreaEmployee

/**
 * Loads the responsible cook and the available cook list before the dialog opens.
 * The cook list comes from the order's production area, falling back to the current area,
 * and to all users when neither is set.
 *
 * @param order The order being opened.
 * @param ordersRepository Repository used to resolve the responsible cook.
 * @param context Application context.
 * @param dataProvider Offline provider supplying cook lists.
 * @return Responsible cook (or null) and the list of available cooks.
 */
internal suspend fun preloadOrderDialog(
    order: MobileKitchenOrder,
    ordersRepository: IOrdersRepository,
    context: Context,
    dataProvider: OfflineDataProvider
): Pair<ProductionAreaEmployee?, List<ProductionAreaEmployee>> {
    // Resolved before the area lookup and independent of it, so the responsible cook may be absent
    // from the returned list.
    val responsibleCook = OrderCookMatcher.resolveResponsibleCookFromRepository(order, ordersRepository)

    val app = Application.get(context)
    var areaId = order.kdProductionAreaId
    val currentAreaId = app.getCurrentAreaId()
    // An area ID of zero or below counts as unset. Order area 0 with current area 3 loads area 3's
    // employees.
    if (areaId <= 0) {
        areaId = currentAreaId
    }
    // If both IDs are unset, every user is offered instead of an empty list.
    val availableCooks = if (areaId > 0) {
        dataProvider.getProductionAreaEmployees(areaId)
    } else {
        dataProvider.getAllUsers()
    }

    return responsibleCook to availableCooks
}
