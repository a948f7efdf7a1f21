package pt.xd.kitchendisplay.data.repository

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Tolerance for comparing Double quantities against zero.
 */
private const val EPSILON = 0.0001
private const val SEGMENT_SEPARATOR = ';'

@Singleton
class OrdersRepository @Inject constructor(
    @ApplicationContext context: Context
) : IOrdersRepository {

    private enum class ArchivedQuantityMerge {
        MaxAuthoritative,
        AddDelta,
        KeepArchived
    }

    // Index: OrderId to list of active orders.
    private val orderByIdIndex: MutableMap<Int, MutableList<MobileKitchenOrder>> = HashMap()

    // Index: unique order key (buildUniqueKey) to order.
    private val orderByIdAndTableIndex: MutableMap<String, MobileKitchenOrder> = HashMap()

    private fun applyCompletedQuantitiesToContent(
        content: List<MobileKitchenOrderContent>,
        completedQuantities: Map<String, Double>,
        completedStatus: Int?
    ): List<MobileKitchenOrderContent> {
        // split/move completed quantity to new card line
        val remaining = content.map { it.clone() }.toMutableList()

        completedQuantities.forEach { (completedGuid, quantityToComplete) ->
            var remainingToComplete = quantityToComplete
            var index = 0

            // Stops when the quantity is used up or the lines run out. Quantity with no matching
            // line is dropped.
            while (index < remaining.size && remainingToComplete > EPSILON) {
                val result = consumeCompletedQuantity(
                    remaining = remaining,
                    index = index,
                    completedGuid = completedGuid,
                    quantityToConsume = remainingToComplete,
                    completedStatus = completedStatus
                )
                remainingToComplete -= result.consumedQuantity
                index = result.nextIndex
            }
        }

        return remaining
    }

    private fun subtractConsumedCompletionQuantities(
        remainingCompletionQuantities: MutableMap<String, Double>,
        beforeContent: List<MobileKitchenOrderContent>,
        afterContent: List<MobileKitchenOrderContent>
    ) {
        // Deduct the completion quantity consumed between before and after content
        val beforeCompletions = completionQuantitiesByGuid(beforeContent)
        val afterCompletions = completionQuantitiesByGuid(afterContent)

        // Only GUIDs already in the map are updated. Remainders within EPSILON count as done and
        // are removed.
        remainingCompletionQuantities.keys.toList().forEach { guid ->
            val consumed = (beforeCompletions[guid] ?: 0.0) - (afterCompletions[guid] ?: 0.0)
            if (consumed <= EPSILON) return@forEach

            val updatedRemaining = (remainingCompletionQuantities[guid] ?: 0.0) - consumed
            if (updatedRemaining <= EPSILON) {
                remainingCompletionQuantities.remove(guid)
            } else {
                remainingCompletionQuantities[guid] = updatedRemaining
            }
        }
    }

    private fun consumeCompletedQuantity(
        remaining: MutableList<MobileKitchenOrderContent>,
        index: Int,
        completedGuid: String,
        quantityToConsume: Double,
        completedStatus: Int?
    ): QuantityConsumeResult {
        val line = remaining[index]
        if (!shouldSkipCompletionCandidate(line, completedGuid)) {
            // Never take more than the line holds. Any rest carries to the next matching line.
            val consumed = minOf(line.quantity, quantityToConsume)
            if (completedStatus != null && consumed > EPSILON) {
                // The completed line goes in at index + 1 before the source may be removed. On
                // removal it shifts down into the source's slot.
                addCompletedQuantityLine(remaining, index, line, completedGuid, consumed, completedStatus)
            }

            // Step 3: consume completed quantity and update/remove source GUID segment.
            line.quantity -= consumed
            // A line with a single segment keeps its GUID here, so it survives only while quantity
            // is left.
            removeCompletedGuidPart(line, completedGuid)
            // A line is dropped once its quantity is used up or it has no GUID segments left.
            // Example: guid "a;b" qty 3, completing 2 of "a", leaves qty 1 with guid "b", and a
            // new line (qty 2, guid "a") follows it.
            val shouldRemove = line.quantity <= EPSILON || ownGuidParts(line).isEmpty()
            if (shouldRemove) {
                remaining.removeAt(index)
            }

            return QuantityConsumeResult(nextIndexAfterConsumption(index, completedStatus, shouldRemove), consumed)
        }

        return QuantityConsumeResult(index + 1, 0.0)
    }

    /**
     * Lines with status 1 or no quantity are never consumed.
     */
    private fun shouldSkipCompletionCandidate(line: MobileKitchenOrderContent, completedGuid: String): Boolean {
        // Step 2: consume only active lines that still contribute quantity for completedGuid.
        return line.quantity <= EPSILON ||
                line.status == 1 ||
                completedGuid !in ownGuidParts(line)
    }

    private fun addCompletedQuantityLine(
        remaining: MutableList<MobileKitchenOrderContent>,
        index: Int,
        sourceLine: MobileKitchenOrderContent,
        completedGuid: String,
        consumedQuantity: Double,
        completedStatus: Int
    ) {
        // Step 3: materialize completed segment for this carrier copy.
        val completedLine = sourceLine.clone().apply {
            quantity = consumedQuantity
            status = completedStatus
            guid = completedGuid
        }
        remaining.add(index + 1, completedLine)
    }

    private fun activeCompletedGuids(
        content: List<MobileKitchenOrderContent>,
        completedGuids: Set<String>
    ): Set<String> {
        // Returns the completed GUIDs that still sit on an active line with quantity.
        return content
            .filter { it.quantity > EPSILON && it.status != 1 }
            .flatMap { line -> ownGuidParts(line) }
            .filterTo(mutableSetOf()) { guid -> guid in completedGuids }
    }

    private fun contentEquivalent(
        original: List<MobileKitchenOrderContent>,
        updated: List<MobileKitchenOrderContent>
    ): Boolean {
        if (original.size != updated.size) return false

        // Order matters, and quantities are compared exactly, without EPSILON.
        return original.indices.all { index ->
            val originalLine = original[index]
            val updatedLine = updated[index]
            originalLine.guid == updatedLine.guid &&
                    originalLine.quantity == updatedLine.quantity &&
                    originalLine.status == updatedLine.status
        }
    }

    /**
     * A null guid gives no parts. Blank segments are ignored, so "a; ;b" gives [a, b].
     */
    private fun ownGuidParts(line: MobileKitchenOrderContent): List<String> =
        line.guid
            ?.split(SEGMENT_SEPARATOR)
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    private fun removeCompletedGuidPart(
        content: MobileKitchenOrderContent,
        completedGuid: String
    ) {
        val parts = ownGuidParts(content)
        if (parts.size <= 1) return

        // Rejoined with ';' and no spaces. Every copy of completedGuid is removed.
        content.guid = parts
            .filter { it != completedGuid }
            .joinToString(SEGMENT_SEPARATOR.toString())
    }

    private fun buildFilteredOrderOrRemove(
        order: MobileKitchenOrder,
        orderId: Int,
        filteredContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder? {
        // An order with no content left leaves both indices and yields null.
        if (filteredContent.isEmpty()) {
            removeFromIndices(order, orderId)
            return null
        }

        return order.clone().also {
            it.content = ArrayList(filteredContent.map { item -> item.clone() })
        }
    }

    private fun removeFromIndices(order: MobileKitchenOrder, orderId: Int) {
        orderByIdAndTableIndex.remove(buildUniqueKey(order))
        orderByIdIndex[orderId]?.remove(order)
        // Empty lists are removed, so orderByIdIndex never keeps an empty entry.
        if (orderByIdIndex[orderId]?.isEmpty() == true) {
            orderByIdIndex.remove(orderId)
        }
    }

    private fun findContentIndexForOutgoing(
        content: List<MobileKitchenOrderContent>,
        outgoingItem: MobileKitchenOrderContent
    ): Int {
        // Match order is linked GUID (linkedToGuid, else guid), then itemKeyId, then
        // itemDescription. Returns -1 when nothing matches.
        val outgoingLinkedGuid = outgoingItem.linkedToGuid.takeIf { it.isNotEmpty() }
            ?: outgoingItem.guid?.takeIf { it.isNotEmpty() }

        if (!outgoingLinkedGuid.isNullOrEmpty()) {
            val linkedIndex = content.indexOfFirst { item ->
                item.guid == outgoingLinkedGuid ||
                        item.linkedToGuid == outgoingLinkedGuid ||
                        item.guid == outgoingItem.guid
            }
            if (linkedIndex >= 0) return linkedIndex
        }

        if (!outgoingItem.itemKeyId.isNullOrEmpty()) {
            val itemKeyIndex = content.indexOfFirst { it.itemKeyId == outgoingItem.itemKeyId }
            if (itemKeyIndex >= 0) return itemKeyIndex
        }

        if (!outgoingItem.itemDescription.isNullOrEmpty()) {
            return content.indexOfFirst { it.itemDescription == outgoingItem.itemDescription }
        }

        return -1
    }

    private fun subtractOutgoingFromContent(
        content: MutableList<MobileKitchenOrderContent>,
        outgoingTransferContent: List<MobileKitchenOrderContent>,
        keepCardNonEmpty: Boolean
    ) {
        outgoingTransferContent.forEach { outgoingItem ->
            val transferQuantity = outgoingItem.quantity.coerceAtLeast(1.0)
            // The lookup runs again for each outgoing item, so earlier removals do not leave stale
            // indices.
            val targetIndex = findContentIndexForOutgoing(content, outgoingItem)
            if (targetIndex < 0) return@forEach

            val current = content[targetIndex]
            current.quantity = (current.quantity - transferQuantity).coerceAtLeast(0.0)

            if (current.quantity <= 0.0) {
                // With keepCardNonEmpty, the last remaining line stays at quantity 0 instead of
                // leaving an empty card.
                if (keepCardNonEmpty && content.size <= 1) {
                    current.quantity = 0.0
                } else {
                    content.removeAt(targetIndex)
                }
            }
        }
    }

    override suspend fun archiveOrder(
        order: MobileKitchenOrder,
        content: MobileKitchenOrderContent?
    ) {
        // Without given content, only the first line is archived. With no content at all, nothing
        // happens.
        val orderContent = content ?: order.content?.firstOrNull() ?: return

        mergeContentIntoArchivedOrders(
            order = order,
            contentToArchive = orderContent,
            quantityMerge = ArchivedQuantityMerge.MaxAuthoritative
        )
    }

}
