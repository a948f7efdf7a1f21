package pt.xd.kitchendisplay.presentation.utils

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Resolve qual cartão em "recebidos" deve consumir a completude recebida de uma linha de preparação/entrega.
 *
 * Pode existir ≥2 cartões para o mesmo pedido/mesa no ecrã de recebidos.
 */
object CompletedOrderTargetResolver {

    fun findTargetOrderForCompleted(
        receivedOrders: List<MobileKitchenOrder>?,
        kitchenOrder: MobileKitchenOrder,
        completedContentGuids: Set<String>,
    ): MobileKitchenOrder? {
        if (receivedOrders == null) return null

        // 1) Match forte por identidade lógica da mesa.
        val candidates = receivedOrders.filter {
            // Cards with status 2 are skipped first; if that leaves nothing, the ifEmpty branch
            // matches the same order and table at any status.
            it.orderId == kitchenOrder.orderId &&
                it.tableNumber == kitchenOrder.tableNumber &&
                it.status != 2
        }
            .ifEmpty {
                receivedOrders.filter {
                    it.orderId == kitchenOrder.orderId && it.tableNumber == kitchenOrder.tableNumber
                }
            }

        // 2) Fallback: cartões ativos do mesmo pedido sem mesa de origem que partilhem conteúdo concluído.
        val fallbackCandidates = if (candidates.isNotEmpty()) candidates else run {
            // This is a non-local return from findTargetOrderForCompleted, because run is inline.
            // Without completed guids there is nothing to share, so the fallback cannot match.
            if (completedContentGuids.isEmpty()) return null
            receivedOrders.filter {
                it.orderId == kitchenOrder.orderId &&
                    it.status != 2 &&
                    it.sourceTable == 0 &&
                    it.content?.any { content ->
                        val guid = content.guid?.takeIf { value -> value.isNotEmpty() }
                        guid != null && guid in completedContentGuids
                    } == true
            }
        }
        if (fallbackCandidates.isEmpty()) return null

        // 3) Prioriza match de eventGroupId (quando não vazio).
        if (kitchenOrder.eventGroupId.isNotEmpty()) {
            // Among several cards with the same eventGroupId, the first in list order wins.
            fallbackCandidates.firstOrNull { it.eventGroupId == kitchenOrder.eventGroupId }?.let { return it }
        }

        // 4) Se houver content guids concluídos, escolhe o com melhor intersecção.
        if (completedContentGuids.isNotEmpty()) {
            // Can return null even when candidates exist, if none shares any completed guid.
            return findBestGuidMatch(fallbackCandidates, completedContentGuids)
        }

        // Reached only when there is no eventGroupId match and no completed guids, so list order
        // decides.
        return fallbackCandidates.firstOrNull()
    }

    private fun findBestGuidMatch(
        candidates: List<MobileKitchenOrder>,
        completedContentGuids: Set<String>,
    ): MobileKitchenOrder? {
        // Se existir um cartão onde todos os completos caem no seu conteúdo, é o vencedor direto.
        val exactCover = candidates.firstOrNull { candidate ->
            val candidateGuids = guidSet(candidate)
            // A card without guids is excluded, so it never wins by the empty-set case.
            candidateGuids.isNotEmpty() && candidateGuids.containsAll(completedContentGuids)
        }
        if (exactCover != null) return exactCover

        // Caso contrário, maximiza intersecção para evitar marcar cartão irrelevante por ordem da lista.
        return candidates
            .filter { candidate -> guidSet(candidate).intersect(completedContentGuids).isNotEmpty() }
            .maxByOrNull { candidate -> guidSet(candidate).intersect(completedContentGuids).size }
    }

    private fun guidSet(order: MobileKitchenOrder): Set<String> =
        order.content
            ?.mapNotNull { content -> content.guid?.takeIf { it.isNotEmpty() } }
            ?.toSet()
            .orEmpty()
}
