package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    /**
     * Procura a linha que uma linha negativa anula: primeiro pelo guid ligado, depois pelo próprio guid,
     * pelo itemKeyId com o mesmo parentId, pelas linhas ligadas e por fim pelos descendentes.
     * Devolve -1 se nenhuma linha servir.
     */
    private fun findCancellationTarget(
        content: ArrayList<MobileKitchenOrderContent>,
        negativeItem: MobileKitchenOrderContent,
        descendantGuids: Set<String>,
    ): Int {
        val linkedToGuid = negativeItem.linkedToGuid.takeIf { it.isNotEmpty() }
        if (linkedToGuid != null) {
            val index = content.indexOfFirst { it.guid == linkedToGuid }
            // A match on the linked guid is accepted whatever its quantity; every later fallback
            // requires quantity above zero.
            if (index >= 0) return index
        }
        val guid = negativeItem.guid?.takeIf { it.isNotEmpty() }
        if (guid != null) {
            val index = content.indexOfFirst { it.guid == guid && it.quantity > 0.0 }
            if (index >= 0) return index
        }
        val itemKeyId = negativeItem.itemKeyId?.takeIf { it.isNotEmpty() }
        if (itemKeyId != null) {
            val index = content.indexOfFirst {
                // Same parentId is required, so a negative line only cancels a sibling under the
                // same parent.
                it.itemKeyId == itemKeyId && it.parentId == negativeItem.parentId && it.quantity > 0.0
            }
            if (index >= 0) return index
        }
        if (linkedToGuid != null) {
            val index = content.indexOfFirst {
                it.quantity > 0.0 && it.linkedToGuid.isNotEmpty() && it.linkedToGuid == linkedToGuid
            }
            if (index >= 0) return index
        }
        if (guid != null) {
            val index = content.indexOfFirst {
                it.quantity > 0.0 && it.linkedToGuid.isNotEmpty() && it.linkedToGuid == guid
            }
            if (index >= 0) return index
        }
        if (descendantGuids.isNotEmpty()) {
            val index = content.indexOfFirst { it.quantity > 0.0 && it.guid in descendantGuids }
            if (index >= 0) return index
            return -1
        }
        return -1
    }

    /**
     * Apenas atualiza cabeçalho do pedido existente (status, finish).
     * Não insere pedidos novos.
     */
    suspend fun applySyncHeaderSnapshot(incoming: MobileKitchenOrder) {
        _receivedOrders.update { list ->
            var changed = false
            val next = list.map { existing ->
                if (existing.orderId == incoming.orderId && existing.tableNumber == incoming.tableNumber) {
                    val copy = existing.clone_2()
                    val liveCount = copy.content?.count { it.quantity > 0.0 } ?: 0
                    // An incoming status 2 is never applied. Other statuses are copied only when
                    // the order has no lines with quantity, except 0, which is always applied.
                    if (incoming.status != 2) {
                        if (liveCount == 0) {
                            copy.status = incoming.status
                        } else if (incoming.status == 0) {
                            copy.status = 0
                        }
                    }
                    // The finish time is taken only when no line with quantity is left.
                    if (incoming.timeFinished > 0L && liveCount == 0) {
                        copy.timeFinished = incoming.timeFinished
                    }
                    // Atualiza campos genéricos sempre que venham preenchidos
                    if (incoming.eventSequenceId > 0) copy.eventSequenceId = incoming.eventSequenceId
                    // Zero means the field was not sent, so the existing value is kept.
                    if (incoming.kdProductionStageId != 0) copy.kdProductionStageId = incoming.kdProductionStageId
                    if (incoming.kdProductionAreaId != 0) copy.kdProductionAreaId = incoming.kdProductionAreaId
                    if (getProductionStep(incoming) != null) {
                        val inStep = getProductionStep(incoming)
                        // An incoming step of 0 is ignored, so it never resets the step already
                        // set on the order.
                        if (inStep == null || inStep != 0) {
                            setProductionStep(copy, getProductionStep(incoming))
                        }
                    }

                    changed = true
                    copy
                } else {
                    existing
                }
            }
            // The same list instance is returned when nothing matched, so no new value is emitted
            // and the indices are not rebuilt.
            if (changed) {
                rebuildIndices(next)
                next
            } else {
                list
            }
        }
        // Saves even when no order matched.
        saveReceivedOrders()
    }

    /**
     * Elimina o pedido se todas as linhas com quantidade estiverem completed
     */
    suspend fun removeOrdersIfAllLinesCompleted(orderId: Int, tableNumber: Int) {
        _receivedOrders.update { list ->
            var removed = false
            val next = list.mapNotNull { o ->
                if (o.orderId != orderId || o.tableNumber != tableNumber) {
                    o
                } else if (o.status == 2) {
                    o
                } else {
                    val liveLines = o.content?.filter { it.quantity > 0.0 } ?: emptyList()
                    // An order with no lines with quantity passes all() and is removed. A status 0
                    // line with a null or empty guid always blocks removal.
                    val allDone = liveLines.all { c ->
                        if (c.status != 0) {
                            true
                        } else {
                            val lineGuid = c.guid?.takeIf { it.isNotEmpty() }
                            lineGuid != null && areAllGuidsCompleted(listOf(lineGuid))
                        }
                    }
                    if (!allDone) {
                        o
                    } else {
                        removed = true
                        removeFromIndices(o, orderId)
                        null
                    }
                }
            }
            if (removed) {
                rebuildIndices(next)
                next
            } else {
                list
            }
        }
        saveReceivedOrders()
    }

    /**
     * Remove o conteúdo completado (completedGuids) dos pedidos com o mesmo orderId e
     * migra ou limpa os badges de anulação direta dos pedidos alterados.
     */
    suspend fun removeCompletedContentFromAllOrders(orderId: Int, completedGuids: Set<String>, skipTransfers: Boolean = false, scopeTableNumber: Int? = null) {
        // An empty set returns before saving.
        if (completedGuids.isEmpty()) return

        // The update lambda can run more than once when another writer changes the list meanwhile,
        // so the sets are stored with set() and only the last attempt's values survive. Badge
        // migration and clearing run after update, so they happen once.
        val removedDirectBadgeKeys = AtomicReference<Set<String>>(emptySet())
        val migratedDirectBadgeKeys = AtomicReference<Set<Pair<String, String>>>(emptySet())
        _receivedOrders.update { list ->
            val rebuilt = mutableListOf<MobileKitchenOrder>()
            var modified = false
            val badgeRemoveSet = mutableSetOf<String>()
            val badgeMigrateSet = mutableSetOf<Pair<String, String>>()

            for (order in list) {
                var keep: MobileKitchenOrder? = order
                if (shouldProcessCompletedContent(order, orderId, completedGuids, skipTransfers, scopeTableNumber)
                ) {
                    // The key is taken before filtering because the badge key is built from the
                    // order, and filtering may change it.
                    val badgeOldKey = buildDirectModeBadgeKey(order)
                    val filtered = filterNonCompletedContent(order, completedGuids)
                    // Content is considered changed only when filtering dropped at least one line.
                    if (filtered.size != (order.content?.size ?: 0)) {
                        keep = buildFilteredOrderOrRemove(order, orderId, filtered)
                        if (keep == null) {
                            badgeRemoveSet.add(badgeOldKey)
                        } else {
                            // The order is kept but its key may have changed, so its badge moves
                            // from the old key to the new one.
                            badgeMigrateSet.add(badgeOldKey to buildDirectModeBadgeKey(keep))
                        }
                        modified = true
                    }
                }
                if (keep != null) {
                    rebuilt.add(keep)
                }
            }

            removedDirectBadgeKeys.set(badgeRemoveSet.toSet())
            migratedDirectBadgeKeys.set(badgeMigrateSet.toSet())

            if (modified) {
                rebuildIndices(rebuilt)
                rebuilt
            } else {
                list
            }
        }

        migratedDirectBadgeKeys.get().forEach { (oldKey, newKey) ->
            directAnulationBadgeRepository.migrateKey(oldKey, newKey)
        }
        removedDirectBadgeKeys.get().forEach { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
    }

    /**
     * Remove as quantidades das linhas completadas dos pedidos com o mesmo orderId.
     * @param completedLines Lista de linhas completadas
     */
    suspend fun removeCompletedContentQuantitiesFromAllOrders(
        orderId: Int,
        completedLines: List<MobileKitchenOrderContent>,
        skipTransfers: Boolean = false,
        scope: CompletionScope = CompletionScope(),
    ): Set<String> {
        val completionByGuid = completedLines.completionQuantitiesByGuid()
        // Nothing to apply, so nothing is changed or saved.
        if (completionByGuid.isEmpty()) return emptySet()
        val changedGuids = applyCompletedContentQuantitiesToAllOrders(
            orderId,
            completionByGuid,
            null,
            skipTransfers,
            scope,
        )

        return changedGuids
    }

    suspend fun reactivateStruckContent(
        orderId: Int,
        tableNumber: Int,
        restoredItems: List<MobileKitchenOrderContent>,
    ) {
        // An empty list is a no-op and nothing is saved.
        if (restoredItems.isEmpty()) return
        val request = StruckContentReactivation(orderId, tableNumber, restoredItems)
        val restoredGuids = request.restoredGuids
        // This snapshot must be taken before the update below, because the released quantities are
        // the difference between the two snapshots.
        val struckQuantitiesBefore = struckQuantitiesByGuid(orderId, tableNumber)
        // These run before the list update so the restored guids are no longer seen as completed
        // when the lines come back.
        clearCompletedContentGuids(restoredGuids)
        clearRecentlyCompletedForOrder(orderId, tableNumber)
        markOrderAsRecentlyRestored(orderId, tableNumber, restoredGuids)

        _receivedOrders.update { current ->
            reactivateStruckContentInOrders(current, request)
        }

        val struckQuantitiesAfter = struckQuantitiesByGuid(orderId, tableNumber)
        val quantitiesToRelease = quantitiesReturnedToCard(
            struckQuantitiesBefore,
            struckQuantitiesAfter,
            restoredItems,
        )

        releaseProducedQuantities(
            orderId = orderId,
            tableNumber = tableNumber,
            quantitiesByGuid = quantitiesToRelease,
            source = OrderLifecycleLog.Source.STRUCK_RESTORE,
        )
        saveReceivedOrders()
    }

    private fun struckQuantitiesByGuid(orderId: Int, tableNumber: Int): Map<String, Double> =
        _receivedOrders.value
            .filter { it.orderId == orderId && it.tableNumber == tableNumber }
            .flatMap { it.content ?: emptyList() }
            .filter { it.status == 1 }
            .quantitiesByArchiveKey()

    private fun quantitiesReturnedToCard(
        struckBefore: Map<String, Double>,
        struckAfter: Map<String, Double>,
        restoredItems: List<MobileKitchenOrderContent>,
    ): Map<String, Double> =
        restoredItems
            .quantitiesByArchiveKey()
            .mapValues { (key, quantity) ->
                val before = struckBefore[key]
                // A key struck before releases only the drop in struck quantity, e.g. 3 struck
                // before and 1 after releases 2. A key not struck before releases the restored
                // item's own quantity.
                if (before != null) before - (struckAfter[key] ?: 0.0) else quantity
            }

    private fun reactivateStruckContentInOrders(
        currentOrders: List<MobileKitchenOrder>,
        request: StruckContentReactivation,
    ): List<MobileKitchenOrder> {
        // Matching orders are reactivated in place. Otherwise the order is rebuilt from the
        // archive.
        val reactivated = if (currentOrders.any { it.matchesReactivationTarget(request) }) {
            reactivateExistingOrders(currentOrders, request)
        } else {
            reactivateOrderFromArchive(currentOrders, request)
        }
        // Indices are rebuilt only when a new list instance came back.
        if (reactivated !== currentOrders) {
            rebuildIndices(reactivated)
        }
        return reactivated
    }

}
