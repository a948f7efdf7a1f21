package pt.xd.kitchendisplay.domain.utils

import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.xdmapi.entities.MobileKitchenOrder

object RemoteOrderReopenApplier {

    // Reopen de comanda arquivada: usa o payload-ticket como fonte de verdade, mas limpa completed e o
    // conteudo arquivado dos GUIDs para que N re-solicitacoes continuem a poder publicar.
    suspend fun reactivateFromArchiveOrPayload(
        repository: OrdersRepository,
        kitchenOrder: MobileKitchenOrder,
        identifiersToClear: Set<String>,
        ownedGuids: Set<String>
    ): List<MobileKitchenOrder> {
        // Mark the owned GUIDs as restored before any completed or archived state is cleared for
        // the order.
        if (ownedGuids.isNotEmpty()) {
            repository.markOrderAsRecentlyRestored(kitchenOrder.orderId, kitchenOrder.tableNumber, ownedGuids)
        }

        if (identifiersToClear.isNotEmpty()) {
            repository.clearCompletedContentGuids(identifiersToClear)
        }
        // This clear always runs, even when no identifiers or GUIDs were passed.
        repository.clearRecentlyCompletedForOrder(kitchenOrder.orderId, kitchenOrder.tableNumber)

        // This takes GUIDs from the whole ticket, not just ownedGuids, so archived content for
        // received but unowned GUIDs is removed too.
        val guids = kitchenOrder.content.extractGuids()
        if (guids.isNotEmpty()) {
            repository.removeArchivedContentByGuids(kitchenOrder.orderId, kitchenOrder.tableNumber, guids)
        }

        // With empty ownedGuids the scoped copy has no content, so nothing is published. The
        // clears above still take effect.
        val publishableOrder = scopeOrderToOwnedGuids(kitchenOrder, ownedGuids)
        val sourceSnapshot = OrderReactivationSync.prepareOutgoingReactivationOrder(publishableOrder)

        // An empty snapshot is never published and yields an empty list.
        if (sourceSnapshot.content.isNullOrEmpty()) return emptyList()

        repository.publishReopenedOrder(sourceSnapshot, false)
        return listOf(sourceSnapshot)
    }

    // LINKING: GUIDs recebidos + ids de correlacao presentes no reopen, mais linkedToGuid/trackingId das
    // fatias arquivadas cujo GUID foi recebido. Depois do reopen estes IDs ficam aptos a voltar a ser
    // completed (N re-solicitacoes).
    fun identifiersToClear(
        kitchenOrder: MobileKitchenOrder,
        incomingGuids: Set<String>,
        archivedMatches: List<MobileKitchenOrder>
    ): Set<String> {
        return buildSet {
            addAll(incomingGuids)
            addAll(kitchenOrder.content.extractAllMatchingIdentifiers())
            archivedMatches.forEach { archivedOrder ->
                archivedOrder.content.orEmpty().forEach { content ->
                    val guid = content.guid?.takeIf { it.isNotEmpty() } ?: return@forEach
                    // linkedToGuid and trackingId of an archived slice count only when that
                    // slice's own GUID was received.
                    if (guid in incomingGuids) {
                        add(guid)
                        content.linkedToGuid?.takeIf { it.isNotEmpty() }?.let { add(it) }
                        content.trackingId?.takeIf { it.isNotEmpty() }?.let { add(it) }
                    }
                }
            }
        }
    }

    // Produz o conjunto de GUIDs do ticket que tambem aparecem nas fatias arquivadas. Isto enumera os
    // PROPRIOS GUIDs do ticket, portanto nunca inclui um GUID arquivado que nao foi recebido.
    fun ownedGuidsFromMatches(archivedMatches: List<MobileKitchenOrder>, incomingGuids: Set<String>): Set<String> {
        val archivedCorrelationIds = archivedMatches
            .flatMap { it.content.orEmpty() }
            .mapNotNull { content -> content.guid?.takeIf { it.isNotEmpty() } }
            .toSet()
        // Null or empty archived GUIDs are dropped, so the result holds only received GUIDs that
        // are also archived.
        return archivedCorrelationIds.intersect(incomingGuids)
    }

    // Copia da comanda com apenas o conteudo cujo GUID pertence a ownedGuids.
    private fun scopeOrderToOwnedGuids(
        kitchenOrder: MobileKitchenOrder,
        ownedGuids: Set<String>
    ): MobileKitchenOrder =
        kitchenOrder.clone().apply {
            content = ArrayList(kitchenOrder.content
                .orEmpty()
                .filter { it.guid?.takeIf { guid -> guid.isNotEmpty() }?.let(ownedGuids::contains) == true }
        )
    }
}
