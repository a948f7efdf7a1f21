package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val completedOrderRepository: CompletedOrderRepository,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository
) : IOrdersRepository {
    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())
    @Volatile private var transferLineageDescendantsResolver: ((Int, String) -> Set<String>)? = null

    private fun removeCancellationNotificationsFromOrder(
        order: MobileKitchenOrder,
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): MobileKitchenOrder {
        // Only orders at the given table that are not status 2 and already hold a negative line
        // are changed.
        if (order.tableNumber != tableNumber) return order
        if (order.status == 2) return order
        if (order.content?.any { it.quantity < 0f } != true) return order
        // Edits happen on updatedOrder with its own content list. If no notification line is
        // removed, the untouched order is returned.
        val updatedOrder = order.clone().also {
            it.content = order.content?.deepCopyContent()
        }
        val content = updatedOrder.content ?: return order
        if (!content.removeMatchingCancellationLines(negatives)) return order
        return updatedOrder
    }

    // Every negative line is tried, even after an earlier one already matched.
    private fun ArrayList<MobileKitchenOrderContent>.removeMatchingCancellationLines(
        negatives: List<MobileKitchenOrderContent>
    ): Boolean {
        var removedAny = false
        for (negativeItem in negatives) {
            // The call is on the left of || so it runs for every negative. With removedAny first,
            // the later calls would be skipped once one matched.
            removedAny = removeCancellationNotificationLine(negativeItem) || removedAny
        }
        return removedAny
    }

    /**
     * Applies the cancellation to the orders at [tableNumber] and keeps the
     * cancellation notification lines in the affected orders.
     */
    suspend fun collectCancellationNotificationTargets(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): CancellationApplicationResult {
        return applyCancellationAndCollectAffected(cancellationContent, tableNumber, keepNotificationLines = true)
    }

    suspend fun applyCancellationAndCollectAffected(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int,
        keepNotificationLines: Boolean = false
    ): CancellationApplicationResult {
        // An empty cancellation returns without touching the state or running side effects.
        if (cancellationContent.isEmpty()) return emptyCancellationApplicationResult()
        // MutableStateFlow.update may run its lambda more than once when another writer races it.
        // Each run overwrites this reference, so after update returns it holds the result of the
        // run that was committed.
        val finalResultRef = AtomicReference(emptyCancellationApplicationResult())

        _receivedOrders.update { currentOrders ->
            val application = buildCancellationApplication(
                currentOrders,
                cancellationContent,
                tableNumber,
                keepNotificationLines
            )
            finalResultRef.set(application.result)
            // Returning the current list leaves the state value as it was, so collectors see no
            // new emission. Indices are rebuilt only on a real change.
            if (application.result.changed) {
                rebuildIndices(application.orders)
                application.orders
            } else {
                currentOrders
            }
        }
        // Badge and save side effects run here, once, after the state is committed and outside the
        // update lambda, which cannot suspend.
        val finalResult = finalResultRef.get()
        applyCancellationApplicationSideEffects(finalResult)
        return finalResult
    }

    private fun emptyCancellationApplicationResult(): CancellationApplicationResult {
        return CancellationApplicationResult(
            changed = false,
            affectedTableNumbers = emptyList(),
            removedOrderIdsAtAffectedTables = emptyList()
        )
    }

    private fun buildCancellationApplication(
        currentOrders: List<MobileKitchenOrder>,
        cancellationContent: List<MobileKitchenOrderContent>,
        cancelledTableNumber: Int,
        keepNotificationLines: Boolean
    ): CancellationApplication {
        val collector = CancellationApplicationCollector(keepNotificationLines)
        // The orders at the cancelled table are tried first.
        val passedCurrentOrders = ArrayList<MobileKitchenOrder>(currentOrders.size)
        for (order in currentOrders) {
            applyCancellationToCurrentOrder(
                order,
                cancelledTableNumber,
                cancellationContent,
                keepNotificationLines,
                collector
            )?.let(passedCurrentOrders::add)
        }
        val updatedOrders = if (collector.changed()) {
            passedCurrentOrders
        } else {
            // Nothing matched at the cancelled table: try the linked orders at other tables.
            applyCrossTableLineageCancellation(
                passedCurrentOrders,
                cancelledTableNumber,
                cancellationContent,
                keepNotificationLines,
                collector
            )
        }
        return CancellationApplication(updatedOrders, collector.toResult())
    }

    /**
     * Applies each negative line to the first open order at another table that
     * holds a positive line linked to it: a guid among the transfer lineage
     * descendants, or a linkedToGuid equal to the negative line's linkedToGuid
     * or guid.
     */
    private fun applyCrossTableLineageCancellation(
        orders: List<MobileKitchenOrder>,
        documentTable: Int,
        cancellationContent: List<MobileKitchenOrderContent>,
        keepNotificationLines: Boolean,
        collector: CancellationApplicationCollector
    ): List<MobileKitchenOrder> {
        val negatives = cancellationContent.filter { it.quantity < 0f }
        if (negatives.isEmpty()) return orders

        val targetByNegative =
            LinkedHashMap<Int, MobileKitchenOrder?>()
        for (negativeItem in negatives) {
            var target: MobileKitchenOrder? = null
            for (order in orders) {
                val descendantGuids = if (negativeItem.linkedToGuid.isNotEmpty()) {
                    transferLineageDescendantsResolver
                        ?.invoke(order.orderId, negativeItem.linkedToGuid)
                        ?: emptySet()
                } else {
                    emptySet()
                }
                if (!isLineageCancellationTarget(order, documentTable)) continue
                val content = order.content.orEmpty()
                if (content.isEmpty()) continue
                val hasPositiveTarget =
                    content.any {
                        it.quantity > 0f &&
                            (
                                descendantGuids.contains(it.guid) ||
                                (
                                    it.linkedToGuid.isNotEmpty() &&
                                    (
                                        it.linkedToGuid == negativeItem.linkedToGuid ||
                                        it.linkedToGuid == negativeItem.guid
                                    )
                                )
                            )
                    }
                if (hasPositiveTarget) {
                    target = order
                    // The first qualifying order in list order takes this negative line.
                    break
                }
            }
            // Keyed by identityHashCode rather than the line's equals. The lookup below uses the
            // same key and matches the target order with ===.
            targetByNegative[System.identityHashCode(negativeItem)] = target
        }

        return orders.mapNotNull { order ->
            var updated: MobileKitchenOrder? = order
            if (isLineageCancellationTarget(order, documentTable)) {
                val forTarget = negatives.filter {
                    targetByNegative[System.identityHashCode(it)] === order
                }
                if (forTarget.isNotEmpty()) {
                    // Passing -1 makes the candidate re-check accept any order not at table -1.
                    // The exclusion of the document's table was already checked above.
                    updated = applyCancellationToCurrentOrder(
                        order,
                        cancelledTableNumber = -1,
                        cancellationContent = forTarget,
                        keepNotificationLines = keepNotificationLines,
                        collector = collector,
                        isCandidateTable = true
                    )
                }
            }
            updated
        }
    }

    private fun applyCancellationToCurrentOrder(
        order: MobileKitchenOrder,
        cancelledTableNumber: Int,
        cancellationContent: List<MobileKitchenOrderContent>,
        keepNotificationLines: Boolean,
        collector: CancellationApplicationCollector,
        isCandidateTable: Boolean = false
    ): MobileKitchenOrder? {
        if (!(
                if (isCandidateTable) isLineageCancellationTarget(order, cancelledTableNumber)
                else isCancellationTarget(order, cancelledTableNumber)
            )
        ) {
            return order
        }
        // The key is taken before the cancellation. It is later migrated to the surviving order's
        // key, or cleared if the order is removed.
        val affectedKey = buildDirectModeBadgeKey(order)
        val updatedOrder = applyCancellationToOrder(order, cancellationContent, keepNotificationLines)
        // No line matched, so the original order is kept as it is.
        if (updatedOrder == null) return order
        val hasContent = updatedOrder.content?.isNotEmpty() == true
        if (hasContent) {
            collector.recordSurviving(order, updatedOrder, affectedKey)
            return updatedOrder
        }

        // An order left with no lines is dropped, and callers discard the null.
        collector.recordRemoved(order, affectedKey)
        return null
    }

    private suspend fun applyCancellationApplicationSideEffects(
        finalResult: CancellationApplicationResult
    ) {
        if (!finalResult.changed) return

        finalResult.survivingAffectedOrderKeyMigrations.forEach { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        finalResult.removedAffectedOrderKeys.forEach { oldKey ->
            clearDirectModeBadgeForRemovedKey(oldKey)
        }
        finalResult.resolvedAnulationOrders.forEach { (orderId, tableNumber) ->
            clearAnulationBadgeIfNoActiveNotification(orderId, tableNumber)
        }
        // Orders are saved only after badge keys are migrated and cleared.
        saveReceivedOrders()
    }

    private fun isCancellationTarget(
        order: MobileKitchenOrder,
        cancelledTableNumber: Int
    ): Boolean {
        if (order.tableNumber != cancelledTableNumber) return false
        if (order.status == 2) return false
        val content = order.content ?: return false
        if (content.isEmpty()) return false
        return content.any { it.quantity > 0f }
    }

    /** An open order at a table other than the given one that still has positive lines. */
    private fun isLineageCancellationTarget(
        order: MobileKitchenOrder,
        destinationTableNumber: Int
    ): Boolean {
        if (order.tableNumber == destinationTableNumber) return false
        if (order.status == 2) return false
        val content = order.content ?: return false
        if (content.isEmpty()) return false
        return content.any { it.quantity > 0f }
    }

    private fun applyCancellationToOrder(
        order: MobileKitchenOrder,
        cancellationContent: List<MobileKitchenOrderContent>,
        keepNotificationLines: Boolean
    ): MobileKitchenOrder? {
        val updatedOrder = order.clone().also {
            // Content is non-null here because both target checks return false for null content.
            it.content = order.content!!.deepCopyContent()
        }
        var anyMatch = false

        cancellationContent
            .filter { it.quantity < 0f }
            .forEach { negativeItem ->
                val guidLocalId = negativeItem.guid?.takeIf { it.isNotEmpty() }
                // A negative line whose own guid is already completed is skipped.
                if (guidLocalId != null &&
                    completedOrderRepository.areAllContentGuidsCompleted(listOf(guidLocalId))) return@forEach
                val descendantGuids = negativeItem.linkedToGuid
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { transferLineageDescendantsResolver?.invoke(order.orderId, it) }
                    .orEmpty()

                val targetIdx = findCancellationTarget(
                    updatedOrder.content!!,
                    negativeItem,
                    descendantGuids
                )
                if (targetIdx >= 0) {
                    val targetItem = updatedOrder.content!![targetIdx]
                    val targetGuid = targetItem.guid?.takeIf { it.isNotEmpty() }
                    // The recorded amount is capped at what the line held, while the line itself
                    // may drop below zero. For example, target 2 and negative -3 give cancelledQty
                    // 2 and quantity -1, so the line is removed.
                    val cancelledQty = minOf(abs(negativeItem.quantity), targetItem.quantity)
                    targetItem.quantity -= abs(negativeItem.quantity)
                    val isEmpty = targetItem.quantity <= 0
                    if (isEmpty) {
                        updatedOrder.content!!.removeAt(targetIdx)
                    }
                    anyMatch = true
                    // Amounts of 0.0001 or less are not recorded.
                    if (targetGuid != null && cancelledQty > 0.0001) {
                        completedOrderRepository.recordAnnulatedQuantity(
                            order.orderId,
                            order.tableNumber,
                            targetGuid,
                            cancelledQty
                        )
                    }
                    // targetItem is still referenced after removeAt, so a fully cancelled line is
                    // marked annulated even though it left the list. Target 5 with negative -2
                    // leaves 3, records 2 and marks nothing.
                    if (targetGuid != null && targetItem.quantity <= 0f) {
                        completedOrderRepository.markContentGuidsAnnulated(listOf(targetGuid))
                    }

                    if (keepNotificationLines) {
                        updatedOrder.content!!.mergeCancellationNotificationLine(negativeItem)
                    } else {
                        updatedOrder.content!!.removeCancellationNotificationLine(negativeItem)
                    }
                }
            }

        return when {
            anyMatch -> updatedOrder
            else -> null
        }
    }

    private fun ArrayList<MobileKitchenOrderContent>.removeCancellationNotificationLine(
        negativeItem: MobileKitchenOrderContent
    ): Boolean {
        var remaining = abs(negativeItem.quantity)
        var removedAny = false
        // Walks from the end so removeAt does not shift lines still to be visited. Each match uses
        // up part of the negative's amount. For example, lines -1 and -2 against -2 remove only
        // the last line, and a single -3 line against -1 becomes -2.
        var index = size - 1
        while (remaining > 0f && index >= 0) {
            val content = this[index]
            if (content.quantity < 0f &&
                isSameCancellationNotification(content, negativeItem)
            ) {
                val contentQty = abs(content.quantity)
                if (contentQty <= remaining) {
                    removeAt(index)
                    remaining -= contentQty
                } else {
                    content.quantity = -(contentQty - remaining)
                    remaining = 0.0
                }
                removedAny = true
            }
            index--
        }
        return removedAny
    }

    private fun ArrayList<MobileKitchenOrderContent>.mergeCancellationNotificationLine(
        negativeItem: MobileKitchenOrderContent
    ) {
        val existingIndex = indexOfFirst {
            it.quantity < 0f && isSameCancellationNotification(it, negativeItem)
        }
        // Adding a negative quantity deepens the existing notification: -1 merged with -2 gives
        // -3.
        if (existingIndex >= 0) {
            get(existingIndex).quantity += negativeItem.quantity
        } else {
            // A copy is stored so that later merges change the list's own line, not the incoming
            // item.
            add(negativeItem.deepCopy())
        }
    }

    private fun isSameCancellationNotification(
        existing: MobileKitchenOrderContent,
        incoming: MobileKitchenOrderContent
    ): Boolean {
        val existingGuid = existing.guid?.takeIf { it.isNotEmpty() }
        val incomingGuid = incoming.guid?.takeIf { it.isNotEmpty() }
        // Guids decide only when both lines have a non-empty one. Otherwise lines match on
        // itemKeyId and parentId.
        return if (existingGuid != null && incomingGuid != null) {
            existingGuid == incomingGuid
        } else {
            existing.itemKeyId == incoming.itemKeyId && existing.parentId == incoming.parentId
        }
    }

}
