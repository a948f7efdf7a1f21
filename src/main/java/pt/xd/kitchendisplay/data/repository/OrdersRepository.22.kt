package pt.xd.kitchendisplay.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.data.local.ResponsibleCookLocalStore
import pt.xd.kitchendisplay.entities.adoptProductionStageFrom
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.hasSameGuids
import pt.xd.kitchendisplay.entities.mergeKey
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val responsibleCookLocalStore: ResponsibleCookLocalStore
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    private suspend fun retainLiveCookMetadata(received: List<MobileKitchenOrder>, archived: List<MobileKitchenOrder>) {
        val liveKeys = buildSet {
            // Received and archived orders both build their keys the same way, so cook metadata
            // for either stays in the live set.
            received.forEach { add(ResponsibleCookLocalStore.storageKey(it.orderId, buildUniqueKey(it))) }
            archived.forEach { add(ResponsibleCookLocalStore.storageKey(it.orderId, buildUniqueKey(it))) }
        }
        responsibleCookLocalStore.retainKeys(liveKeys)
    }

    // Returns true whenever a matching transfer card existed and was touched.
    suspend fun confirmSpecificTransfer(orderId: Int, sourceTable: Int, destTable: Int): Boolean {
        var didMutateTransfer = false
        var transferHandled = false
        _receivedOrders.update { current ->
            val updatedList = current.toMutableList()
            updatedList.indexOfFirst { order ->
                !transferHandled && order.orderId == orderId && order.status == 2
                        && order.sourceTable == sourceTable && order.tableNumber == destTable
            }.takeIf { it != -1 }?.let { index ->
                didMutateTransfer = true
                transferHandled = true
                val transferCard = sanitizeTransferCardCompletedContent(updatedList[index])

                val cookableGuids = extractGuids(transferCard.content)
                val alreadyApplied = destinationPendingReflectsTransfer(updatedList, orderId, destTable, cookableGuids)

                // Converting the card when the destination already holds these GUIDs would put the
                // same lines on the destination table twice, so the card is dropped instead.
                if (!alreadyApplied && cookableGuids.isNotEmpty()) {
                    updatedList[index] = createConfirmedOrder(transferCard)
                } else {
                    // Already reflected on the destination table, or nothing left to cook.
                    updatedList.removeAt(index)
                }

                rebuildIndices(updatedList)
            }
            updatedList.toList()
        }
        // Saving happens after update returns and only when a card was changed or removed.
        if (didMutateTransfer) saveReceivedOrders()
        return didMutateTransfer
    }

    suspend fun confirmSpecificTransferByGuids(orderId: Int, sourceTable: Int, destTable: Int, targetGuids: Set<String>): Boolean {
        var didMutateTransfer = false
        _receivedOrders.update { current ->
            val updatedList = current.toMutableList()
            updatedList.indexOfFirst { order ->
                order.orderId == orderId
                        && order.status == 2
                        && order.sourceTable == sourceTable
                        && order.tableNumber == destTable
                        && (hasSameGuids(order.content, targetGuids) || extractGuids(order.content).intersect(targetGuids).isNotEmpty())
            }.takeIf { it != -1 }?.let { index ->
                didMutateTransfer = true
                val transferCard = sanitizeTransferCardCompletedContent(updatedList[index])
                // GUIDs come from the cleaned card, so completed lines play no part in the
                // decision.
                val alreadyApplied = destinationPendingReflectsTransfer(updatedList, orderId, destTable, extractGuids(transferCard.content))

                if (!alreadyApplied && extractGuids(transferCard.content).isNotEmpty()) {
                    updatedList[index] = createConfirmedOrder(transferCard)
                } else {
                    updatedList.removeAt(index)
                }
                rebuildIndices(updatedList)
            }
            updatedList.toList()
        }
        if (didMutateTransfer) saveReceivedOrders()
        return didMutateTransfer
    }

    // Replaces the content of a matching transfer card with the incoming card's content,
    // or removes the card when no content is left after dropping completed lines.
    // Returns true when an existing card was found.
    suspend fun replaceTransferCardContentIfPresent(transferCard: MobileKitchenOrder): Boolean {
        val incomingGuids = extractGuids(transferCard.content)
        var result = false

        _receivedOrders.update { current ->
            // Match by composite key plus overlapping GUIDs.
            val index = current.indexOfFirst { existing ->
                isRefreshableTransferCard(existing, transferCard, incomingGuids)
            }.takeIf { it >= 0 }

            if (index != null) {
                result = true
                val normalizedTransferCard = sanitizeTransferCardCompletedContent(transferCard)
                val updated = current.toMutableList()
                // A card whose lines are all completed is removed rather than kept empty.
                if (normalizedTransferCard.content.isNullOrEmpty()) {
                    updated.removeAt(index)
                } else {
                    // The incoming card supplies the content, but the production stage comes from
                    // the stored card so a refresh does not reset it.
                    updated[index] = normalizedTransferCard.clone().apply {
                        status = 2
                        // Lines are deep-copied so the stored card shares no line objects with the
                        // caller's card.
                        content = normalizedTransferCard.content?.map { deepCopy(it) }?.let { ArrayList(it) }
                        adoptProductionStageFrom(current[index])
                    }
                }
                rebuildIndices(updated)
                updated.toList()
            } else {
                current
            }
        }
        if (result) saveReceivedOrders()
        return result
    }

    private fun isRefreshableTransferCard(
        existing: MobileKitchenOrder,
        incoming: MobileKitchenOrder,
        incomingGuids: Set<String>
    ): Boolean {
        if (existing.orderId != incoming.orderId ||
            existing.tableNumber != incoming.tableNumber ||
            existing.sourceTable != incoming.sourceTable ||
            existing.status != 2
        ) return false

        val existingGuids = extractGuids(existing.content)
        // When either side has no GUIDs, matching on order, tables and status alone is enough, so
        // a card with unreadable content can still be refreshed.
        if (existingGuids.isEmpty() || incomingGuids.isEmpty()) return true

        return existingGuids.any { incomingGuids.contains(it) }
    }

    // Drops completed lines from stored transfer cards and removes cards that have no content left.
    suspend fun sanitizeLoadedTransferCards() {
        var changed = false
        _receivedOrders.update { current ->
            val sanitized = current.mapNotNull { order ->
                if (order.status != 2 || order.sourceTable == 0) return@mapNotNull order
                val next = sanitizeTransferCardCompletedContent(order)
                // A shorter content list means lines were dropped, even if some remain.
                if (next.content.orEmpty().size != order.content.orEmpty().size) changed = true
                if (next.content.isNullOrEmpty()) {
                    changed = true
                    null
                } else next
            }
            // Returning the same list when nothing changed leaves the stored value untouched and
            // skips the save.
            if (changed) {
                rebuildIndices(sanitized)
                sanitized
            } else current
        }
        if (changed) saveReceivedOrders()
    }

    // Drops content lines whose guid or tracking id is already completed.
    // Returns the order itself when nothing was dropped, otherwise a copy.
    private fun sanitizeTransferCardCompletedContent(order: MobileKitchenOrder): MobileKitchenOrder {
        val current = order.content ?: return order
        val remaining = current.filter { content ->
            val guids = buildList {
                // A line counts as completed if either its guid or its tracking id is completed.
                // Empty ids are ignored.
                content.guid?.takeIf { it.isNotEmpty() }?.let(::add)
                content.trackingId.takeIf { it.isNotEmpty() }?.let(::add)
            }
            !isAnyGuidCompleted(guids)
        }

        // Returns the same instance when nothing was dropped, so callers can compare content sizes
        // or identity.
        if (remaining.size == current.size) return order
        return order.clone().apply {
            this.content = ArrayList(remaining.map { deepCopy(it) })
        }
    }

    // True when the pending order carries every transfer GUID that is not completed yet.
    private fun pendingContainsTransferGuids(
        pendingOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ): Boolean {
        val pendingGuids = extractGuids(pendingOrder.content)
        val cookableTransferGuids = transferGuids.filter { !isAnyGuidCompleted(listOf(it)) }.toSet()
        // When every transfer GUID is already completed there is nothing left to find, so this
        // counts as contained.
        if (cookableTransferGuids.isEmpty()) return true
        if (pendingGuids.isEmpty()) return false
        return pendingGuids.containsAll(cookableTransferGuids)
    }

    // True when the destination table already has a matching pending order that holds
    // the transfer's GUIDs, either all of the cookable ones or at least one of them.
    private fun destinationPendingReflectsTransfer(
        orders: List<MobileKitchenOrder>,
        orderId: Int,
        destTable: Int,
        cookableTransferGuids: Set<String>
    ): Boolean {
        val destinationPendingOrders = orders.filter { order ->
            order.orderId == orderId &&
                    order.status == 0 &&
                    order.sourceTable == 0 &&
                    order.tableNumber == destTable &&
                    !order.content.isNullOrEmpty()
        }

        if (destinationPendingOrders.isEmpty()) return false
        // With nothing cookable left, any non-empty pending order on the destination counts as
        // reflected.
        if (cookableTransferGuids.isEmpty()) return true

        return destinationPendingOrders.any { pending ->
            val destinationGuids = extractGuids(pending.content)
            // A single shared GUID is enough, so a destination that got only part of the transfer
            // still counts as reflected.
            pendingContainsTransferGuids(pending, cookableTransferGuids) ||
                    destinationGuids.intersect(cookableTransferGuids).isNotEmpty()
        }
    }

    private fun createConfirmedOrder(order: MobileKitchenOrder): MobileKitchenOrder {
        // Completed lines are dropped again here so they never turn into pending lines, whatever
        // the caller passed.
        val sanitizedOrder = sanitizeTransferCardCompletedContent(order)

        val confirmedOrder = sanitizedOrder.clone()
        // Status 0 with source table 0 matches the destination-pending filter, so later
        // confirmations see this order as already applied.
        confirmedOrder.status = 0
        confirmedOrder.sourceTable = 0
        sanitizedOrder.content?.let { content ->
            confirmedOrder.content = deepCopyContentAsPending(content)
        }
        return confirmedOrder
    }

    private fun mergeTransferContentsByItem(contents: List<List<MobileKitchenOrderContent>>): List<MobileKitchenOrderContent> {
        // Keeps the order in which keys were first seen.
        val mergedByKey = linkedMapOf<String, Pair<MobileKitchenOrderContent, Double>>()
        contents
            .map { transferContent -> transferContent.filter { it.parentId == 0 } }
            .forEach { transferContent ->
            transferContent.forEach { tc ->
                val key = mergeKey(tc)
                val currentQuantity = mergedByKey[key]?.second ?: 0.0
                // Negative quantities count as zero. For example, 2.0, -1.0 and 3.0 under one key
                // merge to 5.0.
                val nextQuantity = currentQuantity + tc.quantity.coerceAtLeast(0.0)
                // The first line seen for a key is the template, and later lines add only their
                // quantity.
                mergedByKey[key] = (mergedByKey[key]?.first ?: deepCopy(tc)) to nextQuantity
            }
        }

        return mergedByKey.values.map { (content, quantity) ->
            deepCopy(content).apply { this.quantity = quantity }
        }
    }

}
