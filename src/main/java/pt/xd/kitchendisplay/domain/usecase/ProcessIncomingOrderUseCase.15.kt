package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.repository.DirectAnulationBadgeRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Singleton use case that routes an incoming transfer order into local card state, badge tracking
 * and backend confirmation.
 */
@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val transferConflictDetector: TransferConflictDetector,
    private val transferConfirmationRepository: TransferConfirmationRepository,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository
) {

    /**
     * Processa transferência SILENCIOSA (modo direto):
     * - Cria transferência temporária
     * - NÃO cria entrada de anulação
     * - Confirmação automática imediata
     */
    private suspend fun processHiddenTransfer(kitchenOrder: MobileKitchenOrder): Boolean {
        // Manter transferência silenciosa, mas sempre processar (temporário antes de confirmar)
        processTransfer(kitchenOrder)

        val transferredGuids = kitchenOrder.content.extractGuids()

        // Cópia do pedido como pendente, sem mesa de origem
        val pendingCopy = kitchenOrder.clone()
        // The copy is pending with no source table, and its content is a separate copy rather than
        // the incoming list.
        pendingCopy.status = 0
        pendingCopy.sourceTable = 0
        pendingCopy.content = kitchenOrder.content?.deepCopyContentAsPending()

        // Aplicar a transferência em pendentes via repository (não mutar o StateFlow local).
        ordersRepository.applyConfirmedTransferReplayEffects(kitchenOrder)

        // With null or empty content no pending card is added, but confirmation still happens.
        if (!pendingCopy.content.isNullOrEmpty()) {
            ordersRepository.addOrderWithPriority(pendingCopy, checkPriority(pendingCopy))
        }

        // Confirmação automática no backend
        transferConfirmationRepository.confirmTransfer(
            orderId = kitchenOrder.orderId,
            sourceTable = kitchenOrder.sourceTable,
            destinationTable = kitchenOrder.tableNumber,
            transferredGuids = transferredGuids
        )

        // The conflict tracker is cleared only when GUIDs exist, while confirmTransfer runs either
        // way.
        if (transferredGuids.isNotEmpty()) {
            transferConflictDetector.clearTransfer(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destinationTable = kitchenOrder.tableNumber,
                transferredGuids = transferredGuids
            )
        }

        // Limpar timestamps/tracking
        clearTransferCardTimestamp(
            kitchenOrder.orderId,
            kitchenOrder.sourceTable,
            kitchenOrder.tableNumber
        )
        // Tracking is cleared for both the source and the destination table.
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.tableNumber)

        // This path always reports the order as processed.
        return true
    }

    private suspend fun autoConfirmDirectModeTransfer(kitchenOrder: MobileKitchenOrder) {
        val transferredGuids = kitchenOrder.content.extractGuids()

        // ✅ MARCAR TRANSFERÊNCIA PARA BADGE (antes de confirmar)
        val sourceTableStr = if (kitchenOrder.sourceTable > 0) kitchenOrder.sourceTable.toString() else null
        // The badge is marked before any confirmation. A source table of 0 or less is passed as a
        // null name.
        directAnulationBadgeRepository.markTransfer(
            orderId = kitchenOrder.orderId,
            tableNumber = kitchenOrder.tableNumber,
            transferredContent = kitchenOrder.content,
            sourceTableName = sourceTableStr
        )

        // ✅ QUEBRAR CARD: nunca usar confirmação por cartão inteiro quando o backend envia array parcial de GUIDs
        if (transferredGuids.isNotEmpty()) {
            ordersRepository.confirmSpecificTransferByGuids(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destinationTable = kitchenOrder.tableNumber,
                transferredGuids = transferredGuids
            )
        } else {
            // fallback (modo sem array de GUIDs)
            ordersRepository.confirmSpecificTransfer(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destinationTable = kitchenOrder.tableNumber
            )
        }

        // This runs after the local confirmation, so it marks the card as it looks after the
        // transfer.
        markDestinationTransferredItems(kitchenOrder, transferredGuids)

        // Confirmação automática no backend
        transferConfirmationRepository.confirmTransfer(
            orderId = kitchenOrder.orderId,
            sourceTable = kitchenOrder.sourceTable,
            destinationTable = kitchenOrder.tableNumber,
            transferredGuids = transferredGuids
        )

        if (transferredGuids.isNotEmpty()) {
            transferConflictDetector.clearTransfer(
                orderId = kitchenOrder.orderId,
                sourceTable = kitchenOrder.sourceTable,
                destinationTable = kitchenOrder.tableNumber,
                transferredGuids = transferredGuids
            )
        }

        clearTransferCardTimestamp(kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber)
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        clearRecentlyTransferredForTable(kitchenOrder.orderId, kitchenOrder.tableNumber)
    }

    /**
     * Marca os itens transferidos no cartão já existente na mesa de destino
     * (mesmo pedido, não transferido e com conteúdo).
     * Se ainda não existir cartão na mesa de destino, nada é marcado.
     */
    private fun markDestinationTransferredItems(
        kitchenOrder: MobileKitchenOrder,
        transferGuids: Set<String>
    ) {
        // With no GUIDs from the transfer, the non-empty GUIDs of the order content are used
        // instead.
        val guids = if (transferGuids.isNotEmpty()) {
            transferGuids
        } else {
            kitchenOrder.content
                ?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }
                ?.toSet()
                .orEmpty()
        }
        if (guids.isEmpty()) return

        // Cards with status 2 count as already transferred, so they are excluded along with cards
        // that have no content.
        val currentOrders = ordersRepository.receivedOrders.value.filter {
            it.orderId == kitchenOrder.orderId &&
            it.tableNumber == kitchenOrder.tableNumber &&
            it.status != 2 &&
            !it.content.isNullOrEmpty()
        }
        // A destination card that shares a GUID with the transfer is preferred. Otherwise the
        // first matching card is used, and with none nothing is marked.
        val destinationOrder = currentOrders.firstOrNull { existing ->
            existing.content.extractGuids().intersect(guids).isNotEmpty()
        } ?: currentOrders.firstOrNull() ?: return

        // The filter above already dropped null or empty content. Keys look like "quantity:trimmed
        // name:price", so quantity 2 with name " Sopa " gives "2:Sopa:" followed by the price.
        // Only printed items are keyed.
        val transferredKeys = destinationOrder.content!!
            .asSequence()
            .filter { it.isPrinted }
            .filter { it.guid in guids }
            .map { item ->
                "${item.quantity}:${item.itemName?.trim()}:${item.price}"
            }
            .toSet()

        if (transferredKeys.isEmpty()) return

        directAnulationBadgeRepository.markTransferredItems(
            orderKey = buildDirectModeBadgeKey(destinationOrder),
            itemKeys = transferredKeys
        )
    }

    /**
     * Processa um pedido de transferência
     * Retorna true se foi processado, false se foi ignorado
     */
    private suspend fun handleTransferOrder(
        kitchenOrder: MobileKitchenOrder,
        skipWhenDestinationAlreadyHasOrder: Boolean
    ): Boolean {
        // processTransfer runs before every branch below, so the early returns still have it
        // applied.
        processTransfer(kitchenOrder)

        val transferredGuids = kitchenOrder.content.extractGuids()
        // One snapshot is read here, and all later checks use it, even after
        // prepareReverseTransfer has changed state.
        val currentOrders = ordersRepository.receivedOrders.value

        // Sem GUIDs ou sem conteúdo -> apenas confirmar
        if (transferredGuids.isEmpty() || kitchenOrder.content.isNullOrEmpty()) {
            return confirmEmptyCookableTransfer(kitchenOrder, transferredGuids)
        }

        // RETORNO: se existe uma transferência "oposta" já transferida (status=2) do mesmo pedido,
        // da mesa destino para a mesa origem, então esta é a volta
        val oppositeCards = currentOrders.filter { card ->
            card.orderId == kitchenOrder.orderId &&
            card.status == 2 &&
            card.sourceTable == kitchenOrder.tableNumber &&
            card.tableNumber == kitchenOrder.sourceTable
        }
        // A return cycle is an earlier card of the same order with status 2 that went from this
        // destination back to this source.
        val isReturnCycle = oppositeCards.isNotEmpty()

        if (isReturnCycle) {
            // ✅ Prepara estado da transferência reversa
            prepareReverseTransfer(oppositeCards)
        }

        // Se destino já tem pedido pendente -> confirmar sem criar card
        if (!isReturnCycle && hasExistingPendingAtDestination(kitchenOrder, currentOrders, transferredGuids)) {
            // Return cycles never take this shortcut, even when the destination already has a
            // pending card.
            return confirmTransferWhenDestinationAlreadyHasCookable(kitchenOrder, transferredGuids)
        }

        // Se já existe card de transferência, substitui o seu conteúdo
        if (ordersRepository.replaceTransferCardContentIfPresent(kitchenOrder)) {
            // Replacing an existing transfer card returns before the stale check and before any
            // new card is created.
            return true
        }

        // Verificar se é transferência obsoleta
        if (skipWhenDestinationAlreadyHasOrder && !isReturnCycle) {
            // The stale check runs only when the caller asks for it and this is not a return
            // cycle. A stale transfer is confirmed on the backend but never added to the list.
            if (isStaleTransfer(kitchenOrder, currentOrders)) {
                // Confirmar no backend sem adicionar à lista
                transferConfirmationRepository.confirmTransfer(
                    orderId = kitchenOrder.orderId,
                    sourceTable = kitchenOrder.sourceTable,
                    destinationTable = kitchenOrder.tableNumber,
                    transferredGuids = transferredGuids
                )
                return true
            }
        }

        // Fluxo normal: criar card de transferência.
        inheritSourceFragmentContext(kitchenOrder)

        // Registrar criação ANTES de atualizar lista
        recordTransferCardCreation(kitchenOrder.orderId, kitchenOrder.sourceTable, kitchenOrder.tableNumber)

        // Adicionar card de transferência à lista e remover da origem
        val txResult = ordersRepository.addTransferCardAndRemoveFromSource(kitchenOrder, false) { }
        // Finalizar cards de transferência consumidos.
        finalizeConsumedTransferCards(txResult.consumedTransferCards)

        return true
    }
}
