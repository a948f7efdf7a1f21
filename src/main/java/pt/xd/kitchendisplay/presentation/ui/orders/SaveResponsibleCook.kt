/*
 * Runs the cook update on the given dispatcher and logs any exception it throws instead of
 * propagating it.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.ProductionAreaEmployee

/**
 * Saves the selected responsible cook in a background context.
 */
private suspend fun saveResponsibleCook(
    ioDispatcher: kotlinx.coroutines.CoroutineDispatcher,
    order: MobileKitchenOrder,
    ordersRepository: IOrdersRepository,
    cook: ProductionAreaEmployee?
) {
    try {
        withContext(ioDispatcher) {
            // A null cook returns early from the withContext block, so no update is made.
            updateOrderCook(order, ordersRepository, cook ?: return@withContext)
        }
    } catch (e: Exception) {
        // Failures are only logged, and the caller gets no signal that saving failed.
        AppLogger.logError(R.string.error, arrayOf("Error saving responsible cook"), e)
    }
}
