package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.domain.utils.SourceFinishedContentFilter
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val transferConfirmationRepository: TransferConfirmationRepository,
) {

    /**
     * Linhas da origem ainda cozinháveis para uma mensagem de transferência (sem dedução de qty).
     */
    private fun getCookableSourceLines(transferOrder: MobileKitchenOrder): List<MobileKitchenOrderContent> {
        // With no source order there is nothing to cook.
        val sourceOrder = findSourceOrder(transferOrder) ?: return emptyList()
        val archivedGuids = completedArchiveIdentifiersForOrder(transferOrder.orderId)
        // A source line is excluded if its quantity is not positive, it is completed or annulated,
        // or any of its identifiers is archived for this order.
        return (sourceOrder.content ?: emptyList()).filter { line ->
            line.quantity > 0 &&
                !isContentCompletedForTransfer(line) &&
                matchingIdentifiers(line).none { archivedGuids.contains(it) }
        }
    }

    private fun isContentCompletedForTransfer(content: MobileKitchenOrderContent): Boolean {
        val identifiers = SourceFinishedContentFilter.completionIdentifiers(content)
        return ordersRepository.isAnyGuidCompleted(identifiers) ||
            ordersRepository.isAnyGuidAnnulated(identifiers)
    }

    /**
     * Regista anulações POS **persistentes** para os artigos anulados nesta mensagem.
     *
     * Se o GUID anulado já não estiver ativo na mesa, usa-se o fragmento transferido ainda
     * vivo; esse só é marcado quando a anulação o cobre por completo.
     */
    private fun recordDurableAnnulationForActiveArticles(kitchenOrder: MobileKitchenOrder) {
        val lines = kitchenOrder.content.orEmpty()
        val negativeLines = lines.filter { line -> line.quantity < 0.0 }
        // Without negative lines there is nothing to annulate, so no repository queries run.
        if (negativeLines.isEmpty()) return
        val incomingGuids = lines
            .filter { line -> line.quantity > 0.0 }
            .mapNotNull { line -> line.guid?.takeIf { it.isNotEmpty() } }
            .toSet()
        val targets = negativeLines.flatMap { neg ->
            val origin = neg.linkedToGuid?.takeIf { it.isNotEmpty() }
            val target = origin ?: neg.guid?.takeIf { it.isNotEmpty() } ?: return@flatMap emptyList()
            // A GUID that arrives with positive quantity in this same message is not annulated.
            if (target in incomingGuids) return@flatMap emptyList()
            if (ordersRepository.isAnyGuidCompleted(listOf(target)) ||
                ordersRepository.isAnyGuidAnnulated(listOf(target))
            ) return@flatMap emptyList()
            // With a linkedToGuid origin, every line at the table whose guid or linkedToGuid
            // equals the target is counted. Otherwise the count is limited to this orderId.
            val colocatedLive = if (origin != null) {
                activeQuantityAtTableForGuid(kitchenOrder.tableNumber, target)
            } else {
                ordersRepository.activeQuantityForGuid(kitchenOrder.orderId, kitchenOrder.tableNumber, target)
            }
            // Quantities are doubles, so 0.0001 is the tolerance for "still live". If the
            // annulation leaves something live, nothing is marked. For example, live 3 with -1
            // leaves 2, so no mark; live 1 with -1 leaves 0, so the target is marked.
            if (colocatedLive > 0.0001) {
                return@flatMap if (colocatedLive + neg.quantity > 0.0001) {
                    emptyList()
                } else {
                    listOf(target)
                }
            }
            // O GUID já não está ativo nesta mesa: procura o fragmento transferido ainda vivo.
            val (_, liveFragment) =
                findLiveTransferredFragmentFor(target) ?: return@flatMap emptyList()
            val rootGuid = liveFragment.guid.orEmpty()
            if (rootGuid.isEmpty()) return@flatMap emptyList()
            val annulationGuid = neg.guid?.takeIf { it.isNotEmpty() }
            // An annulation line whose own GUID is already completed produces no mark.
            if (annulationGuid != null && ordersRepository.isAnyGuidCompleted(listOf(annulationGuid))) {
                return@flatMap emptyList()
            }
            // The fragment counts as fully annulated when its quantity plus the negative one is at
            // most the tolerance. For example, fragment 2 with -2 gives 0.
            val fragmentFullyAnnulated = liveFragment.quantity + neg.quantity <= 0.0001
            // The whole chain is gone only if the fragment is gone and the target's live quantity
            // across all tables is also covered by this negative line.
            val chainFullyAnnulated = fragmentFullyAnnulated &&
                liveQuantityAnywhereForGuid(target) + neg.quantity <= 0.0001
            if (ordersRepository.isAnyGuidCompleted(listOf(rootGuid)) ||
                ordersRepository.isAnyGuidAnnulated(listOf(rootGuid))
            ) return@flatMap emptyList()
            when {
                // Both root and target are marked only when the whole chain is gone and they
                // differ. A fully annulated fragment alone marks just the root.
                chainFullyAnnulated && rootGuid != target -> listOf(rootGuid, target)
                fragmentFullyAnnulated -> listOf(rootGuid)
                else -> emptyList()
            }
        }
        if (targets.isNotEmpty()) {
            // Several negative lines can resolve to the same GUID, hence distinct().
            ordersRepository.markContentGuidsAnnulated(targets.distinct())
            AppLogger.logDebug(
                "[OrderReplayFilter] persisted POS-anulation marks for content GUIDs: ${targets}",
            )
        }
    }

    /**
     * Quantidade ativa à mesa para um GUID.
     */
    private fun activeQuantityAtTableForGuid(tableNumber: Int, guid: String): Double =
        ordersRepository.receivedOrders.value
            .asSequence()
            .filter { it.tableNumber == tableNumber }
            .flatMap { it.content.orEmpty().asSequence() }
            .filter { line -> line.guid == guid || line.linkedToGuid == guid }
            .sumOf { it.quantity }

    /** Quantidade ativa de um GUID em qualquer mesa. */
    private fun liveQuantityAnywhereForGuid(guid: String): Double =
        ordersRepository.receivedOrders.value
            .asSequence()
            .flatMap { order -> order.content.orEmpty().asSequence() }
            .filter { line -> line.guid == guid || line.linkedToGuid == guid }
            .sumOf { it.quantity }

    private fun transferredAnnulationQuantityForOrigin(
        orderId: Int,
        sourceTable: Int,
        originalGuid: String,
        visitedGuids: MutableSet<String> = mutableSetOf(),
    ): Double {
        // visitedGuids stops cycles in the lineage. A GUID seen before adds 0.0.
        if (!visitedGuids.add(originalGuid)) return 0.0
        val lineageRows = transferConfirmationRepository
            .transferredGuidLineageForOrigin(orderId, sourceTable, originalGuid)
        if (lineageRows.isEmpty()) return 0.0

        // Rows are grouped per destination table and transferred GUID, and each group's
        // transferred quantities are summed.
        return lineageRows
            .groupBy { row -> row.destTable to row.transferredGuid }
            .values
            .sumOf { rowsForRoot ->
                val first = rowsForRoot.first()
                val transferredQuantity = rowsForRoot.sumOf { it.transferredQuantity }
                val directAnnulation = ordersRepository.annulatedQuantityForGuid(
                    orderId = orderId,
                    destTable = first.destTable,
                    transferredGuid = first.transferredGuid,
                )
                // Annulation is capped at what was transferred. For example, transferred 2 with 5
                // annulated contributes 2. The recursion then follows that transferred GUID from
                // its destination table.
                val directContribution = minOf(directAnnulation, transferredQuantity)
                directContribution + transferredAnnulationQuantityForOrigin(
                    orderId = orderId,
                    sourceTable = first.destTable,
                    originalGuid = first.transferredGuid,
                    visitedGuids = visitedGuids,
                )
            }
    }

    /**
     * Uma anulação POS legítima pode chegar depois de o artigo já ter sido transferido.
     * O GUID anulado não existe necessariamente na mesa corrente; por isso percorre-se a
     * árvore transferida até à folha ativa e devolve-se a mesa e a linha ainda viva.
     */
    private fun findLiveTransferredFragmentFor(
        originalGuid: String,
    ): Pair<Int, MobileKitchenOrderContent>? {
        if (originalGuid.isEmpty()) return null
        // The first order in receivedOrders with a match wins. Its table number is returned with
        // the line.
        return ordersRepository.receivedOrders.value.asSequence().flatMap { order ->
            val lines = order.content.orEmpty()
            val descendants = transferConfirmationRepository
                .transferredDescendantGuidsOf(order.orderId, originalGuid)
                .filter { guid ->
                    lines.any { line -> line.guid == guid && line.quantity > 0.0 }
                }
            // Only descendants with a positive line in this order are kept. They are tried in
            // reverse of the returned order, before the original GUID.
            val lineageGuids = (descendants.asReversed() + originalGuid)
            lineageGuids.asSequence()
                .flatMap { guid ->
                    lines.asSequence().filter { line -> line.guid == guid && line.quantity > 0.0 }
                }
                .map { line -> order to line }
                .ifEmpty {
                    // If no lineage GUID has a live line, lines linked to the original GUID are
                    // used instead.
                    lines.asSequence()
                        .filter { line -> line.linkedToGuid == originalGuid && line.quantity > 0.0 }
                        .map { line -> order to line }
                }
        }.firstOrNull()?.let { (order, line) -> order.tableNumber to line }
    }

    /**
     * Limita a quantidade do item à que ainda existe na mesa de origem.
     */
    private fun alignTransferQuantityWithSource(
        item: MobileKitchenOrderContent,
        sourceQuantityByGuid: Map<String, Double>,
    ): MobileKitchenOrderContent {
        // Without a known source quantity the item passes through unchanged.
        val sourceQuantity = resolveSourceQuantityForTransfer(item, sourceQuantityByGuid)
            ?: return item
        // The quantity is only ever lowered. Item 3 with source 2 yields 2; item 2 with source 3
        // stays 2.
        if (item.quantity <= sourceQuantity) return item
        return item.clone().apply { quantity = sourceQuantity }
    }

    private fun resolveSourceQuantityForTransfer(
        item: MobileKitchenOrderContent,
        sourceQuantityByGuid: Map<String, Double>,
    ): Double? {
        // A match on guid takes precedence over linkedToGuid. Empty strings are never looked up.
        item.guid?.takeIf { it.isNotEmpty() }
            ?.let { guid -> sourceQuantityByGuid[guid]?.let { return it } }
        item.linkedToGuid?.takeIf { it.isNotEmpty() }
            ?.let { guid -> sourceQuantityByGuid[guid]?.let { return it } }
        return null
    }

    /**
     * The set keeps the order guid, linkedToGuid, trackingId, skips empty values and drops
     * duplicates.
     */
    private fun matchingIdentifiers(content: MobileKitchenOrderContent): Set<String> {
        val ids = linkedSetOf<String>()
        content.guid?.takeIf { it.isNotEmpty() }?.let { ids.add(it) }
        content.linkedToGuid?.takeIf { it.isNotEmpty() }?.let { ids.add(it) }
        content.trackingId?.takeIf { it.isNotEmpty() }?.let { ids.add(it) }
        return ids
    }

    private fun logIfTransferAlreadyConfirmed(kitchenOrder: MobileKitchenOrder) {
        val guids = extractGuids(kitchenOrder.content)
        // This only logs. Processing continues the same way whether or not the transfer was
        // confirmed.
        if (transferConfirmationRepository.isTransferConfirmed(
                kitchenOrder.orderId,
                kitchenOrder.sourceTable,
                kitchenOrder.tableNumber,
                guids,
            )
        ) {
            AppLogger.logInfo(
                R.string.log_transfer_auto_processed,
                kitchenOrder.orderId,
                kitchenOrder.sourceTable,
                kitchenOrder.tableNumber,
            )
        }
    }

    private fun filterAndPrepareContent(
        kitchenOrder: MobileKitchenOrder,
        archivedOrders: List<MobileKitchenOrder>,
    ): MutableList<MobileKitchenOrderContent> {
        // toMutableList gives a new list, so the removals below leave kitchenOrder.content
        // untouched. Null content becomes empty.
        val filteredContent = (kitchenOrder.content ?: arrayListOf()).toMutableList()

        // Atualizações de restauro de itens não são deduplicadas contra o conteúdo existente.
        val isRestoredItemsUpdate = OrderReactivationSync.isItemRestoreUpdate(kitchenOrder)

        // Restore updates skip all three filters and keep every incoming line.
        if (!isRestoredItemsUpdate) {
            // 1. Filtra GUIDs já existentes no sistema (ignora pedidos com estado 2)
            ordersRepository.findAllOrdersById(kitchenOrder.orderId)
                .filterNotNull()
                .filter { it.status != 2 }
                .forEach { existing ->
                    removeExistingContent(existing.content, filteredContent, kitchenOrder.sourceTable)
                }

            // 2. Filtra GUIDs já presentes nos pedidos arquivados com o mesmo orderId
            archivedOrders.filter { it.orderId == kitchenOrder.orderId }
                .forEach { existing ->
                    removeExistingContent(existing.content, filteredContent, kitchenOrder.sourceTable)
                }

            // 3. Itens já marcados como concluídos só são removidos em pedidos novos (sourceTable == 0).
            if (kitchenOrder.sourceTable == 0) {
                filteredContent.removeAll { content ->
                    isContentItemMarkedCompleted(content)
                }
            }
        }

        return filteredContent
    }

}
