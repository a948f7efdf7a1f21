package pt.xd.kitchendisplay.data.repository

import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pt.xd.kitchendisplay.entities.buildDirectModeBadgeKey
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import kotlin.math.abs

/**
 * Repository em memória das ordens recebidas, com persistência.
 */
@Singleton
class OrdersRepository : IOrdersRepository {

    data class CancellationApplicationResult(
        val affectedOrders: List<MobileKitchenOrder>,
        val changed: Boolean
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

    /** Ordens recebidas, mantidas em memória. */
    private val _receivedOrders = MutableStateFlow<List<MobileKitchenOrder>>(emptyList())

    /** Aplica o cancelamento às ordens correspondentes e indica se houve alteração. */
    suspend fun applyCancellationToMatchingOrders(cancellationContent: List<MobileKitchenOrderContent>, tableNumber: Int): Boolean {
        return applyCancellationAndCollectAffected(cancellationContent, tableNumber).changed
    }

    /**
     * Aplica a confirmação do utilizador:
     * - respeita [quantityAlreadyApplied] (evita subtrair duas vezes se a quantidade já foi aplicada);
     * - marca GUIDs como concluídos quando houve alteração.
     */
    suspend fun acknowledgeCancellation(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int,
        quantityAlreadyApplied: Boolean,
        alsoRemoveOriginal: Boolean
    ): Boolean {
        // Only negative quantities are cancellations. With none, nothing is touched and false is
        // returned.
        val negatives = cancellationContent.filter { it.quantity < 0.0 }
        if (negatives.isEmpty()) return false
        val guids = negatives.mapNotNull { it.guid }.filter { it.isNotEmpty() }
        val everyGuidAlreadyCompleted = guids.isNotEmpty() && areAllGuidsCompleted(guids)
        // Removing the original again would subtract twice if the quantity was already applied or
        // every GUID is already completed.
        val removeOriginalNow = alsoRemoveOriginal && !quantityAlreadyApplied && !everyGuidAlreadyCompleted
        val changed = applyUserConfirmedRemovalAtTable(
            cancellationContent = negatives,
            tableNumber = tableNumber,
            alsoRemoveOriginal = removeOriginalNow
        )
        // GUIDs are marked only when something actually changed. Lines without a GUID are never
        // marked.
        if (changed && guids.isNotEmpty()) {
            markContentGuidsAsCompleted(guids)
        }
        return changed
    }

    suspend fun applyUserConfirmedRemovalAtTable(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int,
        alsoRemoveOriginal: Boolean
    ): Boolean {
        val negatives = cancellationContent.filter { it.quantity < 0.0 }
        if (negatives.isEmpty()) return false

        val quantitiesChanged = if (alsoRemoveOriginal) {
            applyCancellationToMatchingOrders(negatives, tableNumber)
        } else {
            false
        }
        val cardsDismissed = dismissCancellationCardsForConfirmedRemoval(negatives, tableNumber)
        // Both steps have already run at this point, so card dismissal happens even when
        // quantities changed.
        return quantitiesChanged || cardsDismissed
    }

    private suspend fun dismissCancellationCardsForConfirmedRemoval(
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): Boolean {
        var changed = removePureCancellationCardsAtTable(negatives, tableNumber)
        // Pure cancellation cards are removed first, so notification lines are searched only in
        // the remaining orders. The `|| changed` order keeps the second call from being
        // short-circuited.
        changed = removeCancellationNotificationLines(negatives, tableNumber) || changed
        return changed
    }

    private suspend fun removePureCancellationCardsAtTable(
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): Boolean {
        var removalResult: CancellationCardRemovalResult? = null
        // The update lambda can run more than once if another writer changes the list, so only the
        // result of the last run is kept. Badge clearing and saving happen after the update, so
        // they run once for the committed list.
        _receivedOrders.update { current ->
            val result = removeConfirmedCancellationCards(current, negatives, tableNumber)
            removalResult = result
            if (result.changed) {
                rebuildIndices(result.orders)
                result.orders
            } else {
                current
            }
        }

        val result = removalResult ?: return false
        if (!result.changed) return false
        result.removedKeys.forEach { clearDirectModeBadgeForRemovedKey(it) }
        saveReceivedOrders()
        return true
    }

    private fun removeConfirmedCancellationCards(
        currentOrders: List<MobileKitchenOrder>,
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): CancellationCardRemovalResult {
        val removedKeys = mutableSetOf<String>()
        val remaining = mutableListOf<MobileKitchenOrder>()
        var changed = false

        currentOrders.forEach { order ->
            val shouldRemove = isConfirmedPureCancellationCard(order, negatives, tableNumber)
            if (shouldRemove) {
                removedKeys.add(buildDirectModeBadgeKey(order))
                changed = true
            } else {
                remaining.add(order)
            }
        }

        return CancellationCardRemovalResult(
            orders = remaining,
            removedKeys = removedKeys,
            changed = changed
        )
    }

    private fun isConfirmedPureCancellationCard(
        order: MobileKitchenOrder,
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): Boolean {
        if (order.tableNumber != tableNumber) return false

        // Ordens no estado 2 nunca são consideradas baixa confirmada.
        if (order.status == 2) return false

        val content = order.content ?: return false
        if (content.isEmpty()) return false
        // A card counts as a pure cancellation only when every line is negative. Any line with
        // zero or positive quantity keeps it.
        if (content.any { it.quantity >= 0.0 }) return false

        // Cada linha negativa tem de estar coberta pelos cancelamentos correspondentes (com tolerância).
        return content.all { line ->
            val cancelQty = negatives
                .filter { isSameCancellationNotification(line, it) }
                .sumOf { abs(it.quantity) }
            // The 0.0001 tolerance absorbs floating-point error. For example, a line of -2.0
            // covered by cancellations of 1.0 and 0.99995 (sum 1.99995 ≥ 1.9999) counts as
            // covered.
            cancelQty >= abs(line.quantity) - 0.0001
        }
    }

    /**
     * Remove as linhas de notificação de cancelamento na mesa indicada.
     */
    suspend fun removeCancellationNotificationLines(
        cancellationContent: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): Boolean {
        val negatives = cancellationContent.filter { it.quantity < 0.0 }
        if (negatives.isEmpty()) return false

        var updateResult: CancellationNotificationUpdate? = null
        // As above, the lambda may be retried, so updateResult holds the last run's outcome. Side
        // effects run only after the new list is committed.
        _receivedOrders.update { current ->
            val result = removeCancellationNotifications(current, negatives, tableNumber)
            updateResult = result
            if (result.changed) {
                rebuildIndices(result.orders)
                result.orders
            } else {
                current
            }
        }

        val result = updateResult ?: return false
        if (!result.changed) return false
        result.removedKeys.forEach { clearDirectModeBadgeForRemovedKey(it) }
        result.resolvedOrders.forEach { (orderId, tableNumberToCheck) ->
            clearAnulationBadgeIfNoActiveNotification(orderId, tableNumberToCheck)
        }
        saveReceivedOrders()
        return true
    }

    private fun removeCancellationNotifications(
        currentOrders: List<MobileKitchenOrder>,
        negatives: List<MobileKitchenOrderContent>,
        tableNumber: Int
    ): CancellationNotificationUpdate {
        val removedKeys = mutableSetOf<String>()
        val resolvedOrders = mutableSetOf<Pair<Int, Int>>()
        val remaining = mutableListOf<MobileKitchenOrder>()
        var changed = false

        currentOrders.forEach { order ->
            val updated = removeCancellationNotificationsFromOrder(order, negatives, tableNumber)
            // Same instance means the order was untouched. Null means the whole order goes and its
            // badge key is cleared. Any other value is a copy with notification lines removed.
            if (updated === order) {
                remaining.add(order)
            } else {
                changed = true
                if (updated == null) {
                    removedKeys.add(buildDirectModeBadgeKey(order))
                } else {
                    // Collected as a set, so each (orderId, tableNumber) pair is checked only once
                    // for its anulation badge after the commit.
                    resolvedOrders.add(order.orderId to order.tableNumber)
                    remaining.add(updated)
                }
            }
        }

        return CancellationNotificationUpdate(
            orders = remaining,
            removedKeys = removedKeys,
            resolvedOrders = resolvedOrders,
            changed = changed
        )
    }

}
