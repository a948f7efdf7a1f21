package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.domain.utils.ArchiveOrderingMirror
import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.kitchendisplay.domain.utils.OrderRestoreIndexing
import pt.xd.kitchendisplay.domain.utils.PendingStageWrites
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.hasSameGuids
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    // Backing collections for both sides
    var receivedOrders: ArrayList<MobileKitchenOrder>? = null
    var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    // Adapters
    var adapter: RecyclerView.Adapter<*>? = null
    private var adapter2: RecyclerView.Adapter<*>? = null

    // Main activity ref
    private lateinit var act: StartActivity

    private val pendingStageWrites = PendingStageWrites()

    // -------- Add/Restore/Remove APIs --------

    /**
     * Launches repository stage writes in lifecycleScope, chained after any pending
     * writes for the same order/table pairs.
     */
    protected fun propagateStageUpdatesToRepositoryAndNetwork(vararg orders: MobileKitchenOrder) {
        val repo = (activity as? StartActivity)?.ordersRepository
        val activityForNetwork = activity ?: return
        val snapshots = stageUpdateSnapshots(*orders)
        if (snapshots.isEmpty()) return

        val stageWriteKeys = snapshots.map { row ->
            PendingStageWrites.StageWriteKey(row.orderId, row.tableNumber)
        }
        // Read the pending jobs before registering the new one, so the new write waits on the
        // earlier writes rather than on itself.
        val predecessors = pendingStageWrites.previousFor(stageWriteKeys)
        // Runs on the activity's IO dispatcher and is cancelled with the fragment's lifecycle.
        // repo may be null here; only a missing activity aborts the call.
        val newJob = lifecycleScope.launch(act.ioDispatcher) {
            persistStageWrites(predecessors, repo, snapshots, activityForNetwork)
        }
        // Registered after launch, so a later call for the same order/table pairs chains after
        // this job.
        pendingStageWrites.register(stageWriteKeys, newJob)
    }

    /** Suspends until prior stage writes for this order/table have finished. */
    protected suspend fun awaitPendingStageWrites(orderId: Int, tableNumber: Int) {
        pendingStageWrites.awaitOrder(orderId, tableNumber)
    }

    /**
     * Drops null orders, orders at stage 0 and orders with null or empty content. Each kept order
     * is cloned and given deepCopyContent() of its current lines, so the write works from the
     * state at call time.
     */
    private fun stageUpdateSnapshots(vararg orders: MobileKitchenOrder?): List<MobileKitchenOrder> =
        orders.mapNotNull { order ->
            val nonNull = order ?: return@mapNotNull null
            val stageId = nonNull.kdProductionStageId
            if (stageId == 0) return@mapNotNull null
            if (nonNull.content.isNullOrEmpty()) return@mapNotNull null
            nonNull.clone().also { snapshot ->
                snapshot.content = nonNull.content?.deepCopyContent()
            }
        }

    /** Snapshot of a route source stage with every moved line at quantity 0. */
    protected fun buildClearedSourceStageSnapshot(
        template: MobileKitchenOrder,
        sourceAreaId: Int,
        sourceStageId: Int,
        targetStageId: Int,
        movedContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder? {
        // Nothing to clear when there is no source stage, the line stays in the same stage, or no
        // lines moved.
        if (sourceStageId == 0 || sourceStageId == targetStageId || movedContent.isEmpty()) return null

        return template.clone().apply {
            kdProductionAreaId = sourceAreaId
            kdProductionStageId = sourceStageId
            setProductionStep(this, sourceStageId)
            status = 0
            // Every moved line keeps its identity but with quantity 0.0, so writing this snapshot
            // empties those lines at the source stage.
            content = ArrayList(
                movedContent.map { line ->
                    line.clone().apply { quantity = 0.0 }
                }
            )
        }
    }

    open fun remove(order: MobileKitchenOrder) {
        // Archive every content line of the order.
        for (content: MobileKitchenOrderContent in order.content!!) archive(order, content)

        // Collect the order's content GUIDs to match against the received orders
        val orderGuidSet = order.content?.let { extractGuids(it) } ?: emptySet()

        // -1 means no match yet; only the first matching index is kept.
        var removed = -1
        receivedOrders?.forEachIndexed { index, kitchenOrder ->
            if (removed == -1) {
                // If we have GUIDs, use them. Otherwise fall back to orderId + table + source table
                if (orderGuidSet.isNotEmpty()) {
                    // Non-empty GUIDs of the candidate
                    val candidateGuidSet = kitchenOrder.content?.mapNotNull { 
                        // Blank GUIDs are ignored, and the candidate must carry exactly the same
                        // GUID set, not a superset.
                        it.guid?.takeIf { guidValue -> guidValue.isNotEmpty() }
                    }?.toSet() ?: emptySet()

                    // Check using content GUIDs and verify table/id to ensure identity
                    if (kitchenOrder.orderId == order.orderId && kitchenOrder.tableNumber == order.tableNumber && candidateGuidSet == orderGuidSet) {
                        removed = index
                    }
                } else {
                    // Without GUIDs, match on order id, table and source table
                    if (kitchenOrder.orderId == order.orderId && kitchenOrder.tableNumber == order.tableNumber && kitchenOrder.sourceTable == order.sourceTable) {
                        removed = index
                    }
                }
            }
        }

        if (removed >= 0) {
            // The index is stored before removal so a later restore can reinsert the order at the
            // same place.
            rememberOrderPosition(order.orderId, removed)
            receivedOrders?.removeAt(removed)
            adapter?.notifyItemRemoved(removed)
        }

        application.updateStorage()
        removeFromRepositorySpecific(order, orderGuidSet)
    }

    protected fun removeReceivedOrderExactGuidMatch(order: MobileKitchenOrder) {
        val receivedList = receivedOrders ?: return
        val orderGuidSet = extractGuids(order.content)

        val removed = receivedList.indexOfFirst { kitchenOrder ->
            kitchenOrder.orderId == order.orderId &&
                kitchenOrder.tableNumber == order.tableNumber &&
                hasSameGuids(kitchenOrder.content, orderGuidSet)
        }

        if (removed >= 0) {
            rememberOrderPosition(order.orderId, removed)
            receivedList.removeAt(removed)
            adapter?.notifyItemRemoved(removed)
        }

        application.updateStorage()
    }

    // Removes the order's lines from the repository on a background thread.
    protected fun removeFromRepositorySpecific(order: MobileKitchenOrder, guids: Set<String>, markAsCompleted: Boolean = false) {
        // Use fire-and-forget thread without joining
        try {
            val startActivity = activity as? StartActivity ?: return
            val repo = startActivity.ordersRepository ?: return

            // Runs on a plain thread with runBlocking, so the caller never waits. Failures inside
            // the thread are only logged. The outer catch covers failures before the thread
            // starts.
            Thread {
                try {
                    runBlocking {
                        persistRemoveFromRepository(
                            guids,
                            repo,
                            order,
                            markAsCompleted
                        )
                    }
                } catch (e: Exception) {
                    AppLogger.logError(R.string.log_failed_remove_order_from_repository, e.message ?: "", throwable = e)
                }
            }.start()
        } catch (e: Exception) {
             AppLogger.logError(R.string.log_failed_remove_order_from_repository, e.message ?: "", throwable = e)
        }
    }

    /**
     * Reactivates an archived order: puts its completed lines back into the received list,
     * drops it from the archive and persists the change.
     */
    open fun restore(order: MobileKitchenOrder) {
        if (order.status == 2) return
        // Only archived orders with status 1 are restored; status 2 and any other value leave
        // everything unchanged.
        if (order.status != 1) return

        val canonical = findCanonicalArchivedOrderForRestore(order.orderId, order.tableNumber)
        if (canonical == null) {
            AppLogger.logWarning(
                R.string.log_failed_remove_order_from_repository,
                "restore skipped: no canonical archived order for orderId=${order.orderId} table=${order.tableNumber}"
            )
            return
        }

        // Only the lines that publishableCompletedLines() returns from the repository's copy are
        // brought back, not the lines of the passed order.
        val restoredItems = ArrayList<MobileKitchenOrderContent>(
            ArchiveOrderingMirror.publishableCompletedLines(canonical.content)
        )
        if (restoredItems.isEmpty()) {
            AppLogger.logWarning(
                R.string.log_failed_remove_order_from_repository,
                "restore skipped: empty content for orderId=${order.orderId} table=${order.tableNumber}"
            )
            return
        }

        val reactivatedOrder = buildReactivatedOrder(canonical, restoredItems)
        applyActivePresentationAfterReactivation(reactivatedOrder)

        if (receivedOrders == null) {
            receivedOrders = ArrayList()
        }
        // Computed before the insert, while the list still lacks the reactivated order.
        val insertIndex = resolveReactivatedOrderInsertIndex(order.orderId)
        receivedOrders!!.add(insertIndex, reactivatedOrder)
        adapter?.notifyItemInserted(insertIndex)

        // Archive indices are collected before removeAll, because removal shifts the positions
        // that follow.
        notifyRemovedArchivedPresentationItems(removeReactivatedOrderFromApplicationArchive(order.orderId))

        persistRestoreToRepository(
            reactivatedOrder,
            order.orderId,
            order.tableNumber,
            emptyList(),
            restoredItems
        ) {
            // Peer notification is passed as a callback to the persist call rather than sent
            // directly here.
            notifyReactivationToPeers(reactivatedOrder)
        }
        refreshViewsAfterLocalRestore()
    }

    protected open fun refreshViewsAfterLocalRestore() {
        application.updateStorage()
        act.updateViews()
    }

    protected open fun findCanonicalArchivedOrderForRestore(
        orderId: Int,
        tableNumber: Int
    ): MobileKitchenOrder? =
        (activity as? StartActivity)?.ordersRepository
            ?.archivedOrders
            ?.value
            ?.firstOrNull { it.orderId == orderId && it.tableNumber == tableNumber && it.status == 1 }

    protected fun buildReactivatedOrder(
        canonical: MobileKitchenOrder,
        restoredItems: ArrayList<MobileKitchenOrderContent>
    ): MobileKitchenOrder {
        return canonical.clone().apply {
            content = ComplementContentOrder.normalizeReactivatedContent(restoredItems)
        }
    }

    protected fun resolveReactivatedOrderInsertIndex(orderId: Int): Int {
        val currentSize = receivedOrders?.size ?: 0
        val currentIndex = receivedOrders?.indexOfFirst { it.orderId == orderId } ?: -1
        // A remembered position is consumed only when the order is not already in the received
        // list, so it stays available otherwise.
        val rememberedIndex = if (currentIndex < 0) consumeOrderPosition(orderId) else null
        return OrderRestoreIndexing.resolveInsertIndex(
            currentIndex = currentIndex,
            rememberedIndex = rememberedIndex,
            currentListSize = currentSize
        )
    }

    protected fun removeReactivatedOrderFromApplicationArchive(orderId: Int): List<Int> {
        val removedArchiveIndices =
            archivedOrders?.mapIndexedNotNull { index, order ->
                if (order.orderId == orderId && order.status != 2) index else null
            } ?: emptyList()
        archivedOrders?.removeAll { it.orderId == orderId && it.status != 2 }
        return removedArchiveIndices
    }

    protected fun notifyRemovedArchivedPresentationItems(removedArchiveIndices: List<Int>) {
        // Notify removals from the highest index down.
        removedArchiveIndices.asReversed().forEach { adapter2?.notifyItemRemoved(it) }
    }

    /**
     * Restores the whole order or only the selected items.
     */
    open fun restoreSelectedItems(order: MobileKitchenOrder, selectedItems: List<MobileKitchenOrderContent>, isFullRestore: Boolean): Boolean {
        // A full restore reports true even when restore() returns early without changing anything.
        return if (isFullRestore) {
            restore(order)
            true
        } else {
            restorePartialOrder(order, selectedItems)
        }
    }

    /**
     * Adds a kitchen order, updating a matching existing order when there is one.
     */
    open fun add(kitchenOrder: MobileKitchenOrder) {
        // Orders whose content is fully archived are never re-added.
        if (isOrderContentFullyArchived(kitchenOrder)) return

        val usedOrder = isTransferOrder(kitchenOrder)
        
        // Ensure we don't duplicate transfer orders at the destination table
        if (!usedOrder && hasExistingTransferAtDestination(kitchenOrder)) return
        
        val filteredList = findExistingOrder(kitchenOrder, usedOrder)
        
        if (filteredList != null) {
            updateExistingOrder(filteredList, kitchenOrder, usedOrder)
        } else {
            addNewOrder(kitchenOrder, usedOrder)
        }

        application.updateStorage()
        act.updateViews()
    }

    private fun isTransferOrder(order: MobileKitchenOrder): Boolean {
        // Status 2 or a non-zero source table marks the order as a transfer.
        return order.status == 2 ||
               order.sourceTable != 0
    }

    private fun hasExistingTransferAtDestination(kitchenOrder: MobileKitchenOrder): Boolean {
        return findExistingTransferAtDestination(kitchenOrder) != null
    }
}
