package pt.xd.kitchendisplay.data.repository

import javax.inject.Singleton
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Singleton
class OrdersRepository : IOrdersRepository {
    /**
     * Only changed and survivingAffectedOrders are required. The other fields default to empty, so
     * a result that omits them reports no keys, migrations, removals or anulations.
     */
    data class CancellationApplicationResult(
        val changed: Boolean,
        val survivingAffectedOrders: List<Pair<Int, Int>>,
        val survivingAffectedOrderKeys: List<String> = emptyList(),
        val survivingAffectedOrderKeyMigrations: List<Pair<String, String>> = emptyList(),
        val removedAffectedOrders: List<Pair<Int, Int>> = emptyList(),
        val removedAffectedOrderKeys: List<String> = emptyList(),
        val anulatedItemKeysByOrderKey: Map<String, Set<String>> = emptyMap(),
        val resolvedAnulationOrders: List<Pair<Int, Int>> = emptyList()
    )

    private data class CancellationCardRemovalResult(
        val orders: List<MobileKitchenOrder>,
        val removedKeys: Set<String>,
        val changed: Boolean
    )

    private data class CancellationNotificationUpdate(
        val orders: List<MobileKitchenOrder>,
        val removedKeys: Set<String>,
        val resolvedOrders: Set<Pair<Int, Int>>,
        val changed: Boolean
    )

    private data class CompletedStageContent(
        val eventSequenceId: Int
    )

    private data class CompletionApplicationContext(
        val orderId: Int,
        val completedQuantities: Map<String, Double>,
        val completedStatus: Int?,
        val skipTransfers: Boolean,
        val exactStageCompletionGuids: Set<String>,
        val scope: CompletionScope
    ) {
        /**
         * Read from completedQuantities' keys on every access, so the two never disagree, and a
         * guid with a zero quantity still counts as completed.
         */
        val completedGuids: Set<String>
            get() = completedQuantities.keys
    }

    companion object
}
