package pt.xd.kitchendisplay.domain.usecase

import android.media.AudioManager
import android.media.ToneGenerator
import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.entities.adoptProductionStageFrom
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource
) {

    private fun applyOrderPreferences(
        order: MobileKitchenOrder,
        content: List<MobileKitchenOrderContent>
    ) {
        if (preferencesDataSource.shouldOrderByPreparationTime()) {
            // sortedBy is stable, so items with equal preparationTime keep their incoming order.
            // The sorted copy replaces order.content.
            order.content = ArrayList(content.sortedBy { it.preparationTime })
        }

        // Beeps for every processed order, whether or not sorting applies.
        if (preferencesDataSource.shouldBeep()) {
            playNotificationSound()
        }
    }

    /**
     * Removes incoming content items that already exist in the existing content
     */
        private fun removeExistingContent(
        existingContent: ArrayList<MobileKitchenOrderContent>?,
        incomingContent: MutableList<MobileKitchenOrderContent>,
        incomingSourceTable: Int
    ) {
        // Only non-transfer content (sourceTable 0) is deduplicated. Transfers keep every incoming
        // item.
        if (existingContent == null || incomingSourceTable != 0) {
            return
        }

        // Build lookup sets once
        val existingGuids = existingContent
            .mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }
            .toSet()

        // Incoming guids are also checked against existing linkedToGuid values, so an item that an
        // existing line already links to is dropped. Blank ids are excluded so they never match
        // each other.
        val existingSourceGuids = existingContent
            .mapNotNull { it.linkedToGuid?.takeIf { guid -> guid.isNotEmpty() } }
            .toSet()

        val existingTrackingIds = existingContent
            .mapNotNull { it.trackingId?.takeIf { trackingId -> trackingId.isNotEmpty() } }
            .toSet()

        // If no identifiable items, skip expensive iteration
        if (existingGuids.isEmpty() && existingSourceGuids.isEmpty() && existingTrackingIds.isEmpty()) {
            // With no non-blank identifier on the existing side, no incoming item could match.
            return
        }

        // Filter without allocating a new list
        incomingContent.removeAll { item ->
            (item.guid?.isNotEmpty() == true && existingGuids.contains(item.guid)) ||
            (item.trackingId?.isNotEmpty() == true && existingTrackingIds.contains(item.trackingId)) ||
            (item.guid?.isNotEmpty() == true && existingSourceGuids.contains(item.guid)) ||
            (item.linkedToGuid?.isNotEmpty() == true && existingGuids.contains(item.linkedToGuid))
        }
    }

    /**
     * Checks preference for priority handling (e.g., void items)
     */
        private fun checkPriority(order: MobileKitchenOrder): Boolean {
        // Null content counts as no void lines.
        return preferencesDataSource.shouldHandleVoidPriority() &&
                order.content?.any { it.quantity < 0 } == true
    }

    /**
     * When receiving a transfer from a split, enrich with all children
     */
    private fun enrichTransferWithChildItems(transferOrder: MobileKitchenOrder) {
        // Only process if this is a transfer
        if (transferOrder.sourceTable == 0) return

        val transferContent = transferOrder.content ?: return
        if (transferContent.isEmpty()) return

        // Find the source order
        val sourceOrder = findSourceOrder(transferOrder) ?: return
        val sourceContent = sourceOrder.content ?: return

        // Collect direct matched item IDs for the transfer.
        // Track ALL matched source item IDs, not just parent items.
        // This is critical because a multi-level hierarchy would not be
        // completely received if we only used parents. Consider the
        // example hierarchy below (total 5 levels):
        //
        //   -Item A (id=1, parentId=0) <- Parent
        //       -Item B (id=2, parentId=1) <- Child of A / Level 2
        //           -Item C (id=3, parentId=2) <- Child of B / Level 3
        //               -Item D (id=4, parentId=3) <- Child of C / Level 4
        //                   -Item E (id=5, parentId=4) <- Child of D / Level 5
        //
        // If the user selects Item C for transfer, the desired result is
        // for Items D and E to be included as well. If we only tracked
        // parent items, Item C would not be marked as a parent (it is a
        // child of Item B, which is a child of Item A), so D and E would
        // not be discovered for the transfer.
        val matchedParentIds = collectMatchedParentIds(transferContent, sourceContent)

        if (matchedParentIds.isEmpty()) return

        // Find all child items that should be included
        val childItemsToAdd = findChildItemsToAdd(
            sourceContent = sourceContent,
            matchedParentIds = matchedParentIds,
            transferContent = transferContent
        )

        if (childItemsToAdd.isNotEmpty()) {
            // Appends to the list read from transferOrder.content.
            transferContent.addAll(childItemsToAdd)
            AppLogger.logInfo(
                R.string.log_transfer_enriched_with_children,
                childItemsToAdd.size,
                transferOrder.orderId,
                transferOrder.sourceTable
            )
        }
    }

    /**
     * Find the original source order for a transfer
     */
    private fun findSourceOrder(transferOrder: MobileKitchenOrder): MobileKitchenOrder? {
        // The receivedOrders snapshot is consulted only when the repository lookup returns
        // nothing.
        val ordersWithSameId = ordersRepository.findAllOrdersById(transferOrder.orderId).ifEmpty {
            ordersRepository.receivedOrders.value.filter { it.orderId == transferOrder.orderId }
        }

        // Prefers an order at the declared source table. Otherwise it takes any order with this
        // orderId at a table other than the destination. Status 2 orders are skipped in both
        // cases.
        return ordersWithSameId.firstOrNull {
            it.tableNumber == transferOrder.sourceTable && it.status != 2
        } ?: ordersWithSameId.firstOrNull {
            it.tableNumber != transferOrder.tableNumber && it.status != 2
        }
    }

    private fun inheritSourceFragmentContext(transferOrder: MobileKitchenOrder) {
        val sourceOrder = resolveSourceOrderForQueueOrdering(transferOrder) ?: return

        // The transfer takes the source's timing fields so it keeps the source's queue position.
        transferOrder.timeReceived = sourceOrder.timeReceived
        transferOrder.deliveryRequestedTime = sourceOrder.deliveryRequestedTime

        val stageDonor = resolveStageDonorAtSource(transferOrder)
        if (stageDonor != null) {
            transferOrder.adoptProductionStageFrom(stageDonor)
        }
    }

        private fun resolveStageDonorAtSource(
        transferOrder: MobileKitchenOrder
    ): MobileKitchenOrder? {
        val candidates = fragmentsAtSourceTable(transferOrder)
        // Stricter than queue ordering. With several fragments, exactly one must share a guid with
        // the transfer. No match or more than one returns null, so no stage is adopted.
        if (candidates.size == 1) return candidates.single()

        val transferGuids = transferOrder.content.extractGuids()
        if (transferGuids.isEmpty()) return null

        // Only an unambiguous match (exactly one fragment sharing guids) is used
        return candidates.singleOrNull { order ->
            order.content.extractGuids().any { it in transferGuids }
        }
    }

        private fun resolveSourceOrderForQueueOrdering(
        transferOrder: MobileKitchenOrder
    ): MobileKitchenOrder? {
        if (transferOrder.sourceTable == 0) return null

        val candidates = fragmentsAtSourceTable(transferOrder)
        // Falls back to findSourceOrder only when no fragment qualifies. That result may be at a
        // table other than sourceTable.
        if (candidates.isEmpty()) return findSourceOrder(transferOrder)
        if (candidates.size == 1) return candidates.first()

        // Match by item content to pick the fragment that best matches the transferred items.
        val transferGuids = transferOrder.content.extractGuids()
        if (transferGuids.isEmpty()) return candidates.first()

        // Ties keep the earliest candidate. Example: shared-guid counts [2, 3, 3] pick the second
        // fragment, and all-zero counts pick the first.
        return candidates.maxWithOrNull(
            compareBy<MobileKitchenOrder> { order ->
                order.content.extractGuids().count { it in transferGuids }
            }
        ) ?: candidates.first()
    }

        private fun fragmentsAtSourceTable(transferOrder: MobileKitchenOrder): List<MobileKitchenOrder> {
        val sourceTable = transferOrder.sourceTable
        if (sourceTable == 0) return emptyList()

        // Only fragments that are not transfers themselves (sourceTable 0) qualify, so one
        // transfer cannot act as the source of another.
        return ordersRepository.findAllOrdersById(transferOrder.orderId).filter { order ->
            order.tableNumber == sourceTable && order.status != 2 && order.sourceTable == 0
        }
    }

    private fun collectMatchedParentIds(
        transferContent: ArrayList<MobileKitchenOrderContent>,
        sourceContent: ArrayList<MobileKitchenOrderContent>
    ): MutableSet<Int> {
        val matchedItems = transferContent.mapNotNull { transferItem ->
            findMatchingSourceItemForEnrichment(sourceContent, transferItem)
        }

        if (matchedItems.isEmpty()) return mutableSetOf()

        // Ids of every matched source item, at any depth, seed the expansion.
        val matchedItemIds = matchedItems.map { it.id }.toMutableSet()

        // Also include IDs of source items matched by transfer child items.
        transferContent
            .filter { it.parentId != 0 }
            .mapNotNull { transferChild ->
                findMatchingSourceItemForEnrichment(sourceContent, transferChild)
            }
            .forEach { matchedItemIds.add(it.id) }

        return matchedItemIds
    }

    private fun findChildItemsToAdd(
        sourceContent: ArrayList<MobileKitchenOrderContent>,
        matchedParentIds: Set<Int>,
        transferContent: ArrayList<MobileKitchenOrderContent>
    ): List<MobileKitchenOrderContent> {
        // Blank values are left out, so a child with a blank identifier is never treated as
        // already present.
        val existingIdentifiers = ExistingIdentifiers(
            guids = transferContent.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }.toSet(),
            sourceGuids = transferContent.mapNotNull { it.linkedToGuid?.takeIf { g -> g.isNotEmpty() } }.toSet(),
            itemKeyIds = transferContent.mapNotNull { it.itemKeyId?.takeIf { k -> k.isNotEmpty() } }.toSet()
        )

        // Adds clone() results rather than the source order's own item instances.
        return findAllChildItemsRecursively(sourceContent, matchedParentIds)
            .filter { child -> !isItemAlreadyInTransfer(child, existingIdentifiers) }
            .map { it.clone() }
    }

    /**
     * Checks if an item already exists in the transfer using various identifiers.
     */
    private fun isItemAlreadyInTransfer(
        child: MobileKitchenOrderContent,
        existing: ExistingIdentifiers
    ): Boolean {
        // Null is treated as empty, and empty never matches. A child's guid is compared with both
        // transfer guids and transfer linkedToGuids.
        val childGuid = child.guid ?: ""
        val childItemKeyId = child.itemKeyId ?: ""

        val matchesGuid = childGuid.isNotEmpty() &&
            (existing.guids.contains(childGuid) || existing.sourceGuids.contains(childGuid))

        val matchesItemKeyId = childItemKeyId.isNotEmpty() && existing.itemKeyIds.contains(childItemKeyId)

        return matchesGuid || matchesItemKeyId
    }

    /**
     * Finds a matching source item for enrichment by trying multiple matching strategies.
     */
    private fun findMatchingSourceItemForEnrichment(
        sourceContent: List<MobileKitchenOrderContent>,
        transferItem: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        // 1. Try matching by linkedToGuid
        if (!transferItem.linkedToGuid.isNullOrEmpty()) {
            // Strategies run in order and the first hit wins, so linkedToGuid takes precedence
            // over every other identifier.
            sourceContent.firstOrNull { it.guid == transferItem.linkedToGuid }?.let { return it }
        }

        // 2. Try matching by guid
        if (!transferItem.guid.isNullOrEmpty()) {
            sourceContent.firstOrNull { it.guid == transferItem.guid }?.let { return it }
        }

        // 3. Try matching by itemKeyId + parentId
        if (!transferItem.itemKeyId.isNullOrEmpty()) {
            sourceContent.firstOrNull {
                // Requiring the same parentId keeps equal itemKeyIds under different parents
                // apart.
                it.itemKeyId == transferItem.itemKeyId && it.parentId == transferItem.parentId
            }?.let { return it }
        }

        // 4. Try matching by trackingId
        if (!transferItem.trackingId.isNullOrEmpty()) {
            sourceContent.firstOrNull { it.trackingId == transferItem.trackingId }?.let { return it }
        }

        // 5. Try matching by id
        if (transferItem.id != 0) {
            sourceContent.firstOrNull { it.id == transferItem.id }?.let { return it }
        }

        return null
    }

    /**
     * Recursively finds all child items that have a chain of parents leading to the selected parents.
     * This handles multi-level hierarchies like:
     * Parent (selected) -> Child -> Grandchild -> etc.
     */
    private fun findAllChildItemsRecursively(
        sourceContent: List<MobileKitchenOrderContent>,
        selectedParentIds: Set<Int>
    ): List<MobileKitchenOrderContent> {
        val result = mutableListOf<MobileKitchenOrderContent>()

        // Use a set to track all item IDs we need to find children for.
        // We start with the matched source item IDs.
        val itemsToCheck = selectedParentIds.toMutableSet()
        var foundNewItems = true

        // Keep iterating until no new child items are found.
        while (foundNewItems) {
            foundNewItems = false

            sourceContent.forEach { content ->
                // Only include items that have any of the itemsToCheck as parent,
                // and which haven't already been included yet.
                if (
                    content.id !in itemsToCheck &&
                    content.parentId in itemsToCheck &&
                    content.parentId != 0
                ) {
                    result.add(content)
                    // Add this new parent hierarchy to ensure more levels of nested items are included
                    itemsToCheck.add(content.id)
                    foundNewItems = true
                }
            }
        }

        return result
    }

    private fun playNotificationSound() {
        try {
            // Runs on its own thread so the sleep does not block the caller. The catch covers only
            // creating and starting the thread.
            Thread {
                val toneGen =
                    ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
                try {
                    toneGen.startTone(78, 200)
                    // Keeps the generator alive past the 200 ms tone before it is released.
                    Thread.sleep(250)
                } finally {
                    toneGen.release()
                }
            }.start()
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_play_notification_sound,
                e.message ?: e.javaClass.simpleName,
                throwable = e
            )
        }
    }
}
