package pt.xd.kitchendisplay.presentation.utils

import kotlin.comparisons.compareBy
import kotlin.comparisons.compareByDescending

import pt.xd.kitchendisplay.entities.hasCancellationContent
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Defines how orders are ordered and inserted into the main list, so the sort
 * key is defined once and used by every comparator and by insertion.
 */
object OrderSortHelper {

    /** The time used to order an order: its delivery time when delivery-time
     * ordering is enabled (and the delivery time is known), otherwise when it was received. */
    fun getOrderSortTime(order: MobileKitchenOrder, orderByDeliveryTime: Boolean): Long =
        if (orderByDeliveryTime && order.deliveryRequestedTime > 0) {
            // A delivery time of 0 or less counts as unknown. Such orders fall back to their
            // received time even when delivery-time ordering is on.
            order.deliveryRequestedTime
        } else {
            order.timeReceived
        }

    /**
     * Comparator that orders orders by their sort time, ascending or descending
     * (most recent first when descending). This is the same key used by
     * [findInsertIndex].
     */
    fun comparator(orderByDeliveryTime: Boolean, ascending: Boolean): Comparator<MobileKitchenOrder> =
        if (ascending) {
            compareBy { getOrderSortTime(it, orderByDeliveryTime) }
        } else {
            compareByDescending { getOrderSortTime(it, orderByDeliveryTime) }
        }

    /**
     * The same ordering as [comparator], but with orders that have cancellation
     * content moved to the top regardless of their sort time.
     */
    fun comparatorWithVoidPriority(orderByDeliveryTime: Boolean, ascending: Boolean): Comparator<MobileKitchenOrder> {
        val byTime = comparator(orderByDeliveryTime, ascending)
        // Cancelled content goes first in both directions. The time order only decides between two
        // orders that both have it or both lack it.
        return Comparator { a, b ->
            val aVoid = a.hasCancellationContent()
            val bVoid = b.hasCancellationContent()
            when {
                aVoid && !bVoid -> -1
                !aVoid && bVoid -> 1
                else -> byTime.compare(a, b)
            }
        }
    }

    /** The time used to order a *completed* order: when it finished, falling
     * back to when it was received if the finish time is unknown. */
    fun getCompletedSortTime(order: MobileKitchenOrder): Long =
        if (order.timeFinished > 0) order.timeFinished else order.timeReceived

    /** Comparator for completed orders, most recently finished first by default. */
    fun completedComparator(mostRecentFirst: Boolean = true): Comparator<MobileKitchenOrder> =
        if (mostRecentFirst) compareByDescending(::getCompletedSortTime) else compareBy(::getCompletedSortTime)

    /**
     * Index at which [newOrder] should be inserted into a list already sorted
     * with [comparator]. Returns the index of the first order that sorts after
     * the new one, or [orders].size if it belongs at the end.
     */
    fun findInsertIndex(
        orders: List<MobileKitchenOrder>,
        newOrder: MobileKitchenOrder,
        orderByDeliveryTime: Boolean,
        ascending: Boolean,
    ): Int {
        // Only the time key is used, not cancellation priority, so the index is exact only for a
        // list sorted with comparator.
        val newKey = getOrderSortTime(newOrder, orderByDeliveryTime)
        val index = if (ascending) {
            // The comparisons are strict, so a new order lands after all orders with an equal key.
            // For example, keys [10, 20, 20, 30] with a new key of 20 give index 3, and descending
            // keys [30, 20, 20, 10] with 20 also give 3.
            orders.indexOfFirst { getOrderSortTime(it, orderByDeliveryTime) > newKey }
        } else {
            orders.indexOfFirst { getOrderSortTime(it, orderByDeliveryTime) < newKey }
        }
        // -1 means no order sorts after the new one, so it is appended. An empty list gives 0.
        return if (index >= 0) index else orders.size
    }
}
