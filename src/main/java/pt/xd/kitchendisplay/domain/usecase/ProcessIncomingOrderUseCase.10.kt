package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.order.CompletedQuantityReconciliationPolicy
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val transferConflictDetector: TransferConflictDetector,
    private val transferConfirmationRepository: TransferConfirmationRepository
) {

    /**
     * Accounts for quantities already completed or annulated for the incoming
     * content lines, unless [CompletedQuantityReconciliationPolicy] excludes the
     * order. Lines the policy drops are removed from the order; lines it reduces
     * get the reduced quantity in place.
     *
     * @return true only when a line was dropped and the order has no content left.
     */
    private fun reconcileCompletedQuantities(kitchenOrder: MobileKitchenOrder): Boolean {
        // Excluded orders are left exactly as received.
        if (CompletedQuantityReconciliationPolicy.exclusionFor(kitchenOrder) != null) {
            return false
        }
        val lines = kitchenOrder.content
        if (lines.isNullOrEmpty()) return false
        var changed = false
        val keptLines = lines.mapNotNull { line ->
            val rootGuid = CompletedQuantityReconciliationPolicy.accountableGuidOf(line)
                ?: return@mapNotNull line
            when (val decision = decideFor(kitchenOrder, line, rootGuid)) {
                is CompletedQuantityReconciliationPolicy.Decision.Drop -> {
                    changed = true
                    null
                }
                is CompletedQuantityReconciliationPolicy.Decision.Reduce -> {
                    line.apply { quantity = decision.quantity }
                }
                else -> line
            }
        }
        if (!changed) return false
        // Content is reassigned only when a line was dropped, because Reduce already changed its
        // line in place. An order whose lines were all dropped ends up with empty content and
        // reports true.
        kitchenOrder.content = ArrayList(keptLines)
        return keptLines.isEmpty()
    }

    /**
     * Runs one line through [CompletedQuantityReconciliationPolicy], counting the
     * quantity completed or annulated for its GUID, including what was reached
     * through transfers. Lines with nothing accounted are kept without a log
     * entry; every other decision is logged through [OrderLifecycleLog].
     */
    private fun decideFor(
        kitchenOrder: MobileKitchenOrder,
        line: MobileKitchenOrderContent,
        rootGuid: String
    ): CompletedQuantityReconciliationPolicy.Decision {
        val authorized = line.quantity
        // All four sources are added together. For example, 1 completed here, 2 completed through
        // transfers and 1 annulated gives 4 against the authorized quantity.
        val completedQuantity = ordersRepository.completedQuantityForGuid(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            guid = rootGuid
        ) + transferredCompletionQuantityForOrigin(
            orderId = kitchenOrder.orderId,
            sourceTable = kitchenOrder.tableNumber,
            originalGuid = rootGuid
        ) + ordersRepository.annulatedQuantityForGuid(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            guid = rootGuid
        ) + transferredAnnulationQuantityForOrigin(
            orderId = kitchenOrder.orderId,
            sourceTable = kitchenOrder.tableNumber,
            originalGuid = rootGuid
        )
        // The small tolerance absorbs floating-point residue in the sum. No decision is needed
        // when nothing is accounted, so activeQuantity is never queried for such lines.
        if (completedQuantity <= 0.0001) {
            return CompletedQuantityReconciliationPolicy.Decision.Keep
        }
        val activeQuantity = ordersRepository.activeQuantityForGuid(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            guid = rootGuid
        )
        val decision = CompletedQuantityReconciliationPolicy.decide(
            authorizedQuantity = authorized,
            completedQuantity = completedQuantity,
            activeQuantity = activeQuantity
        )
        // Drop emits 0 and Keep emits the authorized quantity. Only Reduce emits a new quantity.
        val (action, emittedQuantity, reason) = when (decision) {
            is CompletedQuantityReconciliationPolicy.Decision.Drop -> Triple(
                OrderLifecycleLog.Action.DROP,
                0.0,
                "whole incoming quantity was already produced"
            )
            is CompletedQuantityReconciliationPolicy.Decision.Reduce -> Triple(
                OrderLifecycleLog.Action.REDUCE,
                decision.quantity,
                "incoming total reduced by the quantity already produced"
            )
            is CompletedQuantityReconciliationPolicy.Decision.Keep -> Triple(
                OrderLifecycleLog.Action.KEEP,
                authorized,
                "produced quantity is already covered by the active quantity"
            )
        }
        OrderLifecycleLog.reconciliation(
            source = OrderLifecycleLog.Source.INCOMING_SNAPSHOT,
            orderRef = OrderLifecycleLog.OrderRef(
                uniqueKey = buildUniqueKey(kitchenOrder),
                orderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber
            ),
            contentIdentity = OrderLifecycleLog.ContentIdentity(
                guid = rootGuid,
                trackingId = line.trackingId,
                linkedGuid = line.linkedToGuid
            ),
            quantities = OrderLifecycleLog.Quantities(
                authorized = authorized,
                completed = completedQuantity,
                active = activeQuantity,
                emitted = emittedQuantity
            ),
            action = action,
            reason = reason
        )
        return decision
    }

    /**
     * Completed quantity reached by the transferred copies of [originalGuid],
     * following the transfer lineage recursively. Lineage entries are grouped
     * by destination table and transferred GUID; [visitedGuids] stops cycles.
     */
    private fun transferredCompletionQuantityForOrigin(
        orderId: Int,
        sourceTable: Int,
        originalGuid: String,
        visitedGuids: MutableSet<String> = mutableSetOf()
    ): Double {
        // The same set is passed down the whole recursion, so a GUID reached twice, or through a
        // cycle, contributes 0 the second time.
        if (!visitedGuids.add(originalGuid)) return 0.0

        return transferConfirmationRepository.transferredGuidLineageForOrigin(
            orderId = orderId,
            sourceTable = sourceTable,
            originalGuid = originalGuid
        ).groupBy { it.destTable to it.transferredGuid }
            .values
            .sumOf { edges ->
                val edge = edges.first()
                // Completion at the destination counts at most up to the
                // quantity that was transferred there.
                val transferredAuthorization = edges.sumOf { it.transferredQuantity }
                val ownCompleted = ordersRepository.completedQuantityForGuid(
                    orderId,
                    edge.destTable,
                    edge.transferredGuid
                ) + transferredCompletionQuantityForOrigin(
                    orderId,
                    edge.destTable,
                    edge.transferredGuid,
                    visitedGuids
                )

                // The cap applies per destination table and GUID. For example, 2 and 1 transferred
                // to table 5 under one GUID, with 4 completed there, counts as 3.
                minOf(ownCompleted, transferredAuthorization)
            }
    }

    private suspend fun handleIncomingTransfer(kitchenOrder: MobileKitchenOrder): Boolean {
        // Lineage is recorded before any branching, so every incoming transfer event records it,
        // confirmed or not.
        transferConfirmationRepository.recordTransferLineage(
            orderId = kitchenOrder.orderId,
            sourceTable = kitchenOrder.sourceTable,
            destTable = kitchenOrder.tableNumber,
            lineage = kitchenOrder.content,
            existingBaseOrderIds = {
                (ordersRepository.receivedOrders.value.map { it.orderId } +
                    ordersRepository.archivedOrders.value.map { it.orderId }).toSet()
            }
        )

        // Events other than a user confirmation either recover a lost effect, when the destination
        // is already confirmed, or follow the transfer preferences.
        if (kitchenOrder.eventTypeId != MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value) {
            val destinationAlreadyConfirmed = normalizeTransferIfAlreadyConfirmed(kitchenOrder)
            return if (destinationAlreadyConfirmed) {
                recoverConfirmedTransferEffectIfLost(kitchenOrder)
            } else {
                handleTransferAccordingToPreferences(kitchenOrder)
            }
        }

        recordTransferTables(kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber)

        val guids = extractGuids(kitchenOrder.content)
        // This is read before confirmTransfer runs; reading it afterwards would always report
        // true.
        val wasAlreadyConfirmed = transferConfirmationRepository.isTransferConfirmed(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            guids
        )
        transferConfirmationRepository.confirmTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            guids
        )
        clearTransferCardTimestamp(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber
        )

        clearRecentlyTransferredForTable(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable
        )
        clearRecentlyTransferredForTable(
            kitchenOrder.orderId,
            kitchenOrder.tableNumber
        )
        val transferReadShouldOpen = applyRemoteTransferReadConfirmation(kitchenOrder, guids)
        // Copies of the incoming lines, taken before processTransfer runs.
        val transferredSourceLines = kitchenOrder.content?.map { content ->
            content.deepCopy()
        }

        kitchenOrder.status = 2
        processTransfer(kitchenOrder)
        // Replay effects run in full only for a first confirmation whose read confirmation does
        // not open. An already confirmed transfer replays only the filtered lines below.
        if (!transferReadShouldOpen && !wasAlreadyConfirmed) {
            ordersRepository.applyConfirmedTransferReplayEffects(kitchenOrder)
        } else if (wasAlreadyConfirmed) {
            // For a transfer that was already confirmed, replay only the lines
            // whose GUID was already completed or annulated and that no
            // received order still holds with a positive quantity.
            val transferredReplay = transferredSourceLines.orEmpty().mapNotNull { content ->
                val rootGuid = content.guid?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // A GUID that is neither completed nor annulated above the tolerance has nothing
                // to replay.
                if (!ordersRepository.isAnyGuidCompleted(listOf(rootGuid)) &&
                    !(ordersRepository.annulatedQuantityForGuid(
                        kitchenOrder.orderId,
                        kitchenOrder.tableNumber,
                        rootGuid
                    ) > 0.0001)
                ) {
                    return@mapNotNull null
                }
                // This check spans every received order, whatever its order id or table.
                val targetOwnsOpenWork = ordersRepository.receivedOrders.value.any { order ->
                    (order.content ?: emptyList()).any {
                        it.guid == rootGuid && it.quantity > 0.0
                    }
                }
                if (targetOwnsOpenWork) null else content
            }
            if (transferredReplay.isNotEmpty()) {
                // The replay runs on a clone, so the content of kitchenOrder stays as
                // processTransfer left it.
                ordersRepository.applyConfirmedTransferReplayEffects(
                    kitchenOrder.clone().also { replayed ->
                        replayed.content = ArrayList(transferredReplay)
                    }
                )
            }
        }
        // The conflict is cleared only after confirmation and replay effects are applied.
        transferConflictDetector.clearTransfer(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber,
            guids
        )
        // The confirmed path always reports true.
        return true
    }

    companion object {
    }
}
