package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import kotlin.math.min
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.ArchiveOrderingMirror
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    private var adapter2: RecyclerView.Adapter<*>? = null
    private var adapter: RecyclerView.Adapter<*>? = null

    private var receivedOrders: java.util.ArrayList<MobileKitchenOrder>? = null
    private var archivedOrders: java.util.ArrayList<MobileKitchenOrder>? = null

    private fun hasSameItemGuids(
        existingOrder: MobileKitchenOrder,
        incomingOrder: MobileKitchenOrder
    ): Boolean {
        val existingContent = existingOrder.content
        val incomingContent = incomingOrder.content

        if (existingContent == null && incomingContent == null) return true
        if (existingContent == null || incomingContent == null) return false
        if (existingContent.isEmpty() && incomingContent.isEmpty()) return true
        if (existingContent.size != incomingContent.size) return false

        val existingGuids = existingContent.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }.toSet()
        val incomingGuids = incomingContent.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }.toSet()

        // Sets drop duplicates, so [a, a, b] and [a, b, b] count as equal. Orders whose lines
        // carry no usable guid never match, even when both have the same size.
        return existingGuids.isNotEmpty() && incomingGuids.isNotEmpty() && existingGuids == incomingGuids
    }

    fun archive(
        order: MobileKitchenOrder,
        orderContent: MobileKitchenOrderContent,
        fromServer: Boolean = false,
        asStrikethrough: Boolean = false
    ) {
        // Server-driven archives mark the line's guid completed in the repository before the local
        // archive.
        if (fromServer) {
            markContentAsCompletedBeforeArchive(listOf(orderContent))
        }
        archiveLineWithoutTombstone(
            order = order,
            orderContent = orderContent,
            fromServer = fromServer,
            asStrikethrough = asStrikethrough
        )
    }

    private fun archiveLineWithoutTombstone(
        order: MobileKitchenOrder,
        orderContent: MobileKitchenOrderContent,
        fromServer: Boolean,
        asStrikethrough: Boolean = false
    ) {
        handleServerNotification(order, orderContent, fromServer, asStrikethrough)
        // The server notification is still handled when no archived list exists; only the archive
        // update is skipped.
        if (archivedOrders == null) return

        // When no existing archived order takes the line, a new archived entry is created.
        if (!processArchivedOrderSearch(order, orderContent)) {
            createNewArchivedOrder(order, orderContent)
        }
    }

    private fun markContentAsCompletedBeforeArchive(contents: Collection<MobileKitchenOrderContent>) {
        val guids = contents.mapNotNull { it.guid?.takeIf { value -> value.isNotEmpty() } }
        // Lines without a non-empty guid cannot be marked, so nothing is sent.
        if (guids.isEmpty()) return
        hostOrdersRepository()?.markContentGuidsAsCompleted(guids)
    }

    protected open fun hostOrdersRepository(): OrdersRepository? =
        (activity as? StartActivity)?.ordersRepository

    fun hasPriority(kitchenOrder: MobileKitchenOrder): Boolean {
        if (voidPriority) {
            // Requires content to be non-null whenever voidPriority is set. Otherwise the !!
            // throws.
            for (x in kitchenOrder.content!!) {
                if (x.quantity < 0.0) {
                    return true
                }
            }
        }
        return false
    }

    fun getOriginalList(): java.util.ArrayList<MobileKitchenOrder>? {
        return receivedOrders
    }

    fun getPosition(id: Int): Int {
        // Scans from the end, so the last order with this id wins. receivedOrders must be set.
        for (i in getOriginalList()!!.size - 1 downTo 0) {
            if (getOriginalList()!![i].orderId == id) {
                return i
            }
        }
        return -1
    }

    fun getPosition(id: Int, childGuid: String): Int {
        for (i in getOriginalList()!!.size - 1 downTo 0) {
            // Orders with status 2 are never matched by child guid.
            if (getOriginalList()!![i].orderId == id
                && getOriginalList()!![i].content != null
                && getOriginalList()!![i].status != 2
            ) {
                for (x in getOriginalList()!![i].content!!) {
                    if (childGuid == x.guid) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    fun get(id: Int): MobileKitchenOrder? {
        val position = getPosition(id)
        return if (position == -1) null
        else getOriginalList()!![position]
    }

    /**
     * Orquestrador: Restaura parcialmente uma encomenda arquivada.
     * Delega o trabalho para métodos especializados.
     */
    private fun restorePartialOrder(
        order: MobileKitchenOrder,
        selectedItems: MutableList<MobileKitchenOrderContent>
    ): Boolean {
        // 1. Validar entrada
        if (selectedItems.isEmpty()) return false

        // 2. Obter ou criar lista de recebidas
        val receivedList = getOrCreateReceivedOrders()

        // 3. Buscar encomenda arquivada nos modelos compactos (nunca na instância do adapter).
        val archivedData = getArchivedOrderData(order.orderId, order.tableNumber) ?: return false

        // 4. Processar items a restaurar
        val restoredContent = processItemsToRestore(selectedItems, archivedData.order)
        // Nothing restorable means no insert and no repository write. The working copy rebuilt by
        // getArchivedOrderData stays in the archived list.
        if (restoredContent.isEmpty()) return false

        // 5. Criar encomenda reactivada
        val reactivatedOrder = createReactivatedOrder(order, restoredContent)

        // 6. Inserir na posição correta
        val insertIndex = calculateInsertIndex(receivedList, order.orderId, reactivatedOrder)
        insertReactivatedOrder(receivedList, insertIndex, reactivatedOrder)

        // 7. Atualizar (ou remover) a ordem arquivada original
        updateArchivedOrderAfterRestore(archivedData)

        // 8. Persistir a restauração e avisar os restantes terminais.
        persistRestoreToRepository(
            reactivatedOrder               = reactivatedOrder,
            archivedOrderId                = archivedData.order.orderId,
            archivedTableNumber            = archivedData.order.tableNumber,
            remainingArchivedContent       = archivedData.order.content?.toList().orEmpty() +
                archivedData.unpublishedCanonicalContent,
            restoredContent                = restoredContent
        ) {
            // Peers are told only after the repository write has finished.
            notifyReactivationToPeers(reactivatedOrder)
        }

        return true
    }

    /**
     * Persiste a reativação parcial no repositório.
     * As cópias são feitas antes da escrita, para não partilhar instâncias com a UI.
     */
    protected open fun persistRestoreToRepository(
        reactivatedOrder: MobileKitchenOrder,
        archivedOrderId: Int,
        archivedTableNumber: Int,
        remainingArchivedContent: List<MobileKitchenOrderContent>,
        restoredContent: List<MobileKitchenOrderContent>,
        onPersisted: (() -> Unit)? = null
    ) {
        val restoredGuids = extractAllMatchingIdentifiers(restoredContent)
        // Deep copies keep the repository coroutine from sharing line objects with the lists the
        // UI keeps mutating.
        val orderCopy = reactivatedOrder.clone().apply {
            content = reactivatedOrder.content?.deepCopyContent()
        }
        val remainingCopy = remainingArchivedContent.map(MobileKitchenOrderContent::clone)
        writeToRepositoryThen(onPersisted) { repository ->
            repository.restore(
                order = orderCopy,
                archivedOrderId = archivedOrderId,
                archivedTableNumber = archivedTableNumber,
                remainingArchivedContent = remainingCopy,
                restoredContentMatchingIdentifiers = restoredGuids
            )
        }
    }

    /**
     * Executa a escrita no repositório e chama onPersisted no fim.
     * Sem repositório disponível, chama onPersisted de imediato.
     */
    private fun writeToRepositoryThen(
        onPersisted: (() -> Unit)?,
        write: suspend (OrdersRepository) -> Unit
    ) {
        // Without a StartActivity repository, onPersisted runs at once on the caller's thread, so
        // peers are notified even though nothing was written.
        val repository = (activity as? StartActivity)?.ordersRepository ?: run {
            onPersisted?.invoke()
            return
        }

        (activity as? StartActivity)?.lifecycleScope?.launch {
            write(repository)
            onPersisted?.invoke()
        }
    }

    /**
     * Obtém ou cria a lista de encomendas recebidas
     */
    private fun getOrCreateReceivedOrders(): java.util.ArrayList<MobileKitchenOrder> {
        if (receivedOrders == null) {
            // This keeps a reference to the application's list, so later inserts change that
            // shared list.
            receivedOrders = application.receivedOrders
        }
        return receivedOrders!!
    }

    private fun getArchivedOrderData(orderId: Int, tableNumber: Int): ArchivedOrderData? {
        val canonicalArchivedOrder = findCanonicalArchivedOrderForRestore(orderId, tableNumber) ?: return null

        // An empty archived list is created here so the working copy always has somewhere to live.
        val innerList = archivedOrders ?: java.util.ArrayList<MobileKitchenOrder>().also {
            archivedOrders = it
        }
        val rebuiltOrder = resolveApplicationArchiveWorkingCopy(innerList, canonicalArchivedOrder)
        val innerIndex = innerList.indexOf(rebuiltOrder)

        // indexOf relies on equals. If the rebuilt order cannot be located, the restore is
        // abandoned.
        if (innerIndex < 0) return null

        return ArchivedOrderData(
            order = rebuiltOrder,
            index = innerIndex,
            list = innerList,
            unpublishedCanonicalContent = ArchiveOrderingMirror
                .unpublishedCompletedLines(canonicalArchivedOrder.content)
        )
    }

    /**
     * Reconstrói a cópia de trabalho dos arquivados a partir da encomenda canónica,
     * reutilizando a entrada arquivada da mesma encomenda e mesa quando existir.
     */
    private fun resolveApplicationArchiveWorkingCopy(
        archivedList: java.util.ArrayList<MobileKitchenOrder>,
        canonicalArchivedOrder: MobileKitchenOrder
    ): MobileKitchenOrder {
        // The working copy holds only publishable completed lines. Unpublished ones travel
        // separately in ArchivedOrderData so they still reach the repository.
        val publishedCanonicalContent = java.util.ArrayList(
            ArchiveOrderingMirror.publishableCompletedLines(canonicalArchivedOrder.content)
        )

        // An existing status 1 entry for the same order and table is reused in place. Otherwise a
        // clone is put at the front of the list.
        val existingIndex = archivedList.indexOfFirst {
            it.orderId == canonicalArchivedOrder.orderId &&
                it.tableNumber == canonicalArchivedOrder.tableNumber &&
                it.status == 1
        }

        return if (existingIndex >= 0) {
            archivedList[existingIndex].apply { content = publishedCanonicalContent }
        } else {
            canonicalArchivedOrder.clone().apply {
                content = publishedCanonicalContent
                archivedList.add(0, this)
            }
        }
    }

    /**
     * Processa os items a restaurar, removendo-os da encomenda arquivada
     */
    private fun processItemsToRestore(
        selectedItems: MutableList<MobileKitchenOrderContent>,
        archivedOrder: MobileKitchenOrder
    ): List<MobileKitchenOrderContent> {
        val restoredContent = mutableListOf<MobileKitchenOrderContent>()

        selectedItems.forEach { selectedItem ->
            val restoredItem = tryRestoreItem(selectedItem, archivedOrder)
            if (restoredItem != null) {
                restoredContent.add(restoredItem)
            }
        }

        return restoredContent
    }

    /**
     * Tenta restaurar um item específico.
     * Com quantidade arquivada positiva, restaura no máximo essa quantidade.
     */
    private fun tryRestoreItem(
        item: MobileKitchenOrderContent,
        archivedOrder: MobileKitchenOrder
    ): MobileKitchenOrderContent? {
        val archivedContent = findMatchingContent(archivedOrder, item)
        // When there is no archived match, or its quantity is not positive, the full requested
        // quantity is restored uncapped.
        val availableQuantity = archivedContent?.quantity ?: 0.0
        val quantityToRestore = when {
            // Selecting 5 against 3 archived restores 3 and removes the archived line. Selecting 2
            // against 3 restores 2 and leaves 1.
            availableQuantity > 0.0 -> min(item.quantity, availableQuantity)
            else -> item.quantity
        }

        // Zero or negative selections are skipped without touching the archive.
        if (quantityToRestore <= 0.0) return null

        updateArchivedContentQuantity(
            archivedContent = archivedContent,
            archivedOrder = archivedOrder,
            quantityToRestore = quantityToRestore
        )

        // A clone carries the capped quantity, leaving the caller's selected item unchanged.
        return item.clone().apply {
            this.quantity = quantityToRestore
        }
    }

    /**
     * Atualiza a quantidade do conteúdo arquivado e remove se necessário
     */
    private fun updateArchivedContentQuantity(
        archivedContent: MobileKitchenOrderContent?,
        archivedOrder: MobileKitchenOrder,
        quantityToRestore: Double
    ) {
        if (archivedContent != null) {
            archivedContent.quantity -= quantityToRestore
            // Lines whose quantity reaches zero or below are dropped from the archived order.
            if (archivedContent.quantity <= 0) {
                archivedOrder.content?.remove(archivedContent)
            }
        }
    }

    /**
     * Cria uma cópia da encomenda com apenas os items restaurados
     */
    private fun createReactivatedOrder(
        order: MobileKitchenOrder,
        restoredContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder {
        // Children are cloned again, so the reactivated order never shares line instances with the
        // restored list.
        return order.cloneWithoutContent().apply {
            // Clona explicitamente os filhos restaurados.
            content = restoredContent.mapTo(java.util.ArrayList(restoredContent.size)) {
                it.clone()
            }
            applyActivePresentationAfterReactivation(this)
        }
    }

    /**
     * Repõe a encomenda reativada num estado ativo: aplica a reativação local e,
     * se o passo de produção ou o estágio estiver em 3, volta-o a 0.
     */
    protected open fun applyActivePresentationAfterReactivation(order: MobileKitchenOrder) {
        // The local reactivation is applied first. Afterwards, a production step or stage of 3 is
        // reset to 0.
        OrderReactivationSync.applyLocalReactivation(order)

        val productionStep = order.getProductionStep()
        if (productionStep != null && productionStep == 3) {
            order.setProductionStep(0)
        }
        if (order.kdProductionStageId == 3) {
            order.kdProductionStageId = 0
        }
    }

    /**
     * Calcula a posição onde inserir a encomenda reativada na lista.
     * Usa a posição guardada para a encomenda; senão, insere logo a seguir a uma
     * encomenda ativa com o mesmo id; senão, usa findInsertIndexForOrder e, em último
     * caso, o fim da lista.
     */
    private fun calculateInsertIndex(
        receivedList: java.util.ArrayList<MobileKitchenOrder>,
        orderId: Int,
        reactivatedOrder: MobileKitchenOrder
    ): Int {
        val persisted = consumeOrderPosition(orderId)
        if (persisted != null) {
            // A stored position is clamped into range. For example, 7 with 4 received orders
            // becomes 4, an append.
            return persisted.coerceIn(0, receivedList.size)
        }

        // Inserts right after the first received order with the same id, keeping split orders
        // adjacent.
        val archivedIndex = receivedList.indexOfFirst { it.orderId == orderId }
        if (archivedIndex >= 0) {
            return (archivedIndex + 1).coerceAtMost(receivedList.size)
        }

        val historicalInsertIndex = findInsertIndexForOrder(receivedList, reactivatedOrder)
        // A negative result means no slot was found, so the order goes to the end.
        return if (historicalInsertIndex < 0) receivedList.size else historicalInsertIndex
    }

    /**
     * Insere a encomenda reativada e notifica o adapter
     */
    private fun insertReactivatedOrder(
        receivedList: java.util.ArrayList<MobileKitchenOrder>,
        insertIndex: Int,
        reactivatedOrder: MobileKitchenOrder
    ) {
        receivedList.add(insertIndex, reactivatedOrder)
        // Notify only after the list add, so the adapter sees the same index as the data.
        adapter?.notifyItemInserted(insertIndex)
    }

    /**
     * Atualiza ou remove a encomenda original dos arquivados
     */
    private fun updateArchivedOrderAfterRestore(archivedData: ArchivedOrderData) {
        // An archived order with lines left is redrawn. An emptied one is removed at the same
        // index.
        if (!archivedData.order.content.isNullOrEmpty()) {
            adapter2?.notifyItemChanged(archivedData.index)
        } else {
            archivedData.list.removeAt(archivedData.index)
            adapter2?.notifyItemRemoved(archivedData.index)
        }
    }
}
