package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import pt.xd.kitchendisplay.entities.ProductionStepManager
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.extractLinkedToGuids
import pt.xd.kitchendisplay.entities.extractTrackingIds
import pt.xd.kitchendisplay.presentation.utils.OrderSortHelper
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    /**
     * Status 2 marks a transfer throughout this class. Every read or change of this list does
     * nothing while it is null.
     */
    private var receivedOrders: ArrayList<MobileKitchenOrder>? = null

    /**
     * Finds an existing transfer order at the destination table with the same order ID.
     */
    private fun findExistingTransferAtDestination(kitchenOrder: MobileKitchenOrder): MobileKitchenOrder? {
        // Unlike findExistingTransferOrder, item guids are not compared here.
        return receivedOrders?.firstOrNull {
            it.orderId == kitchenOrder.orderId &&
                    it.tableNumber == kitchenOrder.tableNumber &&
                    it.status == 2
        }
    }

    /**
     * Procura um pedido existente, como transferência ou como pedido normal.
     */
    private fun findExistingOrder(kitchenOrder: MobileKitchenOrder, isTransfer: Boolean): MobileKitchenOrder? {
        return if (isTransfer) findExistingTransferOrder(kitchenOrder) else findExistingNonTransferOrder(kitchenOrder)
    }

    /**
     * Transferência com o mesmo orderId, a mesma mesa e os mesmos guids de itens.
     */
    private fun findExistingTransferOrder(kitchenOrder: MobileKitchenOrder): MobileKitchenOrder? {
        // Requiring the same item guids keeps apart transfers of different items from the same
        // order to the same table.
        return receivedOrders?.firstOrNull {
            it.orderId == kitchenOrder.orderId &&
                    it.tableNumber == kitchenOrder.tableNumber &&
                    it.status == 2 &&
                    hasSameItemGuids(it, kitchenOrder)
        }
    }

    /**
     * Pedido que não é transferência com o mesmo orderId e a mesma mesa.
     */
    private fun findExistingNonTransferOrder(kitchenOrder: MobileKitchenOrder): MobileKitchenOrder? {
        return receivedOrders?.firstOrNull {
            it.orderId == kitchenOrder.orderId &&
                    it.tableNumber == kitchenOrder.tableNumber &&
                    it.status != 2
        }
    }

    /**
     * Atualiza um pedido existente.
     * Para transferências, preserva o step de produção do pedido original.
     */
    private fun updateExistingOrder(
        existingOrder: MobileKitchenOrder,
        kitchenOrder: MobileKitchenOrder,
        isTransferOrder: Boolean
    ) {
        // The step is read from the existing order and registered for the incoming one before the
        // incoming order takes its slot.
        if (isTransferOrder) {
            // Transferir o step do pedido original para o novo
            val originalStep = ProductionStepManager.getStepForOrder(existingOrder)
            ProductionStepManager.setStepForOrder(kitchenOrder, originalStep)
        }

        replaceOrderAtIndex(existingOrder, kitchenOrder)

    }

    /**
     * Substitui um pedido existente na lista.
     */
    private fun replaceOrderAtIndex(existingOrder: MobileKitchenOrder, newOrder: MobileKitchenOrder) {
        // If the existing order is no longer in the list, nothing is replaced and the incoming
        // order is not added.
        val index = receivedOrders?.indexOf(existingOrder) ?: -1
        if (index >= 0) {
            receivedOrders?.set(index, newOrder)
        }
    }

    /**
     * Adiciona um novo pedido à lista.
     * Transferências com source table são preparadas ANTES de adicionar.
     */
    private fun addNewOrder(kitchenOrder: MobileKitchenOrder, isTransferOrder: Boolean) {
        // A sourceTable of 0 means there is no source table, so preparation is skipped and the
        // order is inserted as received.
        if (isTransferOrder && kitchenOrder.sourceTable != 0) {
            prepareTransferOrder(kitchenOrder)
        }
        insertOrderByPriority(kitchenOrder)
    }

    /**
     * Prepara uma ordem de transferência recebida:
     * - Remove transferências encadeadas obsoletas
     * - Remove transfer reversa (retorno ao source table)
     * - Recupera conteúdo completo de ordens pending do source table
     */
    private fun prepareTransferOrder(kitchenOrder: MobileKitchenOrder) {
        // Both removals run before getCompletedContent. The transfers they drop have status 2 and
        // sit at the source table, so findTransferOrdersForSource would otherwise use them as
        // sources for content.
        removeChainedTransfersToSourceTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        removeObsoleteReverseTransfers(kitchenOrder)

        val completedContent = getCompletedContent(kitchenOrder)
        // An empty result keeps the content the transfer arrived with instead of clearing it.
        if (completedContent.isNotEmpty()) {
            kitchenOrder.content = completedContent
        }
    }

    /**
     * Insere o pedido no topo se tiver prioridade, senão na posição ordenada.
     */
    private fun insertOrderByPriority(kitchenOrder: MobileKitchenOrder) {
        // Priority orders always go to index 0, regardless of the delivery-time and ascending
        // settings used for the rest.
        val insertIndex = if (hasPriority(kitchenOrder)) 0 else findOrderedInsertIndex(kitchenOrder)

        receivedOrders?.add(insertIndex, kitchenOrder)
    }

    private fun findOrderedInsertIndex(kitchenOrder: MobileKitchenOrder): Int {
        val orders = receivedOrders ?: return 0
        return OrderSortHelper.findInsertIndex(
            orders,
            kitchenOrder,
            getOrderByDeliveryTime(),
            getOrderSortAscending()
        )
    }

    /**
     * Ordena a lista de pedidos com o comparador de tempo dos pedidos.
     */
    private fun sortReceivedOrdersById() {
        val orders = receivedOrders ?: return
        orders.sortWith(orderTimeComparator())
    }

    /**
     * Remove transferências encadeadas: transferências antigas (status 2) com o mesmo orderId
     * cujo tableNumber é o source table da nova transferência.
     */
    private fun removeChainedTransfersToSourceTable(orderId: Int, sourceTable: Int) {
        if (sourceTable == 0) return
        // The matches are collected into a separate list first, so removals do not alter the list
        // being iterated.
        val toRemove = receivedOrders?.filter {
            it.orderId == orderId &&
            it.status == 2 &&
            it.tableNumber == sourceTable
        } ?: return

        toRemove.forEach {
            receivedOrders?.remove(it)
            // Limpar o production step do pedido removido
            ProductionStepManager.removeOrder(it)
        }
    }

    /**
     * Remove transfer reversa obsoleta.
     * Quando chega uma nova transferência A->B, os itens em comum com transferências B->A
     * existentes são retirados destas; uma transferência B->A que fique vazia é removida.
     */
    private fun removeObsoleteReverseTransfers(newTransfer: MobileKitchenOrder) {
        if (newTransfer.sourceTable == 0 || newTransfer.tableNumber == 0) return
        if (newTransfer.content.isNullOrEmpty()) return

        // GUIDs e linked GUIDs da nova transferência
        val newLinkedGuids = extractGuids(newTransfer.content) + extractLinkedToGuids(newTransfer.content)

        // Procurar transferências B->A (reverse direction: sourceTable -> tableNumber)
        val obsoleteTransfers = receivedOrders?.filter { existing ->
            isReverseTransferOf(existing, newTransfer)
        } ?: emptyList()

        // Para cada transfer B->A obsoleta, remover apenas os items que correspondem à nova A->B
        for (obsolete in obsoleteTransfers) {
            // Empty strings are treated as missing, so an empty guid never matches an empty entry
            // in the new transfer's set.
            val contentToRemove = obsolete.content?.filter { item ->
                val itemGuid = item.guid?.takeIf { it.isNotEmpty() }
                val itemLinkedTo = item.linkedToGuid?.takeIf { it.isNotEmpty() }
                // O guid ou o linkedToGuid do item existe na nova transferência?
                (itemGuid != null && newLinkedGuids.contains(itemGuid)) ||
                (itemLinkedTo != null && newLinkedGuids.contains(itemLinkedTo))
            } ?: emptyList()

            if (contentToRemove.isNotEmpty()) {
                // This changes the existing order's content in place. A partly emptied reverse
                // transfer stays in the list with its remaining items. Only one that ends up empty
                // is dropped together with its production step.
                obsolete.content?.removeAll(contentToRemove.toSet())
                if (obsolete.content.isNullOrEmpty()) {
                    receivedOrders?.remove(obsolete)
                    // Limpar o production step do pedido removido
                    ProductionStepManager.removeOrder(obsolete)
                }
            }
        }
    }

    /**
     * Verifica se existing é uma transfer reversa de newTransfer (B->A vs A->B).
     */
    private fun isReverseTransferOf(existing: MobileKitchenOrder, newTransfer: MobileKitchenOrder): Boolean {
        // Example: for a new transfer 3->5 (sourceTable 3, tableNumber 5), an existing transfer
        // qualifies only with sourceTable 5 and tableNumber 3. orderId is not compared.
        if (existing.status != 2) return false
        if (existing.sourceTable != newTransfer.tableNumber) return false  // B->A: sourceTable=B == newTransfer.dest
        if (existing.tableNumber != newTransfer.sourceTable) return false  // B->A: dest=A == newTransfer.origin

        val existingGuids = extractGuids(existing.content)
        val newGuids = extractGuids(newTransfer.content)
        val existingLinks = extractLinkedToGuids(existing.content)
        val newLinks = extractLinkedToGuids(newTransfer.content)

        val existingIds = existingGuids + existingLinks
        val newIds = newGuids + newLinks

        // Shared guids or linked guids decide first; TrackingIds are compared only when that check
        // finds no common id. Either side being empty counts as no match.
        if (existingIds.isNotEmpty() && newIds.isNotEmpty() && existingIds.intersect(newIds).isNotEmpty()) {
            return true
        }

        // Fallback: comparar os TrackingIds
        val existingTracking = extractTrackingIds(existing.content)
        val newTracking = extractTrackingIds(newTransfer.content)
        if (existingTracking.isNotEmpty() && newTracking.isNotEmpty() && existingTracking.intersect(newTracking).isNotEmpty()) {
            return true
        }

        return false
    }

    /**
     * Recupera o conteúdo completo de uma ordem de transferência
     * a partir dos pedidos pending e das transferências do source table.
     */
    protected fun getCompletedContent(order: MobileKitchenOrder) : ArrayList<MobileKitchenOrderContent> {

        //search pending orders and order transfers with the same source table (chained transfers)
        val matchingPendingOrders = findPendingOrdersForSource(order.sourceTable)
        val matchingTransfers = findTransferOrdersForSource(order.sourceTable, order.tableNumber)

        // Pending orders come before transfers, so findAndAddMatchingItem tries them first for
        // each item.
        val allMatchingOrders = matchingPendingOrders + matchingTransfers

        val ctx = CompletedContentContext()

        // Primeira passada: correspondência direta

        matchOrderContent(order.content, allMatchingOrders, ctx)

        // Segunda passada: coletar filhos em cascata do source
        collectAllChildItemsFromSource(allMatchingOrders, order.content, ctx)

        return ctx.updatedContent
    }

    private fun findPendingOrdersForSource(sourceTable: Int): List<MobileKitchenOrder> {
        return receivedOrders?.filter {
            it.status != 2 &&  // Status não é transferência
            it.tableNumber == sourceTable
        } ?: emptyList()
    }

    private fun findTransferOrdersForSource(sourceTable: Int, destinationTable: Int): List<MobileKitchenOrder> {
        return receivedOrders?.filter {
            // Because of the last condition, nothing is returned when sourceTable equals
            // destinationTable.
            it.status == 2 &&  // Transferências
            it.tableNumber == sourceTable &&
            it.tableNumber != destinationTable
        } ?: emptyList()
    }

    private fun matchOrderContent(
        orderContent: ArrayList<MobileKitchenOrderContent>?,
        pendingOrders: List<MobileKitchenOrder>,
        ctx: CompletedContentContext
    ) {
        orderContent?.forEach { contentItem ->
            findAndAddMatchingItem(contentItem, pendingOrders, ctx)
        }
    }

    private fun findAndAddMatchingItem(
        contentItem: MobileKitchenOrderContent,
        pendingOrders: List<MobileKitchenOrder>,
        ctx: CompletedContentContext
    ) {
        for (matchingOrder in pendingOrders) {
            val pendingContent = matchingOrder.content ?: continue
            val matchingOriginal = findMatchingPendingItem(contentItem, pendingContent) ?: continue
            // Matches with zero or negative quantity are skipped and later orders are tried.
            if (matchingOriginal.quantity > 0.0) {
                // Items without a guid are keyed as "id_itemKeyId", e.g. id 12 and itemKeyId "K7"
                // give "12_K7".
                val contentGuid = matchingOriginal.guid
                    ?: "${matchingOriginal.id}_${matchingOriginal.itemKeyId}"
                // The search stops at the first order whose match ctx.addItem accepts; a rejected
                // match moves on to the next order.
                if (ctx.addItem(contentItem, matchingOriginal, contentGuid)) return
            }
        }
    }

    /**
     * Verifica se dois itens correspondem: mesmo itemKeyId, mesmo guid, ou guid igual
     * ao linkedToGuid do item.
     */
    private fun findMatchingPendingItem(
        contentItem: MobileKitchenOrderContent,
        pendingContent: ArrayList<MobileKitchenOrderContent>
    ): MobileKitchenOrderContent? {
        val contentItemLinkedToGuid = contentItem.linkedToGuid
        // Any one of the three conditions is enough, and the first pending item meeting one is
        // used.
        return pendingContent.firstOrNull { pending ->
            val keyMatch = pending.itemKeyId == contentItem.itemKeyId
            val guidMatch = pending.guid == contentItem.guid
            val linkedMatch = !contentItemLinkedToGuid.isNullOrEmpty() && pending.guid == contentItemLinkedToGuid
            keyMatch || guidMatch || linkedMatch
        }
    }

    private fun collectAllChildItemsFromSource(
        sourceOrders: List<MobileKitchenOrder>,
        transferContent: ArrayList<MobileKitchenOrderContent>?,
        ctx: CompletedContentContext
    ) {
        for (sourceOrder in sourceOrders) {
            val sourceContent = sourceOrder.content ?: continue

            // Expandir recursivamente a cascade dos parents já identificados
            expandRelatedIdsRecursively(sourceContent, ctx.relatedItemIds)

            // Coletar ItemKeyIds e guids já existentes na transferência para evitar duplicação
            val transferItemKeyIds = transferContent?.mapNotNull { it.itemKeyId?.takeIf { id -> id.isNotEmpty() } }?.toSet() ?: emptySet()
            val transferGuids = transferContent?.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }?.toSet() ?: emptySet()
            val transferLinkedGuids = transferContent?.mapNotNull { it.linkedToGuid?.takeIf { g -> g.isNotEmpty() } }?.toSet() ?: emptySet()

            addMissingChildItems(sourceContent, ctx, transferItemKeyIds, transferGuids, transferLinkedGuids)
        }
    }

    private fun expandRelatedIdsRecursively(
        sourceContent: ArrayList<MobileKitchenOrderContent>,
        relatedItemIds: MutableSet<Int>
    ) {
        // This loop repeats until a full pass adds nothing, so descendants are found even when a
        // child is listed before its parent. Example: items [3 (parent 2), 2 (parent 1)] with {1}
        // give {1,2} after the first pass, {1,2,3} after the second, and the third pass stops. It
        // always ends because the set only grows and is bounded by the item ids present.
        var foundNew = true
        while (foundNew) {
            foundNew = false
            sourceContent.forEach { contentItem ->
                if (contentItem.parentId in relatedItemIds && contentItem.id !in relatedItemIds) {
                    relatedItemIds.add(contentItem.id)
                    foundNew = true
                }
            }
        }
    }

    private fun addMissingChildItems(
        sourceContent: ArrayList<MobileKitchenOrderContent>,
        ctx: CompletedContentContext,
        existingItemKeyIds: Set<String>,
        existingGuids: Set<String>,
        existingLinkedGuids: Set<String>
    ) {
        // Adicionar itens filhos ao pedido.
        sourceContent.forEach { contentItem ->
            val contentGuid = contentItem.guid ?: "${contentItem.id}_${contentItem.itemKeyId}"
            // A child is taken only when its parent is already related and its key has not been
            // added. Items whose itemKeyId, guid or guid-as-link already appear in the transfer
            // are skipped. A null or empty itemKeyId or guid never blocks the item.
            if (contentGuid !in ctx.addedGuids && contentItem.parentId in ctx.relatedItemIds) {
                // Não adicionar se já existe na transferência (evitar duplicação)
                if (contentItem.itemKeyId.isNullOrEmpty() || contentItem.itemKeyId !in existingItemKeyIds) {
                    // Também não adicionar se o guid já existe na transferência
                    if (contentItem.guid.isNullOrEmpty() || contentItem.guid !in existingGuids) {
                        // Também não adicionar se o guid está linkado a algo na transferência
                        if (contentItem.guid.isNullOrEmpty() || contentItem.guid !in existingLinkedGuids) {
                            ctx.updatedContent.add(contentItem.clone_2())
                            ctx.addedGuids.add(contentGuid)
                            // Recording the id lets children of this item be picked up from later
                            // source orders, because relatedItemIds is shared across them.
                            ctx.relatedItemIds.add(contentItem.id)
                        }
                    }
                }
            }
        }
    }

}
