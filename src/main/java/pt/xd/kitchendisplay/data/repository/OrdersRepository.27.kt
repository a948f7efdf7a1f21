package pt.xd.kitchendisplay.data.repository

import javax.inject.Singleton
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * javax.inject gives every consumer the same instance, so all callers share this repository.
 */
@Singleton
class OrdersRepository : IOrdersRepository {
    /**
     * Both keys default to null, so a result built from orders alone records no removed or
     * migrated source key.
     */
    private data class SourceRemovalResult(
        val orders: List<MobileKitchenOrder>,
        val removedSourceKey: String? = null,
        val migratedSourceKey: Pair<String, String>? = null
    )
    private data class RestoreMark(
        val markedAt: Long,
        val supersededCompletionTime: Long
    )
    private data class StageCompletionAfterRemoval(
        val order: MobileKitchenOrder? = null,
        val completedGuids: Set<String> = emptySet()
    )
    private data class StageUpdateOutcome(
        val consumed: Boolean,
        val orders: List<MobileKitchenOrder>
    )
    data class TransferResult(
        val consumedTransferCards: List<MobileKitchenOrder> = emptyList()
    )
    /**
     * Result of subtracting items from an order card.
     * @property orders the updated orders list
     * @property consumedCards order cards that were consumed
     */
    private data class SubtractResult(
        val orders: List<MobileKitchenOrder>,
        val consumedCards: List<MobileKitchenOrder>
    )
    /**
     * restoredGuids is computed once at construction, not on each read; duplicate guids collapse
     * into one entry.
     */
    private data class StruckContentReactivation(
        val orderId: Int,
        val tableNumber: Int,
        val restoredItems: List<MobileKitchenOrderContent>
    ) {
        // Guids of the restored items, skipping missing or empty ones
        val restoredGuids: Set<String> = restoredItems
            .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
            .toSet()
    }
}
