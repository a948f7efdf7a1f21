/*
 * Applies a sync delete event for one kitchen order to the locally stored orders and reports the
 * outcome as a SyncDeleteResult. handle first drops header-only events that the sequence tracker
 * rejects. It then sends user-confirmed removals, marked by event type or by all-negative lines,
 * to their own path. Otherwise it keeps only the GUID parts of each line that the tracker still
 * accepts. Depending on the strikethrough preference, those lines are then either struck through
 * or removed in the repository. GUIDs that the repository did not absorb become completed
 * tombstones, and absorbed ones have their tombstones cleared.
 */
package pt.xd.kitchendisplay.domain.sync

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.StrikethroughSync
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Processes sync delete payloads for kitchen orders.
 */
@Singleton
class HandleSyncDeleteUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource,
    private val sequenceTracker: SyncEventSequenceTracker
) {
    /**
     * The order of checks matters: order-level dedupe, then the removal route, then per-item
     * eligibility, then the header-only fallbacks.
     */
    suspend fun handle(kitchenOrder: MobileKitchenOrder): SyncDeleteResult {
        // Null content is treated like an empty line list, so it counts as a header-only payload.
        val rawContents = kitchenOrder.content.orEmpty()
        val isHeaderOnlyPayload = rawContents.isEmpty()
        // Only header-only payloads consult the order-level sequence check; payloads with lines
        // are deduplicated per GUID part in eligibleCompletionLine.
        if (isHeaderOnlyPayload &&
            !sequenceTracker.shouldApplyOrderEvent(
                orderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber,
                eventSequenceId = kitchenOrder.eventSequenceId
            )
        ) {
            return SyncDeleteResult.IgnoredDuplicate
        }
        // This runs before the completion path, so negative-quantity removal lines never reach the
        // completion repository calls below.
        if (isUserConfirmedRemovalPayload(kitchenOrder, rawContents)) {
            return handleUserConfirmedRemovalDelete(kitchenOrder, rawContents)
        }

        // Lines with no accepted GUID part are dropped, and partly accepted lines come back with
        // reduced quantity.
        val deletedContents = rawContents.mapNotNull { content ->
            eligibleCompletionLine(kitchenOrder, content)
        }
        val deletedGuids = deletedContents.flatMap { it.ownGuidParts() }.toSet()
        // Reaching here with no lines means the header passed the sequence check, so only the
        // header snapshot is applied.
        if (deletedGuids.isEmpty() && rawContents.isEmpty()) {
            ordersRepository.applySyncHeaderSnapshot(kitchenOrder)
            return SyncDeleteResult.HeaderOnlyUpdated
        }
        if (deletedGuids.isEmpty()) {
            // If the lines carried GUIDs but the tracker rejected every part, the event is a
            // replay; lines without any GUID fall through to a header update instead.
            if (rawContents.any { it.ownGuidParts().isNotEmpty() }) {
                return SyncDeleteResult.IgnoredDuplicate
            }
            ordersRepository.applySyncHeaderSnapshot(kitchenOrder)
            return SyncDeleteResult.HeaderOnlyUpdated
        }

        val markOnComplete = preferencesDataSource.shouldStrikethroughOnComplete()
        val isStrikethroughPayload = StrikethroughSync.isStrikethroughMessage(kitchenOrder)

        // Strikethrough payloads are ignored unless completed lines are kept and struck through.
        if (isStrikethroughPayload && !markOnComplete) {
            return SyncDeleteResult.IgnoredDuplicate
        }

        // Completed quantities are marked when strikethrough-on-complete is enabled,
        // otherwise they are removed from the local orders.
        val instantLocalCompletion = markOnComplete
        // A stage or area id of 0 becomes null in the scope, e.g. kdProductionStageId 0 gives
        // productionStageId null.
        val completionScope = OrdersRepository.CompletionScope(
            tableNumber = kitchenOrder.tableNumber,
            productionStageId = kitchenOrder.kdProductionStageId.takeIf { it != 0 },
            productionAreaId = kitchenOrder.kdProductionAreaId.takeIf { it != 0 },
            eventSequenceId = kitchenOrder.eventSequenceId
        )
        // Both repository calls return the GUIDs they absorbed into local orders; only the rest
        // are tombstoned below.
        val absorbedDeletedGuids = if (instantLocalCompletion) {
            ordersRepository.markCompletedContentQuantitiesInAllOrders(
                orderId = kitchenOrder.orderId,
                completedLines = deletedContents,
                completedStatus = kitchenOrder.status,
                scope = completionScope
            )
        } else {
            ordersRepository.removeCompletedContentQuantitiesFromAllOrders(
                orderId = kitchenOrder.orderId,
                completedLines = deletedContents,
                scope = completionScope
            )
        }

        // GUIDs that were not absorbed by the local orders are recorded as completed.
        val tombstoneGuids = deletedGuids - absorbedDeletedGuids
        // A line is kept here if at least one of its parts was not absorbed.
        val tombstoneContents = deletedContents.filter { content ->
            content.ownGuidParts().any { tombstoneGuids.contains(it) }
        }

        if (tombstoneGuids.isNotEmpty()) {
            ordersRepository.markContentGuidsAsCompleted(tombstoneGuids)
            // The identifiers are the line's unabsorbed parts plus any non-empty linkedToGuid and
            // trackingId.
            val identifiersForRecentlyCompleted =
                buildIdentifiersForCompletedLines(tombstoneContents, tombstoneGuids)
            if (identifiersForRecentlyCompleted.isNotEmpty()) {
                ordersRepository.markOrderAsRecentlyCompletedWithGuids(
                    tableNumber = kitchenOrder.tableNumber,
                    guids = identifiersForRecentlyCompleted.toSet(),
                    orderId = kitchenOrder.orderId
                )
            }
        }

        if (absorbedDeletedGuids.isNotEmpty()) {
            // Absorbed GUIDs no longer need to be tracked as completed.
            ordersRepository.clearCompletedContentGuids(absorbedDeletedGuids)
        }

        // Prune orders whose lines are all completed.
        if (!isStrikethroughPayload) {
            // Skipped for strikethrough payloads because those keep completed lines visible as
            // struck through.
            ordersRepository.removeOrdersIfAllLinesCompleted(
                orderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber
            )
        }

        // Reports every eligible deleted GUID, whether it was absorbed or tombstoned.
        return SyncDeleteResult.ItemsCompleted(deletedGuids)
    }

    /** Returns the part of the line whose GUIDs still apply for this event, or null if none do. */
    private fun eligibleCompletionLine(
        kitchenOrder: MobileKitchenOrder,
        line: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        val allGuidParts = line.ownGuidParts()
        // A line without any GUID part cannot be deduplicated or matched, so it contributes
        // nothing.
        if (allGuidParts.isEmpty()) return null
        val applicableGuidParts = allGuidParts.filter { guid ->
            sequenceTracker.shouldApplyItemEvent(
                orderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber,
                itemGuid = guid,
                eventSequenceId = kitchenOrder.eventSequenceId,
                eventGroupId = kitchenOrder.eventGroupId
            )
        }
        if (applicableGuidParts.isEmpty()) return null
        if (applicableGuidParts.size == allGuidParts.size) return line

        // Example: quantity 3 with guid "a;b;c" and only a and c accepted gives quantity 3 * 2 / 3
        // = 2 and guid "a;c".
        val proportionalQuantity = line.quantity * applicableGuidParts.size / allGuidParts.size
        return line.clone().apply {
            guid = applicableGuidParts.joinToString(";")
            quantity = proportionalQuantity
        }
    }

    private fun isUserConfirmedRemovalPayload(
        kitchenOrder: MobileKitchenOrder,
        payloadLines: List<MobileKitchenOrderContent>
    ): Boolean {
        // The event type alone is enough; if no line is negative, handleUserConfirmedRemovalDelete
        // then only applies the header snapshot.
        if (kitchenOrder.eventTypeId == MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value) {
            return true
        }
        if (payloadLines.isEmpty()) return false
        // Without the event type, a payload counts as a removal only when every line is negative.
        return payloadLines.all { it.quantity < 0.0 }
    }

    private suspend fun handleUserConfirmedRemovalDelete(
        kitchenOrder: MobileKitchenOrder,
        payloadLines: List<MobileKitchenOrderContent>
    ): SyncDeleteResult {
        val removalLines = payloadLines.filter { it.quantity < 0.0 }
        if (removalLines.isEmpty()) {
            ordersRepository.applySyncHeaderSnapshot(kitchenOrder)
            return SyncDeleteResult.HeaderOnlyUpdated
        }
        // Lines without a GUID cannot be checked by the tracker, so they are always applied.
        val applicableRemovalLines = removalLines.filter { line ->
            val itemGuid = line.guid?.takeIf { it.isNotEmpty() } ?: return@filter true
            sequenceTracker.shouldApplyItemEvent(
                orderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber,
                itemGuid = itemGuid,
                eventSequenceId = kitchenOrder.eventSequenceId,
                eventGroupId = kitchenOrder.eventGroupId
            )
        }
        if (applicableRemovalLines.isEmpty()) {
            // If some removal line had a GUID and all were rejected, the event is a replay;
            // otherwise only the header is updated.
            if (removalLines.any { !it.guid.isNullOrEmpty() }) {
                return SyncDeleteResult.IgnoredDuplicate
            }
            ordersRepository.applySyncHeaderSnapshot(kitchenOrder)
            return SyncDeleteResult.HeaderOnlyUpdated
        }

        val tableNo = kitchenOrder.tableNumber
        // True only when the anulation mode is exactly "show_notification_with_label"; it is
        // passed on as quantityAlreadyApplied.
        val showGuidReceiptHint = preferencesDataSource.getAnulationActionMode() ==
            "show_notification_with_label"
        val absorbedDuringPause = preferencesDataSource.shouldAlsoRemoveOriginal()
        // A false result means the table is unreachable, and the removal is then queued through
        // enqueuePendingUserConfirmedRemoval instead of being tombstoned.
        val tableReachable = ordersRepository.acknowledgeCancellation(
            cancellationContent = applicableRemovalLines,
            tableNumber = tableNo,
            quantityAlreadyApplied = showGuidReceiptHint,
            alsoRemoveOriginal = absorbedDuringPause
        )
        val guids = applicableRemovalLines.mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
        if (tableReachable) {
            if (guids.isNotEmpty()) {
                ordersRepository.markContentGuidsAsCompleted(guids)
                ordersRepository.markOrderAsRecentlyCompletedWithGuids(
                    tableNumber = kitchenOrder.tableNumber,
                    guids = buildIdentifiersForCompletedLines(
                        applicableRemovalLines,
                        guids.toSet()
                    ).toSet(),
                    orderId = kitchenOrder.orderId
                )
            }
        } else {
            ordersRepository.enqueuePendingUserConfirmedRemoval(
                cancellationOrderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber,
                sourceTable = kitchenOrder.sourceTable,
                cancellationContent = applicableRemovalLines
            )
        }
        // A queued removal reports HeaderOnlyUpdated, not ItemsCompleted.
        return if (tableReachable) {
            SyncDeleteResult.ItemsCompleted(guids.toSet())
        } else {
            SyncDeleteResult.HeaderOnlyUpdated
        }
    }

    /**
     * For each line with at least one deleted part, adds those parts and then the line's non-empty
     * linkedToGuid and trackingId; duplicates across lines are kept.
     */
    private fun buildIdentifiersForCompletedLines(
        lines: List<MobileKitchenOrderContent>,
        deletedGuids: Set<String>
    ): List<String> {
        return buildList {
            lines.forEach { line ->
                val ownParts = line.ownGuidParts()
                val deletedForLine = ownParts.filter(deletedGuids::contains)
                if (deletedForLine.isNotEmpty()) {
                    addAll(deletedForLine)
                    line.linkedToGuid?.takeIf { it.isNotEmpty() }?.let { add(it) }
                    line.trackingId?.takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }
        }
    }

    /**
     * Splits on ';', trims and drops blanks, e.g. " a; ;b" gives ["a", "b"]; a null guid gives an
     * empty list.
     */
    private fun MobileKitchenOrderContent.ownGuidParts(): List<String> {
        return guid
            ?.split(';')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
    }

}
