/*
 * Reconciles persisted legacy order snapshots with the canonical received and archived lists in
 * the orders repository. Each legacy order first takes the cook of its matching canonical order.
 * Then every canonical order that matches no mutated legacy order is appended to the list of the
 * same kind. The result pair holds received orders first and archived orders second. Legacy orders
 * keep their place and come before the appended ones.
 */
package pt.xd.kitchendisplay.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlin.Pair
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.hasSameItemsAs
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Singleton
class CanonicalCookPersistenceGuard @Inject constructor(
    private val ordersRepository: IOrdersRepository
) {
    /**
     * Reads the current value of both repository lists once, so the merge works on a single
     * snapshot of canonical state.
     */
    fun mergeLegacySnapshots(
        legacyReceived: List<MobileKitchenOrder>,
        legacyArchived: List<MobileKitchenOrder>
    ): Pair<List<MobileKitchenOrder>, List<MobileKitchenOrder>> {
        return merge(
            legacyReceived = legacyReceived,
            legacyArchived = legacyArchived,
            canonicalReceived = ordersRepository.receivedOrders.value,
            canonicalArchived = ordersRepository.archivedOrders.value
        )
    }

    companion object {
        fun merge(
            legacyReceived: List<MobileKitchenOrder>,
            legacyArchived: List<MobileKitchenOrder>,
            canonicalReceived: List<MobileKitchenOrder>,
            canonicalArchived: List<MobileKitchenOrder>
        ): Pair<List<MobileKitchenOrder>, List<MobileKitchenOrder>> {
            // Legacy orders must be mutated before the canonical filter below runs, because that
            // filter matches against the mutated lists.
            val mutatedLegacyReceived = legacyReceived.map { order ->
                mergeOrderCook(order, canonicalReceived, canonicalArchived)
            }
            val mutatedLegacyArchived = legacyArchived.map { order ->
                mergeOrderCook(order, canonicalReceived, canonicalArchived)
            }

            // A canonical order counts as already present if it matches in either persisted list.
            // So a received canonical order that matches an archived legacy order is not added
            // again. Example: legacy received [A], canonical received [A', B], and A' has A's
            // unique key: the result is [A with A' cook, B].
            val additionalReceived = canonicalReceived.filterNot { canonical ->
                isProjectedInPersistedState(canonical, mutatedLegacyReceived, mutatedLegacyArchived)
            }
            val additionalArchived = canonicalArchived.filterNot { canonical ->
                isProjectedInPersistedState(canonical, mutatedLegacyReceived, mutatedLegacyArchived)
            }

            return (mutatedLegacyReceived + additionalReceived) to (mutatedLegacyArchived + additionalArchived)
        }

        private fun isProjectedInPersistedState(
            canonical: MobileKitchenOrder,
            persistedReceived: List<MobileKitchenOrder>,
            persistedArchived: List<MobileKitchenOrder>
        ): Boolean {
            // Matching only considers persisted orders with the same order id and the same
            // cancellation flag as the canonical order.
            val selector = OrderCookSelector.fromDialogOrder(canonical)
            val isCancel = canonical.isCancellationOrder()

            val scopedReceived = persistedReceived.filter { it.orderId == selector.orderId && it.isCancellationOrder() == isCancel }
            val scopedArchived = persistedArchived.filter { it.orderId == selector.orderId && it.isCancellationOrder() == isCancel }

            // If uniqueKey matches exactly, it's definitely projected.
            if (scopedReceived.any { it.buildUniqueKey() == selector.uniqueKey }) return true
            if (scopedArchived.any { it.buildUniqueKey() == selector.uniqueKey }) return true

            // If it's a cancellation with identifying GUIDs, we DO NOT fallback to content matching.
            if (isCancel && selector.contentForMatch.extractGuids().isNotEmpty()) {
                return false
            }

            // Fallback: content match for normal orders (or non-GUID cancellations)
            if (scopedReceived.any { it.tableNumber == selector.tableNumber && it.content.hasSameItemsAs(selector.contentForMatch) }) return true
            if (scopedArchived.any { it.tableNumber == selector.tableNumber && it.content.hasSameItemsAs(selector.contentForMatch) }) return true

            return false
        }

        private fun mergeOrderCook(
            legacy: MobileKitchenOrder,
            canonicalReceived: List<MobileKitchenOrder>,
            canonicalArchived: List<MobileKitchenOrder>
        ): MobileKitchenOrder {
            val selector = OrderCookSelector.fromDialogOrder(legacy)
            // With no matching canonical order, the legacy instance is returned as is.
            val target = OrderCookMatcher.findMatchingOrder(selector, canonicalReceived, canonicalArchived)
                ?: return legacy

            // The cook is taken from the first content line only. Empty or null content gives a
            // null id and name.
            val targetCookId = target.order.content?.firstOrNull()?.responsibleCookId
            val targetCookName = target.order.content?.firstOrNull()?.responsibleCookName

            // When the cook already agrees, the same legacy instance is returned and no copy is
            // made.
            if (OrderCookMatcher.hasSameCook(legacy, targetCookId, targetCookName)) {
                return legacy
            }

            // The cook is applied to a cloned order whose content is reassigned to the result of
            // deepCopyContent, or to an empty ArrayList when the legacy content is null.
            val mergedOrder = legacy.clone()
            mergedOrder.content = legacy.content?.let { it.deepCopyContent() } ?: ArrayList()
            OrderCookMatcher.applyCookToOrder(mergedOrder, targetCookId, targetCookName)
            return mergedOrder
        }
    }
}
