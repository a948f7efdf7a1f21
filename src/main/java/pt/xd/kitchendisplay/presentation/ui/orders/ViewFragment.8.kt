package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    private var receivedOrders: ArrayList<MobileKitchenOrder>? = null
    private var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    /**
     * Builds a completed copy of [selectedOrder] whose content holds every selected line plus
     * its descendants. Each line is resolved against the order that physically carries it:
     * the source order id is the line's `parentOrder` when non-zero, otherwise the
     * selected order's id.
     */
    protected fun enrichCompletionWithDescendantsFromReceived(selectedOrder: MobileKitchenOrder): MobileKitchenOrder {
        val selectedLines = selectedOrder.content?.toList().orEmpty()
        // With no selected lines the same instance comes back unchanged; no copy is made and its
        // status is not set.
        if (selectedLines.isEmpty()) {
            return selectedOrder
        }
        val resolvedContent = ArrayList<MobileKitchenOrderContent>()
        // Shared across every selected line, so a line or descendant reached from two selections
        // is appended once. Insertion order is kept.
        val seenCompletionGuids = LinkedHashSet<String>()
        selectedLines.forEach { selectedContent ->
            // Resolve which order physically carries the selected line, then expand that
            // line and its descendants from that host. Lines without a host are skipped.
            val parentOrderId = selectedContent.parentOrder.takeIf { it != 0 } ?: selectedOrder.orderId
            val hostOrder = findPhysicalOrderForContentLine(
                parentOrderId, selectedOrder.tableNumber, selectedContent,
                findOriginalOrderInReceived(parentOrderId) ?: selectedOrder
            ) ?: return@forEach
            appendCompletionLineWithDescendants(hostOrder, selectedContent, resolvedContent, seenCompletionGuids)
        }

        // The completed result is a clone, so selectedOrder keeps its status and content.
        val completedOrder = selectedOrder.clone()
        completedOrder.status = 1
        completedOrder.content = resolvedContent
        return completedOrder
    }

    /**
     * Appends the selected line's resolved parts, guid-deduped against [seenCompletionGuids].
     * When a part's whole host quantity is taken, its full descendant tree from [hostOrder]
     * is appended as well.
     */
    private fun appendCompletionLineWithDescendants(
        hostOrder: MobileKitchenOrder,
        selectedContent: MobileKitchenOrderContent,
        resolvedContent: MutableList<MobileKitchenOrderContent>,
        seenCompletionGuids: MutableSet<String>
    ) {
        // A non-positive selected quantity adds nothing, and its descendants are not added either.
        if (selectedContent.quantity <= 0.0) return

        for ((partContent, qty) in resolveSelectedLineParts(hostOrder, selectedContent)) {
            val linePart = partContent.clone()
            linePart.quantity = qty
            addUniqueCompletionLine(resolvedContent, seenCompletionGuids, linePart)

            // Descendants follow only when the whole host quantity is taken. A host quantity of 3
            // with 2 selected leaves 1, so none are added; with 3 selected they all are.
            if (partContent.quantity - qty > 0.0) continue

            val descendants = ArrayList<MobileKitchenOrderContent>()
            collectAllDescendants(hostOrder, partContent.id, descendants)
            descendants.forEach { addUniqueCompletionLine(resolvedContent, seenCompletionGuids, it.clone()) }
        }
    }

    /**
     * Resolves a selected line into host-owned parts and the quantity assigned to each.
     * Merged lines (more than one guid part) spend the selected quantity across their parts;
     * otherwise the exact matching host line is used, with the selected quantity when
     * positive or else the host line's quantity. Non-positive quantities yield no parts.
     */
    private fun resolveSelectedLineParts(
        hostOrder: MobileKitchenOrder,
        selectedContent: MobileKitchenOrderContent
    ): List<Pair<MobileKitchenOrderContent, Double>> {
        val selectedParts = selectedContent.guid.guidParts()
        // If no part could be assigned, fall through to a single exact match on the whole line.
        if (selectedParts.size > 1) {
            val multiPartCompletions = spendSelectedQuantityAcrossParts(hostOrder, selectedContent, selectedParts)
            if (multiPartCompletions.isNotEmpty()) {
                return multiPartCompletions
            }
        }

        val exactMatch = findMatchingContent(hostOrder, selectedContent)
            ?: return emptyList()
        val requestedQty = selectedContent.quantity
            .takeIf { it > 0.0 }
            ?: exactMatch.quantity
        return if (requestedQty > 0.0) {
            listOf(exactMatch to requestedQty)
        } else {
            emptyList()
        }
    }

    /**
     * Spreads the selected quantity over the host lines whose guid matches each part,
     * taking at most each line's available quantity until the selection is used up.
     */
    private fun spendSelectedQuantityAcrossParts(
        hostOrder: MobileKitchenOrder,
        selectedContent: MobileKitchenOrderContent,
        guidParts: Set<String>
    ): List<Pair<MobileKitchenOrderContent, Double>> {
        // Parts are spent in set order. For example, a selection of 5 over part A (host qty 3) and
        // part B (host qty 4) yields A→3 and B→2. A part after the selection runs out gets
        // nothing.
        var requestedQty = selectedContent.quantity
        return guidParts.mapNotNull { guidPart ->
            if (requestedQty <= 0.0) return@mapNotNull null
            // Only the first host line with that guid and a positive quantity is used for each
            // part.
            val partContent = hostOrder.getContent()
                ?.firstOrNull { it.guid == guidPart && it.quantity > 0.0 }
                ?: return@mapNotNull null
            val assignableQty = minOf(requestedQty, partContent.quantity)
            if (assignableQty <= 0.0) return@mapNotNull null
            requestedQty -= assignableQty
            partContent to assignableQty
        }
    }

    /** Push [line] unless another line with the same non-empty guid is already present. */
    private fun addUniqueCompletionLine(
        resolvedContent: MutableList<MobileKitchenOrderContent>,
        seenCompletionGuids: MutableSet<String>,
        line: MobileKitchenOrderContent
    ) {
        val stableGuid = line.guid?.takeIf { it.isNotEmpty() }
        // Lines with a null or empty guid are always added and never deduplicated. A false result
        // from add means the guid was already taken.
        if (stableGuid == null || seenCompletionGuids.add(stableGuid)) {
            resolvedContent.add(line)
        }
    }

    /**
     * Merges the completed snapshot of [canonicalSnapshot] into the local archive (via
     * [OrdersRepository.applyLocalCompletion]) when it has content, then removes the
     * active lines identified by [completedGuids] when that set is not empty.
     */
    protected suspend fun awaitLocalArchiveThenRemoveActive(
        canonicalSnapshot: MobileKitchenOrder,
        originalOrder: MobileKitchenOrder,
        completedGuids: Set<String>
    ): OrdersRepository.LocalCompletionEffect {
        // Without a StartActivity host nothing is archived or removed.
        val activity = activity as? StartActivity ?: return OrdersRepository.LocalCompletionEffect.NONE
        val completedOrder = completedCompletionSnapshot(canonicalSnapshot)
        if (completedOrder.content.isNullOrEmpty() && completedGuids.isEmpty()) {
            return OrdersRepository.LocalCompletionEffect.NONE
        }
        val localEffect = if (!completedOrder.content.isNullOrEmpty()) {
            activity.ordersRepository.applyLocalCompletion(completedOrder)
        } else {
            OrdersRepository.LocalCompletionEffect.NONE
        }

        // This runs only after applyLocalCompletion has returned, so the lines are archived
        // locally before they leave the active list.
        if (completedGuids.isNotEmpty()) {
            activity.ordersRepository.removeSpecificOrderByGuids(
                originalOrder.orderId,
                originalOrder.tableNumber,
                completedGuids,
                true,
                originalOrder.kdProductionStageId
            )
        }
        return localEffect
    }

    /**
     * Removes the lines identified by [guids] from the stored order, or the whole order from
     * its table when [guids] is empty.
     */
    protected suspend fun awaitRemoveSpecificOrderByGuids(
        order: MobileKitchenOrder,
        guids: Set<String>,
        markAsCompleted: Boolean = false
    ) {
        val activity = activity as? StartActivity ?: return
        if (guids.isNotEmpty()) {
            activity.ordersRepository.removeSpecificOrderByGuids(
                order.orderId,
                order.tableNumber,
                guids,
                markAsCompleted,
                order.kdProductionStageId
            )
            return
        }
        // An empty guid set removes the whole order, not individual lines.
        activity.ordersRepository.removeOrderFromTable(order.orderId, order.tableNumber)
    }

    /**
     * Applies a partial selection: removes the completed lines from [originalOrder] (keeping
     * the active residual), notifies the server of the remaining order or drops it from the
     * received list when empty, persists the completion locally and sends the consumed
     * outbound through the outbox.
     */
    protected suspend fun persistPartialSelectionToCanonicalArchive(
        originalOrder: MobileKitchenOrder,
        orderContent: List<MobileKitchenOrderContent>,
        completedOrder: MobileKitchenOrder
    ) {
        val activity = activity ?: return
        // Both values are derived before originalOrder is mutated on the next lines, so they still
        // see the completed lines.
        val enrichedCompletion = enrichCompletionWithDescendants(originalOrder, completedOrder)
        val capturedOutbound = captureCompletionOutbound(completedOrder)
        processCompletedItemsPreservingActiveResidual(originalOrder, orderContent)
        // After removal, a non-empty remainder is sent to the server; an empty one is only dropped
        // from receivedOrders.
        if (!originalOrder.content.isNullOrEmpty()) {
            NetworkNotificationUtils.notifyUpdateServer(activity, originalOrder)
        }
        if (originalOrder.content.isNullOrEmpty()) {
            receivedOrders?.remove(originalOrder)
        }

        val effect = awaitLocalCompletionPersist(enrichedCompletion)
        mirrorCanonicalCompletionToApplication(originalOrder.orderId, originalOrder.tableNumber)
        markPartialCompletionInRepository(enrichedCompletion, originalOrder)
        // The outbox send happens only when the local persist had an effect, and only for the part
        // that effect consumed.
        if (!effect.isEmpty()) {
            val outbound = outboundForConsumedEffect(capturedOutbound, effect)
            if (!outbound.content.isNullOrEmpty()) {
                NetworkNotificationUtils.notifyUpdateServerViaOutbox(activity, outbound)
            }
        }
    }

    protected fun processCompletedItemsPreservingActiveResidual(
        originalOrder: MobileKitchenOrder,
        orderContent: List<MobileKitchenOrderContent>
    ) {
        processCompletedItemsAndRemove(originalOrder, orderContent)
        StepOrderOperations.preserveActiveResidualAfterPartialArchive(originalOrder)
    }

    /** Marks every matching archived order as completed with [orderContent]; returns whether any matched. */
    private fun processArchivedOrderSearch(order: MobileKitchenOrder, orderContent: MobileKitchenOrderContent): Boolean {
        // Requires archivedOrders to be non-null. The size is read once. Moving a match from i to
        // the front keeps the size and only shifts entries already visited, so later indices stay
        // valid.
        val size = archivedOrders!!.size
        var found = false
        for (i in 0 until size) {
            val archivedOrder = archivedOrders!![i]
            if (isMatchingArchivedOrder(archivedOrder, order, orderContent)) {
                processArchivedOrderContent(archivedOrder, orderContent, i)
                found = true
            }
        }
        return found
    }

    private fun isMatchingArchivedOrder(
        archivedOrder: MobileKitchenOrder,
        order: MobileKitchenOrder,
        orderContent: MobileKitchenOrderContent
    ): Boolean {
        val sourceOrderId = orderContent.parentOrder.takeIf { it != 0 } ?: order.orderId
        // Orders with status 2 are never matched, and the table must match as well.
        return archivedOrder.orderId == sourceOrderId && archivedOrder.status != 2 &&
                archivedOrder.tableNumber == order.tableNumber
    }

    /**
     * Marks [archivedOrder] as completed, inserts [orderContent] when it is not yet present
     * and moves the order to the top of the archived list.
     */
    private fun processArchivedOrderContent(
        archivedOrder: MobileKitchenOrder,
        orderContent: MobileKitchenOrderContent,
        orderIndex: Int
    ) {
        val result = findContentPosition(archivedOrder, orderContent)
        // On the first completion, the step and stage are set and timeFinished is filled only if
        // unset. On a repeat, timeFinished only moves forward.
        if (archivedOrder.status != 1) {
            archivedOrder.status = 1
            archivedOrder.setProductionStep(3)
            archivedOrder.kdProductionStageId = 3
            if (archivedOrder.timeFinished <= 0L) {
                archivedOrder.timeFinished = System.currentTimeMillis()
            }
        } else {
            archivedOrder.timeFinished = maxOf(archivedOrder.timeFinished, System.currentTimeMillis())
        }
        if (!result.found) {
            // Requires archivedOrder.content to be non-null. A clone is inserted, so later edits
            // to orderContent do not reach the archive.
            archivedOrder.content!!.add(result.position, orderContent.clone())
        }
        // A matched order is moved to the top of the list, then row 0 is refreshed.
        if (orderIndex > 0) {
            archivedOrders!!.removeAt(orderIndex)
            archivedOrders!!.add(0, archivedOrder)
            notifyAdapterItemChanged(0)
        } else {
            notifyAdapterItemChanged(orderIndex)
        }
    }

}
