package pt.xd.kitchendisplay.data.repository

import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository : IOrdersRepository
{
    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    // Returns the negative-quantity lines of matching orders that have no line above 0.0001. An
    // order holding both positive and negative lines contributes nothing here.
    private fun cancellationOnlyLines(orderId: Int, tableNumber: Int): List<MobileKitchenOrderContent>
    {
        return activeOrdersForLocalCompletion(orderId, tableNumber)
            .filter { order ->
                (order.content ?: emptyList()).none { it.quantity > 0.0001 }
            }
            .flatMap { order ->
                (order.content ?: emptyList()).filter { it.quantity < 0.0 }
            }
    }

    private fun cancellationOnlyLineIds(orderId: Int, tableNumber: Int): Set<Int>
    {
        return cancellationOnlyLines(orderId, tableNumber).mapTo(HashSet()) { it.id }
    }

    private fun resolveOrphanedCancellationLines(
        orderId: Int,
        tableNumber: Int,
        preExistingIds: Set<Int>
    ): List<MobileKitchenOrderContent>
    {
        // Cancellation lines count as orphaned only when no matching order still has an active
        // product line.
        if (hasActiveProductLine(orderId, tableNumber))
            return emptyList()

        // Lines whose ids are in preExistingIds are excluded, duplicates by id are dropped, and
        // clones are returned so the caller never holds the stored line objects.
        return cancellationOnlyLines(orderId, tableNumber)
            .filterNot { it.id in preExistingIds }
            .distinctBy { it.id }
            .map { it.clone() }
    }

    private fun hasActiveProductLine(orderId: Int, tableNumber: Int): Boolean
    {
        return activeOrdersForLocalCompletion(orderId, tableNumber)
            .any { order ->
                (order.content ?: emptyList()).any { it.quantity > 0.0001 }
            }
    }

    private suspend fun absorbOrphanedCancellations(
        orderId: Int,
        tableNumber: Int,
        preExistingIds: Set<Int>
    ): List<MobileKitchenOrderContent>
    {
        val cascaded = resolveOrphanedCancellationLines(orderId, tableNumber, preExistingIds)
        if (cascaded.isEmpty())
            return emptyList()

        // The badge is cleared only after the cascaded lines have been removed, so the check sees
        // the updated list.
        removeCascadedCompletionLines(orderId, tableNumber, cascaded)
        clearAnulationBadgeIfNoActiveNotification(orderId, tableNumber)
        return cascaded
    }

    private suspend fun removeCascadedCompletionLines(
        orderId: Int,
        tableNumber: Int,
        cascaded: List<MobileKitchenOrderContent>
    )
    {
        if (cascaded.isEmpty())
            return

        // Compare-and-set retry loop: each attempt is rebuilt from the latest value, so writes
        // made at the same time are not lost.
        val cascadedIds = cascaded.mapTo(HashSet()) { it.id }
        var current = _receivedOrders.value
        while (true)
        {
            val updated = current.mapNotNull { order ->
                if (!isLocalCompletionTarget(order, orderId, tableNumber))
                    return@mapNotNull order

                val remaining = (order.content ?: emptyList()).filterNot { it.id in cascadedIds }
                // Orders with no cascaded lines are kept as the same instance.
                if (remaining.size == (order.content ?: emptyList()).size)
                    return@mapNotNull order
                // An order left with no lines is dropped from the list entirely.
                if (remaining.isEmpty())
                {
                    removeFromIndices(order, orderId)
                    return@mapNotNull null
                }

                val updatedOrder = order.clone()
                updatedOrder.content = ArrayList(remaining.map { it.clone() })
                updatedOrder
            }

            rebuildIndices(updated)
            if (_receivedOrders.compareAndSet(current, updated))
                break

            current = _receivedOrders.value
        }

        saveReceivedOrders()
    }

    private fun activeOrdersForLocalCompletion(orderId: Int, tableNumber: Int): List<MobileKitchenOrder>
    {
        return _receivedOrders.value.filter { isLocalCompletionTarget(it, orderId, tableNumber) }
    }

    private fun isLocalCompletionTarget(order: MobileKitchenOrder, orderId: Int, tableNumber: Int): Boolean
    {
        // Orders with status 2 are never completion targets, and neither are orders on another
        // table.
        return order.orderId == orderId &&
               order.tableNumber == tableNumber &&
               order.status != 2
    }

    private fun markFullyRemovedLocalCompletionGuids(
        orderId: Int,
        tableNumber: Int,
        lines: List<MobileKitchenOrderContent>
    )
    {
        // Null or empty guids are skipped. A guid counts as completed once its active sum is at
        // most 0.0001.
        val completedGuids = lines.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }
            .filter { guid -> activeQuantityForGuid(orderId, tableNumber, guid) <= 0.0001 }

        if (completedGuids.isNotEmpty())
            markContentGuidsAsCompleted(completedGuids)
    }

    /**
     * Sum of active quantities for a line guid on an orderId+tableNumber.
     */
    fun activeQuantityForGuid(orderId: Int, tableNumber: Int, guid: String): Double
    {
        // Negative lines cancel positive ones. For example, 2.0 and -2.0 sum to 0.0, so the guid
        // reads as fully removed.
        return _receivedOrders.value
            .asSequence()
            .filter { it.orderId == orderId && it.tableNumber == tableNumber && it.status != 2 }
            .flatMap { (it.content ?: emptyList()).asSequence() }
            .filter { it.guid == guid }
            .sumOf { it.quantity }
    }

    private enum class ArchivedQuantityMerge { MaxAuthoritative, AddDelta, KeepArchived }

    private suspend fun mergeContentIntoArchivedOrders(
        order: MobileKitchenOrder,
        contentToArchive: MobileKitchenOrderContent,
        quantityMerge: ArchivedQuantityMerge
    )
    {
        var current = _archivedOrders.value
        while (true)
        {
            val updated = current.toMutableList()
            val existingIdx = updated.indexOfFirst {
                it.orderId == order.orderId &&
                it.status != 2 &&
                it.tableNumber == order.tableNumber
            }

            if (existingIdx != -1)
                mergeLineIntoExistingArchivedOrder(updated, existingIdx, order, contentToArchive, quantityMerge)
            else
                updated.add(0, newArchivedOrderCard(order, contentToArchive))

            // New and merged cards go to index 0, so trimming past 500 drops the oldest cards.
            if (updated.size > 500)
                updated.subList(500, updated.size).clear()

            if (_archivedOrders.compareAndSet(current, updated))
                break

            current = _archivedOrders.value
        }

        saveArchivedOrders()
    }

    private fun mergeLineIntoExistingArchivedOrder(
        archived: MutableList<MobileKitchenOrder>,
        existingIdx: Int,
        order: MobileKitchenOrder,
        contentToArchive: MobileKitchenOrderContent,
        quantityMerge: ArchivedQuantityMerge
    )
    {
        val existingOrder = archived[existingIdx]
        val existingContent = existingOrder.content?.toMutableList() ?: mutableListOf()
        promoteArchivedOrderCompletionMetadata(existingOrder, order)

        val contentGuid = contentToArchive.guid?.takeIf { it.isNotEmpty() }
        // Lines are matched by a non-empty guid, or by id otherwise.
        val existingContentIdx = if (contentGuid != null)
            existingContent.indexOfFirst { it.guid == contentGuid }
        else
            existingContent.indexOfFirst { it.id == contentToArchive.id }

        if (existingContentIdx == -1)
        {
            // Keep lines ordered by id: insert after the last line with a smaller id
            val insertIdx = existingContent.indexOfLast { it.id < contentToArchive.id } + 1
            existingContent.add(insertIdx, contentToArchive.clone())
        }
        else
        {
            applyArchivedQuantityMerge(existingContent[existingContentIdx], contentToArchive, quantityMerge)
        }

        existingOrder.content = ArrayList(existingContent)
        // The merged card is moved to the front as the most recent.
        archived.removeAt(existingIdx)
        archived.add(0, existingOrder)
    }

    private fun promoteArchivedOrderCompletionMetadata(existingOrder: MobileKitchenOrder, order: MobileKitchenOrder)
    {
        // Status 1 is set if either order already has it. It is never cleared here.
        if (existingOrder.status != 1 &&
            order.status != 1)
        {
            return
        }

        existingOrder.status = 1
        val completedAt = maxOf(existingOrder.timeFinished, order.timeFinished)
        // If neither finish time is positive, the current time is used.
        existingOrder.timeFinished = if (completedAt > 0L) completedAt else System.currentTimeMillis()
    }

    private fun applyArchivedQuantityMerge(
        existingLine: MobileKitchenOrderContent,
        contentToArchive: MobileKitchenOrderContent,
        quantityMerge: ArchivedQuantityMerge
    )
    {
        when (quantityMerge)
        {
            ArchivedQuantityMerge.MaxAuthoritative ->
            {
                if (existingLine.quantity < contentToArchive.quantity)
                    existingLine.quantity = contentToArchive.quantity
            }
            ArchivedQuantityMerge.AddDelta ->
                existingLine.quantity += contentToArchive.quantity
            ArchivedQuantityMerge.KeepArchived -> Unit
        }
    }

    private fun newArchivedOrderCard(
        order: MobileKitchenOrder,
        contentToArchive: MobileKitchenOrderContent
    ): MobileKitchenOrder
    {
        val newOrder = order.clone()
        newOrder.content = arrayListOf(contentToArchive.clone())
        newOrder.status = 1
        // A card that has no positive finish time is stamped with the current time.
        if (newOrder.timeFinished <= 0L)
            newOrder.timeFinished = System.currentTimeMillis()
        return newOrder
    }
}
