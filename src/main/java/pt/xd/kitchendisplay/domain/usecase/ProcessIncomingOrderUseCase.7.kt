package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository
) {

    private suspend fun processCompletedOrderContentOptimized(
        kitchenOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>,
        shouldAlsoRemoveOriginal: Boolean
    ): Set<String> {
        // Collected across every received order, so a guid finished in any order is returned.
        val fullyRemovedGuids = mutableSetOf<String>()
        val content = kitchenOrder.content ?: return emptySet()
        if (content.isEmpty()) return emptySet()

        val positiveCompletedByGuid = buildPositiveCompletedQuantitiesByGuid(content)
        // Only negative lines are kept here; if two share a guid, the later one wins in toMap.
        val completedByGuid = content
            .filter { it.quantity < 0.0 }
            .mapNotNull { completedContent ->
                val completedGuid = completedContent.guid
                if (completedGuid.isNullOrEmpty()) null else completedGuid to completedContent
            }
            .toMap()

        if (positiveCompletedByGuid.isEmpty() && completedByGuid.isEmpty()) return emptySet()

        receivedOrders.forEach { originalOrder ->
            val originalContent = originalOrder.content ?: return@forEach

            // Work on deep copies so the stored order is only changed through the repository, and
            // only when something actually changed.
            val orderCopy = ArrayList(originalContent.map { content -> content.deepCopy() })
            val contentChanged = applyPositiveCompletionQuantities(
                content = orderCopy,
                positiveQuantitiesByGuid = positiveCompletedByGuid,
                fullyRemovedGuids = fullyRemovedGuids
            )

            val actions = classifyContentActions(
                contents = orderCopy,
                completedByGuid = completedByGuid,
                shouldAlsoRemoveOriginal = shouldAlsoRemoveOriginal,
                fullyRemovedGuids = fullyRemovedGuids
            )

            val actionsChanged = applyContentActions(orderCopy, actions)

            if (actionsChanged || contentChanged) {
                ordersRepository.replaceOrderContentAfterCompletedAction(originalOrder, orderCopy)
            }
        }

        return fullyRemovedGuids
    }

    private fun buildPositiveCompletedQuantitiesByGuid(
        completedContents: Iterable<MobileKitchenOrderContent>
    ): Map<String, Double> {
        val result = mutableMapOf<String, Double>()
        completedContents.forEach { content ->
            val guid = content.guid
            if (guid.isNullOrEmpty() || content.quantity <= 0.0) return@forEach
            result[guid] = (result[guid] ?: 0.0) + content.quantity
        }
        return result
    }

    private fun applyPositiveCompletionQuantities(
        content: ArrayList<MobileKitchenOrderContent>,
        positiveQuantitiesByGuid: Map<String, Double>,
        fullyRemovedGuids: MutableSet<String>
    ): Boolean {
        if (positiveQuantitiesByGuid.isEmpty()) return false
        // Each received order starts again from the full totals, because this copy is made per
        // call; completion quantities are not shared out across orders.
        val remainingPositiveQuantities = positiveQuantitiesByGuid.toMutableMap()
        val completedGuids = mutableSetOf<String>()
        var changed = false
        var index = 0

        while (index < content.size) {
            val line = content[index]
            if (line.quantity <= 0.0) {
                index++
                continue
            }

            val guid = line.guid
            if (guid.isNullOrEmpty()) {
                index++
                continue
            }

            // Quantities within 0.0001 are treated as exhausted
            val availableCompleted = remainingPositiveQuantities[guid]
            if (availableCompleted == null || availableCompleted <= 0.0001) {
                index++
                continue
            }

            val appliedQuantity = kotlin.math.min(line.quantity, availableCompleted)
            remainingPositiveQuantities[guid] = (availableCompleted - appliedQuantity).coerceAtLeast(0.0)
            changed = true
            completedGuids.add(guid)

            // A line counts as used up once the applied amount is within 0.0001 of its quantity,
            // so 2.0 against 1.99995 available removes the line instead of leaving a 0.00005
            // remainder.
            if (appliedQuantity + 0.0001 >= line.quantity) {
                // Removing shifts the next line into this index, so the index is not advanced
                // here.
                content.removeAt(index)
            } else {
                line.quantity -= appliedQuantity
                index++
            }
        }

        // A guid is reported as fully removed only when no line with that guid and more than
        // 0.0001 left remains in this order.
        completedGuids.forEach { completedGuid ->
            val stillPresent = content.any { it.guid == completedGuid && it.quantity > 0.0001 }
            if (!stillPresent) fullyRemovedGuids.add(completedGuid)
        }

        return changed
    }

    private fun classifyContentActions(
        contents: ArrayList<MobileKitchenOrderContent>,
        completedByGuid: Map<String, MobileKitchenOrderContent>,
        shouldAlsoRemoveOriginal: Boolean,
        fullyRemovedGuids: MutableSet<String>
    ): ContentActions {
        val positiveGuidsToRemove = mutableListOf<String>()
        val negativeGuidsToRemove = mutableListOf<String>()
        val guidsToReduce = mutableMapOf<String, Double>()

        for (content in contents) {
            val completedContent = resolveCompletedContentForLine(content, completedByGuid) ?: continue
            val contentGuid = content.guid ?: continue

            classifySingleContent(
                content = content,
                completedContent = completedContent,
                contentGuid = contentGuid,
                shouldAlsoRemoveOriginal = shouldAlsoRemoveOriginal,
                positiveGuidsToRemove = positiveGuidsToRemove,
                negativeGuidsToRemove = negativeGuidsToRemove,
                guidsToReduce = guidsToReduce,
                fullyRemovedGuids = fullyRemovedGuids
            )
        }

        return ContentActions(positiveGuidsToRemove, negativeGuidsToRemove, guidsToReduce)
    }

    private fun resolveCompletedContentForLine(
        content: MobileKitchenOrderContent,
        completedByGuid: Map<String, MobileKitchenOrderContent>
    ): MobileKitchenOrderContent? {
        val contentGuid = content.guid
        if (contentGuid.isNullOrEmpty()) return null

        // A direct guid match is tried first, and it applies to negative lines too.
        val directMatch = completedByGuid[contentGuid]
        if (directMatch != null) return directMatch

        // Only positive lines may fall back to a negative completed line whose linkedToGuid points
        // at them.
        if (content.quantity <= 0.0) return null

        // Fall back to a negative completed line linked to this line
        return completedByGuid.values.find { completed ->
            completed.quantity < 0.0 && completed.linkedToGuid == contentGuid
        }
    }

    private fun classifySingleContent(
        content: MobileKitchenOrderContent,
        completedContent: MobileKitchenOrderContent,
        contentGuid: String,
        shouldAlsoRemoveOriginal: Boolean,
        positiveGuidsToRemove: MutableList<String>,
        negativeGuidsToRemove: MutableList<String>,
        guidsToReduce: MutableMap<String, Double>,
        fullyRemovedGuids: MutableSet<String>
    ) {
        val shouldRemoveCompleted = completedContent.quantity < 0.0
        val shouldRemoveOriginal = shouldAlsoRemoveOriginal && shouldRemoveCompleted

        when {
            // A negative completed line removes the original only when the caller asks for it.
            // With completed -2, a line of 2 is removed and a line of 3 is reduced by 2 to 1.
            shouldRemoveOriginal -> when {
                // Negative original lines are removed whole, whatever the completed quantity.
                content.quantity < 0.0 -> negativeGuidsToRemove.add(contentGuid)
                else -> {
                    val completedQuantityToRemove = kotlin.math.abs(completedContent.quantity)
                    when {
                        content.quantity <= completedQuantityToRemove -> {
                            positiveGuidsToRemove.add(contentGuid)
                            // A zero-quantity line is removed but not reported as fully removed.
                            if (content.quantity > 0.0) fullyRemovedGuids.add(contentGuid)
                        }
                        else -> guidsToReduce[contentGuid] = completedQuantityToRemove
                    }
                }
            }
            completedContent.quantity > 0.0 && completedContent.quantity < content.quantity ->
                guidsToReduce[contentGuid] = completedContent.quantity
            content.quantity == completedContent.quantity && content.quantity > 0.0 -> {
                positiveGuidsToRemove.add(contentGuid)
                fullyRemovedGuids.add(contentGuid)
            }
        }
    }

    private fun applyContentActions(
        content: ArrayList<MobileKitchenOrderContent>,
        actions: ContentActions
    ): Boolean {
        if (!actions.hasChanges) return false

        val positiveGuidsToRemove = actions.positiveGuidsToRemove.toSet()
        val negativeGuidsToRemove = actions.negativeGuidsToRemove.toSet()

        // Removal is by guid, so every line that shares a removed guid goes, and this happens
        // before any reduction.
        content.removeAll { it.guid in negativeGuidsToRemove }
        content.removeAll { it.guid in positiveGuidsToRemove }

        val itemsToRemove = mutableListOf<MobileKitchenOrderContent>()
        content.forEach { contentItem ->
            val contentGuid = contentItem.guid ?: return@forEach
            val quantityToReduce = actions.guidsToReduce[contentGuid] ?: return@forEach

            // Reductions only touch positive lines; a line that falls to zero or below is dropped
            // after the loop, so the list is not changed while it is being iterated.
            if (contentItem.quantity <= 0.0) return@forEach
            contentItem.quantity -= quantityToReduce
            if (contentItem.quantity <= 0.0) itemsToRemove.add(contentItem)
        }

        if (itemsToRemove.isNotEmpty()) {
            content.removeAll(itemsToRemove.toSet())
        }
        // True whenever any action was classified, even if no line matched it.
        return true
    }

    private suspend fun tryReactivateStruckContentFromNetwork(kitchenOrder: MobileKitchenOrder): Boolean {
        if (!OrderReactivationSync.isItemRestoreUpdate(kitchenOrder)) return false

        val guids = kitchenOrder.content.orEmpty()
            .mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
            .toSet()
        if (guids.isEmpty()) return false

        // Each guid is checked on its own so that only the annulled ones are cleared and released.
        val annulledGuids = guids.filter { guid ->
            ordersRepository.isAnyGuidAnnulated(listOf(guid))
        }
        // Annulment is cleared and its quantities released before struck lines are searched for,
        // so a line can be reactivated in the same update.
        if (annulledGuids.isNotEmpty()) {
            ordersRepository.clearAnnulatedContentGuids(annulledGuids)
            ordersRepository.releaseAnnulatedQuantitiesForGuids(annulledGuids)
        }

        // Struck lines are looked for only in orders with the same id and table number, skipping
        // orders whose status is 2, and only lines with status 1 whose guid was sent.
        val struckLines = ordersRepository.findAllOrdersById(kitchenOrder.orderId)
            .filter { order ->
                order.tableNumber == kitchenOrder.tableNumber &&
                    order.status != 2
            }
            .flatMap { order -> order.content.orEmpty() }
            .filter { line -> line.status == 1 && line.guid?.let { guid -> guid in guids } == true }
        if (struckLines.isEmpty()) return false

        val reactivatedContent = struckLines.map { line ->
            line.clone()
        }
        ordersRepository.reactivateStruckContent(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            struckContent = reactivatedContent
        )
        return true
    }

    private data class ContentActions(
        val positiveGuidsToRemove: MutableList<String> = mutableListOf(),
        val negativeGuidsToRemove: MutableList<String> = mutableListOf(),
        val guidsToReduce: MutableMap<String, Double> = mutableMapOf()
    ) {
        val hasChanges: Boolean
            get() = positiveGuidsToRemove.isNotEmpty() ||
                    negativeGuidsToRemove.isNotEmpty() ||
                    guidsToReduce.isNotEmpty()
    }
}
