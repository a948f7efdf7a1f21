/*
 * Reactivates archived orders through the activity's orders repository and returns the
 * repository's result list.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * The reactivated orders take the production area and stage of kitchenOrder; a null production
 * step from getProductionStep is passed as 0.
 */
internal suspend fun StartActivity.reopenOwnArchived(
    ownArchived: List<MobileKitchenOrder>,
    kitchenOrder: MobileKitchenOrder,
): List<MobileKitchenOrder> =
    ordersRepository.reactivateArchivedOrders(
        ownArchived,
        kitchenOrder.kdProductionAreaId,
        kitchenOrder.kdProductionStageId,
        kitchenOrder.getProductionStep() ?: 0,
    )
