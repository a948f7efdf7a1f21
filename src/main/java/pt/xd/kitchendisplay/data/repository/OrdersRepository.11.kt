package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository
) : IOrdersRepository {

    // In-memory orders list
    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    /**
     * Apply completed content quantities to ALL orders sharing [orderId], including
     * duplicate/split local orders, and return the completed guids that are still active.
     */
    private suspend fun applyCompletedContentQuantitiesToAllOrders(
        orderId: Int,
        completedQuantities: Map<String, Double>,
        completedStatus: Int?,
        skipTransfers: Boolean,
        scope: CompletionScope
    ): Set<String> {
        val completedGuids = completedQuantities.keys
        markCompletedStageGuids(orderId, completedGuids, scope)
        val activeCompletedGuids = AtomicReference<Set<String>>(emptySet())
        val removedDirectModeKeys = AtomicReference<Set<String>>(emptySet())
        val migratedDirectModeKeys = AtomicReference<Set<Pair<String, String>>>(emptySet())
        // update may run this lambda more than once under concurrent writes, so results leave it
        // only through these references. Badge changes and the save happen after it, so they run
        // once.
        _receivedOrders.update { orders ->
            val exactStageGuids = exactStageCompletionGuids(orders, orderId, completedGuids, scope)
            val context = CompletionApplicationContext(
                orderId = orderId,
                completedQuantities = completedQuantities,
                completedStatus = completedStatus,
                skipTransfers = skipTransfers,
                exactStageCompletionGuids = exactStageGuids,
                scope = scope
            )
            // State is built inside the lambda so that a retried run starts again from the full
            // completed quantities.
            val state = CompletionApplicationState(
                remainingQuantities = completedQuantities.toMutableMap(),
                activeGuids = mutableSetOf(),
                removedKeys = mutableSetOf(),
                migratedKeys = mutableSetOf()
            )
            var changed = false
            val updatedOrders = orders.map<MobileKitchenOrder, MobileKitchenOrder?> { it }.toMutableList()

            // Orders in the exact completion scope are processed first.
            orders.indices.sortedWith(
                compareBy<Int> { index ->
                    completionScopePriority(orders[index], completedStatus, scope)
                }.thenByDescending { index ->
                    orders[index].content
                        ?.count {
                            !it.modifier &&
                                it.quantity > 0.0001 &&
                                it.guidParts.isEmpty()
                        } ?: 0
                }
            ).forEach { index ->
                val order = orders[index]
                val filteredOrRemoved = applyCompletedQuantitiesToOrder(order, context, state)
                // An unchanged order comes back as the same instance. A new instance or null
                // (removed) marks a change.
                if (filteredOrRemoved == null || filteredOrRemoved !== order) {
                    updatedOrders[index] = filteredOrRemoved
                    changed = true
                }
            }
            // Removed orders stay as nulls until every order is processed, so indices into orders
            // and updatedOrders stay aligned.
            val compactedOrders = updatedOrders.filterNotNull()
            activeCompletedGuids.set(
                state.activeGuids +
                    activeCompletedGuidsAcrossScope(compactedOrders, orderId, completedGuids, scope)
            )
            removedDirectModeKeys.set(state.removedKeys.toSet())
            migratedDirectModeKeys.set(state.migratedKeys.toSet())
            // Returning the original list when nothing changed keeps the flow value as it was and
            // skips rebuildIndices.
            if (changed) {
                rebuildIndices(compactedOrders)
                compactedOrders
            } else {
                orders
            }
        }
        migratedDirectModeKeys.get().forEach { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        // Key migrations run before clearing removed keys, and both run after the new list is in
        // place.
        removedDirectModeKeys.get().forEach(::clearDirectModeBadgeForRemovedKey)
        saveReceivedOrders()
        return activeCompletedGuids.get()
    }

    private fun applyCompletedQuantitiesToOrder(
        order: MobileKitchenOrder,
        context: CompletionApplicationContext,
        state: CompletionApplicationState
    ): MobileKitchenOrder? {
        val quantitiesForOrder = completionQuantitiesForOrder(order, context, state.remainingQuantities)
        if (quantitiesForOrder.isEmpty()) return order
        if (!shouldProcessCompletedContentByQuantity(
                order,
                context.orderId,
                quantitiesForOrder.keys,
                context.skipTransfers,
                context.scope,
                context.completedStatus == null
            )
        ) {
            return order
        }

        val previousDirectModeKey = buildDirectModeBadgeKey(order)
        val completedContent = applyCompletedQuantitiesToContent(
            content = order.content.orEmpty(),
            completedQuantities = quantitiesForOrder,
            completedStatus = context.completedStatus
        )
        // Guids are collected before the equivalence check, so an order left unchanged still
        // reports its active guids.
        state.activeGuids += activeCompletedGuids(completedContent, context.completedGuids)
        if (contentEquivalent(order.content.orEmpty(), completedContent)) return order
        // Only quantity mode consumes amounts, so later orders see only what is left.
        if (context.completedStatus == null) {
            subtractConsumedCompletionQuantities(
                state.remainingQuantities,
                order.content.orEmpty(),
                completedContent
            )
        }

        val filteredOrRemoved = buildFilteredOrderOrRemove(order, context.orderId, completedContent)
        if (filteredOrRemoved == null) {
            // A removed order's badge key is cleared after the update.
            state.removedKeys += previousDirectModeKey
        } else {
            val updatedDirectModeKey = buildDirectModeBadgeKey(filteredOrRemoved)
            if (updatedDirectModeKey != previousDirectModeKey) {
                // A changed key is migrated so the badge follows the filtered order.
                state.migratedKeys += previousDirectModeKey to updatedDirectModeKey
            }
        }
        return filteredOrRemoved
    }

    private fun completionQuantitiesForOrder(
        order: MobileKitchenOrder,
        context: CompletionApplicationContext,
        remainingCompletionQuantities: Map<String, Double>
    ): Map<String, Double> =
        if (context.completedStatus != null) {
            // With a completion status, every matching order receives the full quantities and
            // nothing is consumed.
            context.completedQuantities
        } else {
            // A priority-0 order takes every remaining positive quantity, even if the result is
            // empty. Any other order only takes guids that also appear in an exact-stage order.
            // Amounts at or below 0.0001 count as zero.
            remainingCompletionQuantities
                .filterValues { it > 0.0001 }
                .takeIf { completionScopePriority(order, context.completedStatus, context.scope) == 0 }
                ?: remainingCompletionQuantities
                    .filterValues { it > 0.0001 }
                    .filterKeys { it in context.exactStageCompletionGuids }
        }

    /**
     * Orders with status 2 never report active guids, whatever skipTransfers is.
     */
    private fun activeCompletedGuidsAcrossScope(
        orders: List<MobileKitchenOrder>,
        orderId: Int,
        completedGuids: Set<String>,
        scope: CompletionScope
    ): Set<String> = orders
        .filter { order ->
            order.orderId == orderId &&
                (scope.tableNumber == null || order.tableNumber == scope.tableNumber) &&
                productionAreaMatchesScope(order, scope.productionAreaId) &&
                order.status != 2
        }
        .flatMap { order ->
            activeCompletedGuids(order.content.orEmpty(), completedGuids)
        }
        .toSet()

    private fun markCompletedStageGuids(
        orderId: Int,
        completedGuids: Set<String>,
        scope: CompletionScope
    ) {
        // Stage marking needs both a table and a stage. A missing area becomes 0, which matches
        // every order area.
        val tableNumber = scope.tableNumber ?: return
        val productionStageId = scope.productionStageId ?: return
        markStageIdentitiesAsCompleted(
            orderId = orderId,
            tableNumber = tableNumber,
            productionAreaId = scope.productionAreaId ?: 0,
            productionStageId = productionStageId,
            completedIdentities = completedGuids.map { "guid:$it" },
            eventSequenceId = scope.eventSequenceId
        )
    }

    private fun exactStageCompletionGuids(
        orders: List<MobileKitchenOrder>,
        orderId: Int,
        completedGuids: Set<String>,
        scope: CompletionScope
    ): Set<String> {
        val productionStageId = scope.productionStageId ?: return emptySet()
        return orders
            .filter { order ->
                order.orderId == orderId &&
                    (scope.tableNumber == null || order.tableNumber == scope.tableNumber) &&
                    order.kdProductionStageId == productionStageId &&
                    productionAreaMatchesScope(order, scope.productionAreaId)
            }
            .flatMap { order ->
                order.content.orEmpty().flatMap { it.ownGuidParts() }
            }
            .filter { it in completedGuids }
            .toSet()
    }

    private fun completionScopePriority(
        order: MobileKitchenOrder,
        completedStatus: Int?,
        scope: CompletionScope
    ): Int {
        // With no stage in scope, every order has priority 0 and may take all remaining
        // quantities.
        val stageId = scope.productionStageId ?: return 0
        return when {
            completedStatus != null -> 0
            order.kdProductionStageId == stageId &&
                productionAreaMatchesScope(order, scope.productionAreaId) -> 0
            else -> 1
        }
    }

    private fun shouldProcessCompletedContent(
        order: MobileKitchenOrder,
        orderId: Int,
        completedGuids: Set<String>,
        skipTransfers: Boolean,
        scopeTableNumber: Int? = null
    ): Boolean {
        if (order.orderId != orderId) return false
        if (scopeTableNumber != null && order.tableNumber != scopeTableNumber) return false
        if (skipTransfers && order.status == 2) return false
        return orderHasCompletedContent(order, completedGuids)
    }

    private fun shouldProcessCompletedContentByQuantity(
        order: MobileKitchenOrder,
        orderId: Int,
        completedGuids: Set<String>,
        skipTransfers: Boolean,
        scope: CompletionScope,
        allowPriorStageCoverage: Boolean
    ): Boolean {
        if (order.orderId != orderId) return false
        if (scope.tableNumber != null && order.tableNumber != scope.tableNumber) return false
        val stageId = scope.productionStageId
        if (stageId != null) {
            val exactStage = order.kdProductionStageId == stageId
            // An order still in an earlier, known stage may also cover the completion.
            val priorStage = allowPriorStageCoverage &&
                order.kdProductionStageId != 0 &&
                order.kdProductionStageId < stageId
            if (!exactStage && !priorStage) return false
        }
        if (!productionAreaMatchesScope(order, scope.productionAreaId)) return false
        if (skipTransfers && order.status == 2) return false
        return order.content.orEmpty().any { item ->
            item.ownGuidParts().any { it in completedGuids }
        }
    }

    /**
     * A null or zero scope area matches every order, and an order with area zero
     * matches every scope; otherwise the areas must be equal.
     */
    private fun productionAreaMatchesScope(order: MobileKitchenOrder, scopeProductionAreaId: Int?): Boolean {
        val scopedArea = scopeProductionAreaId?.takeIf { it != 0 } ?: return true
        val orderArea = order.kdProductionAreaId
        return orderArea == 0 || orderArea == scopedArea
    }

    private fun orderHasCompletedContent(
        order: MobileKitchenOrder,
        completedGuids: Set<String>
    ): Boolean {
        val orderGuids = extractGuids(order.content)
        return orderGuids.any { it in completedGuids }
    }

    private fun filterNonCompletedContent(
        order: MobileKitchenOrder,
        completedGuids: Set<String>
    ): List<MobileKitchenOrderContent> {
        return order.content?.filter { content ->
            !isItemIdentifierCompleted(content, completedGuids)
        } ?: emptyList()
    }

    private fun isItemIdentifierCompleted(
        item: MobileKitchenOrderContent,
        completedGuids: Set<String>
    ): Boolean {
        return item.ownGuidParts().any { it in completedGuids }
    }

    // Splits each item's quantity evenly over its own guids.
    private fun List<MobileKitchenOrderContent>.completionQuantitiesByGuid(): Map<String, Double> {
        val quantities = LinkedHashMap<String, Double>()
        this.forEach { item ->
            val guids = item.ownGuidParts()
            // Items without own guids cannot be matched, so they add nothing.
            if (guids.isEmpty()) return@forEach
            var quantity = item.quantity.takeIf { it > 0.0001 } ?: 1.0
            if (guids.size > 1) quantity /= guids.size
            guids.forEach { guid ->
                quantities[guid] = (quantities[guid] ?: 0.0) + quantity
            }
        }
        return quantities
    }
}
