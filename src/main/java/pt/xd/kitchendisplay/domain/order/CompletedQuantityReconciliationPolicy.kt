/*
 * Classifies kitchen orders and their lines as excluded from completed-quantity reconciliation,
 * and decides whether an active row is kept, dropped or reduced once the completed quantity is
 * subtracted. exclusionFor checks the whole order and exclusionForLine checks a single line.
 * accountableGuidOf yields the one GUID a line may be charged against, and only when that line
 * passes the line checks.
 */
package pt.xd.kitchendisplay.domain.order

import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

internal object CompletedQuantityReconciliationPolicy {
    const val QUANTITY_EPSILON = 0.0001

    sealed interface Decision {
        data object Keep : Decision

        data object Drop : Decision

        data class Reduce(
            val quantity: Double,
        ) : Decision
    }

    enum class Exclusion {
        TRANSFER,
        CANCELLATION,
        ITEM_RESTORE,
        WHOLE_ORDER_REOPEN,
        NO_GUID,
        COMPOSITE_GUID,
        NON_POSITIVE_QUANTITY,
    }

    /**
     * The checks run in the order shown, so an order that is both a transfer and a cancellation
     * reports TRANSFER.
     */
    fun exclusionFor(order: MobileKitchenOrder): Exclusion? =
        when {
            order.isTransfer() -> {
                Exclusion.TRANSFER
            }

            order.isCancellationOrder() -> {
                Exclusion.CANCELLATION
            }

            OrderReactivationSync.isItemRestoreUpdate(order) -> {
                Exclusion.ITEM_RESTORE
            }

            OrderReactivationSync.isWholeOrderReopen(order) -> {
                Exclusion.WHOLE_ORDER_REOPEN
            }

            else -> {
                null
            }
        }

    /**
     * The GUID checks run before the quantity check, so a line with a positive quantity but
     * several GUID parts reports COMPOSITE_GUID.
     */
    fun exclusionForLine(line: MobileKitchenOrderContent): Exclusion? {
        val guids = OrderCompletionRules.guidPartsOf(line)
        return when {
            guids.isEmpty() -> Exclusion.NO_GUID
            guids.size > 1 -> Exclusion.COMPOSITE_GUID
            line.quantity <= QUANTITY_EPSILON -> Exclusion.NON_POSITIVE_QUANTITY
            else -> null
        }
    }

    fun accountableGuidOf(line: MobileKitchenOrderContent): String? {
        if (exclusionForLine(line) != null) return null
        return OrderCompletionRules.guidPartsOf(line).singleOrNull()
    }

    /**
     * Decides what to do with one active row given the remote quantity and the completed
     * quantity. The remaining quantity never drops below [previousActiveQuantity]; passing
     * `0.0` disables that floor.
     */
    fun decide(
        remoteQuantity: Double,
        completedQuantity: Double,
        previousActiveQuantity: Double,
    ): Decision {
        // A completed quantity at or below the tolerance leaves the row untouched.
        if (completedQuantity <= QUANTITY_EPSILON) return Decision.Keep
        // For example, remote 5 and completed 3 with previous 0 give 2, which becomes Reduce(2.0).
        // With previous 4 the result is raised to 4 and becomes Reduce(4.0). Completed 6 gives 0,
        // which becomes Drop.
        val reconciled =
            (remoteQuantity - completedQuantity)
                .coerceAtLeast(previousActiveQuantity)
                .coerceAtLeast(0.0)
        return when {
            reconciled <= QUANTITY_EPSILON -> Decision.Drop
            // Nothing is left to remove from the line: keep it as it is.
            reconciled >= remoteQuantity - QUANTITY_EPSILON -> Decision.Keep
            else -> Decision.Reduce(reconciled)
        }
    }
}
