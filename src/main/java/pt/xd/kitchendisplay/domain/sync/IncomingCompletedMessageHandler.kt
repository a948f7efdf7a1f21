/*
 * Applies incoming completion and cancellation messages to the UI's received orders and to the
 * repository; a message counts as a cancellation when every line quantity is negative. handle
 * first drops struck-through echo lines and stale restore echoes. It then resolves a target order:
 * completeExistingOrder archives, strikes or trims that target, and completeOrderWithoutTarget
 * removes completed quantities from orders at the table. Both paths record completed GUIDs and
 * recently-completed state and launch repository writes through BackgroundWriteConfirmation. That
 * helper reports the event's sequence id as applied only after handle's synchronous part and every
 * launched write succeed within the same sync generation. Most steps change the received list and
 * its content lines in place and then ask uiEffects to refresh.
 */
package pt.xd.kitchendisplay.domain.sync

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.domain.usecase.ProcessIncomingOrderUseCase
import pt.xd.kitchendisplay.domain.utils.ArchiveOrderingMirror
import pt.xd.kitchendisplay.domain.utils.LocalCompletedOrderEchoGuard
import pt.xd.kitchendisplay.domain.utils.StrikethroughSync
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.presentation.utils.CompletedOrderTargetResolver
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderMerge
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

private const val QUANTITY_EPSILON = 0.0001

/**
 * Handles incoming "completed" messages, including cancellations (messages whose
 * content lines all carry negative quantities).
 */
