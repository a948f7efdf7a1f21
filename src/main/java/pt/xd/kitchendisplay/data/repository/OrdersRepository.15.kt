package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val completedOrderRepository: CompletedOrderRepository,
) : IOrdersRepository {

    private enum class ArchivedQuantityMerge {
        MaxAuthoritative,
        AddDelta,
        KeepArchived
    }

    companion object

    /**
     * Applies a completed order received remotely. Each positive GUID line is charged by its
     * per-line completion key, so only lines whose charge has not been claimed yet are archived.
     * Without an event identity the whole order is merged as a snapshot.
     */
    suspend fun applyRemoteCompletionDelta(
        completed: MobileKitchenOrder,
        eventIdentity: CompletionEventIdentity?,
    ) {
        // Only lines with quantity above zero and a non-empty GUID count. An order without such
        // lines is ignored, and no charge key is registered for it.
        val positiveLines = positiveGuidLinesOf(completed)
        if (positiveLines.isEmpty()) return

        // The identity falls back to one derived from the order. If none can be derived, nothing
        // is deduplicated and the whole order is merged as a snapshot.
        val effectIdentity = eventIdentity ?: CompletionEventIdentity.of(completed)
        if (effectIdentity == null) {
            mergeRemoteCompletedSnapshot(completed)
            return
        }

        // Claim before archiving; if the archive fails, the claim is rolled back and the
        // failure rethrown.
        val claim = claimCompletionCharge(completed, effectIdentity, positiveLines)
        if (claim.lines.isEmpty()) {
            // Every line of this event was already charged.
            OrderLifecycleLog.duplicateCompletion(
                orderKey = buildUniqueKey(completed),
                orderId = completed.orderId,
                tableNumber = completed.tableNumber,
                sequenceId = completed.eventSequenceId,
                groupId = completed.eventGroupId,
                lineCount = positiveLines.size,
                staleGuards = 0
            )
            return
        }
        try {
            archiveCompletionDelta(completed, claim.lines)
        } catch (failure: Throwable) {
            // Released keys let a redelivery of the same event charge these lines again, instead
            // of losing them after a failed archive.
            rollbackCompletionCharge(completed, claim)
            throw failure
        }
    }

    /**
     * Releases the charge keys of a claim whose archive failed and reduces the archived produced
     * quantities of its lines. A failure to persist the reduction is only logged.
     */
    private suspend fun rollbackCompletionCharge(
        completed: MobileKitchenOrder,
        claim: CompletionChargeClaim,
    ) {
        // Keys are released first, so a failure while reducing quantities cannot keep them
        // claimed.
        completedOrderRepository.releaseAppliedCompletionEvents(claim.keys)
        try {
            reduceArchivedProducedQuantities(
                completed.orderId, completed.tableNumber, claim.lines.quantitiesByArchiveKey()
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch below.
            throw cancellation
        } catch (failure: Exception) {
            AppLogger.logDebug(
                "COMPLETION_CHARGE_ROLLBACK_PERSIST_FAILED: " +
                "orderId=${completed.orderId} table=${completed.tableNumber} reason=${failure.message}"
            )
        }
    }

    /**
     * Registers the ACTIVE charge keys of the given non-empty GUIDs and returns the GUIDs whose
     * key was not newly registered. Keys can be released with [releaseActiveCompletionEffect].
     */
    fun claimActiveCompletionEffect(
        completed: MobileKitchenOrder,
        contentGuids: Collection<String>,
        eventIdentity: CompletionEventIdentity? = null,
    ): Set<String> {
        // Empty GUIDs and duplicates are dropped before keys are built.
        val guids = contentGuids.mapNotNull { guid -> guid.takeIf(String::isNotEmpty) }.toSet()
        if (guids.isEmpty()) return emptySet()
        // Without an identity, no key is registered and no GUID is reported as already claimed.
        val identity = eventIdentity ?: CompletionEventIdentity.of(completed) ?: return emptySet()
        val keysByGuid = guids.associateWith { guid ->
            identity.chargeKey(
                CompletionEventIdentity.Effect.ACTIVE, completed.orderId, completed.tableNumber, guid
            )
        }
        val claimed = completedOrderRepository.registerAppliedCompletionEvents(keysByGuid.values)
        // Returns the GUIDs whose key was already registered. An empty result means every GUID was
        // newly claimed by this call.
        return keysByGuid.filterValues { key -> key !in claimed }.keys
    }

    fun releaseActiveCompletionEffect(
        completed: MobileKitchenOrder,
        contentGuids: Collection<String>,
        eventIdentity: CompletionEventIdentity? = null,
    ) {
        val guids = contentGuids.mapNotNull { guid -> guid.takeIf(String::isNotEmpty) }
        if (guids.isEmpty()) return
        val identity = eventIdentity ?: CompletionEventIdentity.of(completed) ?: return
        completedOrderRepository.releaseAppliedCompletionEvents(
            guids.map { guid ->
                identity.chargeKey(
                    CompletionEventIdentity.Effect.ACTIVE, completed.orderId, completed.tableNumber, guid
                )
            }
        )
    }

    /**
     * Claims only the lines whose ARCHIVE charge key is newly registered by this call.
     */
    private fun claimCompletionCharge(
        completed: MobileKitchenOrder,
        identity: CompletionEventIdentity,
        positiveLines: List<MobileKitchenOrderContent>,
    ): CompletionChargeClaim {
        // ARCHIVE keys are separate from the ACTIVE keys above, so claiming one effect never
        // blocks the other.
        val keysByLine = positiveLines.associateWith { line ->
            identity.chargeKey(
                CompletionEventIdentity.Effect.ARCHIVE, completed.orderId, completed.tableNumber,
                line.guid.orEmpty()
            )
        }
        val claimed = completedOrderRepository.registerAppliedCompletionEvents(keysByLine.values)
        // No newly registered key means the whole event was already charged.
        if (claimed.isEmpty()) {
            return CompletionChargeClaim(emptyList(), emptySet())
        }
        return CompletionChargeClaim(
            lines = positiveLines.filter { line -> keysByLine.getValue(line) in claimed },
            keys = claimed
        )
    }

    private suspend fun archiveCompletionDelta(
        completed: MobileKitchenOrder,
        chargeable: List<MobileKitchenOrderContent>,
    ) {
        val carrier = completedArchiveCarrier(completed, chargeable)
        for (line in chargeable) {
            // AddDelta adds each claimed line's quantity once. A line whose key was already
            // claimed never reaches this loop.
            mergeContentIntoArchivedOrders(carrier, line, ArchivedQuantityMerge.AddDelta)
        }
        // Projected once, after every line has been merged.
        projectArchivedQuantitiesIntoLedger(
            completed.orderId,
            completed.tableNumber,
            chargeable.mapNotNull { line -> soleGuidPartOf(line) },
            OrderLifecycleLog.Source.REMOTE_COMPLETION
        )
    }

    private fun positiveGuidLinesOf(
        completed: MobileKitchenOrder,
    ): List<MobileKitchenOrderContent> = completed.content
        ?.filter { line -> line.quantity > 0.0 && !line.guid.isNullOrEmpty() }
        .orEmpty()

    private fun completedArchiveCarrier(
        completed: MobileKitchenOrder,
        lines: List<MobileKitchenOrderContent>,
    ): MobileKitchenOrder = completed.clone().apply {
        status = 1
        // An existing finish time is kept; the current time is used only when none is set.
        if (timeFinished <= 0L) timeFinished = System.currentTimeMillis()
        // The carrier holds only the given lines, never the rest of the order's content.
        content = ArrayList(lines.map { line -> line.clone() })
    }

    /** Snapshot merge: archives every positive GUID line of the order into completed orders. */
    suspend fun mergeRemoteCompletedSnapshot(completed: MobileKitchenOrder) {
        val positiveLines = positiveGuidLinesOf(completed)
        if (positiveLines.isEmpty()) return

        val carrier = completedArchiveCarrier(completed, positiveLines)

        for (line in positiveLines) {
            archiveOrder(carrier, line)
        }
        // Only lines with a sole GUID part are projected.
        projectArchivedQuantitiesIntoLedger(
            completed.orderId,
            completed.tableNumber,
            positiveLines.mapNotNull { line -> soleGuidPartOf(line) },
            OrderLifecycleLog.Source.REMOTE_COMPLETION
        )
    }

    private class CompletionChargeClaim(
        val lines: List<MobileKitchenOrderContent>,
        val keys: Set<String>
    )

}
