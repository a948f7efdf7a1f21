package pt.xd.kitchendisplay.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.domain.usecase.ProcessIncomingOrderUseCase
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopy
import pt.xd.kitchendisplay.entities.hasSameGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository @Inject constructor(
    private val preferencesDataSource: PreferencesDataSource
) : IOrdersRepository {

    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    // Index orders by orderId
    private val orderByIdIndex = mutableMapOf<Int, MutableList<MobileKitchenOrder>>()

    private val orderByIdAndTableIndex = mutableMapOf<String, MobileKitchenOrder>()

    // Cancellations waiting for operator confirmation, keyed by their content so a new
    // cancellation gets its own entry.
    private val pendingUserConfirmedRemovals = ConcurrentHashMap<String, PendingUserConfirmedRemoval>()

    private enum class ExactFragmentRemoval {
        REMOVED,
        BLOCKED,
        NO_MATCH
    }

    /**
     * Marks as completed the cancellation lines that are absorbed as orphans after a completion.
     */
    private suspend fun absorbCancellationsLeftByCompletion(orderId: Int, tableNumber: Int, preExistingIds: Set<Int>) {
        val absorbedNow = absorbOrphanedCancellations(orderId, tableNumber, preExistingIds)
        // Null or empty guids are ignored, so nothing is marked when no absorbed line has a guid.
        val absorbedGuids = absorbedNow.mapNotNull { it.guid }.filter { it.isNotEmpty() }
        if (absorbedGuids.isNotEmpty()) {
            markContentGuidsAsCompleted(absorbedGuids)
        }
    }

    private fun removeExactGuidFragmentFromOrders(
        currentOrders: List<MobileKitchenOrder>,
        orderId: Int,
        tableNumber: Int,
        contentGuids: Set<String>,
        markAsCompleted: Boolean,
        completedStageId: Int
    ): ExactGuidFragmentRemovalResult {
        val matches = currentOrders.filter { order ->
            order.orderId == orderId &&
                order.tableNumber == tableNumber &&
                hasSameGuids(order.content, contentGuids)
        }
        // A stage id of 0 accepts any stage. Otherwise a card in the completed stage is preferred,
        // and the first match is the fallback.
        val target = matches.firstOrNull { completedStageId == 0 || it.kdProductionStageId == completedStageId }
            ?: matches.firstOrNull()
            ?: return ExactGuidFragmentRemovalResult(
                currentOrders,
                ExactFragmentRemoval.NO_MATCH,
                StageCompletionAfterRemoval(),
                null
            )

        // Guarda para não apagar um cartão transferido que esteja protegido.
        if (target.status == 2 &&
            ProcessIncomingOrderUseCase.isTransferCardProtected(
                target.orderId,
                target.sourceTable,
                target.tableNumber
            )
        ) {
            // Preservar o cartão: não remover, não limpar o índice.
            return ExactGuidFragmentRemovalResult(
                currentOrders,
                ExactFragmentRemoval.BLOCKED,
                StageCompletionAfterRemoval(),
                null
            )
        }

        // Both indexes must drop the card together, or later lookups would still find a removed
        // card.
        orderByIdAndTableIndex.remove(buildUniqueKey(target))
        orderByIdIndex[orderId]?.remove(target)
        // An orderId whose list becomes empty is removed, so the index never holds empty lists.
        if (orderByIdIndex[orderId]?.isEmpty() == true) {
            orderByIdIndex.remove(orderId)
        }

        return ExactGuidFragmentRemovalResult(
            currentOrders.filter { it !== target },
            ExactFragmentRemoval.REMOVED,
            stageCompletionAfterRemoval(target, currentOrders.filter { it !== target }, contentGuids, markAsCompleted),
            buildDirectModeBadgeKey(target)
        )
    }

    /**
     * Reduz as quantidades das linhas concluídas dentro de um cartão maior, sem remover o cartão.
     */
    private suspend fun completeContentInsideLargerFragment(
        orderId: Int,
        tableNumber: Int,
        contentGuids: Set<String>,
        completedStageId: Int
    ): StageCompletionAfterRemoval {
        val currentOrders = _receivedOrders.value
        val matches = currentOrders.filter { order ->
            shouldProcessCompletedContent(order, orderId, contentGuids, skipTransfers = true, scopeTableNumber = tableNumber)
        }
        // Same stage preference as in removeExactGuidFragmentFromOrders, with the first match as
        // the fallback.
        val target = matches.firstOrNull { completedStageId == 0 || it.kdProductionStageId == completedStageId }
            ?: matches.firstOrNull()
            ?: return StageCompletionAfterRemoval()

        val completedLines = target.content.orEmpty()
            .filter { line -> contentGuids.any { guid -> !shouldSkipCompletionCandidate(line, guid) } }
            .map { it.clone() }

        // With no eligible lines, no quantities are reduced and an empty result is returned.
        if (completedLines.isEmpty()) return StageCompletionAfterRemoval()

        // Limitar a redução à mesa, stage e área deste cartão.
        val scope = CompletionScope(
            tableNumber,
            target.kdProductionStageId.takeIf { it != 0 },
            target.kdProductionAreaId.takeIf { it != 0 },
            target.eventSequenceId
        )

        removeCompletedContentQuantitiesFromAllOrders(
            orderId = orderId,
            completedLines = completedLines,
            skipTransfers = true,
            scope = scope
        )

        // Só os guids que deixaram de ter qualquer linha ativa com quantidade positiva contam
        // como concluídos.
        val activeGuids = activePositiveGuidsForOrder(_receivedOrders.value, orderId)
        // Reads the flow again after the reduction. For example, with contentGuids {a, b} where a
        // still has an active line of quantity 2, only {b} is reported as completed.
        val completedGuids = contentGuids - activeGuids

        return StageCompletionAfterRemoval(
            target.clone().also { it.content = ArrayList(completedLines) },
            completedGuids
        )
    }

    // GUIDs que ainda têm linhas ativas com quantidade > 0 nas ordens com este orderId.
    private fun activePositiveGuidsForOrder(orders: List<MobileKitchenOrder>, orderId: Int): Set<String> =
        orders
            .asSequence()
            .filter { it.orderId == orderId && it.status != 2 }
            .flatMap { (it.content ?: emptyList()).asSequence() }
            .filter { it.quantity > 0 }
            .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
            .toSet()

    private fun stageCompletionAfterRemoval(
        removedOrder: MobileKitchenOrder,
        remainingOrders: List<MobileKitchenOrder>,
        contentGuids: Set<String>,
        markAsCompleted: Boolean
    ): StageCompletionAfterRemoval {
        // Without markAsCompleted the removal reports no completion.
        if (!markAsCompleted) return StageCompletionAfterRemoval()
        val activeGuids = activePositiveGuidsForOrder(remainingOrders, removedOrder.orderId)
        return StageCompletionAfterRemoval(removedOrder, contentGuids - activeGuids)
    }

    /**
     * Quantity is part of the signature, so two cancellations of the same guid with different
     * quantities get separate keys.
     */
    private fun lineSignature(content: MobileKitchenOrderContent): String = listOf(
        content.guid.orEmpty(),
        content.itemKeyId.orEmpty(),
        content.linkedToGuid.orEmpty(),
        content.parentId.toString(),
        content.quantity.toString()
    ).joinToString("|")

    fun pendingUserConfirmedRemovalKey(cancellationOrderId: Int, tableNumber: Int, sourceTable: Int, negativeLines: List<MobileKitchenOrderContent>): String {
        // Sorting the signatures makes the key independent of line order, so the same cancellation
        // always yields the same key.
        val sigs = negativeLines.map { lineSignature(it) }.sorted()
        return "$cancellationOrderId|$tableNumber|$sourceTable|${sigs.joinToString(";")}"
    }

    fun enqueuePendingUserConfirmedRemoval(
        cancellationOrderId: Int,
        tableNumber: Int,
        sourceTable: Int,
        cancellationContent: List<MobileKitchenOrderContent>
    ): Boolean {
        // Only negative-quantity lines are cancellation lines. With none, nothing is queued and
        // false is returned.
        val negative = cancellationContent.filter { it.quantity < 0 }
        if (negative.isEmpty()) return false
        val key = pendingUserConfirmedRemovalKey(cancellationOrderId, tableNumber, sourceTable, negative)
        // A duplicate still reports true, since the cancellation is already waiting.
        if (pendingUserConfirmedRemovals.containsKey(key)) {
            // Already queued
            return true
        }
        // Deep copies keep the queued lines apart from the caller's list.
        pendingUserConfirmedRemovals[key] = PendingUserConfirmedRemoval(tableNumber, negative.map { deepCopy(it) })
        return true
    }

    fun removePendingUserConfirmedRemovalForKey(
        cancellationOrderId: Int,
        tableNumber: Int,
        sourceTable: Int,
        cancellationContent: List<MobileKitchenOrderContent>
    ) {
        val negative = cancellationContent.filter { it.quantity < 0 }
        if (negative.isEmpty()) return
        val key = pendingUserConfirmedRemovalKey(cancellationOrderId, tableNumber, sourceTable, negative)
        pendingUserConfirmedRemovals.remove(key)
    }

    /**
     * Retries the queued cancellations through [acknowledgeCancellation] and drops each one
     * that it applied.
     */
    suspend fun tryApplyPendingUserConfirmedRemovals(alsoRemoveOriginal: Boolean = true) {
        if (pendingUserConfirmedRemovals.isEmpty()) return
        val activeMode = preferencesDataSource.getAnulationActionMode()
        val isPluserConfirmed = activeMode == "show_notification_with_label"
        // Iterating a snapshot of the keys lets entries be removed, here or concurrently, during
        // the loop.
        val keys = pendingUserConfirmedRemovals.keys.toList()
        for (key in keys) {
            // The entry may already have been removed by another caller since the snapshot, and is
            // then skipped.
            val entry = pendingUserConfirmedRemovals[key] ?: continue
            val reduced = acknowledgeCancellation(entry.cancellationContent, entry.tableNumber, isPluserConfirmed, alsoRemoveOriginal)
            // Entries that were not applied stay queued for the next call.
            if (reduced) pendingUserConfirmedRemovals.remove(key)
        }
    }

}
