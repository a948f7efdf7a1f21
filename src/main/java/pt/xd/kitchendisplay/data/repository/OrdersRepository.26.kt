package pt.xd.kitchendisplay.data.repository

import javax.inject.Singleton
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/*
 * Nested helper types used for completion, removal and stage-update bookkeeping.
 */
@Singleton
class OrdersRepository : IOrdersRepository {

    companion object

    private data class ExactGuidFragmentRemovalResult(
        val orders: List<MobileKitchenOrder>,
        val exactRemoval: ExactFragmentRemoval,
        val stageCompletion: StageCompletionAfterRemoval,
        val removedBadgeKey: String?
    )

    /**
     * Keeps a blocked removal distinct from finding no matching fragment.
     */
    private enum class ExactFragmentRemoval {
        REMOVED,
        BLOCKED,
        NO_MATCH
    }

    private class CompletionApplicationState(
        val remainingQuantities: Map<String, Double>,
        val activeGuids: Set<String>,
        val removedKeys: Set<String>,
        val migratedKeys: Set<Pair<String, String>>
    )

    private class CompletionChargeClaim(
        val lines: List<MobileKitchenOrderContent>,
        val keys: Set<String>
    )

    /**
     * Every field has a default, so CompletionScope() is a valid scope with no table, stage or
     * area and an event sequence of 0.
     */
    data class CompletionScope(
        val tableNumber: Int? = null,
        val productionStageId: Int? = null,
        val productionAreaId: Int? = null,
        val eventSequenceId: Int = 0
    )

    private data class PendingInboundStageQuantity(
        val quantity: Double
    )
    private data class PendingUserConfirmedRemoval(
        val tableNumber: Int,
        val cancellationContent: List<MobileKitchenOrderContent>
    )

    private data class QuantityConsumeResult(
        val nextIndex: Int,
        val consumedQuantity: Double
    )

    data class LocalCompletionEffect(
        val consumedLines: List<MobileKitchenOrderContent>
    ) {
        /**
         * True only when no lines were consumed; by data class equality, any effect built from an
         * empty list equals NONE.
         */
        fun isEmpty(): Boolean = consumedLines.isEmpty()

        companion object {
            // Shared effect that consumed no lines
            val NONE: LocalCompletionEffect = LocalCompletionEffect(emptyList())
        }
    }

    /**
     * source defaults to null, so a result built from applies alone carries no order.
     */
    private data class PriorStageGuardResult(
        val applies: Boolean,
        val source: MobileKitchenOrder? = null
    )

    private data class RemoteStageUpdate(
        val order: MobileKitchenOrder,
        val stageId: Int,
        val content: List<MobileKitchenOrderContent>,
        val guids: Set<String>,
        val quantities: Map<String, Double>
    )
}