class IncomingCompletedMessageHandler(
    private val deps: CompletedMessageHandlerDeps,
    private val uiEffects: CompletedOrderUiEffects,
    private val shouldAlsoRemoveOriginal: () -> Boolean,
    private val execution: MessageHandlerExecution,
    private val hooks: CompletedMessageHandlerHooks = CompletedMessageHandlerHooks(),
    private val currentSyncGeneration: () -> Long = { 0L },
) {
    // These getters read deps and hooks on every access rather than caching them.
    private val ordersRepository get() = deps.ordersRepository
    private val preferencesDataSource get() = deps.preferencesDataSource
    private val transferConflictDetector get() = deps.transferConflictDetector
    private val transferConfirmationRepository get() = deps.transferConfirmationRepository
    private val onHandled get() = hooks.onHandled
    private val onSkipped get() = hooks.onSkipped
    private val onTombstonesMarked get() = hooks.onTombstonesMarked
    private val onRepositoryPersistFailed get() = hooks.onRepositoryPersistFailed
    private val onRepositoryPersistApplied get() = hooks.onRepositoryPersistApplied

    // completionIdentity is passed unchanged to the repository's remote completion delta; it may
    // be null.
    fun handle(kitchenOrder: MobileKitchenOrder, completionIdentity: CompletionEventIdentity? = null) {
        // A message whose lines are all negative is a cancellation
        val isCancellation = kitchenOrder.content?.all { it.quantity < 0.0 } == true

        // Cancellations are never filtered by strike state; for other messages this may shrink
        // kitchenOrder.content before any later step reads it.
        if (!isCancellation && filterStruckItemsFromCompletionEcho(kitchenOrder)) {
            onSkipped("filtered_struck")
            return
        }

        // For a cancellation only the line GUIDs are used; otherwise linkedToGuid and trackingId
        // values are appended after all GUIDs.
        val completedContentGuids = buildCompletedIdentifiers(
            kitchenOrder,
            excludeLinkedToGuid = isCancellation,
        )
        // Only the message's non-empty line GUIDs feed the stale-echo check and the target lookup.
        val contentGuids = KitchenOrderContentGuids.nonEmptyGuids(kitchenOrder)
        if (shouldSkipAsStaleRestoreEcho(kitchenOrder, contentGuids, isCancellation)) {
            onSkipped("stale_restore")
            return
        }

        // The generation is captured now, so writes that start after a newer sync generation count
        // as failures instead of being applied.
        val backgroundWrites = BackgroundWriteConfirmation(
            eventSequenceId = kitchenOrder.eventSequenceId,
            onAllWritesApplied = onRepositoryPersistApplied,
            onWriteFailed = onRepositoryPersistFailed,
            generationAtDispatch = currentSyncGeneration(),
            readCurrentGeneration = currentSyncGeneration,
        )

        val receivedOrders = uiEffects.receivedOrders()
        val targetOrder = CompletedOrderTargetResolver.findTargetOrderForCompleted(
            receivedOrders,
            kitchenOrder,
            contentGuids,
        )

        // If the UI has no received list or no matching order, the fallback path runs instead.
        if (receivedOrders != null && targetOrder != null) {
            completeExistingOrder(
                kitchenOrder, receivedOrders, targetOrder, completedContentGuids,
                isCancellation, completionIdentity, backgroundWrites,
            )
        } else {
            completeOrderWithoutTarget(
                kitchenOrder, completedContentGuids, isCancellation,
                completionIdentity, backgroundWrites,
            )
        }
        // This is called after every synchronous launch, so the applied callback cannot fire while
        // this method is still registering writes.
        backgroundWrites.finishSyncPart()
    }

    private fun buildCompletedIdentifiers(
        kitchenOrder: MobileKitchenOrder,
        excludeLinkedToGuid: Boolean = false,
    ): List<String> {
        // Duplicates are kept; an empty list sends markOrderAsCompleted down its whole-order
        // branch.
        val identifiers = mutableListOf<String>()
        kitchenOrder.content?.let { c -> identifiers.addAll(c.mapNotNull { it.guid?.takeIf(String::isNotEmpty) }) }
        if (!excludeLinkedToGuid) {
            kitchenOrder.content?.let { c -> identifiers.addAll(c.mapNotNull { it.linkedToGuid?.takeIf(String::isNotEmpty) }) }
            kitchenOrder.content?.let { c -> identifiers.addAll(c.mapNotNull { it.trackingId?.takeIf(String::isNotEmpty) }) }
        }
        return identifiers
    }

    /**
     * Before any filtering or persistence, remove struck-through lines from the completion echo,
     * unless the order is already completed locally.
     *
     * Returns true if ALL remaining content was struck-through (nothing left to process),
     * meaning the caller can skip processing entirely.
     */
    private fun filterStruckItemsFromCompletionEcho(kitchenOrder: MobileKitchenOrder): Boolean {
        // Null or empty content and already locally completed orders are never filtered.
        val originalContent = kitchenOrder.content ?: return false
        if (originalContent.isEmpty()) return false

        if (isAlreadyLocallyCompleted(kitchenOrder)) return false

        val struckKeys = StrikethroughManager.allStruckItemKeys()
        if (struckKeys.isEmpty()) return false

        // A line counts as struck only through its key "guid:<guid>"; lines without a GUID are
        // always kept.
        val nonStruckContent = originalContent.filter { item ->
            val guid = item.guid?.takeIf(String::isNotEmpty)
            val itemKey = guid?.let { "guid:$it" }
            itemKey == null || itemKey !in struckKeys
        }
        val removed = originalContent.size - nonStruckContent.size
        if (removed == 0) return false

        AppLogger.logDebug(
            "COMPLETED_ECHO_FILTERED_STRUCK_ITEMS: orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber} dropped=$removed",
        )
        if (nonStruckContent.isEmpty()) {
            // All items in this completion echo are struck-through — nothing to process
            uiEffects.refreshOrders()
            return true
        }
        // The message is rewritten in place, e.g. three lines with one struck leave two lines for
        // the rest of handle.
        kitchenOrder.content = ArrayList(nonStruckContent)
        return false
    }

    // This checks both the received orders and the archived orders held by the repository.
    private fun isAlreadyLocallyCompleted(kitchenOrder: MobileKitchenOrder): Boolean =
        LocalCompletedOrderEchoGuard.isAlreadyLocallyCompleted(
            kitchenOrder,
            ordersRepository.receivedOrders.value,
            ordersRepository.archivedOrders.value,
        )

    // When the policy flags a stale echo, the skip is logged and the UI refreshed before returning
    // true.
    private fun shouldSkipAsStaleRestoreEcho(
        kitchenOrder: MobileKitchenOrder,
        completedContentGuids: Set<String>,
        isCancellation: Boolean,
    ): Boolean {
        if (!StaleRestoreEchoPolicy.isStaleCompletedEcho(
                ordersRepository,
                kitchenOrder,
                completedContentGuids,
                isCancellation,
            )
        ) {
            return false
        }
        StaleRestoreEchoPolicy.logCompletedSkipped(kitchenOrder)
        uiEffects.refreshOrders()
        return true
    }

    // First the target is updated, then completed GUIDs are recorded, then, for a non-cancellation
    // with lines, the archive write is launched and the UI merged and refreshed.
    private fun completeExistingOrder(
        kitchenOrder: MobileKitchenOrder,
        receivedOrders: ArrayList<MobileKitchenOrder>,
        targetOrder: MobileKitchenOrder,
        completedContentGuids: List<String>,
        isCancellation: Boolean,
        completionIdentity: CompletionEventIdentity?,
        backgroundWrites: BackgroundWriteConfirmation,
    ) {
        onHandled()
        processTargetOrderCompletion(kitchenOrder, receivedOrders, targetOrder, completedContentGuids, backgroundWrites)

        if (isCancellation) {
            // A cancellation records all its line GUIDs; a completion records only lines the
            // target no longer holds.
            markOrderAsCompleted(kitchenOrder, completedContentGuids)
        } else {
            markRemovedGuidsAsCompleted(kitchenOrder, targetOrder)
        }

        if (!isCancellation && kitchenOrder.content?.isNotEmpty() == true) {
            persistRemoteCompletedArchive(kitchenOrder, completionIdentity, backgroundWrites)
            // Snapshots whose GUIDs are all confirmed as transferred away from this table are not
            // merged into the UI.
            if (!isTransferredAwaySnapshot(kitchenOrder)) {
                uiEffects.mergeRemoteCompletedSnapshotIfAbsent(kitchenOrder)
            }
            uiEffects.refreshOrders()
        }
    }

    /** Applies the remote completion to the repository's completed archive in the background. */
    private fun persistRemoteCompletedArchive(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity?,
        backgroundWrites: BackgroundWriteConfirmation,
    ) {
        // This counts as one pending write, so confirmation waits for the repository delta to
        // finish.
        backgroundWrites.launch(execution) {
            ordersRepository.applyRemoteCompletionDelta(kitchenOrder, completionIdentity)
        }
    }

    // For each content line whose full quantity was consumed by this completion event
    // (present in kitchenOrder.content but absent among targetOrder's positive lines), mark that
    // line's GUID as completed. When the target still has everything (partial completion),
    // the order is marked with an empty identifier list.
    private fun markRemovedGuidsAsCompleted(kitchenOrder: MobileKitchenOrder, targetOrder: MobileKitchenOrder) {
        // Only positive target lines count as remaining, e.g. message GUIDs {a, b} with target
        // still holding positive a give removed {b}.
        val remainingGuids = KitchenOrderContentGuids.nonEmptyGuids(targetOrder.content?.filter { it.quantity > 0 })
        val removedGuids = KitchenOrderContentGuids.nonEmptyGuids(kitchenOrder)
            .filter { it !in remainingGuids }
            .toSet()
        if (removedGuids.isEmpty()) {
            markOrderAsCompleted(kitchenOrder, emptyList())
        } else {
            markOrderAsCompleted(kitchenOrder, buildIdentifiersForGuids(kitchenOrder, removedGuids))
        }
    }

    // Completed GUIDs are recorded before quantities are removed; the archive write is launched
    // even when the UI is detached, but the merge and refresh are not.
    private fun completeOrderWithoutTarget(
        kitchenOrder: MobileKitchenOrder,
        completedContentGuids: List<String>,
        isCancellation: Boolean,
        completionIdentity: CompletionEventIdentity?,
        backgroundWrites: BackgroundWriteConfirmation,
    ) {
        onHandled()
        markOrderAsCompleted(kitchenOrder, completedContentGuids)
        processFallbackCompletion(kitchenOrder, completedContentGuids)
        if (!isCancellation && kitchenOrder.content?.isNotEmpty() == true) {
            persistRemoteCompletedArchive(kitchenOrder, completionIdentity, backgroundWrites)
        }
        if (!uiEffects.isAttached) return

        if (!isCancellation && kitchenOrder.content?.isNotEmpty() == true &&
            !isTransferredAwaySnapshot(kitchenOrder)
        ) {
            uiEffects.mergeRemoteCompletedSnapshotIfAbsent(kitchenOrder)
        }
        uiEffects.refreshOrders()
    }

    private fun isTransferredAwaySnapshot(kitchenOrder: MobileKitchenOrder): Boolean {
        // The confirmed-transfer check covers all non-empty line GUIDs of the message.
        val completedGuids = kitchenOrder.content
            ?.mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
            ?.toSet()
            .orEmpty()
        return transferConfirmationRepository.areAllGuidsConfirmedTransferredFrom(
            orderId = kitchenOrder.orderId,
            sourceTableId = kitchenOrder.tableNumber,
            guids = completedGuids,
        )
    }

    // Each fully removed line contributes its GUID followed by its non-empty linkedToGuid and
    // trackingId.
    private fun buildIdentifiersForGuids(
        kitchenOrder: MobileKitchenOrder,
        fullyRemovedGuids: Set<String>,
    ): List<String> {
        val identifiers = mutableListOf<String>()
        kitchenOrder.content?.forEach { content ->
            val guid = content.guid?.takeIf(String::isNotEmpty)
            if (guid != null && guid in fullyRemovedGuids) {
                identifiers.add(guid)
                content.linkedToGuid?.takeIf(String::isNotEmpty)?.let { identifiers.add(it) }
                content.trackingId?.takeIf(String::isNotEmpty)?.let { identifiers.add(it) }
            }
        }
        return identifiers
    }

    private fun markOrderAsCompleted(kitchenOrder: MobileKitchenOrder, completedContentGuids: List<String>) {
        // GUIDs of this order still active and positive on other tables are kept out of the
        // content tombstones, though they stay in the recently-completed set.
        val protectedOtherTableGuids = StandardViewOrderMerge.activePositiveGuidsOnOtherTables(
            orderId = kitchenOrder.orderId,
            completingTableNumber = kitchenOrder.tableNumber,
            receivedOrders = uiEffects.receivedOrders(),
        )
        val scopedCompletedContentGuids = kitchenOrder.content
            ?.mapNotNull { c ->
                val g = c.guid?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                // Only the message's own line GUIDs qualify, so linkedToGuid and trackingId
                // entries never become content tombstones.
                if (g in completedContentGuids && g !in protectedOtherTableGuids) g else null
            }
            ?: emptyList()
        if (completedContentGuids.isNotEmpty()) {
            if (scopedCompletedContentGuids.isNotEmpty()) {
                ordersRepository.markContentGuidsAsCompleted(scopedCompletedContentGuids)
            }
            // This call gets the full identifier set, including linked and tracking ids.
            ordersRepository.markOrderAsRecentlyCompletedWithGuids(
                orderId = kitchenOrder.orderId,
                tableNumber = kitchenOrder.tableNumber,
                guids = completedContentGuids.toSet(),
            )
            // Listeners get only the scoped line GUIDs, which may be empty.
            onTombstonesMarked(scopedCompletedContentGuids.toSet())
            return
        }
        // Refuse to stamp the whole table prefix as completed when the kitchen payload still
        // contains active positive lines but none of them mapped to stable GUID tombstones.
        if (kitchenOrder.content?.any { (it.quantity ?: 0.0) > 0.0 } == true) return
        // Reached when content is null, empty, or has no positive line; the whole order is then
        // marked recently completed.
        ordersRepository.markOrderAsRecentlyCompleted(kitchenOrder.orderId, kitchenOrder.tableNumber)
        onTombstonesMarked(emptySet())
    }

    private fun processTargetOrderCompletion(
        kitchenOrder: MobileKitchenOrder,
        receivedOrders: ArrayList<MobileKitchenOrder>,
        targetOrder: MobileKitchenOrder,
        completedIdentifiers: List<String>,
        backgroundWrites: BackgroundWriteConfirmation,
    ) {
        // A strikethrough message that is not a full cancellation only strikes lines, with
        // autoClose false, and only when the preference is on; it never archives the target.
        if (kitchenOrder.content?.all { it.quantity < 0.0 } != true &&
            StrikethroughSync.isStrikethroughMessage(kitchenOrder)
        ) {
            if (preferencesDataSource.shouldStrikethroughOnComplete()) {
                applyRemotePartialAsStrikethrough(
                    kitchenOrder,
                    receivedOrders,
                    autoClose = false,
                    backgroundWrites = backgroundWrites,
                )
            }
            uiEffects.refreshOrders()
            return
        }

        val existingContentGuids = KitchenOrderContentGuids.nonEmptyGuids(targetOrder)
        // Full-completion status is computed before any mutation of the target.
        val isFullRemoteCompletion = OrderCompletionRules.isRemoteFullCompletionForTarget(
            completedContent = kitchenOrder.content.orEmpty(),
            targetOrder = targetOrder,
        )

        val messageContent = kitchenOrder.content
        val isCancellation = messageContent?.all { (it.quantity ?: 0.0) < 0.0 } == true

        if (isCancellation) {
            // Already-archived voids are filtered out before the target is archived, so they are
            // judged against the archive as it was when the message arrived.
            val contentsToApply = messageContent
                ?.filter { it.quantity < 0.0 && !isNegativeContentAlreadyArchived(it) }
                .orEmpty()
            archiveAndRemoveTargetOrder(
                receivedOrders = receivedOrders,
                targetOrder = targetOrder,
                targetGuids = existingContentGuids,
                isCancellationAcknowledgement = true,
                backgroundWrites = backgroundWrites,
            )
            // In "show_notification_with_label" mode other orders are not mutated locally.
            if (preferencesDataSource.getAnulationActionMode() != "show_notification_with_label") {
                // Each remaining void reduces matching items in other non-transfer orders.
                contentsToApply.forEach { applyNegativeQuantityToMatchingOrders(kitchenOrder, it) }
            }
            uiEffects.refreshOrders()
            return
        }

        // For a partial completion, lines are struck when the preference is on; otherwise
        // quantities are removed and active residuals kept.
        if (!isFullRemoteCompletion) {
            if (preferencesDataSource.shouldStrikethroughOnComplete()) {
                applyRemotePartialAsStrikethrough(kitchenOrder, receivedOrders, backgroundWrites = backgroundWrites)
            } else {
                processCompletedOrderContent(kitchenOrder)
                preserveActiveResidualsAfterPartialRemoteCompletion(kitchenOrder)
            }
            cleanupTransferCardsIfNeeded(kitchenOrder.orderId, kitchenOrder.tableNumber, completedIdentifiers)
            uiEffects.refreshOrders()
            return
        }

        // A full completion archives and removes the target; its repository archive comes from
        // persistRemoteCompletedArchive.
        archiveAndRemoveTargetOrder(
            receivedOrders = receivedOrders,
            targetOrder = targetOrder,
            targetGuids = existingContentGuids,
            isCancellationAcknowledgement = false,
            backgroundWrites = backgroundWrites,
        )
        cleanupTransferCardsIfNeeded(kitchenOrder.orderId, kitchenOrder.tableNumber, completedIdentifiers)
        uiEffects.refreshOrders()
    }

    private fun archiveAndRemoveTargetOrder(
        receivedOrders: ArrayList<MobileKitchenOrder>,
        targetOrder: MobileKitchenOrder,
        targetGuids: Set<String>,
        isCancellationAcknowledgement: Boolean,
        backgroundWrites: BackgroundWriteConfirmation,
    ) {
        // Snapshot the content first; a cancellation's repository archive below uses the full
        // snapshot.
        val contentsToArchive = targetOrder.content?.toList() ?: emptyList()
        // For a cancellation acknowledgement, only publishable lines reach the UI archive. The
        // repository below still archives every snapshot line of it.
        val publishableContents = contentsToArchive.filter { content ->
            !isCancellationAcknowledgement || ArchiveOrderingMirror.isPublishableCompletedLine(content)
        }
        // For a completion every line is passed on; for a cancellation only publishable lines are.
        uiEffects.archiveAll(targetOrder, publishableContents, true)

        // Remove from the in-memory list synchronously; the repository mutations below run in background.
        receivedOrders.remove(targetOrder)

        // This is captured now because the background block runs after the target has left the
        // list.
        val targetIsTransferCard = targetOrder.status == 2

        // Inside one background write, a cancellation's lines are archived first, then the order is
        // removed, then the table projection is rebuilt on the main thread. A completion is
        // archived once, by persistRemoteCompletedArchive's keyed call, not here.
        backgroundWrites.launch(execution) {
            // Only a cancellation writes its lines to the repository archive here, one call per
            // snapshot line.
            if (isCancellationAcknowledgement) contentsToArchive.forEach { content ->
                ordersRepository.archiveOrder(targetOrder, content)
            }
            removeOrderFromRepository(targetOrder, targetGuids, targetIsTransferCard)
            // The projection is rebuilt only after the repository removal completes.
            execution.runOnMain {
                uiEffects.rebuildProjectionAtTable(targetOrder.orderId, targetOrder.tableNumber)
            }
        }
    }

    private suspend fun removeOrderFromRepository(
        targetOrder: MobileKitchenOrder,
        targetGuids: Set<String>,
        targetIsTransferCard: Boolean,
    ) {
        // A transfer card releases its protections and is removed regardless of GUIDs; otherwise
        // the order is removed by GUIDs when it has any, or by order id and table alone.
        when {
            targetIsTransferCard -> {
                releaseTransferProtection(targetOrder, targetGuids)
                ordersRepository.removeAnyOrderFromTable(targetOrder.orderId, targetOrder.tableNumber)
            }
            targetGuids.isNotEmpty() ->
                ordersRepository.removeSpecificOrderByGuids(
                    targetOrder.orderId,
                    targetOrder.tableNumber,
                    targetGuids,
                    true,
                )
            else ->
                ordersRepository.removeOrderFromTable(targetOrder.orderId, targetOrder.tableNumber)
        }
    }

    /** Releases transfer-confirmation and conflict-detector protections once a transfer card is gone. */
    private fun releaseTransferProtection(
        targetOrder: MobileKitchenOrder,
        targetGuids: Set<String>,
    ) {
        // Transfer markers are cleared for both the source table and the destination table.
        ProcessIncomingOrderUseCase.clearTransferCardTimestamp(
            targetOrder.orderId,
            targetOrder.sourceTable,
            targetOrder.tableNumber,
        )
        ProcessIncomingOrderUseCase.clearRecentlyTransferredForTable(targetOrder.orderId, targetOrder.sourceTable)
        ProcessIncomingOrderUseCase.clearRecentlyTransferredForTable(targetOrder.orderId, targetOrder.tableNumber)
        transferConflictDetector.clearTransfer(
            targetOrder.orderId,
            targetOrder.sourceTable,
            targetOrder.tableNumber,
            targetGuids,
        )
        transferConfirmationRepository.markTransferCancelled(
            targetOrder.orderId,
            targetOrder.sourceTable,
            targetOrder.tableNumber,
            targetGuids,
        )
    }

    /**
     * Fallback completion path: removes completed content from orders at the table,
     * cleans up transfer cards unless the message is a full cancellation, and applies
     * negative-quantity compensations to matching orders.
     */
    private fun processFallbackCompletion(kitchenOrder: MobileKitchenOrder, completedIdentifiers: List<String>) {
        // Voids already in the archive are dropped so that repeated void messages do not reduce
        // other orders a second time.
        val negativeContents = kitchenOrder.content?.filter { it.quantity < 0.0 }
            ?.filterNot { isNegativeContentAlreadyArchived(it) }
            ?: emptyList()
        // Null content is not a full cancellation, so transfer cleanup still runs.
        val isFullCancellation = kitchenOrder.content?.all { it.quantity < 0.0 } == true

        processCompletedOrderContent(kitchenOrder)

        if (!isFullCancellation) {
            cleanupTransferCardsIfNeeded(kitchenOrder.orderId, kitchenOrder.tableNumber, completedIdentifiers)
        }

        // In "show_notification_with_label" mode other orders are not mutated locally.
        if (preferencesDataSource.getAnulationActionMode() != "show_notification_with_label") {
            negativeContents.forEach { applyNegativeQuantityToMatchingOrders(kitchenOrder, it) }
        }
    }

    private fun cleanupTransferCardsIfNeeded(
        orderId: Int,
        completedTableNumber: Int,
        completedIdentifiers: List<String>,
    ) {
        // An empty identifier list leaves transfer cards untouched.
        if (completedIdentifiers.isNotEmpty()) {
            removeCompletedContentFromTransferCards(orderId, completedTableNumber, completedIdentifiers.toSet())
        }
    }

    /**
     * After a completion message, any locally-held transfer card for the completed order must have
     * its completed items removed.
     */
    private fun removeCompletedContentFromTransferCards(
        orderId: Int,
        completedTableNumber: Int,
        completedIdentifiers: Set<String>,
    ) {
        val orders = uiEffects.receivedOrders() ?: return
        var anyChanged = false

        // The loop walks backwards so that removeAt on the current index does not shift entries
        // not yet visited.
        for (i in orders.indices.reversed()) {
            val order = orders[i]
            if (!isTransferCardForCompletedOrder(order, orderId, completedTableNumber)) continue
            if (stripCompletedItemsFromTransferCard(order, orders, i, completedIdentifiers)) anyChanged = true
        }

        if (anyChanged) uiEffects.refreshOrders()
    }

    // Status 2 marks a transfer card.
    private fun isTransferCardForCompletedOrder(
        order: MobileKitchenOrder,
        orderId: Int,
        completedTableNumber: Int,
    ): Boolean =
        order.orderId == orderId &&
            order.tableNumber == completedTableNumber &&
            order.status == 2

    private fun stripCompletedItemsFromTransferCard(
        order: MobileKitchenOrder,
        receivedOrders: ArrayList<MobileKitchenOrder>,
        index: Int,
        completedIdentifiers: Set<String>,
    ): Boolean {
        // Only a card line's own GUID is compared, although the set may also hold linked and
        // tracking ids.
        val match = order.content
            ?.filter { content ->
                val c = content.guid?.takeIf(String::isNotEmpty)
                c != null && c in completedIdentifiers
            }
            ?.toList()
            ?: return false
        if (match.isEmpty()) return false
        order.content?.removeAll(match.toSet())
        // A card left with no lines is removed from the received list.
        if (order.content?.isEmpty() == true) receivedOrders.removeAt(index)
        return true
    }

    /**
     * Returns true when [negativeContent] already has at least one corresponding record
     * in the archived orders, indicating a previous message already processed the void.
     */
    private fun isNegativeContentAlreadyArchived(negativeContent: MobileKitchenOrderContent): Boolean {
        // Any archived line with the same guid counts, whichever order or table it belongs to.
        val guid = negativeContent.guid ?: return false
        return ordersRepository.archivedOrders.value.any { archivedOrder ->
            archivedOrder.content?.any { it.guid == guid } == true
        }
    }

    /**
     * Finds content entries with a matching itemKeyId and positive quantity in the received
     * non-transfer orders of other order ids, and reduces their quantity by the absolute
     * value of [negativeContent].
     */
    private fun applyNegativeQuantityToMatchingOrders(
        voidOrder: MobileKitchenOrder,
        negativeContent: MobileKitchenOrderContent,
    ) {
        // Voids without itemKeyId, or with no UI list, change nothing.
        val itemKey = negativeContent.itemKeyId ?: return
        val orders = uiEffects.receivedOrders() ?: return
        reduceQuantityAcrossNonTransferOrders(orders, voidOrder.orderId, itemKey, abs(negativeContent.quantity))
        uiEffects.refreshOrders()
    }

    private fun reduceQuantityAcrossNonTransferOrders(
        receivedOrders: ArrayList<MobileKitchenOrder>,
        excludeOrderId: Int,
        itemKey: String,
        quantityToReduce: Double,
    ) {
        // Example: voiding 3 of key K with order A holding 2 and order B holding 5 empties and
        // removes A's line, then cuts B's line to 4.
        var remainingToReduce = quantityToReduce
        // filter builds a separate list, so removing orders from receivedOrders inside the loop is
        // allowed.
        receivedOrders
            .filter { it.orderId != excludeOrderId && it.status != 2 }
            .forEach { targetOrder ->
                if (remainingToReduce <= 0.0) return@forEach
                remainingToReduce = applyReductionToOrder(receivedOrders, targetOrder, itemKey, remainingToReduce)
            }
    }

    private fun applyReductionToOrder(
        receivedOrders: ArrayList<MobileKitchenOrder>,
        targetOrder: MobileKitchenOrder,
        itemKey: String,
        remainingToReduce: Double,
    ): Double {
        // Only the first positive line with the key in each order is reduced.
        val targetContent = targetOrder.content
            ?.firstOrNull { it.itemKeyId == itemKey && it.quantity > 0 }
            ?: return remainingToReduce
        val reduce = remainingToReduce.coerceAtMost(targetContent.quantity)
        targetContent.quantity = targetContent.quantity - reduce
        if (targetContent.quantity <= 0.0) targetOrder.content?.remove(targetContent)
        // An order left with no lines is dropped from the received list.
        if (targetOrder.content.isNullOrEmpty()) receivedOrders.remove(targetOrder)
        return remainingToReduce - reduce
    }

    /**
     * When "strikethrough on complete" is active, applies a strikethrough state to
     * completed content quantities instead of removing them.
     */
    private fun applyRemotePartialAsStrikethrough(
        kitchenOrder: MobileKitchenOrder,
        receivedOrders: ArrayList<MobileKitchenOrder>,
        autoClose: Boolean = true,
        backgroundWrites: BackgroundWriteConfirmation,
    ) {
        // Per-GUID totals come from the message's positive lines; nothing happens when none have
        // GUIDs.
        val localCompletedQuantitiesByGuid = buildPositiveCompletedQuantitiesByGuid(kitchenOrder)
        if (localCompletedQuantitiesByGuid.isEmpty()) return
        val targetGuids = localCompletedQuantitiesByGuid.keys
        val toRemove = mutableListOf<MobileKitchenOrder>()
        receivedOrders
            .asSequence()
            .filter { it.orderId == kitchenOrder.orderId && it.tableNumber == kitchenOrder.tableNumber }
            .forEach { order ->
                if (order.status == 2) return@forEach
                val hasMatch = order.content?.any { c ->
                    val guid = c.guid?.takeIf(String::isNotEmpty)
                    guid != null && guid in targetGuids
                } == true
                var changed = false
                order.content?.forEach { c ->
                    val guid = c.guid?.takeIf(String::isNotEmpty) ?: return@forEach
                    if (guid !in targetGuids || c.quantity <= 0.0) return@forEach
                    // Lines already struck through (status 1) are left unchanged
                    if (c.status == 1) return@forEach
                    c.status = 1
                    changed = true
                }
                // An order that matches but whose lines were already struck still has its order
                // status and finish time reset.
                if (!changed && !hasMatch) return@forEach

                order.status = 0
                order.timeFinished = 0L

                // With autoClose, an order whose positive lines all have non-zero status is
                // archived and queued for removal.
                if (autoClose) {
                    val activePositive = order.content?.filter { it.quantity > 0.0 } ?: emptyList()
                    if (activePositive.isNotEmpty() && activePositive.none {
                            it.status == 0
                        }
                    ) {
                        uiEffects.archiveAll(order, activePositive, true)
                        toRemove.add(order)
                    }
                }
            }
        // Removal waits until the sequence has finished iterating over the same list.
        toRemove.forEach { receivedOrders.remove(it) }
        val completedSnapshot = kitchenOrder.content?.filter { it.quantity > 0.0 } ?: emptyList()
        backgroundWrites.launch(execution) {
            // The repository write uses status 1 for the message's positive lines and returns
            // GUIDs whose tombstones can be cleared.
            val persistedCleared = ordersRepository.markCompletedContentQuantitiesInAllOrders(
                kitchenOrder.orderId,
                completedSnapshot,
                1,
                scope = OrdersRepository.CompletionScope(
                    tableNumber = kitchenOrder.tableNumber,
                    productionStageId = kitchenOrder.kdProductionStageId.takeIf { it != 0 },
                    productionAreaId = kitchenOrder.kdProductionAreaId.takeIf { it != 0 },
                    eventSequenceId = kitchenOrder.eventSequenceId,
                ),
            )
            // Clear the completed-content GUIDs returned by the persisted status write.
            if (persistedCleared.isNotEmpty()) {
                ordersRepository.clearCompletedContentGuids(persistedCleared)
            }
            if (autoClose) {
                // Pruning happens only after the status write and only when autoClose is set.
                ordersRepository.removeOrdersIfAllLinesCompleted(kitchenOrder.orderId, kitchenOrder.tableNumber)
            }
        }
    }

    private fun processCompletedOrderContent(kitchenOrder: MobileKitchenOrder) {
        val orders = uiEffects.receivedOrders() ?: return
        // Orders are matched only by table number, so other order ids at the same table are
        // processed as well.
        for (i in orders.indices.reversed()) {
            val orderPosition = orders[i]
            if (orderPosition.tableNumber != kitchenOrder.tableNumber) continue
            processOrderContentRemoval(kitchenOrder, orderPosition)
        }
    }

    private fun processOrderContentRemoval(
        kitchenOrder: MobileKitchenOrder,
        orderPosition: MobileKitchenOrder,
    ) {
        val orderContents = orderPosition.content ?: return

        // Positive completions are applied before negative removals for each order.
        processPositiveContentRemoval(kitchenOrder, orderContents, orderPosition.orderId)

        val kitchenContents = kitchenOrder.content
            ?.filter { it.quantity < 0.0 }
            ?: emptyList()
        if (kitchenContents.isEmpty()) return

        // A copy of the lines is walked in reverse, so removals made by uiEffects.removeQuantity
        // do not disturb the loop.
        for (orderContent in orderContents.toList().asReversed()) {
            processNegativeContentRemoval(kitchenContents, orderContent, orderPosition.orderId)
        }
    }

    /**
     * Consumes the positive kitchen completion exactly once per GUID, spreading the
     * completed quantity across the matching destination lines.
     */
    private fun processPositiveContentRemoval(
        kitchenOrder: MobileKitchenOrder,
        orderContents: List<MobileKitchenOrderContent>,
        fallbackParentOrderId: Int,
    ) {
        // The budget is rebuilt for each call; e.g. a completed quantity of 3 for GUID a over
        // lines of 2 and 2 removes 2 and then 1.
        val remainingByGuid = buildPositiveCompletedQuantitiesByGuid(kitchenOrder)
        if (remainingByGuid.isEmpty()) return

        for (orderContent in orderContents.toList()) {
            val guid = orderContent.guid?.takeIf(String::isNotEmpty) ?: continue
            if (orderContent.quantity <= 0.0) continue
            val remainingQuantity = remainingByGuid[guid] ?: continue
            // A remainder at or below 0.0001 is treated as used up, absorbing floating-point
            // residue.
            if (remainingQuantity <= 0.0001) continue

            val quantityToRemove = orderContent.quantity.coerceAtMost(remainingQuantity)
            // A parentOrder of 0 or null falls back to the id of the order being processed.
            val parentOrderId = orderContent.parentOrder?.takeIf { it != 0 } ?: fallbackParentOrderId
            uiEffects.removeQuantity(parentOrderId, guid, quantityToRemove, true)
            remainingByGuid[guid] = (remainingQuantity - quantityToRemove).coerceAtLeast(0.0)
        }
    }


    private fun preserveActiveResidualsAfterPartialRemoteCompletion(kitchenOrder: MobileKitchenOrder) {
        val orders = uiEffects.receivedOrders() ?: return
        orders.forEach { order ->
            if (order.orderId != kitchenOrder.orderId || order.tableNumber != kitchenOrder.tableNumber) return@forEach
            if (order.status == 2) return@forEach
            if (order.content.isNullOrEmpty()) return@forEach
            // This runs only for the completed order at this table, skipping transfer cards and
            // empty orders.
            StepOrderOperations.preserveActiveResidualAfterPartialArchive(order)
        }
    }

    private fun buildPositiveCompletedQuantitiesByGuid(
        kitchenOrder: MobileKitchenOrder,
    ): MutableMap<String, Double> {
        val quantitiesByGuid = mutableMapOf<String, Double>()
        kitchenOrder.content?.filter { it.quantity > 0.0 }?.forEach { content ->
            val guid = content.guid?.takeIf(String::isNotEmpty) ?: return@forEach
            // Lines sharing a GUID are summed, e.g. two lines for a with quantities 1 and 2 give a
            // = 3.
            quantitiesByGuid[guid] = (quantitiesByGuid[guid] ?: 0.0) + content.quantity
        }
        return quantitiesByGuid
    }

    private fun processNegativeContentRemoval(
        kitchenContents: List<MobileKitchenOrderContent>,
        orderContent: MobileKitchenOrderContent,
        fallbackParentOrderId: Int,
    ) {
        val orderContentGuid = orderContent.guid ?: return
        // Every matching negative line removes its absolute quantity, so two voids of the same
        // GUID remove twice.
        for (j in kitchenContents.indices.reversed()) {
            val kitchenContent = kitchenContents[j]
            if (shouldRemoveNegativeContent(orderContent, kitchenContent)) {
                val parentOrderId = orderContent.parentOrder?.takeIf { it != 0 } ?: fallbackParentOrderId
                uiEffects.removeQuantity(parentOrderId, orderContentGuid, abs(kitchenContent.quantity), true)
            }
        }
    }

    // Removal needs matching non-null GUIDs, a negative message line and shouldAlsoRemoveOriginal
    // returning true.
    private fun shouldRemoveNegativeContent(
        orderContent: MobileKitchenOrderContent,
        kitchenContent: MobileKitchenOrderContent,
    ): Boolean =
        orderContent.guid != null &&
            orderContent.guid == kitchenContent.guid &&
            shouldAlsoRemoveOriginal() &&
            kitchenContent.quantity < 0.0

    /**
     * Reports the event as applied once the synchronous part and every background repository
     * write have finished without failure.
     */
    private class BackgroundWriteConfirmation(
        private val eventSequenceId: Int,
        private val onAllWritesApplied: (Int) -> Unit,
        private val onWriteFailed: (Int) -> Unit,
        private val generationAtDispatch: Long,
        private val readCurrentGeneration: () -> Long,
    ) {
        /**
         * This is written on the calling thread and read from background writes.
         */
        @Volatile
        private var syncPartFinished = false
        private val pending = AtomicInteger(0)
        /**
         * A single failure, including a generation mismatch, stops the applied callback for this
         * event.
         */
        private val failed = AtomicInteger(0)
        /**
         * Ensures onAllWritesApplied fires at most once, even if several completions race.
         */
        private val confirmed = AtomicBoolean(false)

        fun launch(execution: MessageHandlerExecution, block: suspend () -> Unit) {
            // The counter is incremented before the launch, so a fast write cannot see pending at
            // zero before it is registered.
            pending.incrementAndGet()
            execution.launchBackground {
                // A generation mismatch counts as a failure without calling onWriteFailed.
                if (readCurrentGeneration() != generationAtDispatch) {
                    // A newer sync generation started — count as failed and skip the write
                    failed.incrementAndGet()
                    pending.decrementAndGet()
                    confirmIfComplete()
                    return@launchBackground
                }
                try {
                    block()
                } catch (error: Exception) {
                    AppLogger.logError(
                        R.string.log_failed_remove_order_from_repository,
                        error.message ?: "",
                        throwable = error,
                    )
                    failed.incrementAndGet()
                    // onWriteFailed is called once for each failing write, with the same sequence
                    // id.
                    onWriteFailed(eventSequenceId)
                } finally {
                    pending.decrementAndGet()
                    confirmIfComplete()
                }
            }
        }

        fun finishSyncPart() {
            syncPartFinished = true
            confirmIfComplete()
        }

        /**
         * Example: after finishSyncPart with two writes launched, the first completion leaves
         * pending at 1 and does nothing, and the second reaches 0 and confirms.
         */
        private fun confirmIfComplete() {
            if (!syncPartFinished || pending.get() != 0 || failed.get() != 0) return
            if (confirmed.compareAndSet(false, true)) onAllWritesApplied(eventSequenceId)
        }
    }
}
