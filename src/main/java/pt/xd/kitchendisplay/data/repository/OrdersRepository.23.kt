package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository
) : IOrdersRepository {

    /**
     * The shown code replaces this list only through update, whose lambda may run more than once.
     */
    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    /**
     * Keyed by buildUniqueKey. rebuildIndices refills it from the list on every applySourceRemoval
     * exit.
     */
    private val orderByIdAndTableIndex = mutableMapOf<String, MobileKitchenOrder>()

    // Deep copies of confirmed transfer content, keyed by confirmedTransferContentKey.
    private val confirmedTransferContent = ConcurrentHashMap<String, List<MobileKitchenOrderContent>>()

    /**
     * Applies the transfer card's effects on the source order as a "replay".
     * Does NOT create a new card in [_receivedOrders]; only modifies the source order and the
     * confirmed-content cache.
     */
    suspend fun applyConfirmedTransferReplayEffects(transferCard: MobileKitchenOrder) {
        // Register the confirmed content
        val transferContent = transferCard.content
        // Empty or null content leaves any earlier cache entry for this key in place.
        if (!transferContent.isNullOrEmpty()) {
            val storeKey = confirmedTransferContentKey(transferCard.orderId, transferCard.sourceTable, transferCard.tableNumber)
            confirmedTransferContent[storeKey] = transferContent.map { it.deepCopy() }
        }

        // Subtract the transferred content from the source order
        var removedSourceKey: String? = null
        // update may retry. Both keys are overwritten on every attempt, so only the final
        // attempt's values remain.
        var migratedSourceKey: Pair<String, String>? = null
        _receivedOrders.update { current ->
            val result = applySourceRemoval(current, transferCard)
            removedSourceKey = result.removedSourceKey
            migratedSourceKey = result.migratedSourceKey
            result.orders
        }
        // Apply badge effects outside the CAS scope to avoid side effects in atomic updates
        migratedSourceKey?.let { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        // This runs after the update so clearDirectModeBadgeForRemovedKey checks stillHasOrder
        // against the new list, where the source order is already gone.
        removedSourceKey?.let { key ->
            clearDirectModeBadgeForRemovedKey(key)
        }
        clearAnulationBadgeIfNoActiveNotification(transferCard.orderId, transferCard.sourceTable)
        saveReceivedOrders()
    }

    /**
     * Atomically adds [transferCard] to the received orders and removes the transferred
     * quantities from the source order in a single [MutableStateFlow.update] call.
     */
    suspend fun addTransferCardAndRemoveFromSource(
        transferCard: MobileKitchenOrder,
        hasPriority: Boolean = false,
        onCardsConsumed: ((List<MobileKitchenOrder>) -> Unit)? = null
    ): TransferResult {
        // Store the exact content that was transferred.
        val transferContent = transferCard.content
        if (!transferContent.isNullOrEmpty()) {
            val storeKey = confirmedTransferContentKey(transferCard.orderId, transferCard.sourceTable, transferCard.tableNumber)
            confirmedTransferContent[storeKey] = transferContent.map { it.deepCopy() }
        }

        // Reset on every retry of the update loop; only the successful iteration's values remain.
        var consumedCards: List<MobileKitchenOrder> = emptyList()
        var removedSourceKey: String? = null
        var migratedSourceKey: Pair<String, String>? = null

        _receivedOrders.update { currentCollection ->
            // Always runs — the loop may retry under high contention.
            consumedCards = emptyList()
            removedSourceKey = null
            migratedSourceKey = null

            // Skip insertion if the card already exists (deduplication).
            val alreadyExists = transferCard.buildUniqueKey() in orderByIdAndTableIndex
            // A duplicate card returns the list unchanged, so consumedCards and both badge keys
            // stay empty, but the anulation-badge check and saveReceivedOrders below still run.
            if (alreadyExists) return@update currentCollection

            // Add the transfer card.
            val uniqueKey = transferCard.buildUniqueKey()
            val cardAdded = addOrderToCollection(transferCard, uniqueKey, hasPriority, currentCollection)

            // Reduce quantities of other transfer cards from the same source.
            val (afterSubtract, consumed) = subtractFromOtherTransferCards(
                cardAdded, transferCard.orderId, transferCard.sourceTable, transferCard.content
            )
            consumedCards = consumed
            // This callback runs inside the update lambda, so it sees each attempt's consumed
            // list. The returned TransferResult holds only the final attempt's list.
            if (consumed.isNotEmpty()) onCardsConsumed?.invoke(consumed)

            // Remove the transferred content from the source order.
            val result = applySourceRemoval(afterSubtract, transferCard)
            removedSourceKey = result.removedSourceKey
            migratedSourceKey = result.migratedSourceKey
            result.orders
        }
        // Apply badge effects outside the CAS scope to avoid side effects in atomic updates.
        // Clear badges for any consumed transfer cards.
        consumedCards.forEach { clearDirectModeBadgeForRemovedKey(it.buildDirectModeBadgeKey()) }
        // Migration runs before clearing so a removed key is not re-created by a later migrate.
        migratedSourceKey?.let { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        removedSourceKey?.let { key ->
            clearDirectModeBadgeForRemovedKey(key)
        }
        // Clear anulation badges for tables of this order that no longer hold anulled content.
        clearAnulationBadgeIfNoActiveNotification(transferCard.orderId, transferCard.sourceTable)
        saveReceivedOrders()
        // This holds the cards consumed in the final update attempt. It is empty when the card
        // already existed.
        return TransferResult(consumedCards)
    }

    /**
     * Clears the anulation badge of [orderId] for [sourceTable] and for every table that holds a
     * card of the order, unless a card of the order on that table still has anulled
     * (negative-quantity) content.
     */
    private fun clearAnulationBadgeIfNoActiveNotification(
        orderId: Int,
        sourceTable: Int
    ) {
        // Collect the source table and all tables with actual orders of this orderId.
        val tablesToCheck = mutableSetOf(sourceTable)
        // sourceTable is checked even when no card of the order remains on it, so its badge is
        // cleared once the source is emptied.
        _receivedOrders.value.filter { it.orderId == orderId }.forEach { tablesToCheck.add(it.tableNumber) }

        // For EACH table, check if there are any orders with anulled items.
        for (table in tablesToCheck) {
            val orderType = _receivedOrders.value.filter { it.orderId == orderId && it.tableNumber == table }
            val hasAnulledItems = orderType.any { order ->
                order.content?.any { item -> item.quantity < 0.0 } == true
            }

            if (!hasAnulledItems) {
                directAnulationBadgeRepository.clearAnulationForOrder(orderId, table)
            }
        }
    }

    /**
     * Extracts the base UI key (e.g. `"{orderId}_{tableNumber}"`) from a direct-mode badge key
     * (e.g. `"{orderId}_{tableNumber}_{contentIndex}"` or `"{orderId}_{tableNumber}_{parentIndex}_{childIndex}"`).
     * Returns null if the key contains no underscore.
     */
    private fun baseKeyFromDirectModeBadgeKey(key: String): String? {
        // For example, "12_3_0" and "12_3_1_2" give "12_3", "12_3" gives "12_3", and "12" gives
        // null.
        val firstUnderscore = key.indexOf('_')
        if (firstUnderscore < 0) return null
        val secondUnderscore = key.indexOf('_', firstUnderscore + 1)
        return if (secondUnderscore >= 0) {
            key.substring(0, secondUnderscore)
        } else {
            key
        }
    }

    /**
     * Clears badge registrations for a removed source order or transfer card.
     *
     * Clears [key] itself and, when no order with the same orderId and tableNumber remains,
     * the base-key badge (`"{orderId}_{tableNumber}"`) as well.
     */
    private fun clearDirectModeBadgeForRemovedKey(key: String) {
        // Extract the base key: everything before the second underscore.
        // direct-mode badge key format: "{orderId}_{tableNumber}_{contentIndex}" or
        // "{orderId}_{tableNumber}_{parentIndex}_{childIndex}"
        // base key format: "{orderId}_{tableNumber}"
        val baseKey = baseKeyFromDirectModeBadgeKey(key)

        // Clear the badge registrations.
        directAnulationBadgeRepository.clearKey(key)

        // Also clear the base-key badge itself when no order uses it anymore.
        if (baseKey != null) {
            // This must match the "{orderId}_{tableNumber}" base-key format extracted above.
            val stillHasOrder = _receivedOrders.value.any { order ->
                "${order.orderId}_${order.tableNumber}" == baseKey
            }
            if (!stillHasOrder) {
                directAnulationBadgeRepository.clearKey(baseKey)
            }
        }
    }

    /**
     * Scans [orders] for cards with status 2 belonging to [orderId] + [sourceTable] and subtracts
     * the transferred [outgoingContent] from them. Returns the updated orders list
     * and the list of cards that were completely consumed (removed).
     */
    private fun subtractFromOtherTransferCards(
        orders: List<MobileKitchenOrder>,
        orderId: Int,
        sourceTable: Int,
        outgoingContent: List<MobileKitchenOrderContent>?
    ): SubtractResult {
        // Null or empty outgoing content leaves every card in place, and nothing is consumed.
        if (outgoingContent.isNullOrEmpty()) return SubtractResult(orders, emptyList())

        val fullyConsumed = mutableListOf<MobileKitchenOrder>()

        val updatedOrders = mutableListOf<MobileKitchenOrder>()
        for (order in orders) {
            // Only status-2 cards of the same order on the source table are reduced. All other
            // cards pass through in their original order.
            if (order.orderId != orderId || order.tableNumber != sourceTable || order.status != 2) {
                updatedOrders.add(order)
                continue
            }
            val cardContent = order.content
            if (cardContent.isNullOrEmpty()) {
                updatedOrders.add(order)
                continue
            }
            val originalSize = cardContent.size
            // The deep copy keeps the card in currentCollection untouched, so a retried update
            // starts again from the unmodified list.
            val cloned = order.clone().also {
                it.content = deepCopyContent(cardContent)
            }
            // Subtract from the cloned content
            subtractOutgoingFromContent(cloned.content!!, outgoingContent, keepCardNonEmpty = false)
            if (cloned.content.isNullOrEmpty()) {
                // Fully consumed — the card should be removed
                fullyConsumed.add(order)
                // Don't add to updatedOrders (card is removed)
            } else if (cloned.content!!.size < originalSize && cloned.content!!.none { it.parentId == 0 }) {
                // Modifier-only remnant: parent was removed, only children remain. Consider consumed.
                fullyConsumed.add(order)
                // Don't add to updatedOrders
            } else if (isMainItemsFullySuperseded(order.content!!, outgoingContent)) {
                // Every original main item's quantity is covered by the outgoing transfer,
                // so the card is consumed and removed.
                fullyConsumed.add(order)
            } else {
                // A partly reduced card keeps its position, replaced by its reduced copy.
                updatedOrders.add(cloned)
            }
        }
        return SubtractResult(updatedOrders, fullyConsumed)
    }

    /**
     * Returns true if every main item (parentId==0, with a description) in the card has its
     * quantity covered by the summed outgoing quantities of items with the same description.
     * Returns false if there are no such main items or no described outgoing items.
     *
     * @param cardContent   Original card items (NOT modified by previous subtractions).
     * @param outgoingContent The transferred items being subtracted from the card.
     */
    private fun isMainItemsFullySuperseded(
        cardContent: List<MobileKitchenOrderContent>,
        outgoingContent: List<MobileKitchenOrderContent>
    ): Boolean {
        // For example, outgoing [Soup 1, Soup 1, Bread 2] gives {Soup=2.0, Bread=2.0}. A card main
        // "Soup 2" is covered, and "Soup 3" is not. Descriptions must match exactly.
        val outgoingByItem: Map<String, Double> = outgoingContent
            .filter { !it.itemDescription.isNullOrEmpty() }
            .groupBy { it.itemDescription!! }
            .mapValues { (_, entries) -> entries.sumOf { it.quantity } }

        if (outgoingByItem.isEmpty()) return false

        val cardMains = cardContent
            .filter { it.parentId == 0 && !it.itemDescription.isNullOrEmpty() }

        if (cardMains.isEmpty()) return false

        for (mainItem in cardMains) {
            val mainDesc = mainItem.itemDescription!!
            // A main item with no outgoing item of the same description means the card is not
            // superseded.
            val outgoingQty = outgoingByItem[mainDesc] ?: return false
            if (outgoingQty < mainItem.quantity) return false
        }

        return true
    }

    /**
     * Removes the transferred content from the matching source order in [currentOrders].
     * Returns:
     *  - [SourceRemovalResult.orders]: the updated orders list (source removed if fully consumed).
     *  - [SourceRemovalResult.removedSourceKey]: the badge key of the source order when it was
     *    fully consumed and removed (caller should clear its badge registrations).
     *  - [SourceRemovalResult.migratedSourceKey]: a `(oldKey, newKey)` pair when the source order
     *    was partially consumed (caller should migrate its badge registrations).
     */
    private fun applySourceRemoval(
        currentOrders: List<MobileKitchenOrder>,
        transferOrder: MobileKitchenOrder
    ): SourceRemovalResult {
        val sourceTable = transferOrder.sourceTable
        // Every early exit still calls rebuildIndices, so the index matches the list the update
        // returns. The duplicate check in the next call relies on this.
        if (sourceTable == 0) {
            rebuildIndices(currentOrders)
            return SourceRemovalResult(currentOrders, null, null)
        }

        // An empty result means nothing can be subtracted, so the list is returned unchanged.
        val transferredContent = getTotalTransferredContentFromOrders(currentOrders, transferOrder)
        if (transferredContent.isEmpty()) {
            rebuildIndices(currentOrders)
            return SourceRemovalResult(currentOrders, null, null)
        }

        val sourceOrder = findSourceOrderInList(currentOrders, transferOrder, sourceTable, transferredContent)
        if (sourceOrder == null) {
            rebuildIndices(currentOrders)
            return SourceRemovalResult(currentOrders, null, null)
        }

        // The content is deep-copied so the subtraction below never changes sourceOrder. That
        // keeps currentCollection intact if the update retries.
        val clonedSourceOrder = sourceOrder.clone().also {
            val originalContent = sourceOrder.content
            it.content = if (originalContent != null) deepCopyContent(originalContent) else null
        }
        val sourceContent = clonedSourceOrder.content
        if (sourceContent == null) {
            rebuildIndices(currentOrders)
            return SourceRemovalResult(currentOrders, null, null)
        }

        // Compute the old key BEFORE deleting/modifying so we can clear/migrate badges.
        val oldKey = sourceOrder.buildDirectModeBadgeKey()

        // Subtract: remove items from sourceContent based on transferredContent
        val itemsToRemove = collectItemsToRemove(transferredContent, sourceContent)
        // Items are removed from the copy's list, so sourceOrder keeps its full content.
        sourceContent.removeAll(itemsToRemove.toSet())

        // Only remove the order if ALL content was transferred.
        val updatedOrders: List<MobileKitchenOrder>
        val removedKey: String?
        val migratedKey: Pair<String, String>?
        if (sourceContent.isEmpty()) {
            // Identity comparison removes only this exact instance, never an equal but distinct
            // order.
            updatedOrders = currentOrders.filter { it !== sourceOrder }
            removedKey = oldKey
            migratedKey = null
        } else {
            updatedOrders = currentOrders.map { if (it === sourceOrder) clonedSourceOrder else it }
            removedKey = null
            // The new key is built from the trimmed copy after removal. Badges registered under
            // oldKey are moved to it by the caller.
            migratedKey = Pair(oldKey, clonedSourceOrder.buildDirectModeBadgeKey())
        }

        // Rebuild indices after removal so they reflect current state.
        rebuildIndices(updatedOrders)

        return SourceRemovalResult(updatedOrders, removedKey, migratedKey)
    }
}
