package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val transferConflictDetector: TransferConflictDetector,
    private val transferConfirmationRepository: TransferConfirmationRepository,
) {

    private suspend fun confirmEmptyCookableTransfer(
        kitchenOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ): Boolean {
        transferConfirmationRepository.confirmTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            transferGuids
        )
        // A sourceTable of 0 marks a card with no source table. The order leaves the source table
        // only when no cookable lines remain there.
        if (kitchenOrder.sourceTable != 0 && getCookableSourceLines(kitchenOrder).isEmpty()) {
            ordersRepository.removeOrderFromTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        }
        if (kitchenOrder.sourceTable != 0) {
            val lineages = transferConfirmationRepository.transferredLineageForSource(
                kitchenOrder.orderId,
                kitchenOrder.sourceTable
            ).filter { it.destTable == kitchenOrder.tableNumber }
            if (lineages.isNotEmpty()) {
                val confirmedTransfer = kitchenOrder.clone().apply {
                    status = 2
                    // Each line is built from lineage data and points back to its original guid.
                    // parentId 0 makes every line top-level.
                    content = ArrayList(lineages.map { lineage ->
                        MobileKitchenOrderContent().apply {
                            guid = lineage.transferredGuid
                            linkedToGuid = lineage.originalGuid
                            quantity = lineage.transferredQuantity
                            parentId = 0
                        }
                    })
                }
                ordersRepository.applyConfirmedTransferReplayEffects(confirmedTransfer)
            }
        }
        return true
    }

    private suspend fun confirmTransferWhenDestinationAlreadyHasCookable(
        kitchenOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ): Boolean {
        transferConfirmationRepository.confirmTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            transferGuids
        )
        // When guids are known, only those lines are confirmed. Otherwise the whole transfer
        // between the two tables is confirmed.
        if (transferGuids.isNotEmpty()) {
            ordersRepository.confirmSpecificTransferByGuids(
                kitchenOrder.orderId,
                kitchenOrder.sourceTable,
                kitchenOrder.tableNumber,
                transferGuids
            )
        } else {
            ordersRepository.confirmSpecificTransfer(
                kitchenOrder.orderId,
                kitchenOrder.sourceTable,
                kitchenOrder.tableNumber
            )
        }
        ordersRepository.applyConfirmedTransferReplayEffects(kitchenOrder)
        return true
    }

    private fun finalizeConsumedTransferCards(consumedCards: List<MobileKitchenOrder>) {
        consumedCards.forEach { consumed ->
            val transferGuids = consumed.content.extractGuids()
            Companion.recordTransferTables(consumed.orderId, consumed.sourceTable, consumed.tableNumber)
            transferConflictDetector.clearTransfer(
                consumed.orderId,
                consumed.sourceTable,
                consumed.tableNumber,
                transferGuids
            )
            transferConfirmationRepository.confirmTransfer(
                consumed.orderId,
                consumed.sourceTable,
                consumed.tableNumber,
                transferGuids
            )
        }
    }

    private fun prepareReverseTransfer(oppositeCards: List<MobileKitchenOrder>) {
        oppositeCards.forEach { opposite ->
            val transferGuids = opposite.content.extractGuids()
            transferConfirmationRepository.markTransferCancelled(
                opposite.orderId,
                opposite.sourceTable,
                opposite.tableNumber,
                transferGuids
            )
            transferConflictDetector.clearTransfer(
                opposite.orderId,
                opposite.sourceTable,
                opposite.tableNumber,
                transferGuids
            )
            Companion.clearTransferCardTimestamp(opposite.orderId, opposite.sourceTable, opposite.tableNumber)
        }
    }

    private fun isStaleTransfer(kitchenOrder: MobileKitchenOrder, currentOrders: List<MobileKitchenOrder>): Boolean {
        if (currentOrders.isEmpty()) return false
        val relevantCards = currentOrders.filter { it.orderId == kitchenOrder.orderId }
        if (relevantCards.isEmpty()) return false
        // A card at the source table that is an untransferred original (status 0, sourceTable 0)
        // or has status 2 means the transfer still has an origin.
        val hasRelevantOrigin = relevantCards.any { card ->
            card.tableNumber == kitchenOrder.sourceTable &&
                ((card.status == 0 && card.sourceTable == 0) ||
                    card.status == 2)
        }
        if (hasRelevantOrigin) return false
        // With no such origin, the transfer is stale if any card for the order is not yet at
        // status 2.
        return relevantCards.any { card -> card.status != 2 }
    }

    private fun hasExistingPendingAtDestination(
        kitchenOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>,
        transferGuids: Set<String>
    ): Boolean {
        // An empty guid set can never match, so nothing counts as already pending.
        if (transferGuids.isEmpty()) return false
        return receivedOrders.any { order ->
            order.orderId == kitchenOrder.orderId &&
                order.tableNumber == kitchenOrder.tableNumber &&
                order.status == 0 &&
                order.sourceTable == 0 &&
                order.content?.isNotEmpty() == true &&
                (order.content.extractGuids().containsAll(transferGuids) ||
                    order.content.extractGuids().intersect(transferGuids).isNotEmpty())
        }
    }

    private suspend fun processTransfer(kitchenOrder: MobileKitchenOrder) {
        transferConflictDetector.registerTransfer(kitchenOrder)
        // Filtering runs after enrichment, so anything enrichment adds to the content is filtered
        // as well. The content is then copied as pending only once it has been filtered.
        enrichTransferWithChildItems(kitchenOrder)
        filterArchivedContentFromTransfer(kitchenOrder)
        kitchenOrder.content = kitchenOrder.content?.deepCopyContentAsPending()
        logIfTransferAlreadyConfirmed(kitchenOrder)
    }

    private fun filterArchivedContentFromTransfer(kitchenOrder: MobileKitchenOrder) {
        val originalContent = kitchenOrder.content ?: return
        if (originalContent.isEmpty()) return
        val completedArchiveIds = completedArchiveIdentifiersForOrder(kitchenOrder.orderId)
        val sourceCookableLines = getCookableSourceLines(kitchenOrder)
        val hasSourceOrder = findSourceOrder(kitchenOrder) != null
        val sourceCookableIdentifiers = sourceCookableLines.flatMap { line ->
            line.matchingIdentifiers()
        }.toSet()
        // Sums quantities per guid, skipping null or empty guids. Example: two source lines with
        // the same guid and quantities 1 and 2 map to 3.
        val sourceQuantityByGuid = sourceCookableLines.mapNotNull { item ->
            item.guid?.takeIf { it.isNotEmpty() }?.let { guid -> guid to item.quantity }
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
        kitchenOrder.content = ArrayList(originalContent.mapNotNull { item ->
            when {
                isContentCompletedForTransfer(item) -> null
                item.matchingIdentifiers().any { id -> id in completedArchiveIds } -> null
                else -> {
                    val transferIdentifiers = item.matchingIdentifiers()
                    // Captured before alignment, so the produced-quantity reduction works from
                    // what was originally sent.
                    val rawTransferQuantity = item.quantity
                    val matchedSourceItem = if (transferIdentifiers.any { id -> id in sourceCookableIdentifiers }) {
                        alignTransferQuantityWithSource(item, sourceQuantityByGuid)
                    } else {
                        // Lines absent from the source are dropped only when a source order
                        // exists; with no source order there is nothing to check them against.
                        if (hasSourceOrder) null else item
                    }
                    matchedSourceItem?.let { reduceByAlreadyProducedQuantity(kitchenOrder, it, rawTransferQuantity) }
                }
            }
        })
    }

    private fun reduceByAlreadyProducedQuantity(
        transferOrder: MobileKitchenOrder,
        item: MobileKitchenOrderContent,
        rawQuantity: Double
    ): MobileKitchenOrderContent? {
        // Without a guid the produced quantities cannot be looked up, so the line passes through
        // unchanged.
        val guid = item.guid?.takeIf { it.isNotEmpty() } ?: return item
        val completedQty = ordersRepository.completedQuantityForGuid(
            transferOrder.orderId,
            transferOrder.tableNumber,
            guid
        )
        val sourceProducedQty = transferredCompletionQuantityForOrigin(
            transferOrder.orderId,
            transferOrder.tableNumber,
            guid
        )
        val alreadyProducedQty = completedQty + sourceProducedQty
        // Quantities are Doubles, so 0.0001 is the tolerance used for zero and equality throughout
        // this method.
        if (alreadyProducedQty <= 0.0001) {
            return item
        }

        // Remaining is taken from the raw transfer quantity, not the source-aligned one. Example:
        // raw 3, completed 1, source-produced 0.5 gives remaining 1.5; an aligned quantity of 2 is
        // cut to 1.5 in a clone, while an aligned quantity of 1 is returned unchanged.
        val remaining = rawQuantity - alreadyProducedQty
        if (remaining <= 0.0001) {
            return null
        }
        val adjustedQty = minOf(item.quantity, remaining)
        if (adjustedQty <= 0.0001) {
            return null
        }
        if (adjustedQty >= item.quantity - 0.0001) {
            return item
        }
        return item.clone().apply { quantity = adjustedQty }
    }

    private fun completedArchiveIdentifiersForOrder(orderId: Int): Set<String> {
        // Reads the current archived snapshot and keeps identifiers only from COMPLETED cards of
        // this order.
        return ordersRepository.getArchivedOrders().value
            .asSequence()
            .filter { archived -> archived.orderId == orderId && archived.status == MobileKitchenOrder.Status.COMPLETED }
            .flatMap { archived -> archived.archivedIdentifiers().asSequence() }
            .toSet()
    }

}
