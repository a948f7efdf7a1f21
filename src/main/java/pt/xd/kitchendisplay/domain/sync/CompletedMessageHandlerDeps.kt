/*
 * Bundles the orders and transfer-confirmation repositories, the preferences source and the
 * transfer conflict detector into one value, so they can be passed around together.
 */
package pt.xd.kitchendisplay.domain.sync

import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector

data class CompletedMessageHandlerDeps(
    val ordersRepository: OrdersRepository,
    val preferencesDataSource: PreferencesDataSource,
    val transferConflictDetector: TransferConflictDetector,
    val transferConfirmationRepository: TransferConfirmationRepository
)
