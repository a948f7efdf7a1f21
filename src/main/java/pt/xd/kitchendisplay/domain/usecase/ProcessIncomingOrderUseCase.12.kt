package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.presentation.utils.OrderContentMatcher
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource
) {

    /**
     * Merges incoming content into the active rows (status != 2) of the same order on the
     * same table.
     *
     * If every non-empty incoming GUID already exists locally, the payload is treated as an
     * **Echo** and handed to [applyEchoUpdatesToOwners].
     *
     * Otherwise the items that are not known locally (and, outside an item restore, not
     * already marked completed) are merged one by one:
     * - into the local row that already owns the item's GUID, updating its quantity;
     * - on an item restore, into the row matching the incoming production stage and area
     *   (or the first active row), reset to pending;
     * - otherwise into a new split order created from the incoming order.
     *
     * @return `false` if there is no active local row; the echo result on the echo path;
     *   `true` otherwise.
     */
    private suspend fun tryMergeWithExistingOrder(
        kitchenOrder: MobileKitchenOrder,
        filteredContent: List<MobileKitchenOrderContent>,
    ): Boolean {
        val incomingOrder = kitchenOrder
        val existingOrders = ordersRepository.findAllOrdersById(kitchenOrder.orderId)
            .filter { it.tableNumber == kitchenOrder.tableNumber && it.status != 2 }

        if (existingOrders.isEmpty()) return false

        val existingGuids = existingOrders
            .flatMap { it.content.orEmpty() }
            .mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            .toSet()
        val incomingGuids = filteredContent
            .mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            .toSet()

        // An incoming set made only of empty or missing GUIDs is never an echo, because `all` on
        // an empty set would be true. Such payloads fall through to the merge path.
        if (incomingGuids.isNotEmpty() && incomingGuids.all { it in existingGuids }) {
            return applyEchoUpdatesToOwners(
                existingOrders,
                filteredContent,
                incomingOrder.eventSequenceId,
                // Status restore is only allowed when the incoming order is an item restore.
                allowStatusRestore = OrderReactivationSync.isItemRestoreUpdate(incomingOrder),
            )
        }

        val isRestoreForMerge = OrderReactivationSync.isItemRestoreUpdate(incomingOrder)
        // Known GUIDs are always dropped here. On an item restore, completed items are kept so
        // they can be reactivated.
        val newContentItems = filteredContent.filterNot { c ->
            val guid = c.guid?.takeIf { it.isNotEmpty() }
            when {
                // An item without a GUID can't be matched to a local row. Outside an item restore
                // it is dropped only when already completed; otherwise it is merged.
                guid == null -> !isRestoreForMerge && isContentItemMarkedCompleted(c)
                guid in existingGuids -> true
                !isRestoreForMerge && isContentItemMarkedCompleted(c) -> true
                else -> false
            }
        }
        // Nothing new is left to merge, yet the payload was for an existing active order, so it
        // still counts as handled.
        if (newContentItems.isEmpty()) return true

        // Items whose GUID is not known locally (or that have no GUID) are merged here.
        var anyMerged = false
        for (newContent in newContentItems) {
            val cGuid = newContent.guid?.takeIf { it.isNotEmpty() }
            val ownerByGuid = cGuid?.let { guid ->
                existingOrders.firstOrNull { existing ->
                    existing.content.orEmpty().any { it.guid == guid }
                }
            }

            if (ownerByGuid != null) {
                val updatedContent = ownerByGuid.content
                    ?.map { it.clone() }?.toMutableList() ?: mutableListOf()
                val match = OrderContentMatcher.findMatchingContent(updatedContent, newContent)
                if (match != null) {
                    match.quantity = newContent.quantity
                } else {
                    updatedContent.add(newContent.clone())
                }
                ordersRepository.updateOrder(ownerByGuid.clone().apply {
                    content = ArrayList(updatedContent.map { it.clone() })
                })
                anyMerged = true
                continue
            }

            // Item restore: append to the row of the same production stage and area,
            // falling back to the first active row.
            if (OrderReactivationSync.isItemRestoreUpdate(incomingOrder)) {
                // `first()` can't throw here: at least one active row exists past the early return
                // above.
                val ownerByScope = existingOrders.firstOrNull {
                    it.kdProductionStageId == incomingOrder.kdProductionStageId &&
                        it.kdProductionAreaId == incomingOrder.kdProductionAreaId
                } ?: existingOrders.first()

                val updatedContent = ownerByScope.content
                    ?.map { it.clone() }?.toMutableList() ?: mutableListOf()
                // The restored item goes back to pending. When its `parentOrder` is 0, it is set
                // to the owning row's `orderId`.
                updatedContent.add(newContent.clone().apply {
                    status = 0
                    if (parentOrder == 0) parentOrder = ownerByScope.orderId
                })
                val mergedOwner = ownerByScope.clone().apply {
                    content = ArrayList(updatedContent.map { it.clone() })
                    // Keep the incoming event sequence when it carries one.
                    if (incomingOrder.eventSequenceId > 0) {
                        // A non-positive incoming sequence leaves the owner's `eventSequenceId`
                        // unchanged.
                        eventSequenceId = incomingOrder.eventSequenceId
                    }
                    // The owning row itself becomes pending again, because it now holds a pending
                    // item.
                    status = 0
                }
                ordersRepository.updateOrder(mergedOwner, true)
                // For an item without a GUID, the restore mark carries an empty GUID set.
                ordersRepository.markOrderAsRecentlyRestored(
                    ownerByScope.orderId,
                    ownerByScope.tableNumber,
                    setOfNotNull(cGuid)
                )
                // Clearing completed GUIDs and releasing produced quantities are both keyed by
                // GUID, so items without one skip them.
                if (cGuid != null) {
                    ordersRepository.clearCompletedContentGuids(setOf(cGuid))
                    // Release the produced quantity tracked for the restored item.
                    ordersRepository.releaseProducedQuantities(
                        incomingOrder.orderId,
                        incomingOrder.tableNumber,
                        mapOf(cGuid to newContent.quantity),
                        OrderLifecycleLog.Source.ITEM_RESTORE,
                    )
                }
            } else {
                // Criar split novo com o item.
                val newChildOrder = incomingOrder.cloneWithoutContent().apply {
                    status = 0
                    // A new split starts at status 0 with `sourceTable` 0, and it holds only this
                    // one item.
                    sourceTable = 0
                    content = arrayListOf(newContent.clone())
                }

                val mixedPriority = checkPriority(newChildOrder)
                ordersRepository.addOrderWithPriority(newChildOrder, mixedPriority)
            }
            anyMerged = true
        }

        // After any merge, apply removals that are pending user confirmation.
        if (anyMerged) {
            // Pending user-confirmed removals are attempted only after something was merged.
            val shouldAlsoRemoveOriginal = preferencesDataSource.shouldAlsoRemoveOriginal()
            ordersRepository.tryApplyPendingUserConfirmedRemovals(
                shouldAlsoRemoveOriginal,
            )
        }
        return anyMerged
    }

    /**
     * Applies incoming statuses (echo) to the active local rows of this order on this table.
     */
    private suspend fun tryApplyEchoUpdatesToExistingSplits(
        kitchenOrder: MobileKitchenOrder,
        echoContent: List<MobileKitchenOrderContent>,
    ): Boolean {
        // This uses the same filter as the merge path: rows with status 2 and rows on other tables
        // are never echo targets.
        val existingOrders = ordersRepository.findAllOrdersById(kitchenOrder.orderId)
            .filter { it.tableNumber == kitchenOrder.tableNumber && it.status != 2 }
        return applyEchoUpdatesToOwners(
            existingOrders,
            echoContent,
            kitchenOrder.eventSequenceId,
            allowStatusRestore = OrderReactivationSync.isItemRestoreUpdate(kitchenOrder),
        )
    }
}
