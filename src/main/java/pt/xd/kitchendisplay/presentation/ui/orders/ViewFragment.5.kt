package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.StrikethroughSync
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.OrderContentMatcher
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {
    private lateinit var act: StartActivity

    /** Received orders, searched for merge candidates */
    private var receivedOrders: ArrayList<MobileKitchenOrder>? = null

    /** While true, server notifications are queued instead of sent */
    private var batchMessagesToServer = false
    /** Queued outbound orders, keyed by order id */
    private val batchMessagesQueue = mutableMapOf<Int, MobileKitchenOrder>()

    /**
     * Tries three rules in order: exact guid, then overlapping ';'-separated guid tokens, then
     * itemKeyId with id. The first content line that matches wins.
     */
    protected fun findMatchingContent(
        order: MobileKitchenOrder,
        targetContent: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        val targetGuid = targetContent.guid
        if (!targetGuid.isNullOrEmpty()) {
            order.content?.firstOrNull { it.guid == targetGuid }?.let { return it }

            val targetTokens = guidParts(targetGuid)
            if (targetTokens.isNotEmpty()) {
                order.content?.firstOrNull { content ->
                    val contentTokens = guidParts(content.guid)
                    // Tokens match only if they share at least one token and one side has a single
                    // token or both sets are equal. Target "a;b" matches content "b" but not
                    // "b;c".
                    contentTokens.any { it in targetTokens } &&
                        (targetTokens.size == 1 || contentTokens.size == 1 || contentTokens == targetTokens)
                }?.let { return it }
            }
        }

        val targetItemKeyId = targetContent.itemKeyId
        val targetId = targetContent.id
        // A null target itemKeyId never matches. A target id of 0 matches any content id.
        return order.content?.firstOrNull { content ->
            targetItemKeyId != null && content.itemKeyId == targetItemKeyId &&
                (targetId == 0 || content.id == targetId)
        }
    }

    /**
     * Empty tokens and surrounding spaces are dropped, so " a; ;b " gives {a, b} and null gives an
     * empty set.
     */
    private fun guidParts(guid: String?): Set<String> {
        return guid
            ?.split(';')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()
    }

    /**
     * Merge orders with same ID
     */
    protected fun mergeOrderWithSameIdAtStep(targetOrder: MobileKitchenOrder) {
        val targetKdProductionStageId = targetOrder.kdProductionStageId
        val targetProductionStep = getProductionStep(targetOrder)

        // Orders with no stage id and no production step (null or 0) are never merged.
        if (targetKdProductionStageId == 0 && (targetProductionStep == null || targetProductionStep == 0)) {
            return
        }

        val remainingOrders = receivedOrders ?: return
        val ordersToMerge = remainingOrders.filter { sourceOrder ->
            StepOrderOperations.isMergeCandidateAtSameStep(targetOrder, sourceOrder)
        }

        // ordersToMerge is a separate list from filter, so removing from receivedOrders inside
        // this loop does not disturb the iteration.
        for (order in ordersToMerge) {
            order.content?.forEach { sourceContent ->
                val target = findMatchingContent(targetOrder, sourceContent)
                if (target == null) {
                    if (targetOrder.content == null) {
                        targetOrder.content = ArrayList()
                    }
                    // Unmatched source lines are added as clones, not as the source instances.
                    targetOrder.content!!.add(sourceContent.clone())
                } else {
                    OrderContentMatcher.mergeQuantities(target, sourceContent)
                }
            }
            // Merged sources are dropped so they are not merged or shown again.
            receivedOrders?.remove(order)
        }
    }

    /**
     * Returns the index of the first order whose sort time is later than the new one. Returns -1
     * for an empty list, a zero timestamp, or no later order. Times [10, 20, 30] with new 25 give
     * 2.
     */
    private fun findInsertIndexForOrder(activeList: List<MobileKitchenOrder>, newOrder: MobileKitchenOrder): Int {
        if (activeList.isEmpty()) {
            return -1
        }
        val newTs = getOrderSortTime(newOrder)
        if (newTs == 0L) {
            return -1
        }
        return activeList.indexOfFirst { newTs < getOrderSortTime(it) }.takeIf { it >= 0 } ?: -1
    }

    private fun isBatchMessageSet(): Boolean {
        val handleComplentsAsIndependentItems = prefs.getBoolean("pref_key_handlecomplementsasindependentitems", true)
        val printItemsOnOneTicker = prefs.getBoolean("pref_key_printItemsOnOneTicket", false)

        // Batching applies when complements are not handled as independent items or all items
        // print on one ticket.
        return (!handleComplentsAsIndependentItems || printItemsOnOneTicker)
    }

    fun batchMessagesToServerStart() {
        if (!isBatchMessageSet()) {
            return
        }
        batchMessagesQueue.clear()
        batchMessagesToServer = true
    }

    fun batchMessagesToServerCommit() {
        if (!isBatchMessageSet() || !batchMessagesToServer)
            return

        NetworkNotificationUtils.notifyServerBatch(act, batchMessagesQueue)
        batchMessagesQueue.clear()
        batchMessagesToServer = false
    }

    /**
     * Returns whether a batch was open. Unlike start and commit, it does not check the
     * preferences.
     */
    fun batchMessagesToServerRollback(): Boolean {
        if (!batchMessagesToServer) {
            return false
        }
        batchMessagesQueue.clear()
        batchMessagesToServer = false
        return true
    }

    /** Add a content line to the queued message of its order
     * @param order Order related to the update
     * @param orderContent Content to send to server
     * @param asStrikethrough If true, the queued order is marked as strikethrough
     */
    private fun batchMessagesQueueAdd(
        order: MobileKitchenOrder,
        orderContent: MobileKitchenOrderContent,
        asStrikethrough: Boolean = false
    ) {
        val orderId = order.orderId

        // Each orderId has at most one queued order, and later lines are appended to it.
        var toUpdateOrder = batchMessagesQueue[orderId]
        if (toUpdateOrder == null) {
            toUpdateOrder = order.clone()
            // Keeps the clone's finish time if set, else the order's, else the current time.
            if (toUpdateOrder.timeFinished <= 0) {
                toUpdateOrder.timeFinished = if (order.timeFinished > 0) order.timeFinished else System.currentTimeMillis()
            }
            if (toUpdateOrder.status != 1) {
                toUpdateOrder.status = 1
            }
            // Strikethrough is applied only when the queue entry is first created.
            if (asStrikethrough) {
                StrikethroughSync.markStrikethrough(toUpdateOrder)
            }
            // The cloned content is emptied, so only lines passed to this method are sent.
            if (toUpdateOrder.content == null) {
                toUpdateOrder.content = ArrayList()
            } else {
                toUpdateOrder.content!!.clear()
            }
            batchMessagesQueue[toUpdateOrder.orderId] = toUpdateOrder
        }

        toUpdateOrder.content!!.add(orderContent.clone())
    }

    private fun handleServerNotification(
        order: MobileKitchenOrder,
        orderContent: MobileKitchenOrderContent,
        fromServer: Boolean,
        asStrikethrough: Boolean = false
    ) {
        // Updates that came from the server are not sent back to it.
        if (!fromServer) {
            val finishedAt = if (order.timeFinished > 0) order.timeFinished else System.currentTimeMillis()
            val orderToNotify = order.clone()
            orderToNotify.status = 1
            orderToNotify.timeFinished = finishedAt
            if (asStrikethrough) {
                StrikethroughSync.markStrikethrough(orderToNotify)
            }
            if (this.batchMessagesToServer) {
                batchMessagesQueueAdd(orderToNotify, orderContent, asStrikethrough)
            } else {
                NetworkNotificationUtils.notifyServer(act, orderToNotify, orderContent)
            }
        }
    }

    protected fun notifyOrderCompletedToServer(order: MobileKitchenOrder) {
        if (!isAdded) return
        val ctx = activity ?: return
        // A cancellation order reports only its negative-quantity lines, as a user-confirmed
        // removal. Other orders report only positive lines, limited to the allowed printers.
        val outbound = try {
            if (order.isCancellationOrder()) {
                order.clone().apply {
                    status = 1
                    setProductionStep(this@apply, 3)
                    timeFinished = System.currentTimeMillis()
                    eventTypeId = MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value
                    content = ArrayList(
                        order.content?.filter { it.quantity < 0.0 }?.map { it.clone() }.orEmpty(),
                    )
                }
            } else {
                order.clone().apply {
                    status = 1
                    setProductionStep(this@apply, 3)
                    timeFinished = System.currentTimeMillis()
                    content = ArrayList(
                        order.content?.filter { it.quantity > 0.0 }?.map { it.clone() }.orEmpty(),
                    )
                    content?.forEach { it.filterToPrinters(Application.get(ctx).allowedPrinters) }
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_notify_server,
                arrayOf<Any>("notifyOrderCompletedToServer clone failed: ${e.message ?: e.javaClass.simpleName}"),
                e,
            )
            return
        }
        // Nothing is sent when the filtering leaves no lines.
        if (outbound.content.isNullOrEmpty()) {
            AppLogger.logWarning(
                R.string.log_failed_notify_server,
                arrayOf<Any>("notifyOrderCompletedToServer skipped: no content lines to report for orderId=${order.orderId}"),
            )
            return
        }
        if (outbound.isCancellationOrder()) {
            NetworkNotificationUtils.notifyUserConfirmedRemovalToNetwork(ctx, outbound)
        } else {
            NetworkNotificationUtils.notifyUpdateServer(ctx, outbound)
        }
    }

    /**
     * The copy gets its content list from deepCopyContent, or an empty list when the order has
     * none.
     */
    protected fun captureCompletionOutbound(order: MobileKitchenOrder): MobileKitchenOrder {
        return order.clone().also { captured ->
            captured.content = order.content?.deepCopyContent() ?: ArrayList()
        }
    }

    protected fun outboundForConsumedEffect(
        captured: MobileKitchenOrder,
        effect: OrdersRepository.LocalCompletionEffect,
    ): MobileKitchenOrder {
        // The payload holds the consumed lines followed by the captured cancellation lines.
        val cancellationLines = captured.content?.filter { it.quantity < 0.0 }?.map { it.clone() }.orEmpty()
        val consumed = effect.consumedLines.map { it.clone() }
        return captured.clone().apply {
            content = ArrayList(consumed + cancellationLines)
        }
    }

    /**
     * Returns null when detached from an activity. The header comes from originalOrder and the
     * lines from selectedOrder.
     */
    protected fun capturePartialSelectionOutbound(
        originalOrder: MobileKitchenOrder,
        selectedOrder: MobileKitchenOrder,
        asStrikethrough: Boolean = false,
    ): MobileKitchenOrder? {
        val ctx = activity ?: return null
        return originalOrder.clone().apply {
            status = 1
            timeFinished = System.currentTimeMillis()
            content = ArrayList(
                selectedOrder.content?.map { it.clone() } ?: emptyList(),
            )
            content?.forEach { it.filterToPrinters(Application.get(ctx).allowedPrinters) }
            if (asStrikethrough) {
                StrikethroughSync.markStrikethrough(this)
            }
        }
    }

    protected fun notifyPersistedPartialCompletion(
        capturedSelection: MobileKitchenOrder,
        effect: OrdersRepository.LocalCompletionEffect,
    ) {
        // Skips the send for an empty effect, a missing activity, or a payload with no lines.
        if (effect.isEmpty) return
        val ctx = activity ?: return
        val payload = outboundForConsumedEffect(capturedSelection, effect)
        if (payload.content.isNullOrEmpty()) return
        NetworkNotificationUtils.notifyUpdateServerViaOutbox(ctx, payload)
    }

}
