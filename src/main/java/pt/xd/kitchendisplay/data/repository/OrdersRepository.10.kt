package pt.xd.kitchendisplay.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.utils.OrderContentMatcher
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor() : IOrdersRepository {

    // Received orders (active orders in the system)
    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    // Archived orders (completed orders that can be restored)
    private val _archivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    private fun reactivateOrderFromArchive(
        currentOrders: List<MobileKitchenOrder>,
        request: StruckContentReactivation
    ): List<MobileKitchenOrder> {
        // Only the first archived order that matches is used, and orders with status 2 never
        // match.
        val archivedSource = _archivedOrders.value.firstOrNull {
            matchesReactivationTarget(it, request)
        } ?: return currentOrders

        val restoredContent = request.restoredItems.map { restoredLine ->
            asPendingRestoredLine(
                resolveReactivationSourceLine(restoredLine, request.orderId, request.tableNumber),
                request.orderId
            )
        }
        if (restoredContent.isEmpty()) return currentOrders

        // The new order carries only the restored lines and starts pending (status 0).
        return currentOrders + archivedSource.clone().apply {
            content = ArrayList(restoredContent.map { it.clone() })
            status = 0
        }
    }

    private fun reactivateExistingOrders(
        currentOrders: List<MobileKitchenOrder>,
        request: StruckContentReactivation
    ): List<MobileKitchenOrder> {
        var changed = false
        val updated = currentOrders.map { order ->
            val reactivatedOrder = reactivateExistingOrder(order, request)
            // reactivateExistingOrder returns the same instance when nothing changed, so a
            // reference check is enough to detect a change.
            if (reactivatedOrder !== order) {
                changed = true
            }
            reactivatedOrder
        }
        // Returning the original list when nothing changed lets callers treat an unchanged
        // reference as "no change".
        return if (changed) updated else currentOrders
    }

    private fun reactivateExistingOrder(
        order: MobileKitchenOrder,
        request: StruckContentReactivation
    ): MobileKitchenOrder {
        if (!matchesReactivationTarget(order, request)) {
            return order
        }

        val mutatedContent = order.content
            ?.map { it.clone() }
            ?.toMutableList()
            ?: mutableListOf()

        var changed = false
        request.restoredItems.forEach { restored ->
            val sourceLine = resolveReactivationSourceLine(restored, request.orderId, request.tableNumber)
            if (restoreContentLine(mutatedContent, sourceLine, request.orderId)) {
                changed = true
            }
        }
        // Return the untouched instance so the identity check in reactivateExistingOrders sees no
        // change.
        if (!changed) return order

        return order.clone().apply {
            content = ArrayList(mutatedContent.map { it.clone() })
            status = 0
        }
    }

    private fun restoreContentLine(
        lines: MutableList<MobileKitchenOrderContent>,
        sourceLine: MobileKitchenOrderContent,
        orderId: Int
    ): Boolean {
        // Prefer a matching line in status 1 before falling back to any matching line
        val match = OrderContentMatcher.findMatchingContent(
            lines.filter { it.status == 1 },
            sourceLine
        ) ?: OrderContentMatcher.findMatchingContent(lines, sourceLine)

        // With no matching line, a pending copy of the source line is appended, and that counts as
        // a change.
        if (match == null) {
            lines.add(asPendingRestoredLine(sourceLine, orderId))
            return true
        }

        var changed = false
        if (match.status != 0) {
            match.status = 0
            changed = true
        }
        if (match.timeFinished != 0L) {
            match.timeFinished = 0L
            changed = true
        }
        // A zero or negative quantity is reset from the source line with a floor of 1: a source
        // quantity of 0.5 gives 1.0, and 3.0 stays 3.0.
        if (match.quantity <= 0.0) {
            match.quantity = sourceLine.quantity.coerceAtLeast(1.0)
            changed = true
        }
        // False when the match was already pending, had no finish time and had a positive
        // quantity.
        return changed
    }

    private fun matchesReactivationTarget(
        order: MobileKitchenOrder,
        request: StruckContentReactivation
    ): Boolean =
        order.orderId == request.orderId &&
            order.tableNumber == request.tableNumber &&
            order.status != 2

    private fun asPendingRestoredLine(
        line: MobileKitchenOrderContent,
        orderId: Int
    ): MobileKitchenOrderContent = line.clone().apply {
        status = 0
        timeFinished = 0L
        // A line with no parent order (0) is attached to the order being restored.
        if (parentOrder == 0) {
            parentOrder = orderId
        }
    }

    private fun resolveReactivationSourceLine(
        restoredItem: MobileKitchenOrderContent,
        orderId: Int,
        tableNumber: Int
    ): MobileKitchenOrderContent {
        // A null or empty guid cannot be looked up, so the requested line is used as given.
        // Otherwise the archived line with that guid in the same order and table wins, falling
        // back to the requested line.
        val guid = restoredItem.guid?.takeIf { it.isNotEmpty() } ?: return restoredItem
        return _archivedOrders.value
            .asSequence()
            .firstNotNullOfOrNull { archivedOrder ->
                if (archivedOrder.orderId != orderId || archivedOrder.tableNumber != tableNumber) {
                    null
                } else {
                    archivedOrder.content.orEmpty().firstOrNull { it.guid == guid }
                }
            } ?: restoredItem
    }

    suspend fun reactivateArchivedOrders(
        orders: List<MobileKitchenOrder>,
        targetAreaId: Int,
        targetStageId: Int,
        targetStep: Int
    ): List<MobileKitchenOrder> {
        // Orders with null or empty content are ignored. If none are left, no state changes and
        // nothing is saved.
        val withContent = orders.filter { !it.content.isNullOrEmpty() }
        if (withContent.isEmpty()) return emptyList()

        // Fragments are merged per order and table pair. Groups whose merge yields null are
        // dropped.
        val mergedOrders = withContent
            .groupBy { it.orderId to it.tableNumber }
            .mapNotNull { (orderTable, group) ->
                OrderReactivationSync.mergeArchivedFragmentsForOrder(
                    group,
                    orderTable.first,
                    orderTable.second
                )
            }
            .map { source ->
                source.clone().apply {
                    content = ArrayList((source.content ?: emptyList()).map { it.clone() })
                    OrderReactivationSync.applyLocalReactivation(this)
                    // The stage is only moved when a target stage is given and the order is
                    // already in the target area.
                    if (targetStageId != 0 && source.kdProductionAreaId == targetAreaId) {
                        kdProductionAreaId = targetAreaId
                        kdProductionStageId = targetStageId
                        setProductionStep(targetStep)
                    }
                }
            }

        // Only non-empty guids are collected, and the same set drives every clearing step below.
        val reactivatedKeys = mergedOrders
            .flatMap { it.content.orEmpty() }
            .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
            .toSet()
        clearCompletedContentGuids(reactivatedKeys)

        mergedOrders
            .map { it.orderId to it.tableNumber }
            .distinct()
            .forEach { (orderId, tableNumber) ->
                clearCompletedQuantityLedger(
                    orderId,
                    tableNumber,
                    reactivatedKeys,
                    OrderLifecycleLog.Source.WHOLE_ORDER_REOPEN
                )
                clearRecentlyCompletedForOrder(orderId, tableNumber)
                markOrderAsRecentlyRestored(orderId, tableNumber, reactivatedKeys)
            }

        val archivedKeys = mergedOrders.map { it.orderId to it.tableNumber }.toSet()
        _archivedOrders.update { current ->
            current.filterNot {
                // Only completed (status 1) archive entries for the reactivated order and table
                // pairs are removed.
                it.status == 1 && (it.orderId to it.tableNumber) in archivedKeys
            }
        }

        // Orders whose unique key is already received are not added again. Indices are rebuilt
        // only when the list grows.
        _receivedOrders.update { current ->
            val existingKeys = current.map { buildUniqueKey(it) }.toSet()
            val missingOrders = mergedOrders.filter { buildUniqueKey(it) !in existingKeys }
            if (missingOrders.isEmpty()) return@update current
            val updated = current + missingOrders
            rebuildIndices(updated)
            updated
        }
        // Both lists are saved even when neither update changed anything.
        saveReceivedOrders()
        saveArchivedOrders()
        return mergedOrders
    }

    suspend fun markCompletedContentInAllOrders(
        orderId: Int,
        completedGuids: Set<String>,
        completedStatus: Int = 1,
        skipTransfers: Boolean = false,
        scopeTableNumber: Int? = null
    ) {
        // An empty guid set returns before any update or save.
        if (completedGuids.isEmpty()) return

        _receivedOrders.update { orders ->
            var changed = false
            val updated = orders.map { order ->
                if (!shouldProcessCompletedContent(
                        order = order,
                        orderId = orderId,
                        completedGuids = completedGuids,
                        skipTransfers = skipTransfers,
                        scopeTableNumber = scopeTableNumber
                    )
                ) {
                    return@map order
                }

                val sourceLines = order.content ?: return@map order
                var orderChanged = false
                val updatedLines = sourceLines.map { content ->
                    if (!isItemIdentifierCompleted(content, completedGuids)) {
                        return@map content
                    }
                    orderChanged = true
                    content.clone().apply {
                        status = completedStatus
                    }
                }

                // Orders without completed lines keep their instance, so unchanged orders are not
                // cloned.
                if (!orderChanged) return@map order

                changed = true
                order.clone().apply {
                    content = ArrayList(updatedLines.map { it.clone() })
                }
            }

            // With no order changed, the same list is kept and indices are not rebuilt. The save
            // below still runs.
            if (!changed) return@update orders
            rebuildIndices(updated)
            updated
        }
        saveReceivedOrders()
    }

    suspend fun markCompletedContentQuantitiesInAllOrders(
        orderId: Int,
        completedLines: List<MobileKitchenOrderContent>,
        completedStatus: Int = 1,
        skipTransfers: Boolean = false,
        scope: CompletionScope = CompletionScope()
    ): Set<String> {
        val completedQuantities = completionQuantitiesByGuid(completedLines)
        // With no guid quantities there is nothing to apply, so nothing is updated or saved.
        if (completedQuantities.isEmpty()) return emptySet()

        return applyCompletedContentQuantitiesToAllOrders(
            orderId,
            completedQuantities,
            completedStatus,
            skipTransfers,
            scope
        )
    }
}
