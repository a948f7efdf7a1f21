package pt.xd.kitchendisplay.domain.usecase

import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.utils.LocalCompletedOrderEchoGuard
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource,
) {

    /**
     * Marca como riscadas as linhas com quantidade positiva da comanda recebida e, com `autoClose`,
     * remove as comandas cujas linhas ficaram todas concluídas.
     */
    private suspend fun applyPartialCompletedAsStrikethrough(
        kitchenOrder: MobileKitchenOrder,
        autoClose: Boolean = true,
        completionIdentity: CompletionEventIdentity? = null,
    ) {
        // Only lines with a positive quantity count as completions. Zero and negative lines are
        // dropped here, and if none remain nothing is marked, cleared or closed.
        val completionLines = kitchenOrder.content
            ?.filter { it.quantity > 0.0 }
            .orEmpty()
        if (completionLines.isEmpty()) return

        val completionScope = OrdersRepository.CompletionScope(
            tableNumber = kitchenOrder.tableNumber,
            productionStageId = kitchenOrder.kdProductionStageId.takeIf { it != 0 },
            productionAreaId = kitchenOrder.kdProductionAreaId.takeIf { it != 0 },
            eventSequenceId = kitchenOrder.eventSequenceId,
        )
        val affectedGuids = ordersRepository.markCompletedContentQuantitiesInAllOrders(
            orderId = kitchenOrder.orderId,
            completedLines = completionLines,
            accountId = 1,
            scope = completionScope,
        )
        // Clearing runs only when the marking touched at least one GUID.
        if (affectedGuids.isNotEmpty()) {
            ordersRepository.clearCompletedContentGuids(affectedGuids)
        }
        // The remote delta is applied even when no local GUID was affected.
        ordersRepository.applyRemoteCompletionDelta(kitchenOrder, completionIdentity)

        if (autoClose) {
            // Removal runs after marking, so it sees the lines that were just completed.
            ordersRepository.removeOrdersIfAllLinesCompleted(kitchenOrder.orderId, kitchenOrder.tableNumber)
        }
    }

    /**
     * Retira da comanda recebida os itens já riscados localmente (identificados por GUID) e
     * devolve as linhas retiradas; devolve lista vazia se nada foi retirado.
     */
    private fun filterStruckItemsFromEcho(kitchenOrder: MobileKitchenOrder): List<MobileKitchenOrderContent> {
        val content = kitchenOrder.content ?: return emptyList()
        if (content.isEmpty()) return emptyList()
        // An order already completed locally keeps its full content, with nothing filtered.
        if (isAlreadyLocallyCompleted(kitchenOrder)) return emptyList()
        val struck = StrikethroughManager.allStruckItemKeys()
        if (struck.isEmpty()) return emptyList()
        val (suppressed, remaining) = content.partition { item ->
            item.guid?.takeIf { it.isNotEmpty() }?.let { "guid:$it" } in struck
        }
        if (suppressed.isEmpty()) return emptyList()
        AppLogger.logDebug(
            "COMPLETED_ECHO_FILTERED_STRUCK_ITEMS_USECASE: orderId=${kitchenOrder.orderId} " +
                "table=${kitchenOrder.tableNumber} dropped=${suppressed.size}"
        )
        // The incoming order is changed in place, and only when at least one item was dropped.
        kitchenOrder.content = ArrayList(remaining)
        return suppressed
    }

    private fun isAlreadyLocallyCompleted(kitchenOrder: MobileKitchenOrder): Boolean {
        return LocalCompletedOrderEchoGuard.isAlreadyLocallyCompleted(
            candidate = kitchenOrder,
            activeOrders = ordersRepository.receivedOrders.value,
            archivedOrders = ordersRepository.archivedOrders.value,
        )
    }

    private fun findCompletedCandidates(
        receivedOrders: List<MobileKitchenOrder>,
        kitchenOrder: MobileKitchenOrder,
    ): List<MobileKitchenOrder> {
        // First pass: same order and table, skipping status 2.
        val orderOnly = receivedOrders.filter {
            it.orderId == kitchenOrder.orderId &&
                it.tableNumber == kitchenOrder.tableNumber &&
                it.status != 2
        }
        if (orderOnly.isNotEmpty()) return orderOnly

        // Second pass: same order and table at any status.
        val fallbackOrderOnly = receivedOrders.filter {
            it.orderId == kitchenOrder.orderId &&
                it.tableNumber == kitchenOrder.tableNumber
        }
        if (fallbackOrderOnly.isNotEmpty()) return fallbackOrderOnly

        // Último recurso: comandas da mesma encomenda, sem mesa de origem, que partilhem algum GUID.
        val completedGuids = extractGuids(kitchenOrder.content)
        if (completedGuids.isEmpty()) return emptyList()

        // Last pass ignores the table number. It needs sourceTable 0, a status other than 2 and at
        // least one shared GUID.
        return receivedOrders.filter { existing ->
            existing.orderId == kitchenOrder.orderId &&
                existing.status != 2 &&
                existing.sourceTable == 0 &&
                extractGuids(existing.content).any { guid -> guid in completedGuids }
        }
    }

    private suspend fun applyCompletedCancellationIfNeeded(
        kitchenOrder: MobileKitchenOrder,
        shouldAlsoRemoveOriginal: Boolean,
    ): Boolean {
        val items = kitchenOrder.content ?: return false
        // all() is true on an empty list, so empty content is handled as a full cancellation.
        val isFullCancellation = items.all { it.quantity < 0.0 }

        if (!isFullCancellation) return false
        return ordersRepository.acknowledgeCancellation(
            cancelItems = items,
            sourceTable = kitchenOrder.tableNumber,
            showLabel = preferencesDataSource.anulationActionMode == "show_notification_with_label",
            shouldAlsoRemoveOriginal = shouldAlsoRemoveOriginal,
        )
    }

    private suspend fun applyDirectCancellation(
        kitchenOrder: MobileKitchenOrder,
        content: List<MobileKitchenOrderContent>,
        addNotificationWhenNoSurvivor: Boolean,
    ): Boolean {
        // Se todas as linhas anuladas já estão concluídas, não há nada a aplicar.
        val cancelledGuids = content.mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
        // Lines without a GUID skip this check. If no line has one, the cancellation always goes
        // on to be applied.
        if (cancelledGuids.isNotEmpty() && ordersRepository.areAllGuidsCompleted(cancelledGuids)) {
            return true
        }
        return if (preferencesDataSource.anulationActionMode == "show_notification_with_label") {
            applyLabelledCancellation(kitchenOrder, content, cancelledGuids, addNotificationWhenNoSurvivor)
        } else {
            ordersRepository.applyCancellationToMatchingOrders(
                cancelItems = content,
                sourceTable = kitchenOrder.tableNumber,
            ).also { changed ->
                if (changed) {
                    // GUIDs are marked as applied only when some order actually changed.
                    markCancellationAsApplied(cancelledGuids)
                }
            }
        }
    }

    private suspend fun applyLabelledCancellation(
        kitchenOrder: MobileKitchenOrder,
        content: List<MobileKitchenOrderContent>,
        cancellationGuids: List<String>,
        addNotificationWhenNoSurvivor: Boolean,
    ): Boolean {
        val result = ordersRepository.applyCancellationAndCollectAffected(
            cancelItems = content,
            sourceTable = kitchenOrder.tableNumber,
            markAffectedInsteadOfDeleting = true,
        )
        // Badges and item marks are set from the result even when nothing changed.
        markSurvivingDirectAnulationBadges(result)
        markDirectAnulatedItems(result)
        if (result.changed) {
            markCancellationAsApplied(cancellationGuids)
            return true
        }
        // With no change and no notification requested, this reports false.
        if (!addNotificationWhenNoSurvivor) {
            return false
        }
        return applyCancellationWithoutSurvivor(
            kitchenOrder,
            content,
            cancellationGuids,
            result,
        )
    }

}
