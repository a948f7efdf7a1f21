/*
 * Passes each consumed card's order id, source table and table number to
 * ProcessIncomingOrderUseCase.clearTransferCardTimestamp, one call per card in list order. An
 * empty list makes no calls.
 */
package pt.xd.kitchendisplay.domain.usecase

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Clears the transfer-card timestamps of the consumed cards.
 */
private object TransferCardClearer : (List<MobileKitchenOrder>) -> Unit {
    override fun invoke(consumedCards: List<MobileKitchenOrder>) {
        consumedCards.forEach { card ->
            ProcessIncomingOrderUseCase.clearTransferCardTimestamp(
                card.orderId,
                card.sourceTable,
                card.tableNumber,
            )
        }
    }
}
