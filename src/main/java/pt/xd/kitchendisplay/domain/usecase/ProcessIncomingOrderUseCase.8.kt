package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.xdmapi.entities.MobileKitchenOrder

// Processes incoming kitchen orders. handleNewOrder runs the individual checks
// in turn and stops as soon as one of them finishes the order.
@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource
) {

    /**
     * The checks run in a fixed order. Each early return skips every later step, including
     * insertion.
     */
    private suspend fun handleNewOrder(kitchenOrder: MobileKitchenOrder) {
        /**
         * Remoção confirmada pelo utilizador vinda do replay: se for aplicada, o pedido termina aqui.
         */
        if (applyUserConfirmedRemovalFromReplay(kitchenOrder)) return

        /**
         * Regista a anulação durável dos artigos ativos de pedidos não-transferidos.
         */
        if (!isTransfer(kitchenOrder)) {
            // This runs before the transfer and direct-mode checks, so the annulation is recorded
            // even when a later check ends processing.
            recordDurableAnnulationForActiveArticles(kitchenOrder)
        }

        /**
         * Pedidos de transferência seguem para o handler de transferências.
         */
        if (isTransfer(kitchenOrder) && handleIncomingTransfer(kitchenOrder)) return

        /**
         * Anulação em modo direto (só para pedidos não-transferidos).
         * Se o handler retornar true, aplica as remoções pendentes confirmadas pelo utilizador
         * e termina.
         */
        if (!isTransfer(kitchenOrder)) {
            // A true result applies the pending confirmed removals and stops, without inserting
            // this order.
            val shouldConfirmTransfer = handleDirectModeAnulationIfApplicable(kitchenOrder)

            if (shouldConfirmTransfer) {
                val alsoRemove = preferencesDataSource.shouldAlsoRemoveOriginal()
                ordersRepository.tryApplyPendingUserConfirmedRemovals(alsoRemove)
                return
            }
        }

        /**
         * Defesa contra re-entrega: corta o pedido antes de qualquer processamento seguinte.
         */
        if (!isTransfer(kitchenOrder) && shouldBlockPendingOrder(kitchenOrder)) return

        /**
         * Atualização de estágio num pedido já existente (só para pedidos não-transferidos).
         */
        if (!isTransfer(kitchenOrder) && applyStageUpdateToExistingOrder(kitchenOrder)) return

        /**
         * Reativação de conteúdo riscado por update de rede.
         */
        if (tryReactivateStruckContentFromNetwork(kitchenOrder)) return

        /** Reconciliação de quantidades concluídas. */
        if (reconcileCompletedQuantities(kitchenOrder)) return

        // The archived orders are read once here and passed to filtering, so filtering works on
        // this single snapshot.
        val currentArchived = ordersRepository.archivedOrders.value
        val originalContent = kitchenOrder.content?.toList() ?: emptyList()

        /**
         * Filtra e prepara o conteúdo do pedido com base nos pedidos arquivados.
         */
        val filteredContent = filterAndPrepareContent(kitchenOrder, currentArchived)

        // If filtering leaves nothing, the order is never added as a new order. Its original
        // content only updates existing splits.
        if (filteredContent.isNotEmpty()) {
            kitchenOrder.content = ArrayList(filteredContent)
            applyOrderPreferences(kitchenOrder, filteredContent)
            // Pedidos com estado 2 não são fundidos com pedidos existentes
            if (kitchenOrder.status != 2) {
                // A successful merge means the order is not also inserted as a new one.
                if (tryMergeWithExistingOrder(kitchenOrder, filteredContent)) return
            }
        } else {
            // Sem conteúdo filtrado: aplicar o conteúdo echo aos splits existentes do display
            tryApplyEchoUpdatesToExistingSplits(kitchenOrder, originalContent)
            return
        }

        val hasPriority = checkPriority(kitchenOrder)
        ordersRepository.addOrderWithPriority(kitchenOrder, hasPriority)

        // Aplica as remoções pendentes confirmadas pelo utilizador depois de inserir o pedido.
        val alsoRemove = preferencesDataSource.shouldAlsoRemoveOriginal()
        ordersRepository.tryApplyPendingUserConfirmedRemovals(alsoRemove)

        // Recupera fragmentos transferidos confirmados a partir do snapshot.
        recoverConfirmedTransferredFragmentsFromSnapshot(kitchenOrder)
    }
}
