package pt.xd.kitchendisplay.domain.sync

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Handles incoming delete messages.
 * Performs sync delete application on [MessageHandlerExecution.launchBackground] and marshals UI updates via [MessageHandlerExecution.runOnMain].
 */
class IncomingDeleteMessageHandler(
    private val ordersRepository: OrdersRepository,
    private val handleSyncDeleteUseCase: HandleSyncDeleteUseCase,
    private val callbacks: IncomingDeleteHandlerCallbacks,
    private val execution: MessageHandlerExecution,
    private val currentSyncGeneration: () -> Long = { 0L }
) {

    fun handle(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: pt.xd.kitchendisplay.domain.order.CompletionEventIdentity? = null
    ) {
        val deletedContentGuids = KitchenOrderContentGuids.nonEmptyGuids(kitchenOrder)

        // Stale echoes return before any snapshot or background work, so they leave no trace
        // beyond the skip callback.
        if (shouldSkipDeleteAsStaleRestoreEcho(kitchenOrder, deletedContentGuids)) {
            return
        }

        if (archiveAndRemoveActiveOrderForEmptyCompletedDelete(kitchenOrder)) {
            return
        }

        // A completion-shaped delete (completed status + positive `timeFinished` + productive
        // content) is applied as a remote completion delta instead of being archived right away.
        val isCompletionShapedDelete = isCompletionShapedDelete(kitchenOrder)

        // Pure removal: capture the snapshot now, before the order is removed.
        // Completion-shaped deletes snapshot AFTER the card reduction inside the background block
        // instead.
        if (!isCompletionShapedDelete) {
            callbacks.onPrepareArchiveSnapshot(kitchenOrder, deletedContentGuids)
        }

        val generationAtScheduling = currentSyncGeneration()
        execution.launchBackground {
            // A sync generation change between scheduling and running drops this delete entirely,
            // so neither the repository work nor the main-thread callbacks run for it.
            if (currentSyncGeneration() != generationAtScheduling) return@launchBackground

            try {
                if (isCompletionShapedDelete) {
                    ordersRepository.applyRemoteCompletionDelta(
                        completed = kitchenOrder,
                        eventIdentity = completionIdentity
                    )
                }
                // This may rewrite kitchenOrder.content, so the use case below sees only the lines
                // not already reserved for this completion.
                if (dropAlreadyAppliedCardReduction(
                        kitchenOrder = kitchenOrder,
                        isCompletionShapedDelete = isCompletionShapedDelete,
                        eventIdentity = completionIdentity
                    )
                ) {
                    AppLogger.logDebug(DELETE_ECHO_TRACE + " completion-shaped delete already taken off the card " + deleteEchoTrace(kitchenOrder))
                    callbacks.onSyncDeleteResult(SyncDeleteResult.IgnoredDuplicate)
                } else {
                    val result = handleSyncDeleteUseCase.handle(kitchenOrder)
                    // A completion-shaped delete that did not end in completed items gives back
                    // its card claim.
                    if (isCompletionShapedDelete && result !is SyncDeleteResult.ItemsCompleted) {
                        releaseCardClaim(kitchenOrder, completionIdentity)
                    }
                    callbacks.onSyncDeleteResult(result)
                }
                callbacks.onSyncDeleteApplied(kitchenOrder)
            } catch (e: Exception) {
                AppLogger.logError(
                    R.string.log_failed_remove_order_from_repository,
                    e.message ?: "",
                    throwable = e
                )
                callbacks.onSyncDeleteFailed(kitchenOrder)
            }

            // This also runs after a caught failure, so the finish callback always follows a
            // delete that passed the generation check.
            execution.runOnMain {
                // Completion-shaped deletes take their archive snapshot only after the background
                // work has run.
                if (isCompletionShapedDelete) {
                    callbacks.onPrepareArchiveSnapshot(kitchenOrder, deletedContentGuids)
                }
                callbacks.onDeleteFinishedOnMain(kitchenOrder.orderId, kitchenOrder.tableNumber)
            }
        }
    }

    /**
     * Claims the completion effect for the lines with a positive quantity and removes the lines
     * whose guids the repository reports back from the order's content. Returns true when no line
     * is left.
     */
    private fun dropAlreadyAppliedCardReduction(
        kitchenOrder: MobileKitchenOrder,
        isCompletionShapedDelete: Boolean,
        eventIdentity: pt.xd.kitchendisplay.domain.order.CompletionEventIdentity?
    ): Boolean {
        if (!isCompletionShapedDelete) return false
        // Null content claims nothing and falls through to the normal delete.
        val original = kitchenOrder.content ?: return false
        val guids = original
            .filter { it.quantity > 0 }
            .mapNotNull { it.guid }
        val alreadyReserved = ordersRepository
            .claimActiveCompletionEffect(kitchenOrder, guids, eventIdentity)
        // When nothing was reserved before, content is left unchanged and the full delete
        // proceeds.
        if (alreadyReserved.isEmpty()) return false

        // Only lines with a positive quantity and a reserved non-empty guid are dropped. For lines
        // A (qty 2), B (qty 1) and C (qty 0) with A reserved, B and C remain and the result is
        // false.
        val remaining = original.filterNot { line ->
            line.quantity > 0 && line.guid?.takeIf(String::isNotEmpty)?.let(alreadyReserved::contains) == true
        }
        // Replaces the content list so that later steps, including the archive snapshot on main,
        // see the reduced order.
        kitchenOrder.content = ArrayList(remaining)
        return remaining.isEmpty()
    }

    private fun releaseCardClaim(
        kitchenOrder: MobileKitchenOrder,
        eventIdentity: pt.xd.kitchendisplay.domain.order.CompletionEventIdentity?
    ) {
        // Reads content as it stands now, after any reduction by dropAlreadyAppliedCardReduction,
        // so lines reserved earlier are not released.
        val guids = kitchenOrder.content.orEmpty()
            .filter { it.quantity > 0 }
            .mapNotNull { it.guid }
        ordersRepository.releaseActiveCompletionEffect(kitchenOrder, guids, eventIdentity)
    }

    private fun shouldSkipDeleteAsStaleRestoreEcho(
        kitchenOrder: MobileKitchenOrder,
        deletedContentGuids: Set<String>
    ): Boolean {
        // Completion-shaped deletes are judged only by the stale-completed check and never reach
        // the restore-echo check.
        if (isCompletionShapedDelete(kitchenOrder)) {
            // Completion-shaped deletes are checked against the stale-completed echo policy instead.
            if (shouldSkipCompletionShapedDelete(kitchenOrder, deletedContentGuids)) {
                return true
            }
            return false
        }
        if (!StaleRestoreEchoPolicy.isStaleRestoreEcho(ordersRepository, kitchenOrder, deletedContentGuids)) {
            return false
        }
        AppLogger.logDebug(
            DELETE_ECHO_TRACE +
                " actual delete filtered because recently restored " + deleteEchoTrace(kitchenOrder)
        )
        StaleRestoreEchoPolicy.logDeleteSkipped(kitchenOrder)
        callbacks.onStaleRestoreEchoSkipped()
        return true
    }

    /**
     * Whether a delete-labelled message is really a completion: the order is finished, carries a
     * positive completion timestamp and at least one of its lines has a positive quantity.
     */
    private fun isCompletionShapedDelete(kitchenOrder: MobileKitchenOrder): Boolean =
        kitchenOrder.status == 1 &&
            kitchenOrder.timeFinished > 0L &&
            kitchenOrder.content.orEmpty().any { it.quantity > 0 }

    private fun shouldSkipCompletionShapedDelete(
        kitchenOrder: MobileKitchenOrder,
        deletedContentGuids: Set<String>
    ): Boolean {
        if (!StaleRestoreEchoPolicy.isStaleCompletedEcho(
                ordersRepository,
                kitchenOrder,
                deletedContentGuids
            )
        ) {
            AppLogger.logDebug(
                DELETE_ECHO_TRACE + " completion-shaped delete accepted " + deleteEchoTrace(kitchenOrder)
            )
            return false
        }
        AppLogger.logDebug(
            DELETE_ECHO_TRACE + " completion-shaped delete filtered as stale " + deleteEchoTrace(kitchenOrder)
        )
        StaleRestoreEchoPolicy.logCompletedSkipped(kitchenOrder)
        callbacks.onStaleRestoreEchoSkipped()
        return true
    }

    private fun deleteEchoTrace(kitchenOrder: MobileKitchenOrder): String =
        "orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber} " +
            "timeFinished=${kitchenOrder.timeFinished} eventGroupId=${kitchenOrder.eventGroupId}"

    private fun archiveAndRemoveActiveOrderForEmptyCompletedDelete(
        kitchenOrder: MobileKitchenOrder
    ): Boolean {
        // Only a finished order with null or empty content is logged; every path returns false, so
        // handle continues.
        if (kitchenOrder.status != 1) {
            return false
        }
        if (!kitchenOrder.content.isNullOrEmpty()) {
            return false
        }

        AppLogger.logDebug(
            "EMPTY_COMPLETED_SYNC_IGNORED: orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber}"
        )
        return false
    }

    private companion object {
        const val DELETE_ECHO_TRACE = "KDS_DELETE_ECHO_DECISION:"
    }
}
