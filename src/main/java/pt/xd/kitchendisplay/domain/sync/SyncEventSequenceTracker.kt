/*
 * Decides whether an incoming order or item sync event should be applied, with per-key state kept
 * in concurrent maps that live as long as the singleton. Order and item checks accept only
 * sequence IDs above the last accepted one, and record each accepted ID. Item events that carry a
 * group ID are instead accepted once per group. clearOrder drops all state for an order, so its
 * events are accepted again from any sequence.
 */
package pt.xd.kitchendisplay.domain.sync

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tracks the latest sequence ID per order or item to reject
 * events that arrived out of order.
 */
@Singleton
class SyncEventSequenceTracker @Inject constructor() {
    private val lastOrderSequence = ConcurrentHashMap<String, Int>()
    private val lastItemSequence = ConcurrentHashMap<String, Int>()
    /**
     * Holds keys built from order, table, item GUID and group ID; an entry stays until clearOrder
     * removes it.
     */
    private val processedItemEventGroups = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    fun shouldApplyOrderEvent(orderId: Int, tableNumber: Int, eventSequenceId: Int): Boolean {
        // Non-positive IDs skip tracking and are always applied; for example, with last 5, events
        // 5 or 3 are rejected and event 6 is stored and applied.
        if (eventSequenceId <= 0) return true
        val key = orderKey(orderId, tableNumber)
        val last = lastOrderSequence[key] ?: 0
        if (eventSequenceId <= last) return false
        lastOrderSequence[key] = eventSequenceId
        return true
    }

    fun shouldApplyItemEvent(
        orderId: Int,
        tableNumber: Int,
        itemGuid: String,
        eventSequenceId: Int,
    ): Boolean {
        if (eventSequenceId <= 0 || itemGuid.isEmpty()) return true
        val key = itemKey(orderId, tableNumber, itemGuid)
        val last = lastItemSequence[key] ?: 0
        if (eventSequenceId <= last) return false
        lastItemSequence[key] = eventSequenceId
        return true
    }

    /**
     * With an event group ID, each group is applied only once per item;
     * without one, falls back to the sequence ID check.
     */
    fun shouldApplyItemEvent(
        orderId: Int,
        tableNumber: Int,
        itemGuid: String,
        eventSequenceId: Int,
        eventGroupId: String,
    ): Boolean {
        if (eventGroupId.isBlank()) {
            return shouldApplyItemEvent(orderId, tableNumber, itemGuid, eventSequenceId)
        }
        if (itemGuid.isEmpty()) return true
        // Set.add returns false when the key already exists, so a repeated group for the same item
        // is rejected; group IDs are never compared by order.
        return processedItemEventGroups.add(itemGroupKey(orderId, tableNumber, itemGuid, eventGroupId))
    }

    fun clearOrder(orderId: Int, tableNumber: Int) {
        lastOrderSequence.remove(orderKey(orderId, tableNumber))
        // The trailing underscore keeps order 1 table 2 (prefix "1_2_") from also clearing keys of
        // order 1 table 23.
        val prefix = "${orderId}_${tableNumber}_"
        lastItemSequence.keys.removeAll { it.startsWith(prefix) }
        processedItemEventGroups.removeAll { it.startsWith(prefix) }
    }

    internal fun orderKey(orderId: Int, tableNumber: Int) = "${orderId}_$tableNumber"

    internal fun itemKey(orderId: Int, tableNumber: Int, itemGuid: String) =
        "${orderId}_${tableNumber}_$itemGuid"

    internal fun itemGroupKey(orderId: Int, tableNumber: Int, itemGuid: String, eventGroupId: String) =
        "${orderId}_${tableNumber}_${itemGuid}_$eventGroupId"
}
