package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val transferConfirmationRepository: TransferConfirmationRepository
) {

    /**
     * Re-creates the transfers of confirmed-transferred fragments of [order] whose transferred
     * quantity is not yet charged on the destination table, walking the destination chain table by
     * table for up to eight levels.
     *
     * Best-effort only: a failure is logged and never propagates, leaving the snapshot untouched so
     * that a later replay retries.
     */
    private suspend fun recoverConfirmedTransferredFragmentsFromSnapshot(order: MobileKitchenOrder) {
        // Only plain orders are replayed. Transfers and cancellations are themselves the result of
        // this recovery or of its undoing.
        if (isTransfer(order) || isCancellationOrder(order)) return
        if (order.status == 1) return
        val orderId = order.orderId
        val contentCopy = order.content ?: emptyList()
        val seeds = contentCopy
            .filter { it.quantity > 0.0001 }
            .mapNotNull { line ->
                val guid = line.guid?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                CarriedMovedFragment(
                    rootLine = line.clone(),
                    currentGuid = guid,
                    currentTable = order.tableNumber
                )
            }
        // Only seeds with a confirmed transfer out of their table can have transferred fragments.
        var parents = seeds.filter { seed ->
            transferConfirmationRepository.areAllGuidsConfirmedTransferredFrom(
                orderId, seed.currentTable, setOf(seed.currentGuid)
            )
        }
        if (parents.isEmpty()) return
        // The cap of eight levels bounds the walk even if the lineage data leads back to a table
        // already visited.
        for (destinationLevel in 0 until 8) {
            val nextParents = mutableListOf<CarriedMovedFragment>()
            for ((parentTable, parentGroup) in parents.groupBy { it.currentTable }) {
                val fragments = parentGroup.flatMap { parent ->
                    transferConfirmationRepository.transferredGuidLineageForOrigin(
                        orderId = orderId,
                        originTable = parentTable,
                        originGuid = parent.currentGuid
                    )
                        .filter { it.transferredQuantity > 0.0001 }
                        // Only a confirmed transfer proves the quantity was charged.
                        .filter { lineage ->
                            transferConfirmationRepository.isTransferConfirmed(
                                orderId = orderId,
                                sourceTable = lineage.sourceTable,
                                destTable = lineage.destTable,
                                sourceGuids = setOf(lineage.transferredGuid)
                            )
                        }
                        .map { lineage -> parent to lineage }
                }
                // All fragments bound for the same destination are restored in one recovery order
                // per origin and destination pair.
                for ((destTable, destFragments) in fragments.groupBy { it.second.destTable }) {
                    val restoredContent = ArrayList<MobileKitchenOrderContent>()
                    for ((fragment, lineage) in destFragments) {
                        val charged = confirmedFragmentChargedQuantity(
                            orderId, lineage.destTable, lineage.transferredGuid
                        )
                        // A fragment is skipped once its charged quantity covers the transferred
                        // one, within 0.0001. For example, 2 transferred and 1.99995 charged is
                        // skipped, while 2 transferred and 1 charged is restored.
                        if (lineage.transferredQuantity - charged <= 0.0001) continue
                        val line = fragment.rootLine.clone()
                        line.guid = lineage.transferredGuid
                        // This links the restored line to the GUID it had on the origin table,
                        // which is what it was moved from.
                        line.linkedToGuid = fragment.currentGuid
                        line.quantity = lineage.transferredQuantity
                        restoredContent.add(line)
                    }
                    if (restoredContent.isEmpty()) continue
                    val recoveryOrder = order.clone().apply {
                        status = 2
                        sourceTable = parentTable
                        tableNumber = destTable
                        tableDescription = ""
                        tableFirstNomenclatureDescription = null
                        tableSecondNomenclatureDescription = null
                        content = ArrayList(restoredContent)
                    }
                    // Each destination is tried on its own, so one failing table neither aborts
                    // the others nor escapes this method.
                    val recovered = runCatching {
                        val handled = handleTransferAccordingToPreferences(recoveryOrder)
                        if (handled) {
                            applyRemoteTransferReadConfirmation(
                                recoveryOrder, extractGuids(recoveryOrder.content)
                            )
                            // The cleanup runs only when the transfer was handled, so an unhandled
                            // attempt leaves the card timestamp and the recently-transferred state
                            // for the next replay.
                            clearTransferCardTimestamp(orderId, parentTable, destTable)
                            clearRecentlyTransferredForTable(orderId, parentTable)
                            clearRecentlyTransferredForTable(orderId, destTable)
                        }
                        handled
                    }
                    recovered.exceptionOrNull()?.let { e ->
                        AppLogger.logDebug(
                            "[TransferRecovery] snapshot recovery failed for orderId=$orderId " +
                                "$parentTable->$destTable " +
                                "(${e.message}); the snapshot stays untouched and a later replay retries"
                        )
                    }
                    // Only tables whose recovery was handled without an exception feed the next
                    // level, so a deeper table is never recreated when the table that feeds it was
                    // not.
                    if (recovered.getOrDefault(false)) {
                        for ((fragment, lineage) in destFragments) {
                            nextParents.add(
                                CarriedMovedFragment(
                                    rootLine = fragment.rootLine,
                                    currentGuid = lineage.transferredGuid,
                                    currentTable = lineage.destTable
                                )
                            )
                        }
                    }
                }
            }
            // A fragment carries on only if it was itself confirmed as transferred out of its new
            // table. Otherwise the chain ends there.
            parents = nextParents.filter { parent ->
                transferConfirmationRepository.areAllGuidsConfirmedTransferredFrom(
                    orderId, parent.currentTable, setOf(parent.currentGuid)
                )
            }
            if (parents.isEmpty()) break
        }
    }

    /**
     * Quantity of a GUID on a table already charged: completed, completed through transfers,
     * annulated and annulated through transfers.
     */
    private fun confirmedFragmentChargedQuantity(
        orderId: Int,
        tableNumber: Int,
        guid: String
    ): Double {
        val completed = ordersRepository.completedQuantityForGuid(orderId, tableNumber, guid)
        val completedByTransfer =
            transferredCompletionQuantityForOrigin(orderId, tableNumber, guid)
        val annulated = ordersRepository.annulatedQuantityForGuid(orderId, tableNumber, guid)
        val annulatedByTransfer =
            transferredAnnulationQuantityForOrigin(orderId, tableNumber, guid)
        // For example, 1 completed, 0.5 completed by transfer and 1 annulated give 2.5 charged.
        return completed + completedByTransfer + annulated + annulatedByTransfer
    }

}
