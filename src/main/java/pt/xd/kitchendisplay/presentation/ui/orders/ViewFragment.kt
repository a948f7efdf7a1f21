package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.utils.PendingStageWrites
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.OrderSortHelper
import pt.xd.kitchendisplay.presentation.utils.TransferConfirmationEntryPoint
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import kotlinx.coroutines.runBlocking
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.domain.utils.ArchiveOrderingMirror
import pt.xd.kitchendisplay.domain.utils.ComplementContentOrder
import pt.xd.kitchendisplay.domain.utils.OrderRestoreIndexing
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.hasSameGuids
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.xdmapi.AppLogger
import pt.xd.kitchendisplay.entities.ProductionStepManager
import pt.xd.kitchendisplay.entities.extractLinkedToGuids
import pt.xd.kitchendisplay.entities.extractTrackingIds
import kotlin.math.min
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.domain.utils.StrikethroughSync
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.presentation.utils.OrderContentMatcher
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.kitchendisplay.presentation.utils.ActiveOrdersMirror
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import android.annotation.SuppressLint
import java.util.ArrayList
import java.util.Locale
import pt.xd.kitchendisplay.presentation.utils.BoardZoneResolver
import android.widget.Toast
import kotlinx.coroutines.sync.withLock
import pt.xd.kitchendisplay.presentation.utils.StandardViewOrderResolution
import pt.xd.kitchendisplay.presentation.utils.TransferOrderHandler
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import android.content.ContextWrapper
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.utils.ProductionAreaTransitionHelper
import pt.xd.kitchendisplay.domain.order.OrderContentHierarchy

@SuppressLint("NotifyDataSetChanged")
open class ViewFragment : Fragment() {

    // region Campos partilhados

    /**
     * Status 2 marks a transfer throughout this class. Every read or change of this list does
     * nothing while it is null.
     */
    var receivedOrders: ArrayList<MobileKitchenOrder>? = null

    // For archived orders view
    var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    protected var recyclerView: RecyclerView? = null
    protected var adapter: RecyclerView.Adapter<*>? = null
    protected var adapter2: RecyclerView.Adapter<*>? = null
    protected lateinit var application: Application
    protected lateinit var prefs: SharedPreferences

    /**
     * Maps orderId to its last adapter position.
     */
    protected val lastKnownOrderPositions: MutableMap<Int, Int> = mutableMapOf()

    var numberOfColumns = 0
        protected set

    /** Critérios de filtro dos pedidos na UI. */
    var currentFilterCriteria: KdsFilterCriteria? = null

    // endregion

    protected open val forceOrderByTime: Boolean
        get() = prefs.getBoolean("pref_key_forceorderbytime", true)

    protected open val voidPriority: Boolean
        get() = prefs.getBoolean("pref_key_voidpriority", false)

    /**
     * Orders by delivery time when delivery time is shown and ordering by it is enabled.
     */
    protected open val orderByDeliveryTime: Boolean
        get() = prefs.getBoolean("pref_key_showdeliverytime", true) &&
                prefs.getBoolean("pref_key_orderbydeliverytime", false)

    protected open val orderSortAscending: Boolean
        get() = prefs.getBoolean("pref_key_order_sort_ascending", true)

    protected fun getOrderSortTime(order: MobileKitchenOrder): Long =
        OrderSortHelper.getOrderSortTime(order, orderByDeliveryTime)

    protected fun orderTimeComparator(): Comparator<MobileKitchenOrder> =
        if(voidPriority)
            OrderSortHelper.comparatorWithVoidPriority(orderByDeliveryTime, orderSortAscending)
        else
            OrderSortHelper.comparator(orderByDeliveryTime, orderSortAscending)

    protected fun completedOrderComparator(): Comparator<MobileKitchenOrder> =
        OrderSortHelper.completedComparator()

    /** While true, server notifications are queued instead of sent */
    private var batchMessagesToServer = false
    /**
     * Fila de mensagens agrupadas, uma por orderId.
     * LinkedHashMap keeps insertion order. Re-putting an existing key replaces the value but keeps
     * its original position.
     */
    private val batchMessagesQueue: MutableMap<Int, MobileKitchenOrder> = LinkedHashMap()
    /**
     * Serializes full-completion flows, so a second confirmation waits until the first has
     * archived and refreshed, and decides on the state the first left behind.
     */
    private val completionFlowMutex = Mutex()
    private val pendingStageWrites = PendingStageWrites()

    /**
     * Guarda a última posição conhecida do pedido com [orderId].
     */
    protected fun rememberOrderPosition(orderId: Int, position: Int) {
        lastKnownOrderPositions[orderId] = position
    }

    /** Obtém e remove a última posição conhecida para o pedido com [orderId]. */
    protected fun consumeOrderPosition(orderId: Int): Int? =
        lastKnownOrderPositions.remove(orderId)

    open fun isShowingSomething(): Boolean = receivedOrders?.isNotEmpty() == true

    private lateinit var act: StartActivity

    /**
     * requireContext throws if first accessed while detached; later accesses reuse the lazy value.
     */
    protected val transferConfirmationRepository: TransferConfirmationRepository by lazy {
        EntryPointAccessors.fromApplication(
            requireContext().applicationContext,
            TransferConfirmationEntryPoint::class.java
        ).transferConfirmationRepository()
    }

    protected val preferencesDataSource: PreferencesDataSource by lazy {
        EntryPointAccessors.fromApplication(
            requireContext().applicationContext,
            TransferConfirmationEntryPoint::class.java
        ).preferencesDataSource()
    }

    /**
     * SharedPreferences holds its listeners weakly, so the listener is kept in a field; only the
     * sort-direction key re-sorts the received list in place.
     */
    private val orderSortPreferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "pref_key_order_sort_ascending") {
                receivedOrders?.sortWith(orderTimeComparator())
                updateVisibleOrders()
            }
        }

    private val defaultStringMap: Map<Int, String> by lazy {
        mapOf(
            R.string.unknown to "Unknown",
            R.string.operation_success to "Operation successful",
            R.string.operation_failed to "Operation failed",
            R.string.error_serialization to "Serialization error",
            R.string.no_description to "No description",
            R.string.ok_allcaps to "OK",
            R.string.minutes_short to "min",
            R.string.seconds_short to "sec",
            R.string.no_table to "No Table",
            R.string.eat_in to "Eat In",
            R.string.take_out to "Take Out",
            R.string.permission_denied to "Permission denied",
            R.string.location to "Location",
            R.string.printers to "Printers",
            R.string.order to "Order",
            R.string.default_error_message to "An error occurred",
            R.string.cancel_printing to "Cancel Printing",
            R.string.group_up to "Group Up",
            R.string.stage to "Stage",
            R.string.movement_add to "Added",
            R.string.movement_subtract to "Removed",
            R.string.archived_orders_title to "Archived Orders",
            R.string.settings_title to "Settings",
            R.string.search_hint to "Search orders...",
            R.string.preparation_time_total to "Prep Time",
            R.string.print_dialog_title to "Print Dialog",
            R.string.dialog_cancel_button to "Cancel",
            R.string.search_content_hint to "Search items...",
            R.string.search_toggle_content_description to "Toggle search"
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to any host other than StartActivity throws ClassCastException here.
        act = context as StartActivity
        application = Application.get(act)
        prefs = PreferenceManager.getDefaultSharedPreferences(act)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        archivedOrders = application.getArchivedOrders()
        receivedOrders = application.getReceivedOrders()
        sortReceivedOrdersById()
        act.updateViews()

        // Returning null means this base fragment has no view of its own.
        return null
    }

    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(orderSortPreferenceListener)
    }

    override fun onPause() {
        // The listener is active only between onResume and onPause, so a sort change made while
        // paused is not applied by this listener.
        prefs.unregisterOnSharedPreferenceChangeListener(orderSortPreferenceListener)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter stops the RecyclerView holding it after the view is gone.
        recyclerView?.adapter = null
    }

    protected fun ensureArchivedOrdersInitialized() {
        if (archivedOrders == null) {
            archivedOrders = ArrayList()
        }
    }

    /* Finds the received order matching [order]; falls back to a unique match by order id and table. */
    protected fun resolveOriginalOrderForCompletion(order: MobileKitchenOrder): MobileKitchenOrder? {
        // An order with null content searches with an empty guid set.
        val guids = order.content?.extractGuids() ?: emptySet()
        // The fallback applies only when exactly one received order shares the id and table; none
        // or several gives null.
        return findOriginalOrderInReceived(order.orderId, order.tableNumber, guids)
            ?: receivedOrders
                ?.filter { it.orderId == order.orderId && it.tableNumber == order.tableNumber }
                ?.singleOrNull()
    }

    /**
     * Complete the selected items of an order: archives the completed quantities and
     * removes the order from the active orders once it has no content left.
     */
    internal suspend fun completePartialOrder(originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder) {
        setPrintingConfiguration(originalOrder)

        // Process each selected child by removing the correct portion from the original order
        selectedOrder.content?.toList()?.forEach { selectedContent ->
            if (selectedContent.quantity < 0) {
                // Negative quantities mark anulation notifications. They are concluded here and
                // skip archiving and quantity subtraction.
                concludeDirectModeAnulationNotification(originalOrder, selectedContent)
                return@forEach
            }
            val contentToComplete = findMatchingContent(originalOrder, selectedContent) ?: return@forEach
            // A selected quantity of 0 means "complete whatever remains", so selecting 0 against
            // content with quantity 3 completes all 3. A positive quantity completes only that
            // amount.
            val quantityToComplete = selectedContent.quantity.takeIf { it > 0.0 }
                ?: contentToComplete.quantity

            if (quantityToComplete > 0) {
                // Archive the completed portion
                val archivedContent = contentToComplete.clone()
                archivedContent.quantity = quantityToComplete
                archive(originalOrder, archivedContent)

                // Partially or fully remove from original order
                contentToComplete.quantity -= quantityToComplete

                // Remove content once its quantity reaches 0
                if (contentToComplete.quantity <= 0) {
                    // Content whose quantity drops to 0 or below leaves the order, together with
                    // all its descendants, which are archived as well.
                    originalOrder.content?.remove(contentToComplete)
                    removeAllDescendantsWithArchive(originalOrder, contentToComplete.id)
                }

                // If order still has items, keep it in active orders
                if (originalOrder.content?.isNotEmpty() == true) {
                    // A partially completed order is set back to status 0 so the active filter
                    // (status 0 or 2) keeps showing it.
                    originalOrder.status = 0
                }
            }
        }

        // After processing completion, check if order is now empty (fully completed)
        // Only remove from active orders if order has no items left after completion processing
        if (originalOrder.content == null || originalOrder.content?.isEmpty() == true) {
            // The order leaves the active list only when nothing is left in it, including when its
            // content is null.
            receivedOrders?.remove(originalOrder)
        }
    }

    /* Set printer configuration based on preferences. */
    protected fun setPrintingConfiguration(order: MobileKitchenOrder) {
        order.printingConfig =
            if (prefs.getBoolean("pref_key_printItemsOnOneTicket", false))
                MobileKitchenOrder.MobileKitchenPrintingConfiguration.AllProductsInOneSlip.value
            else
                MobileKitchenOrder.MobileKitchenPrintingConfiguration.Individual.value
    }

    /* Refresh all received orders and persist. */
    open fun reset() {
        val size = receivedOrders?.size ?: 0
        // An empty list skips the adapter notification but still persists and refreshes.
        if (size > 0)
            adapter?.notifyItemRangeChanged(0,size)
        application.updateStorage()
        act.updateViews()
    }

    /* Remove a single order AND archive its content. */
    open fun remove(position: Int) {
        val order = receivedOrders!![position]
        // The position is recorded before removal so it can be read back later through
        // consumeOrderPosition.
        lastKnownOrderPositions[order.orderId] = position

        // Every content line is archived before the order leaves the list, and the adapter is told
        // only after the list has changed.
        for (content in order.content!!) {
            archive(order, content!!)
        }
        receivedOrders!!.removeAt(position)
        adapter!!.notifyItemRemoved(position)

        application.updateStorage()
        act.updateViews()
    }

    /* Base implementation only persists and refreshes the UI. */
    open fun remove(parentId: Int, childGuid: String, quantity: Double = 0.0, fromServer: Boolean = false) {
        application.updateStorage()
        act.updateViews()
    }

    protected fun removeContentByGuidFromReceivedOrders(
        parentId: Int,
        childGuid: String,
        quantity: Double,
        fromServer: Boolean,
        onAfterChange: () -> Unit,
    ): Boolean {
        val idx = getPosition(parentId, childGuid)
        // When no order matches, this returns false without calling onAfterChange.
        if (idx == -1) return false
        val order = receivedOrders?.getOrNull(idx) ?: return false
        setPrintingConfiguration(order)
        val contents = order.content ?: return false
        // Walking backwards keeps unvisited indices stable if removeAt runs, and the break means
        // only the highest-indexed line with this guid is touched.
        for (i in contents.indices.reversed()) {
            val content = contents[i]
            if (content.guid == childGuid) {
                // From the server, archive only when the whole remaining quantity is removed.
                val quantityMatchesRemoval = content.quantity <= quantity
                // Local removals always archive the line; a server removal archives only when it
                // covers the whole remaining quantity, so removing 1 of 3 archives nothing and
                // leaves 2.
                if (!fromServer || quantityMatchesRemoval) {
                    archive(order, content, fromServer)
                }
                when (content.quantity) {
                    // Double quantities are compared exactly here; an exact match drops the line,
                    // otherwise the removed amount is subtracted, e.g. 3.0 minus 1.0 leaves 2.0,
                    // and the line is dropped only once it reaches zero or below.
                    quantity -> contents.removeAt(i)
                    else -> {
                        content.quantity = content.quantity - quantity
                        if (content.quantity <= 0) contents.removeAt(i)
                    }
                }
                break
            }
        }
        // An order whose last content line was removed leaves the received list entirely.
        if (order.content.isNullOrEmpty()) receivedOrders?.remove(order)
        onAfterChange()
        return true
    }

    protected fun persistAndRefreshUi(onRefresh: () -> Unit) {
        // The caller's refresh runs first, so storage and views reflect its changes.
        onRefresh()
        application.updateStorage()
        act.updateViews()
    }

    /* Writes the stage snapshots of [orders] to the repository on the IO dispatcher. */
    protected fun persistStageUpdatesToRepository(vararg orders: MobileKitchenOrder) {
        val startActivity = (activity as? StartActivity)
        // This returns quietly when the fragment is detached, the host is not StartActivity, or
        // there are no snapshots.
        val repository = startActivity?.ordersRepository ?: return
        val snapshots = stageUpdateSnapshots(*orders)
        if (snapshots.isEmpty()) return
        // The write runs in lifecycleScope, so it is cancelled if the fragment's lifecycle is
        // destroyed first.
        lifecycleScope.launch(act.ioDispatcher) {
            PersistStageUpdatesToRepository(snapshots, repository)(this)
        }
    }

    // -------- Add/Restore/Remove APIs --------

    /**
     * Launches repository stage writes in lifecycleScope, chained after any pending
     * writes for the same order/table pairs.
     */
    protected fun propagateStageUpdatesToRepositoryAndNetwork(vararg orders: MobileKitchenOrder?) {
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
            PropagateStageUpdatesJob(predecessors, repo, snapshots, activityForNetwork)(this)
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
        val orderGuidSet = order.content?.let { it.extractGuids() } ?: emptySet()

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
        val orderGuidSet = order.content.extractGuids()

        val removed = receivedList.indexOfFirst { kitchenOrder ->
            kitchenOrder.orderId == order.orderId &&
                kitchenOrder.tableNumber == order.tableNumber &&
                kitchenOrder.content.hasSameGuids(orderGuidSet)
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
                        RemoveFromRepositorySpecific(
                            guids,
                            repo,
                            order,
                            markAsCompleted
                        )(this)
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
        notifyRemovedArchivedPresentationItems(removeReactivatedOrderFromApplicationArchive(order.orderId, order.tableNumber))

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
            existingActiveIndex = currentIndex,
            preferredIndex = rememberedIndex,
            listSize = currentSize
        )
    }

    protected fun removeReactivatedOrderFromApplicationArchive(orderId: Int, tableNumber: Int): List<Int> {
        val removedArchiveIndices =
            archivedOrders?.mapIndexedNotNull { index, order ->
                if (order.orderId == orderId && order.tableNumber == tableNumber && order.status != 2) index else null
            } ?: emptyList()
        archivedOrders?.removeAll { it.orderId == orderId && it.tableNumber == tableNumber && it.status != 2 }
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
            restorePartialOrder(order, selectedItems.toMutableList())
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

    /**
     * Finds an existing transfer order at the destination table with the same order ID.
     */
    private fun findExistingTransferAtDestination(kitchenOrder: MobileKitchenOrder): MobileKitchenOrder? {
        // Unlike findExistingTransferOrder, item guids are not compared here.
        return receivedOrders?.firstOrNull {
            it.orderId == kitchenOrder.orderId &&
                    it.tableNumber == kitchenOrder.tableNumber &&
                    it.status == 2
        }
    }

    /**
     * Procura um pedido existente, como transferência ou como pedido normal.
     */
    private fun findExistingOrder(kitchenOrder: MobileKitchenOrder, isTransfer: Boolean): MobileKitchenOrder? {
        return if (isTransfer) findExistingTransferOrder(kitchenOrder) else findExistingNonTransferOrder(kitchenOrder)
    }

    /**
     * Transferência com o mesmo orderId, a mesma mesa e os mesmos guids de itens.
     */
    private fun findExistingTransferOrder(kitchenOrder: MobileKitchenOrder): MobileKitchenOrder? {
        // Requiring the same item guids keeps apart transfers of different items from the same
        // order to the same table.
        return receivedOrders?.firstOrNull {
            it.orderId == kitchenOrder.orderId &&
                    it.tableNumber == kitchenOrder.tableNumber &&
                    it.status == 2 &&
                    hasSameItemGuids(it, kitchenOrder)
        }
    }

    /**
     * Pedido que não é transferência com o mesmo orderId e a mesma mesa.
     */
    private fun findExistingNonTransferOrder(kitchenOrder: MobileKitchenOrder): MobileKitchenOrder? {
        return receivedOrders?.firstOrNull {
            it.orderId == kitchenOrder.orderId &&
                    it.tableNumber == kitchenOrder.tableNumber &&
                    it.status != 2
        }
    }

    /**
     * Atualiza um pedido existente.
     * Para transferências, preserva o step de produção do pedido original.
     */
    private fun updateExistingOrder(
        existingOrder: MobileKitchenOrder,
        kitchenOrder: MobileKitchenOrder,
        isTransferOrder: Boolean
    ) {
        // The step is read from the existing order and registered for the incoming one before the
        // incoming order takes its slot.
        if (isTransferOrder) {
            // Transferir o step do pedido original para o novo
            val originalStep = ProductionStepManager.getStepForOrder(existingOrder)
            ProductionStepManager.setStepForOrder(kitchenOrder, originalStep)
        }

        replaceOrderAtIndex(existingOrder, kitchenOrder)

    }

    /**
     * Substitui um pedido existente na lista.
     */
    private fun replaceOrderAtIndex(existingOrder: MobileKitchenOrder, newOrder: MobileKitchenOrder) {
        // If the existing order is no longer in the list, nothing is replaced and the incoming
        // order is not added.
        val index = receivedOrders?.indexOf(existingOrder) ?: -1
        if (index >= 0) {
            receivedOrders?.set(index, newOrder)
        }
    }

    /**
     * Adiciona um novo pedido à lista.
     * Transferências com source table são preparadas ANTES de adicionar.
     */
    private fun addNewOrder(kitchenOrder: MobileKitchenOrder, isTransferOrder: Boolean) {
        // A sourceTable of 0 means there is no source table, so preparation is skipped and the
        // order is inserted as received.
        if (isTransferOrder && kitchenOrder.sourceTable != 0) {
            prepareTransferOrder(kitchenOrder)
        }
        insertOrderByPriority(kitchenOrder)
    }

    /**
     * Prepara uma ordem de transferência recebida:
     * - Remove transferências encadeadas obsoletas
     * - Remove transfer reversa (retorno ao source table)
     * - Recupera conteúdo completo de ordens pending do source table
     */
    private fun prepareTransferOrder(kitchenOrder: MobileKitchenOrder) {
        // Both removals run before getCompletedContent. The transfers they drop have status 2 and
        // sit at the source table, so findTransferOrdersForSource would otherwise use them as
        // sources for content.
        removeChainedTransfersToSourceTable(kitchenOrder.orderId, kitchenOrder.sourceTable)
        removeObsoleteReverseTransfers(kitchenOrder)

        val completedContent = getCompletedContent(kitchenOrder)
        // An empty result keeps the content the transfer arrived with instead of clearing it.
        if (completedContent.isNotEmpty()) {
            kitchenOrder.content = completedContent
        }
    }

    /**
     * Insere o pedido no topo se tiver prioridade, senão na posição ordenada.
     */
    private fun insertOrderByPriority(kitchenOrder: MobileKitchenOrder) {
        // Priority orders always go to index 0, regardless of the delivery-time and ascending
        // settings used for the rest.
        val insertIndex = if (hasPriority(kitchenOrder)) 0 else findOrderedInsertIndex(kitchenOrder)

        receivedOrders?.add(insertIndex, kitchenOrder)
    }

    private fun findOrderedInsertIndex(kitchenOrder: MobileKitchenOrder): Int {
        val orders = receivedOrders ?: return 0
        return OrderSortHelper.findInsertIndex(
            orders,
            kitchenOrder,
            orderByDeliveryTime,
            orderSortAscending
        )
    }

    /**
     * Ordena a lista de pedidos com o comparador de tempo dos pedidos.
     */
    private fun sortReceivedOrdersById() {
        val orders = receivedOrders ?: return
        orders.sortWith(orderTimeComparator())
    }

    /**
     * Remove transferências encadeadas: transferências antigas (status 2) com o mesmo orderId
     * cujo tableNumber é o source table da nova transferência.
     */
    private fun removeChainedTransfersToSourceTable(orderId: Int, sourceTable: Int) {
        if (sourceTable == 0) return
        // The matches are collected into a separate list first, so removals do not alter the list
        // being iterated.
        val toRemove = receivedOrders?.filter {
            it.orderId == orderId &&
            it.status == 2 &&
            it.tableNumber == sourceTable
        } ?: return

        toRemove.forEach {
            receivedOrders?.remove(it)
            // Limpar o production step do pedido removido
            ProductionStepManager.removeOrder(it)
        }
    }

    /**
     * Remove transfer reversa obsoleta.
     * Quando chega uma nova transferência A->B, os itens em comum com transferências B->A
     * existentes são retirados destas; uma transferência B->A que fique vazia é removida.
     */
    private fun removeObsoleteReverseTransfers(newTransfer: MobileKitchenOrder) {
        if (newTransfer.sourceTable == 0 || newTransfer.tableNumber == 0) return
        if (newTransfer.content.isNullOrEmpty()) return

        // GUIDs e linked GUIDs da nova transferência
        val newLinkedGuids = newTransfer.content.extractGuids() + newTransfer.content.extractLinkedToGuids()

        // Procurar transferências B->A (reverse direction: sourceTable -> tableNumber)
        val obsoleteTransfers = receivedOrders?.filter { existing ->
            isReverseTransferOf(existing, newTransfer)
        } ?: emptyList()

        // Para cada transfer B->A obsoleta, remover apenas os items que correspondem à nova A->B
        for (obsolete in obsoleteTransfers) {
            // Empty strings are treated as missing, so an empty guid never matches an empty entry
            // in the new transfer's set.
            val contentToRemove = obsolete.content?.filter { item ->
                val itemGuid = item.guid?.takeIf { it.isNotEmpty() }
                val itemLinkedTo = item.linkedToGuid?.takeIf { it.isNotEmpty() }
                // O guid ou o linkedToGuid do item existe na nova transferência?
                (itemGuid != null && newLinkedGuids.contains(itemGuid)) ||
                (itemLinkedTo != null && newLinkedGuids.contains(itemLinkedTo))
            } ?: emptyList()

            if (contentToRemove.isNotEmpty()) {
                // This changes the existing order's content in place. A partly emptied reverse
                // transfer stays in the list with its remaining items. Only one that ends up empty
                // is dropped together with its production step.
                obsolete.content?.removeAll(contentToRemove.toSet())
                if (obsolete.content.isNullOrEmpty()) {
                    receivedOrders?.remove(obsolete)
                    // Limpar o production step do pedido removido
                    ProductionStepManager.removeOrder(obsolete)
                }
            }
        }
    }

    /**
     * Verifica se existing é uma transfer reversa de newTransfer (B->A vs A->B).
     */
    private fun isReverseTransferOf(existing: MobileKitchenOrder, newTransfer: MobileKitchenOrder): Boolean {
        // Example: for a new transfer 3->5 (sourceTable 3, tableNumber 5), an existing transfer
        // qualifies only with sourceTable 5 and tableNumber 3. orderId is not compared.
        if (existing.status != 2) return false
        if (existing.sourceTable != newTransfer.tableNumber) return false  // B->A: sourceTable=B == newTransfer.dest
        if (existing.tableNumber != newTransfer.sourceTable) return false  // B->A: dest=A == newTransfer.origin

        val existingGuids = existing.content.extractGuids()
        val newGuids = newTransfer.content.extractGuids()
        val existingLinks = existing.content.extractLinkedToGuids()
        val newLinks = newTransfer.content.extractLinkedToGuids()

        val existingIds = existingGuids + existingLinks
        val newIds = newGuids + newLinks

        // Shared guids or linked guids decide first; TrackingIds are compared only when that check
        // finds no common id. Either side being empty counts as no match.
        if (existingIds.isNotEmpty() && newIds.isNotEmpty() && existingIds.intersect(newIds).isNotEmpty()) {
            return true
        }

        // Fallback: comparar os TrackingIds
        val existingTracking = existing.content.extractTrackingIds()
        val newTracking = newTransfer.content.extractTrackingIds()
        if (existingTracking.isNotEmpty() && newTracking.isNotEmpty() && existingTracking.intersect(newTracking).isNotEmpty()) {
            return true
        }

        return false
    }

    /**
     * Recupera o conteúdo completo de uma ordem de transferência
     * a partir dos pedidos pending e das transferências do source table.
     */
    protected fun getCompletedContent(order: MobileKitchenOrder) : ArrayList<MobileKitchenOrderContent> {

        //search pending orders and order transfers with the same source table (chained transfers)
        val matchingPendingOrders = findPendingOrdersForSource(order.sourceTable)
        val matchingTransfers = findTransferOrdersForSource(order.sourceTable, order.tableNumber)

        // Pending orders come before transfers, so findAndAddMatchingItem tries them first for
        // each item.
        val allMatchingOrders = matchingPendingOrders + matchingTransfers

        val ctx = CompletedContentContext()

        // Primeira passada: correspondência direta

        matchOrderContent(order.content, allMatchingOrders, ctx)

        // Segunda passada: coletar filhos em cascata do source
        collectAllChildItemsFromSource(allMatchingOrders, order.content, ctx)

        return ctx.updatedContent
    }

    private fun findPendingOrdersForSource(sourceTable: Int): List<MobileKitchenOrder> {
        return receivedOrders?.filter {
            it.status != 2 &&  // Status não é transferência
            it.tableNumber == sourceTable
        } ?: emptyList()
    }

    private fun findTransferOrdersForSource(sourceTable: Int, destinationTable: Int): List<MobileKitchenOrder> {
        return receivedOrders?.filter {
            // Because of the last condition, nothing is returned when sourceTable equals
            // destinationTable.
            it.status == 2 &&  // Transferências
            it.tableNumber == sourceTable &&
            it.tableNumber != destinationTable
        } ?: emptyList()
    }

    private fun matchOrderContent(
        orderContent: ArrayList<MobileKitchenOrderContent>?,
        pendingOrders: List<MobileKitchenOrder>,
        ctx: CompletedContentContext
    ) {
        orderContent?.forEach { contentItem ->
            findAndAddMatchingItem(contentItem, pendingOrders, ctx)
        }
    }

    private fun findAndAddMatchingItem(
        contentItem: MobileKitchenOrderContent,
        pendingOrders: List<MobileKitchenOrder>,
        ctx: CompletedContentContext
    ) {
        for (matchingOrder in pendingOrders) {
            val pendingContent = matchingOrder.content ?: continue
            val matchingOriginal = findMatchingPendingItem(contentItem, pendingContent) ?: continue
            // Matches with zero or negative quantity are skipped and later orders are tried.
            if (matchingOriginal.quantity > 0.0) {
                // Items without a guid are keyed as "id_itemKeyId", e.g. id 12 and itemKeyId "K7"
                // give "12_K7".
                val contentGuid = matchingOriginal.guid
                    ?: "${matchingOriginal.id}_${matchingOriginal.itemKeyId}"
                // The search stops at the first order whose match ctx.addItem accepts; a rejected
                // match moves on to the next order.
                if (ctx.addItem(contentItem, matchingOriginal, contentGuid)) return
            }
        }
    }

    /**
     * Verifica se dois itens correspondem: mesmo itemKeyId, mesmo guid, ou guid igual
     * ao linkedToGuid do item.
     */
    private fun findMatchingPendingItem(
        contentItem: MobileKitchenOrderContent,
        pendingContent: ArrayList<MobileKitchenOrderContent>
    ): MobileKitchenOrderContent? {
        val contentItemLinkedToGuid = contentItem.linkedToGuid
        // Any one of the three conditions is enough, and the first pending item meeting one is
        // used.
        return pendingContent.firstOrNull { pending ->
            val keyMatch = !contentItem.itemKeyId.isNullOrEmpty() && pending.itemKeyId == contentItem.itemKeyId
            val guidMatch = !contentItem.guid.isNullOrEmpty() && pending.guid == contentItem.guid
            val linkedMatch = !contentItemLinkedToGuid.isNullOrEmpty() && pending.guid == contentItemLinkedToGuid
            keyMatch || guidMatch || linkedMatch
        }
    }

    private fun collectAllChildItemsFromSource(
        sourceOrders: List<MobileKitchenOrder>,
        transferContent: ArrayList<MobileKitchenOrderContent>?,
        ctx: CompletedContentContext
    ) {
        for (sourceOrder in sourceOrders) {
            val sourceContent = sourceOrder.content ?: continue

            // Expandir recursivamente a cascade dos parents já identificados
            expandRelatedIdsRecursively(sourceContent, ctx.relatedItemIds)

            // Coletar ItemKeyIds e guids já existentes na transferência para evitar duplicação
            val transferItemKeyIds = transferContent?.mapNotNull { it.itemKeyId?.takeIf { id -> id.isNotEmpty() } }?.toSet() ?: emptySet()
            val transferGuids = transferContent?.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }?.toSet() ?: emptySet()
            val transferLinkedGuids = transferContent?.mapNotNull { it.linkedToGuid?.takeIf { g -> g.isNotEmpty() } }?.toSet() ?: emptySet()

            addMissingChildItems(sourceContent, ctx, transferItemKeyIds, transferGuids, transferLinkedGuids)
        }
    }

    private fun expandRelatedIdsRecursively(
        sourceContent: ArrayList<MobileKitchenOrderContent>,
        relatedItemIds: MutableSet<Int>
    ) {
        // This loop repeats until a full pass adds nothing, so descendants are found even when a
        // child is listed before its parent. Example: items [3 (parent 2), 2 (parent 1)] with {1}
        // give {1,2} after the first pass, {1,2,3} after the second, and the third pass stops. It
        // always ends because the set only grows and is bounded by the item ids present.
        var foundNew = true
        while (foundNew) {
            foundNew = false
            sourceContent.forEach { contentItem ->
                if (contentItem.parentId in relatedItemIds && contentItem.id !in relatedItemIds) {
                    relatedItemIds.add(contentItem.id)
                    foundNew = true
                }
            }
        }
    }

    private fun addMissingChildItems(
        sourceContent: ArrayList<MobileKitchenOrderContent>,
        ctx: CompletedContentContext,
        existingItemKeyIds: Set<String>,
        existingGuids: Set<String>,
        existingLinkedGuids: Set<String>
    ) {
        // Adicionar itens filhos ao pedido.
        sourceContent.forEach { contentItem ->
            val contentGuid = contentItem.guid ?: "${contentItem.id}_${contentItem.itemKeyId}"
            // A child is taken only when its parent is already related and its key has not been
            // added. Items whose itemKeyId, guid or guid-as-link already appear in the transfer
            // are skipped. A null or empty itemKeyId or guid never blocks the item.
            if (contentGuid !in ctx.addedGuids && contentItem.parentId in ctx.relatedItemIds) {
                // Não adicionar se já existe na transferência (evitar duplicação)
                if (contentItem.itemKeyId.isNullOrEmpty() || contentItem.itemKeyId !in existingItemKeyIds) {
                    // Também não adicionar se o guid já existe na transferência
                    if (contentItem.guid.isNullOrEmpty() || contentItem.guid !in existingGuids) {
                        // Também não adicionar se o guid está linkado a algo na transferência
                        if (contentItem.guid.isNullOrEmpty() || contentItem.guid !in existingLinkedGuids) {
                            ctx.updatedContent.add(contentItem.clone())
                            ctx.addedGuids.add(contentGuid)
                            // Recording the id lets children of this item be picked up from later
                            // source orders, because relatedItemIds is shared across them.
                            ctx.relatedItemIds.add(contentItem.id)
                        }
                    }
                }
            }
        }
    }

    private fun hasSameItemGuids(
        existingOrder: MobileKitchenOrder,
        incomingOrder: MobileKitchenOrder
    ): Boolean {
        val existingContent = existingOrder.content
        val incomingContent = incomingOrder.content

        if (existingContent == null && incomingContent == null) return true
        if (existingContent == null || incomingContent == null) return false
        if (existingContent.isEmpty() && incomingContent.isEmpty()) return true
        if (existingContent.size != incomingContent.size) return false

        val existingGuids = existingContent.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }.toSet()
        val incomingGuids = incomingContent.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }.toSet()

        // Sets drop duplicates, so [a, a, b] and [a, b, b] count as equal. Orders whose lines
        // carry no usable guid never match, even when both have the same size.
        return existingGuids.isNotEmpty() && incomingGuids.isNotEmpty() && existingGuids == incomingGuids
    }

    fun archive(
        order: MobileKitchenOrder,
        orderContent: MobileKitchenOrderContent,
        fromServer: Boolean = false,
        asStrikethrough: Boolean = false
    ) {
        // Server-driven archives mark the line's guid completed in the repository before the local
        // archive.
        if (fromServer) {
            markContentAsCompletedBeforeArchive(listOf(orderContent))
        }
        archiveLineWithoutTombstone(
            order = order,
            orderContent = orderContent,
            fromServer = fromServer,
            asStrikethrough = asStrikethrough
        )
    }

    private fun archiveLineWithoutTombstone(
        order: MobileKitchenOrder,
        orderContent: MobileKitchenOrderContent,
        fromServer: Boolean,
        asStrikethrough: Boolean = false
    ) {
        handleServerNotification(order, orderContent, fromServer, asStrikethrough)
        // The server notification is still handled when no archived list exists; only the archive
        // update is skipped.
        if (archivedOrders == null) return

        // When no existing archived order takes the line, a new archived entry is created.
        if (!processArchivedOrderSearch(order, orderContent)) {
            createNewArchivedOrder(order, orderContent)
        }
    }

    private fun markContentAsCompletedBeforeArchive(contents: Collection<MobileKitchenOrderContent>) {
        val guids = contents.mapNotNull { it.guid?.takeIf { value -> value.isNotEmpty() } }
        // Lines without a non-empty guid cannot be marked, so nothing is sent.
        if (guids.isEmpty()) return
        hostOrdersRepository()?.markContentGuidsAsCompleted(guids)
    }

    protected open fun hostOrdersRepository(): OrdersRepository? =
        (activity as? StartActivity)?.ordersRepository

    fun hasPriority(kitchenOrder: MobileKitchenOrder): Boolean {
        if (voidPriority) {
            // Requires content to be non-null whenever voidPriority is set. Otherwise the !!
            // throws.
            for (x in kitchenOrder.content!!) {
                if (x.quantity < 0.0) {
                    return true
                }
            }
        }
        return false
    }

    fun getOriginalList(): java.util.ArrayList<MobileKitchenOrder>? {
        return receivedOrders
    }

    fun getPosition(id: Int): Int {
        // Scans from the end, so the last order with this id wins. receivedOrders must be set.
        for (i in getOriginalList()!!.size - 1 downTo 0) {
            if (getOriginalList()!![i].orderId == id) {
                return i
            }
        }
        return -1
    }

    fun getPosition(id: Int, childGuid: String): Int {
        for (i in getOriginalList()!!.size - 1 downTo 0) {
            // Orders with status 2 are never matched by child guid.
            if (getOriginalList()!![i].orderId == id
                && getOriginalList()!![i].content != null
                && getOriginalList()!![i].status != 2
            ) {
                for (x in getOriginalList()!![i].content!!) {
                    if (childGuid == x.guid) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    fun get(id: Int): MobileKitchenOrder? {
        val position = getPosition(id)
        return if (position == -1) null
        else getOriginalList()!![position]
    }

    /**
     * Orquestrador: Restaura parcialmente uma encomenda arquivada.
     * Delega o trabalho para métodos especializados.
     */
    private fun restorePartialOrder(
        order: MobileKitchenOrder,
        selectedItems: MutableList<MobileKitchenOrderContent>
    ): Boolean {
        // 1. Validar entrada
        if (selectedItems.isEmpty()) return false

        // 2. Obter ou criar lista de recebidas
        val receivedList = getOrCreateReceivedOrders()

        // 3. Buscar encomenda arquivada nos modelos compactos (nunca na instância do adapter).
        val archivedData = getArchivedOrderData(order.orderId, order.tableNumber) ?: return false

        // 4. Processar items a restaurar
        val restoredContent = processItemsToRestore(selectedItems, archivedData.order)
        // Nothing restorable means no insert and no repository write. The working copy rebuilt by
        // getArchivedOrderData stays in the archived list.
        if (restoredContent.isEmpty()) return false

        // 5. Criar encomenda reactivada
        val reactivatedOrder = createReactivatedOrder(order, restoredContent)

        // 6. Inserir na posição correta
        val insertIndex = calculateInsertIndex(receivedList, order.orderId, reactivatedOrder)
        insertReactivatedOrder(receivedList, insertIndex, reactivatedOrder)

        // 7. Atualizar (ou remover) a ordem arquivada original
        updateArchivedOrderAfterRestore(archivedData)

        // 8. Persistir a restauração e avisar os restantes terminais.
        persistRestoreToRepository(
            reactivatedOrder               = reactivatedOrder,
            archivedOrderId                = archivedData.order.orderId,
            archivedTableNumber            = archivedData.order.tableNumber,
            remainingArchivedContent       = archivedData.order.content?.toList().orEmpty() +
                archivedData.unpublishedCanonicalContent,
            restoredContent                = restoredContent
        ) {
            // Peers are told only after the repository write has finished.
            notifyReactivationToPeers(reactivatedOrder)
        }

        return true
    }

    /**
     * Persiste a reativação parcial no repositório.
     * As cópias são feitas antes da escrita, para não partilhar instâncias com a UI.
     */
    protected open fun persistRestoreToRepository(
        reactivatedOrder: MobileKitchenOrder,
        archivedOrderId: Int,
        archivedTableNumber: Int,
        remainingArchivedContent: List<MobileKitchenOrderContent>,
        restoredContent: List<MobileKitchenOrderContent>,
        onPersisted: (() -> Unit)? = null
    ) {
        val restoredGuids = restoredContent.extractAllMatchingIdentifiers()
        // Deep copies keep the repository coroutine from sharing line objects with the lists the
        // UI keeps mutating.
        val orderCopy = reactivatedOrder.clone().apply {
            content = reactivatedOrder.content?.deepCopyContent()
        }
        val remainingCopy = remainingArchivedContent.map(MobileKitchenOrderContent::clone)
        writeToRepositoryThen(onPersisted) { repository ->
            PersistRestoreToRepository(
                reactivatedSnapshot = orderCopy,
                archivedOrderId = archivedOrderId,
                archivedTableNumber = archivedTableNumber,
                remainingSnapshot = remainingCopy,
                clearedIdentifiers = restoredGuids
            )(repository)
        }
    }

    /**
     * Executa a escrita no repositório e chama onPersisted no fim.
     * Sem repositório disponível, chama onPersisted de imediato.
     */
    private fun writeToRepositoryThen(
        onPersisted: (() -> Unit)?,
        write: suspend (OrdersRepository) -> Unit
    ) {
        // Without a StartActivity repository, onPersisted runs at once on the caller's thread, so
        // peers are notified even though nothing was written.
        val repository = (activity as? StartActivity)?.ordersRepository ?: run {
            onPersisted?.invoke()
            return
        }

        (activity as? StartActivity)?.lifecycleScope?.launch {
            writeToRepositoryThen(write, repository, onPersisted)
        }
    }

    /**
     * Obtém ou cria a lista de encomendas recebidas
     */
    private fun getOrCreateReceivedOrders(): java.util.ArrayList<MobileKitchenOrder> {
        if (receivedOrders == null) {
            // This keeps a reference to the application's list, so later inserts change that
            // shared list.
            receivedOrders = application.getReceivedOrders()
        }
        return receivedOrders!!
    }

    private fun getArchivedOrderData(orderId: Int, tableNumber: Int): ArchivedOrderData? {
        val canonicalArchivedOrder = findCanonicalArchivedOrderForRestore(orderId, tableNumber) ?: return null

        // An empty archived list is created here so the working copy always has somewhere to live.
        val innerList = archivedOrders ?: java.util.ArrayList<MobileKitchenOrder>().also {
            archivedOrders = it
        }
        val rebuiltOrder = resolveApplicationArchiveWorkingCopy(innerList, canonicalArchivedOrder)
        val innerIndex = innerList.indexOf(rebuiltOrder)

        // indexOf relies on equals. If the rebuilt order cannot be located, the restore is
        // abandoned.
        if (innerIndex < 0) return null

        return ArchivedOrderData(
            order = rebuiltOrder,
            index = innerIndex,
            list = innerList,
            unpublishedCanonicalContent = ArchiveOrderingMirror
                .unpublishedCompletedLines(canonicalArchivedOrder.content)
        )
    }

    /**
     * Reconstrói a cópia de trabalho dos arquivados a partir da encomenda canónica,
     * reutilizando a entrada arquivada da mesma encomenda e mesa quando existir.
     */
    private fun resolveApplicationArchiveWorkingCopy(
        archivedList: java.util.ArrayList<MobileKitchenOrder>,
        canonicalArchivedOrder: MobileKitchenOrder
    ): MobileKitchenOrder {
        // The working copy holds only publishable completed lines. Unpublished ones travel
        // separately in ArchivedOrderData so they still reach the repository.
        val publishedCanonicalContent = java.util.ArrayList(
            ArchiveOrderingMirror.publishableCompletedLines(canonicalArchivedOrder.content)
        )

        // An existing status 1 entry for the same order and table is reused in place. Otherwise a
        // clone is put at the front of the list.
        val existingIndex = archivedList.indexOfFirst {
            it.orderId == canonicalArchivedOrder.orderId &&
                it.tableNumber == canonicalArchivedOrder.tableNumber &&
                it.status == 1
        }

        return if (existingIndex >= 0) {
            archivedList[existingIndex].apply { content = publishedCanonicalContent }
        } else {
            canonicalArchivedOrder.clone().apply {
                content = publishedCanonicalContent
                archivedList.add(0, this)
                notifyAdapterItemInserted(0)
            }
        }
    }

    /**
     * Processa os items a restaurar, removendo-os da encomenda arquivada
     */
    private fun processItemsToRestore(
        selectedItems: MutableList<MobileKitchenOrderContent>,
        archivedOrder: MobileKitchenOrder
    ): List<MobileKitchenOrderContent> {
        val restoredContent = mutableListOf<MobileKitchenOrderContent>()

        selectedItems.forEach { selectedItem ->
            val restoredItem = tryRestoreItem(selectedItem, archivedOrder)
            if (restoredItem != null) {
                restoredContent.add(restoredItem)
            }
        }

        return restoredContent
    }

    /**
     * Tenta restaurar um item específico.
     * Com quantidade arquivada positiva, restaura no máximo essa quantidade.
     */
    private fun tryRestoreItem(
        item: MobileKitchenOrderContent,
        archivedOrder: MobileKitchenOrder
    ): MobileKitchenOrderContent? {
        val archivedContent = findMatchingContent(archivedOrder, item)
        // When there is no archived match, or its quantity is not positive, the full requested
        // quantity is restored uncapped.
        val availableQuantity = archivedContent?.quantity ?: 0.0
        val quantityToRestore = when {
            // Selecting 5 against 3 archived restores 3 and removes the archived line. Selecting 2
            // against 3 restores 2 and leaves 1.
            availableQuantity > 0.0 -> min(item.quantity, availableQuantity)
            else -> item.quantity
        }

        // Zero or negative selections are skipped without touching the archive.
        if (quantityToRestore <= 0.0) return null

        updateArchivedContentQuantity(
            archivedContent = archivedContent,
            archivedOrder = archivedOrder,
            quantityToRestore = quantityToRestore
        )

        // A clone carries the capped quantity, leaving the caller's selected item unchanged.
        return item.clone().apply {
            this.quantity = quantityToRestore
        }
    }

    /**
     * Atualiza a quantidade do conteúdo arquivado e remove se necessário
     */
    private fun updateArchivedContentQuantity(
        archivedContent: MobileKitchenOrderContent?,
        archivedOrder: MobileKitchenOrder,
        quantityToRestore: Double
    ) {
        if (archivedContent != null) {
            archivedContent.quantity -= quantityToRestore
            // Lines whose quantity reaches zero or below are dropped from the archived order.
            if (archivedContent.quantity <= 0) {
                archivedOrder.content?.remove(archivedContent)
            }
        }
    }

    /**
     * Cria uma cópia da encomenda com apenas os items restaurados
     */
    private fun createReactivatedOrder(
        order: MobileKitchenOrder,
        restoredContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder {
        // Children are cloned again, so the reactivated order never shares line instances with the
        // restored list.
        return order.cloneWithoutContent().apply {
            // Clona explicitamente os filhos restaurados.
            content = restoredContent.mapTo(java.util.ArrayList(restoredContent.size)) {
                it.clone()
            }
            applyActivePresentationAfterReactivation(this)
        }
    }

    /**
     * Repõe a encomenda reativada num estado ativo: aplica a reativação local e,
     * se o passo de produção ou o estágio estiver em 3, volta-o a 0.
     */
    protected open fun applyActivePresentationAfterReactivation(order: MobileKitchenOrder) {
        // The local reactivation is applied first. Afterwards, a production step or stage of 3 is
        // reset to 0.
        OrderReactivationSync.applyLocalReactivation(order)

        val productionStep = order.getProductionStep()
        if (productionStep != null && productionStep == 3) {
            order.setProductionStep(0)
        }
        if (order.kdProductionStageId == 3) {
            order.kdProductionStageId = 0
        }
    }

    /**
     * Calcula a posição onde inserir a encomenda reativada na lista.
     * Usa a posição guardada para a encomenda; senão, insere logo a seguir a uma
     * encomenda ativa com o mesmo id; senão, usa findInsertIndexForOrder e, em último
     * caso, o fim da lista.
     */
    private fun calculateInsertIndex(
        receivedList: java.util.ArrayList<MobileKitchenOrder>,
        orderId: Int,
        reactivatedOrder: MobileKitchenOrder
    ): Int {
        val persisted = consumeOrderPosition(orderId)
        if (persisted != null) {
            // A stored position is clamped into range. For example, 7 with 4 received orders
            // becomes 4, an append.
            return persisted.coerceIn(0, receivedList.size)
        }

        // Inserts right after the first received order with the same id, keeping split orders
        // adjacent.
        val archivedIndex = receivedList.indexOfFirst { it.orderId == orderId }
        if (archivedIndex >= 0) {
            return (archivedIndex + 1).coerceAtMost(receivedList.size)
        }

        val historicalInsertIndex = findInsertIndexForOrder(receivedList, reactivatedOrder)
        // A negative result means no slot was found, so the order goes to the end.
        return if (historicalInsertIndex < 0) receivedList.size else historicalInsertIndex
    }

    /**
     * Insere a encomenda reativada e notifica o adapter
     */
    private fun insertReactivatedOrder(
        receivedList: java.util.ArrayList<MobileKitchenOrder>,
        insertIndex: Int,
        reactivatedOrder: MobileKitchenOrder
    ) {
        receivedList.add(insertIndex, reactivatedOrder)
        // Notify only after the list add, so the adapter sees the same index as the data.
        adapter?.notifyItemInserted(insertIndex)
    }

    /**
     * Atualiza ou remove a encomenda original dos arquivados
     */
    private fun updateArchivedOrderAfterRestore(archivedData: ArchivedOrderData) {
        // An archived order with lines left is redrawn. An emptied one is removed at the same
        // index.
        if (!archivedData.order.content.isNullOrEmpty()) {
            adapter2?.notifyItemChanged(archivedData.index)
        } else {
            archivedData.list.removeAt(archivedData.index)
            adapter2?.notifyItemRemoved(archivedData.index)
        }
    }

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
                    content?.forEach { it.filterToPrinters(Application.get(ctx).getAllowedPrinters()) }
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
            content?.forEach { it.filterToPrinters(Application.get(ctx).getAllowedPrinters()) }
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
        if (effect.isEmpty()) return
        val ctx = activity ?: return
        val payload = outboundForConsumedEffect(capturedSelection, effect)
        if (payload.content.isNullOrEmpty()) return
        NetworkNotificationUtils.notifyUpdateServerViaOutbox(ctx, payload)
    }

    /**
     * Sends the outbound order captured for a partial selection to the server.
     */
    protected fun sendPartialCompletionToServer(originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder, asStrikethrough: Boolean = false) {
        // Nothing is sent when the fragment is detached or when nothing was captured for the
        // selection.
        val fragmentActivity = activity ?: return
        val outboundOrder =
            capturePartialSelectionOutbound(originalOrder, selectedOrder, asStrikethrough) ?: return
        NetworkNotificationUtils.notifyUpdateServer(fragmentActivity, outboundOrder)
    }

    /**
     * If [selectedOrder] is a cancellation order, runs the completion flow as a full completion;
     * otherwise delegates to [onNormalCompletion] with the same [originalOrder]/[isFullCompletion].
     */
    protected suspend fun executeCompletionWithCancellationHandling(
        originalOrder: MobileKitchenOrder,
        selectedOrder: MobileKitchenOrder,
        isFullCompletion: Boolean,
        onNormalCompletion: suspend (originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder, isFullCompletion: Boolean) -> Unit,
    ) {
        // A cancellation is always completed in full, whatever isFullCompletion says, and
        // onNormalCompletion is not called.
        if (selectedOrder.isCancellationOrder()) {
            executeCompletionFlow(
                originalOrder = originalOrder,
                selectedOrder = selectedOrder,
                isFullCompletion = true,
                // Not invoked on the cancellation path.
                onCompletePartial = { _, _ -> },
            )
            return
        }
        onNormalCompletion(originalOrder, selectedOrder, isFullCompletion)
    }

    /**
     * Orquestra o fluxo de conclusão: espera as escritas de stage pendentes e depois trata a
     * anulação, a conclusão total ou a conclusão parcial. Na conclusão parcial,
     * [onCompletePartial] recebe apenas as linhas com quantidade negativa, quando existem.
     */
    protected suspend fun executeCompletionFlow(originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder, isFullCompletion: Boolean, onCompletePartial: suspend (originalOrder: MobileKitchenOrder, selectedOrder: MobileKitchenOrder) -> Unit, ordersForActiveGuidUnion: List<MobileKitchenOrder>? = null) {
        val currentOrderId = originalOrder.orderId
        val currentTableNumber = originalOrder.tableNumber
        // Waits for pending stage writes on this order and table before anything is read or
        // persisted, so completion works on their result.
        awaitPendingStageWrites(currentOrderId, currentTableNumber)

        if (selectedOrder.isCancellationOrder()) {
            // The matching received order, found by the cancellation's guids, drives the printing
            // setup. originalOrder is the fallback when none matches.
            val originalOrderFromReceived = findOriginalOrderInReceived(
                selectedOrder.orderId,
                selectedOrder.tableNumber,
                selectedOrder.content.extractGuids()
            )
            setPrintingConfiguration(originalOrderFromReceived ?: originalOrder)
            // Only negative-quantity rows are cancelled items. Null content gives an empty list,
            // which acknowledgeResolvedAnulationItems ignores.
            val affectedProducts = selectedOrder.content?.filter { it.quantity < 0 } ?: emptyList()
            acknowledgeResolvedAnulationItems(
                hostOrder = selectedOrder,
                resolvedNegatives = affectedProducts
            )
            awaitLocalCompletionPersist(selectedOrder)
            val cancellationGuids = selectedOrder.content?.let { it.extractGuids() }.orEmpty()
            awaitRemoveSpecificOrderByGuids(selectedOrder, cancellationGuids, true)
            mirrorCanonicalCompletionToApplication(selectedOrder.orderId, selectedOrder.tableNumber)
            removeReceivedOrderExactGuidMatch(selectedOrder)
            batchMessagesToServerCommit()
            return
        }

        setPrintingConfiguration(originalOrder)

        // The caller's full-completion flag alone is not enough: the selection is rechecked
        // against the allowed printers, and if that check fails the partial path below runs
        // instead.
        if (isFullCompletion && StepOrderOperations.calculateActualIsFullCompletion(
                originalOrder,
                selectedOrder,
                true,
                application.getAllowedPrinters()
            )
        ) {
            // Captured before the local persist. The server is told only when the persist reports
            // a non-empty effect, and only through outboundForConsumedEffect.
            val captured = captureCompletionOutbound(originalOrder)
            val allGuids = originalOrder.content?.let { it.extractGuids() }.orEmpty()
            val effect = awaitLocalCompletionPersist(originalOrder)
            awaitRemoveSpecificOrderByGuids(originalOrder, allGuids, true)
            if (!effect.isEmpty()) {
                notifyOrderCompletedToServer(outboundForConsumedEffect(captured, effect))
            }
            mirrorCanonicalCompletionToApplication(currentOrderId, currentTableNumber)
            batchMessagesToServerCommit()
            return
        }

        // The enriched order feeds only the positive rows and the repository mark. Negatives are
        // still taken from the raw selectedOrder.
        val selectedOrderForBaseline = enrichCompletionWithDescendantsFromReceived(selectedOrder)
        // Both the order and its rows are cloned, so narrowing the content leaves selectedOrder
        // untouched. Rows with zero quantity fall into neither split.
        val orderWithNegativesOnly = selectedOrder.clone().apply {
            content = ArrayList(selectedOrder.content.orEmpty().filter { it.quantity < 0 }.map { it.clone() })
        }
        if (!orderWithNegativesOnly.content.isNullOrEmpty()) {
            onCompletePartial(originalOrder, orderWithNegativesOnly)
        }

        val orderWithoutNegatives = selectedOrderForBaseline.clone().apply {
            content = ArrayList(selectedOrderForBaseline.content.orEmpty().filter { it.quantity > 0 }.map { it.clone() })
        }
        val captured = captureCompletionOutbound(orderWithoutNegatives)
        val effect = awaitLocalCompletionPersist(orderWithoutNegatives)
        mirrorCanonicalCompletionToApplication(currentOrderId, currentTableNumber)
        markPartialCompletionInRepository(
            selectedOrderForBaseline,
            originalOrder,
            ordersForActiveGuidUnion
        )
        // Every exit from the flow calls batchMessagesToServerCommit, even when nothing is sent.
        if (effect.isEmpty()) {
            batchMessagesToServerCommit()
            return
        }
        val toServer = outboundForConsumedEffect(captured, effect)
        // The outbound built for the consumed effect can have no rows even when the effect has
        // some, so the send is skipped.
        if (toServer.content.isNullOrEmpty()) {
            batchMessagesToServerCommit()
            return
        }
        NetworkNotificationUtils.notifyUpdateServerViaOutbox(act, toServer)
        batchMessagesToServerCommit()
    }

    /**
     * Acknowledges resolved negative-quantity (anulation) rows in the repository and, when they
     * are acknowledged, notifies the server of the confirmed removal.
     */
    protected suspend fun acknowledgeResolvedAnulationItems(hostOrder: MobileKitchenOrder, resolvedNegatives: List<MobileKitchenOrderContent>) {
        // Filtered again because callers may pass rows that are not negative. The rows are cloned,
        // so the server copy shares no rows with the caller.
        val negatives = resolvedNegatives.filter { it.quantity < 0 }.map { it.clone() }
        if (negatives.isEmpty()) return

        // Does nothing when the host is not a StartActivity or it has no repository.
        val startActivity = activity as? StartActivity ?: return
        val repository = startActivity.ordersRepository ?: return
        val tableNumber = hostOrder.tableNumber
        val isDisplayMode = preferencesDataSource.getAnulationActionMode() == "show_notification_with_label"
        val shouldRemoveAnuledOnAction = preferencesDataSource.shouldAlsoRemoveOriginal()
        val acknowledged = repository.acknowledgeCancellation(
            negatives,
            tableNumber,
            isDisplayMode,
            shouldRemoveAnuledOnAction
        )
        // The server is notified only after the repository accepts the acknowledgement.
        if (!acknowledged) return

        val hostWithNegatives = hostOrder.clone().apply {
            content = ArrayList(negatives)
            status = 1
            setProductionStep(3)
            timeFinished = System.currentTimeMillis()
            eventTypeId = MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value
        }
        notifyOrderCompletedToServer(hostWithNegatives)
    }

    /**
     * Copy of the negative line matching [selectedContent], taking the selected quantity unless it is zero.
     */
    protected fun resolveNegativeLineForAcknowledgment(
        hostOrder: MobileKitchenOrder,
        selectedContent: MobileKitchenOrderContent,
    ): MobileKitchenOrderContent? {
        val matchingNegative = findMatchingNegativeContent(hostOrder, selectedContent) ?: return null
        return matchingNegative.clone().also { resolvedLine ->
            if (selectedContent.quantity != 0.0) {
                resolvedLine.quantity = selectedContent.quantity
            }
        }
    }

    /**
     * Finds the single negative line of [hostOrder] matching [selectedContent], narrowing the candidates
     * by GUID, linked GUID, tracking id and finally item key and id.
     */
    private fun findMatchingNegativeContent(
        hostOrder: MobileKitchenOrder,
        selectedContent: MobileKitchenOrderContent,
    ): MobileKitchenOrderContent? {
        // Only lines with a quantity below zero can be matched.
        val allNegatives = hostOrder.content?.filter { it.quantity < 0.0 }.orEmpty()
        if (allNegatives.isEmpty()) return null

        var candidates = allNegatives
        val guidCandidates = findNegativeGuidCandidates(candidates, selectedContent)
        // One match decides the line. Several matches narrow the set for the next step. None
        // leaves the set unchanged.
        if (guidCandidates.size == 1) {
            return guidCandidates.single()
        }
        if (guidCandidates.isNotEmpty()) {
            candidates = guidCandidates
        }

        val selectedLinkedToGuid = selectedContent.linkedToGuid.orEmpty()
        if (selectedLinkedToGuid.isNotEmpty()) {
            val linkedCandidates = candidates.filter { it.linkedToGuid == selectedLinkedToGuid }
            if (linkedCandidates.size == 1) {
                return linkedCandidates.single()
            }
            if (linkedCandidates.isNotEmpty()) {
                candidates = linkedCandidates
            }
        }

        val selectedTrackingId = selectedContent.trackingId.orEmpty()
        if (selectedTrackingId.isNotEmpty()) {
            val trackingCandidates = candidates.filter { it.trackingId == selectedTrackingId }
            if (trackingCandidates.size == 1) {
                return trackingCandidates.single()
            }
            if (trackingCandidates.isNotEmpty()) {
                candidates = trackingCandidates
            }
        }

        // Without an item key nothing is returned, even if candidates are left. When several
        // candidates still fit, singleOrNull also returns null rather than picking one.
        val selectedItemKeyId = selectedContent.itemKeyId ?: return null
        val selectedId = selectedContent.id
        return candidates
            .singleOrNull { candidate ->
                candidate.itemKeyId == selectedItemKeyId &&
                    // An id of 0 on the selected line matches any candidate id.
                    (selectedId == 0 || candidate.id == selectedId)
            }
    }

    private fun findNegativeGuidCandidates(
        negativeLines: List<MobileKitchenOrderContent>,
        selectedContent: MobileKitchenOrderContent,
    ): List<MobileKitchenOrderContent> {
        // A null or empty GUID gives no candidates, so narrowing continues over all negatives.
        val selectedGuid = selectedContent.guid?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val exactMatches = negativeLines.filter { it.guid == selectedGuid }
        if (exactMatches.isNotEmpty()) {
            return exactMatches
        }

        // Falls back to partial matching only when no negative line has exactly the same GUID.
        val selectedGuidParts = guidParts(selectedGuid)
        if (selectedGuidParts.isEmpty()) {
            return emptyList()
        }

        return negativeLines.filter { negativeContent ->
            val negativeGuidParts = guidParts(negativeContent.guid)
            val hasCommonPart = negativeGuidParts.any(selectedGuidParts::contains)
            // A shared part is not enough when both sides have several parts; the part lists must
            // then be equal. For example, selected [a, b] matches negative [b] but not [b, c].
            hasCommonPart && (selectedGuidParts.size == 1 || negativeGuidParts.size == 1 || negativeGuidParts == selectedGuidParts)
        }
    }

    /**
     * Mirrors the repository's received orders into the in-memory [receivedOrders] list for the given order and table.
     */
    fun mirrorRepositoryReceivedOrdersAtTable(orderId: Int, tableNumber: Int) {
        val sa = activity as? StartActivity ?: return
        val repo = sa.ordersRepository ?: return
        // When this list is null, nothing is mirrored.
        val mirror = receivedOrders ?: return
        ActiveOrdersMirror.replaceApplicationActiveFromRepository(
            mirror,
            repo.receivedOrders.value,
            orderId,
            tableNumber,
        )
    }

    /**
     * Refreshes the received and archived in-memory lists from the repository after a completion persist.
     */
    protected fun mirrorCanonicalCompletionToApplication(orderId: Int, tableNumber: Int) {
        // Received orders are mirrored before archived ones. The archived list is initialized
        // first so that the mirror target exists.
        mirrorRepositoryReceivedOrdersAtTable(orderId, tableNumber)
        ensureArchivedOrdersInitialized()
        val mirror = archivedOrders ?: return
        val sa = activity as? StartActivity ?: return
        val repo = sa.ordersRepository ?: return
        // The repository's archived orders may be null, and then the archive is left as it is.
        val fromRepo = repo.archivedOrders?.value ?: return
        ArchiveOrderingMirror.replaceApplicationArchivedFromRepository(
            mirror,
            fromRepo,
            orderId,
            tableNumber,
        )
    }

    /**
     * Clears the strikethrough state of the lines consumed by a local completion, both for the order and globally.
     */
    protected fun clearStruckStateForConsumedLines(
        originalOrder: MobileKitchenOrder,
        effect: OrdersRepository.LocalCompletionEffect,
    ) {
        val consumedItemKeys = effect.consumedLines
            .map { StrikethroughManager.itemKey(it) }
            .toSet()
        // With no consumed lines there is nothing to unstrike.
        if (consumedItemKeys.isEmpty()) return
        StrikethroughManager.unstrikeItems(originalOrder, consumedItemKeys)
        // Also clear the same item keys globally.
        StrikethroughManager.unstrikeItemsGlobal(consumedItemKeys)
    }

    /**
     * Acknowledges the negative line matching [selectedContent]:
     * - non-positive selected quantity: remove the matching negative line from the host locally
     * - positive selected quantity: persist the selected line as a local completion and refresh the mirrors
     */
    protected suspend fun concludeDirectModeAnulationNotification(
        hostOrder: MobileKitchenOrder,
        selectedContent: MobileKitchenOrderContent,
    ) {
        val negativeContent = resolveNegativeLineForAcknowledgment(hostOrder, selectedContent) ?: return
        acknowledgeResolvedAnulationItems(hostOrder, listOf(negativeContent))

        // Zero or negative quantities are only acknowledged and removed locally; nothing is persisted
        // as a completion.
        if (selectedContent.quantity <= 0.0) {
            mirrorRepositoryReceivedOrdersAtTable(hostOrder.orderId, hostOrder.tableNumber)
            // The match is looked up again on the host after mirroring. The removal uses that host
            // line, not the cloned line that was acknowledged.
            findMatchingNegativeContent(hostOrder, selectedContent)?.let { matchingNegative ->
                hostOrder.content?.remove(matchingNegative)
            }
            return
        }

        // The snapshot carries only the selected line. If that line has no GUID, the completion
        // payload is empty and nothing is persisted.
        val completionSnapshot = hostOrder.clone().apply {
            content = arrayListOf(selectedContent.clone())
        }
        awaitLocalCompletionPersist(completionSnapshot)
        mirrorCanonicalCompletionToApplication(hostOrder.orderId, hostOrder.tableNumber)
    }

    /**
     * Adjusts the repository tombstones after part of an order was completed.
     *
     * @param selectedOrder The order being modified
     * @param originalOrder The order before the modification
     * @param ordersForActiveGuidUnion Orders whose GUIDs are taken into account for the tombstone adjustment
     */
    protected fun markPartialCompletionInRepository(
        selectedOrder: MobileKitchenOrder,
        originalOrder: MobileKitchenOrder? = null,
        ordersForActiveGuidUnion: List<MobileKitchenOrder>? = null,
    ) {
        val sa = activity as? StartActivity ?: return
        val repo = sa.ordersRepository ?: return
        repo.adjustTombstonesAfterPartialCompletion(
            selectedOrder,
            originalOrder,
            ordersForActiveGuidUnion,
            receivedOrders,
        )
    }

    /**
     * Persists the positive, GUID-bearing lines of [completed] as a local completion and clears
     * the strikethrough state of the consumed lines.
     */
    protected suspend fun awaitLocalCompletionPersist(completed: MobileKitchenOrder): OrdersRepository.LocalCompletionEffect {
        val sa = activity as? StartActivity ?: return OrdersRepository.LocalCompletionEffect.NONE
        val completedPayload = completedCompletionSnapshot(completed)
        // An empty payload returns NONE without calling the repository, so no strikethrough state is
        // cleared.
        if (completedPayload.content.isNullOrEmpty()) return OrdersRepository.LocalCompletionEffect.NONE
        val repo = sa.ordersRepository
        val localCompletionEffect = repo.applyLocalCompletion(completedPayload)
        clearStruckStateForConsumedLines(completed, localCompletionEffect)
        return localCompletionEffect
    }

    protected fun completedCompletionSnapshot(completed: MobileKitchenOrder): MobileKitchenOrder {
        val completedPayload = completed.clone()
        completedPayload.status = 1
        // An existing positive finish time is kept; otherwise the current time is used.
        if (completedPayload.timeFinished <= 0L) {
            completedPayload.timeFinished = System.currentTimeMillis()
        }
        completedPayload.content = arrayListOf<MobileKitchenOrderContent>().apply {
            // Only lines with a positive quantity and a non-empty GUID are copied into the payload.
            completed.content
                .orEmpty()
                .filter { it.quantity > 0.0 && !it.guid.isNullOrEmpty() }
                .forEach { add(it.clone()) }
        }
        return completedPayload
    }

    /**
     * Returns a completed copy of [completedOrder] whose content holds each selected line together with
     * its descendants from [hostOrder].
     */
    protected fun enrichCompletionWithDescendants(
        hostOrder: MobileKitchenOrder,
        completedOrder: MobileKitchenOrder,
    ): MobileKitchenOrder {
        val selectedLines = completedOrder.content.orEmpty().toList()
        // With nothing selected, the same instance is returned unchanged, and its status is not set.
        if (selectedLines.isEmpty()) return completedOrder

        val completedContent = arrayListOf<MobileKitchenOrderContent>()
        // One set is shared by all selected lines, so the same GUID is tracked across every selected
        // line.
        val seenGuids = LinkedHashSet<String>()
        selectedLines.forEach { selectedContent ->
            appendCompletionLineWithDescendants(hostOrder, selectedContent, completedContent, seenGuids)
        }

        // A clone is returned, so completedOrder itself keeps its status and content.
        return completedOrder.clone().apply {
            status = 1
            content = completedContent
        }
    }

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
        val selectedParts = guidParts(selectedContent.guid)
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
            val partContent = hostOrder.content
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
            adapter2?.notifyItemMoved(orderIndex, 0)
            notifyAdapterItemChanged(0)
        } else {
            notifyAdapterItemChanged(orderIndex)
        }
    }

    /**
     * Checks whether the given content already exists in the archived order; if not, finds the
     * index at which it should be inserted to keep the contents sorted by id
     */
    private fun findContentPosition(archivedOrder: MobileKitchenOrder, orderContent: MobileKitchenOrderContent): ContentSearchResult {
        // First check if already exists
        val existingContent = findMatchingContent(archivedOrder, orderContent)
        if (existingContent != null) {
            // When found is true the position is not meaningful; callers should use only the flag
            // in that case.
            return ContentSearchResult(found = true, position = 0)
        }
        
        // An id of 0 counts as unset, so the guid hash is used instead, and 0 when there is no
        // guid. Such an item sorts before any positive id.
        val newItemId = orderContent.id.takeIf { it != 0 } ?: orderContent.guid?.hashCode() ?: 0
        var newItemPosition = 0

        // Requires the archived order's content list to be non-null; a null list throws here.
        archivedOrder.content!!.forEachIndexed { index, existingContent ->
            val existingItemId = existingContent.id.takeIf { it != 0 } ?: existingContent.guid?.hashCode() ?: 0
            // The result is one past the last existing item with a smaller id, which is the sorted
            // insertion point when contents are ascending. For example, existing ids [2, 5, 9] and
            // new id 6 give position 2.
            if (newItemId > existingItemId) {
                newItemPosition = index + 1
            }
        }
        
        return ContentSearchResult(found = false, position = newItemPosition)
    }

    /**
     * Creates a new archived order from the given active order and content
     */
    private fun createNewArchivedOrder(order: MobileKitchenOrder, orderContent: MobileKitchenOrderContent) {
        // The clone's content is cleared so the archived copy holds only the single content passed
        // in, not the whole active order.
        val clonedOrder = order.clone()
        clonedOrder.content?.clear()
        clonedOrder.status = 1
        clonedOrder.setProductionStep(3)
        clonedOrder.kdProductionStageId = 3
        // An existing positive finish time is kept; only an unset or non-positive one is stamped
        // with the current time.
        if (clonedOrder.timeFinished <= 0) {
            clonedOrder.timeFinished = System.currentTimeMillis()
        }
        clonedOrder.content!!.add(orderContent.clone())
        // Newest archived orders go first, so the adapter is told of an insertion at index 0 to
        // match.
        archivedOrders!!.add(0, clonedOrder)
        
        notifyAdapterItemInserted(0)
    }

    /**
     * Safely notifies adapter that an item has changed
     */
    private fun notifyAdapterItemChanged(position: Int) {
        // Does nothing when no adapter has been set yet.
        adapter2?.notifyItemChanged(position)
    }

    /**
     * Safely notifies adapter that an item was inserted
     */
    private fun notifyAdapterItemInserted(position: Int) {
        adapter2?.notifyItemInserted(position)
    }

    /**
     * Resolves a string resource, falling back to built-in defaults when the fragment
     * is not attached.
     *
     * @param resId String resource ID
     * @param formatArgs Optional format arguments
     * @return Resolved string or fallback
     * @throws IllegalStateException if string resource is missing and no fallback exists
     */
    protected open fun resolveString(resId: Int, vararg formatArgs: Any): String {
        // When not attached, only ids listed in defaultStringMap can be resolved; any other id
        // reaches the throw below.
        return if (isAdded) {
            getString(resId, *formatArgs)
        } else {
            // Fall back to built-in strings when the fragment is not attached
            val fallback = defaultStringMap[resId]
                ?: throw IllegalStateException(requireContext().getString(R.string.error_no_fallback_string, resId))

            // Formatting is applied only when arguments are given, so a fallback containing a
            // literal % is returned unchanged when called without arguments.
            if (formatArgs.isNotEmpty()) {
                String.format(Locale.getDefault(), fallback, *formatArgs)
            } else {
                fallback
            }
        }
    }

    /**
     * Applies active filter criteria to a list of orders
     * @param orders List of orders to filter
     * @return Filtered list of orders matching criteria, or original list if no filters active
     */
    protected fun applyFilterToOrders(orders: List<MobileKitchenOrder>): List<MobileKitchenOrder> {
        val criteria = currentFilterCriteria
        // Returns the same list instance, not a copy, when no filter is active.
        return if (criteria == null || !criteria.hasActiveFilters()) {
            orders
        } else {
            orders.filter { order -> matchesAllFilters(order, criteria) }
        }
    }

    /**
     * Validates all active filters against current orders and removes any filters
     * that no longer have matching orders.
     *
     * Search filters are validated at the system level - if no orders match the query
     * across all zones/tables/orders/articles, the search is cleared entirely.
     */
    protected fun validateAndCleanFilters() {
        val criteria = currentFilterCriteria ?: return
        if (!criteria.hasActiveFilters()) return

        // A null order list leaves the filters untouched, while an empty list clears them all.
        val activeOrders = receivedOrders ?: return
        if (activeOrders.isEmpty()) {
            // No orders at all - clear everything
            clearAllFilters()
            return
        }

        // Extract available filter options from current orders
        val availableData = extractAvailableFilterData(activeOrders)

        // Build cleaned criteria preserving valid filters
        val cleanedCriteria = buildCleanedCriteria(criteria, availableData, activeOrders)

        // Update state only if criteria changed
        if (cleanedCriteria != criteria) {
            updateFilterCriteria(cleanedCriteria)
        }
    }

    /**
     * Clears all active filters and notifies the activity
     */
    private fun clearAllFilters() {
        currentFilterCriteria = null
        act.currentFilterCriteria = null
    }

    /**
     * Extracts all available filter options from the given orders
     */
    private fun extractAvailableFilterData(orders: List<MobileKitchenOrder>): AvailableFilterData {
        val availableZones = mutableSetOf<String>()
        val availableTables = mutableSetOf<String>()
        val availableOrderNumbers = mutableSetOf<String>()
        val availableArticles = mutableSetOf<String>()

        orders.forEach { order ->
            availableZones.add(getZoneForTable(order.tableNumber))
            availableTables.add(getTableName(order))
            availableOrderNumbers.add(order.orderId.toString())

            order.content?.forEach { content ->
                val article = content.itemShortName?.takeIf { it.isNotBlank() }
                    ?: content.itemDescription ?: ""
                if (article.isNotBlank()) {
                    availableArticles.add(article)
                }
            }
        }

        return AvailableFilterData(availableZones, availableTables, availableOrderNumbers, availableArticles)
    }

    /**
     * Cleans all filter criteria based on available filter data
     */
    private fun buildCleanedCriteria(
        criteria: KdsFilterCriteria,
        availableData: AvailableFilterData,
        orders: List<MobileKitchenOrder>
    ): KdsFilterCriteria {
        // Clean each filter type
        val cleanedZones = criteria.zones.filter { zone ->
            availableData.zones.any { it.equals(zone, ignoreCase = true) }
        }.toSet()

        val cleanedTables = criteria.tables.filter { table ->
            availableData.tables.any { it.equals(table, ignoreCase = true) }
        }.toSet()

        // Order numbers must match exactly as strings.
        val cleanedOrderNumbers = criteria.orderNumbers.filter { orderNumber ->
            orderNumber in availableData.orderNumbers
        }.toSet()

        // Articles are kept on a substring match; for example, "burg" survives while
        // "Cheeseburger" is on any order.
        val cleanedArticles = criteria.articles.filter { article ->
            availableData.articles.any { it.contains(article, ignoreCase = true) }
        }.toSet()

        // Search query requires special system-level validation
        val cleanedSearchQuery = validateSearchQuery(criteria.searchQuery, orders)

        return KdsFilterCriteria(
            zones = cleanedZones,
            articles = cleanedArticles,
            tables = cleanedTables,
            orderNumbers = cleanedOrderNumbers,
            searchQuery = cleanedSearchQuery
        )
    }

    /**
     * Validates search query at the system level.
     * Search is cleared only if NO orders match the query across any zone/table/order/article.
     */
    private fun validateSearchQuery(searchQuery: String, orders: List<MobileKitchenOrder>): String {
        // A blank query needs no check and is passed through as is.
        if (searchQuery.isBlank()) return searchQuery

        // Locale.ROOT keeps lowercasing independent of the device language, so letters such as "I"
        // do not map to locale-specific forms.
        val lowercaseQuery = searchQuery.lowercase(Locale.ROOT)

        // Search across ALL dimensions - if any order matches, preserve the search
        val anyOrderMatches = orders.any { order ->
            val zone = getZoneForTable(order.tableNumber).lowercase(Locale.ROOT)
            val table = getTableName(order).lowercase(Locale.ROOT)
            val orderNum = order.orderId.toString()

            val matchesZoneTableOrder = zone.contains(lowercaseQuery) ||
                    table.contains(lowercaseQuery) ||
                    orderNum.contains(lowercaseQuery)

            if (matchesZoneTableOrder) {
                true
            } else {
                // An order with null content cannot match on articles.
                order.content?.any { content ->
                    val article = (content.itemShortName?.takeIf { it.isNotBlank() }
                        ?: content.itemDescription ?: "").lowercase(Locale.ROOT)
                    article.contains(lowercaseQuery)
                } ?: false
            }
        }

        // Keep search query only if at least one order matches across all dimensions
        return if (anyOrderMatches) searchQuery else ""
    }

    /**
     * Updates the current filter criteria and notifies the activity
     */
    private fun updateFilterCriteria(cleanedCriteria: KdsFilterCriteria) {
        // Criteria with no active filters are stored as null, so applyFilterToOrders takes its
        // fast path.
        currentFilterCriteria = if (cleanedCriteria.hasActiveFilters()) cleanedCriteria else null
        act.currentFilterCriteria = currentFilterCriteria
    }

    /**
     * Checks if an order matches all filters (AND logic)
     */
    private fun matchesAllFilters(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        // Different filter kinds combine with AND. Within one kind, any listed value is enough.
        return matchesZoneFilter(order, criteria) &&
               matchesArticleFilter(order, criteria) &&
               matchesTableFilter(order, criteria) &&
               matchesOrderNumberFilter(order, criteria) &&
               matchesSearchQueryFilter(order, criteria)
    }

    private fun matchesZoneFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        // An empty zone set means no zone restriction. The same holds for the other set filters
        // below.
        return criteria.zones.isEmpty() || criteria.zones.contains(getZoneForTable(order.tableNumber))
    }

    private fun matchesArticleFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        return criteria.articles.isEmpty() ||
            order.content?.any { content ->
                val articleName = content.itemShortName?.takeIf { it.isNotBlank() }
                    ?: content.itemDescription ?: ""
                criteria.articles.any { articleName.contains(it, ignoreCase = true) }
            } ?: false
    }

    private fun matchesTableFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        return criteria.tables.isEmpty() || criteria.tables.contains(getTableName(order))
    }

    private fun matchesOrderNumberFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        return criteria.orderNumbers.isEmpty() || criteria.orderNumbers.contains(order.orderId.toString())
    }

    private fun matchesSearchQueryFilter(order: MobileKitchenOrder, criteria: KdsFilterCriteria): Boolean {
        if (criteria.searchQuery.isBlank()) return true

        val query = criteria.searchQuery.lowercase(Locale.ROOT)
        val zone = getZoneForTable(order.tableNumber).lowercase(Locale.ROOT)
        val table = getTableName(order).lowercase(Locale.ROOT)
        val orderNum = order.orderId.toString()

        // Check zone, table, order ID
        if (zone.contains(query) || table.contains(query) || orderNum.contains(query)) {
            return true
        }

        // Check item names
        return order.content?.any { content ->
            val itemName = content.itemShortName?.takeIf { it.isNotBlank() }
                ?: content.itemDescription ?: ""
            itemName.lowercase(Locale.ROOT).contains(query)
        } ?: false
    }

    private fun getZoneForTable(tableNumber: Int): String {
        // The board zone resolver is used whenever a context is available. The fixed ranges below
        // apply only when the fragment has no context.
        val ctx = context?.applicationContext
        if (ctx != null) {
            return BoardZoneResolver.zoneDisplayNameForTable(ctx, tableNumber)
        }
        // Ranges are inclusive. Table 0 and negative numbers fall through to the takeaway zone,
        // and 61 up to Int.MAX_VALUE is VIP.
        return when (tableNumber) {
            in 1..20 -> resolveString(R.string.zone_main_room)
            in 21..40 -> resolveString(R.string.zone_terrace)
            in 41..60 -> resolveString(R.string.zone_private_room)
            in 61..Int.MAX_VALUE -> resolveString(R.string.zone_vip)
            else -> resolveString(R.string.zone_takeaway)
        }
    }

    private fun getTableName(order: MobileKitchenOrder): String {
        var tableNameString: String

        when {
            // If the order has a delivery number
            order.orderNumberDelivery != 0 -> tableNameString = if (order.isDelivery == 1) {
                // Delivery or takeaway numbering wins over any table naming. A non-zero
                // orderNumberDelivery is enough to take this branch.
                resolveString(R.string.delivery_number_format, order.orderNumberDelivery)
            } else {
                // Otherwise must be a TakeAway order
                resolveString(R.string.takeaway_number_format, order.orderNumberDelivery)
            }

            // If First Nomenclature Description exists
            !order.tableFirstNomenclatureDescription.isNullOrEmpty() -> {
                tableNameString = order.tableFirstNomenclatureDescription!!
                // On XDDisco, use its own table name formatting
                tableNameString = if (order.isXDDisco) {
                    resolveString(R.string.card_format, tableNameString)
                } else {
                    // Otherwise use regular table name formatting
                    resolveString(R.string.table_format, tableNameString)
                }
            }

            // If Second Nomenclature Description exists
            !order.tableSecondNomenclatureDescription.isNullOrEmpty() -> {
                tableNameString = order.tableSecondNomenclatureDescription!!
                // On XDDisco, use its own table name formatting
                tableNameString = if (order.isXDDisco) {
                    resolveString(R.string.card_format, tableNameString)
                } else {
                    // Otherwise use regular table name formatting
                    resolveString(R.string.table_format, tableNameString)
                }
            }

            // If none are defined
            else -> {
                // Use the table description
                tableNameString = order.getTableDescription()
                // If table name is the default one (the table number)
                if (tableNameString == order.tableNumber.toString()) {
                    tableNameString = if (order.isXDDisco) {
                        // On XDDisco, use its own table name formatting
                        resolveString(R.string.card_number_format, order.tableNumber)
                    } else {
                        // Otherwise use regular table name formatting
                        resolveString(R.string.table_number_format, order.tableNumber)
                    }
                }
            }
        }

        return tableNameString
    }

    /**
     * Sends the queued batch messages to the server when batching is active, then clears the
     * queue and ends batching. Always returns true.
     */
    suspend fun batchMessagesToServerCommitAndAwait(): Boolean {
        if (!isBatchMessageSet()) {
            return true
        }

        if (!batchMessagesToServer) {
            return true
        }

        // The queue is cleared and batching ended only after notifyServerBatch returns. If it
        // throws, both stay as they were.
        NetworkNotificationUtils.notifyServerBatch(act, batchMessagesQueue)
        batchMessagesQueue.clear()
        batchMessagesToServer = false
        return true
    }

    /**
     * Shows a toast indicating that a server-completion flow failed. Called from the catch
     * branch of [launchCompletionFlow].
     */
    protected fun showCompletionError() {
        // When the fragment is detached there is no activity, so no toast is shown.
        activity?.let { Toast.makeText(it, R.string.error_server_completion_failed, Toast.LENGTH_LONG).show() }
    }

    /**
     * Lifecycle-/mutex-/batch-/error-safe wrapper around a per-fragment server-completion flow.
     *
     * Encapsulates the shared skeleton of those flows:
     *  - launch on `viewLifecycleOwner.lifecycleScope` so it auto-cancels on view destruction
     *  - serialise via [completionFlowMutex] so concurrent completions do not overlap
     *  - open a batch scope via [batchMessagesToServerStart]
     *  - ensure [archivedOrders] is initialised before any local archive use
     *  - catch blocks call [batchMessagesToServerRollback], [showCompletionError] and log the
     *    supplied error string with the exception message interpolated at index 0
     *
     * Per-fragment specifics are injected as parameters:
     *  - [completionBlock]: the actual completion operation, executed inside the try block.
     *  - [onRefreshUi]: any UI refresh that should NOT be triggered if [completionBlock] throws.
     *    Called after [completionBlock] on success.
     *  - [errorLogRes]: log string resource id used for the catch(Exception) log. The exception
     *    message (or the exception's simple class name when it has none) is passed as the single
     *    format argument.
     */
    protected fun launchCompletionFlow(
        order: MobileKitchenOrder,
        errorLogRes: Int,
        onRefreshUi: () -> Unit,
        completionBlock: suspend () -> Unit
    ) {
        // viewLifecycleOwner throws IllegalStateException when the fragment has no view, so this
        // must be called while the view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            // withLock releases the mutex even when the body throws, so a failed flow never blocks
            // later ones.
            completionFlowMutex.withLock {
                try {
                    batchMessagesToServerStart()
                    ensureArchivedOrdersInitialized()
                    completionBlock()
                    // This call is inside the try, so an exception from the UI refresh also rolls
                    // back the batch and shows the error.
                    onRefreshUi()
                } catch (e: Exception) {
                    batchMessagesToServerRollback()
                    showCompletionError()
                    AppLogger.logError(
                        errorLogRes,
                        arrayOf<Any>(e.message ?: e.javaClass.simpleName),
                        e
                    )
                }
            }
        }
    }

    // Order-lookup helpers find a unique match or return null. On ambiguity, they log and never
    // pick one candidate.

    /**
     * Returns the order in [receivedOrders] with the given [orderId], or null when there is
     * none, more than one, or no received orders at all.
     */
    protected fun findOriginalOrderInReceived(orderId: Int): MobileKitchenOrder? =
        receivedOrders?.filter { it.orderId == orderId }?.singleOrNull()

    /**
     * Set-aware lookup with a deterministic GUID fallback.
     *
     * Resolution priority:
     * 1. Exact match: [orderId] + [tableNumber] + content-GUIDs equal to [guids].
     * 2. GUID fallback: [orderId] + [tableNumber] whose content items contain **all** [guids].
     *    Returns only when exactly one order matches; on ambiguity logs
     *    R.string.log_ambiguous_original_order and returns null.
     * 3. Legacy [orderId] + [tableNumber] fallback with the same ambiguity policy.
     */
    protected fun findOriginalOrderInReceived(orderId: Int, tableNumber: Int, guids: Set<String> = emptySet()): MobileKitchenOrder? {
        // This local snapshot shadows the field, so every tier below filters the same list.
        val receivedOrders = receivedOrders ?: return null
        // Exact match: orderId + tableNumber + exact content-GUID set equality
        if (guids.isNotEmpty()) {
            val exactMatches = receivedOrders.filter { order ->
                order.orderId == orderId &&
                    order.tableNumber == tableNumber &&
                    order.content?.extractGuids() == guids
            }
            // An ambiguous exact match returns null at once. The looser tiers are not tried,
            // because they could only match more orders.
            if (exactMatches.size == 1) {
                return exactMatches.first()
            }
            if (exactMatches.size > 1) {
                logAmbiguousOriginalOrder(orderId, tableNumber, exactMatches.size)
                return null
            }
            // GUID fallback: orderId + tableNumber + content contains all guids
            val guidMatches = receivedOrders.filter { order ->
                order.orderId == orderId &&
                    order.tableNumber == tableNumber &&
                    order.content?.extractGuids()?.let { guids.all(it::contains) } == true
            }
            if (guidMatches.size == 1) {
                return guidMatches.first()
            }
            if (guidMatches.size > 1) {
                logAmbiguousOriginalOrder(orderId, tableNumber, guidMatches.size)
                return null
            }
        }
        // This tier is reached with empty guids, or when both GUID tiers found nothing.
        val matches = receivedOrders.filter { it.orderId == orderId && it.tableNumber == tableNumber }
        when {
            matches.size == 1 -> return matches.first()
            matches.size > 1 -> logAmbiguousOriginalOrder(orderId, tableNumber, matches.size)
        }
        return null
    }

    /**
     * Resolves the unique Received-stage [MobileKitchenOrder] for a visible content line.
     *
     * Delegates to [StandardViewOrderResolution.findPhysicalOrderForContentLine], scoped to the
     * production stage of [fallback] (0 when there is no fallback). If that finds nothing, looks
     * the order up via [findOriginalOrderInReceived] with the line's GUID, and finally returns
     * [fallback].
     */
    protected fun findPhysicalOrderForContentLine(
        orderId: Int,
        tableNumber: Int,
        line: MobileKitchenOrderContent,
        fallback: MobileKitchenOrder?
    ): MobileKitchenOrder? =
        StandardViewOrderResolution.findPhysicalOrderForContentLine(
            receivedOrders,
            orderId,
            tableNumber,
            line,
            fallback?.kdProductionStageId ?: 0
        ) ?: findOriginalOrderInReceived(orderId, tableNumber, line.guid?.takeIf { it.isNotEmpty() }.let { if (it != null) setOf(it) else emptySet() })
            ?: fallback

    private fun logAmbiguousOriginalOrder(orderId: Int, tableNumber: Int, candidateCount: Int) {
        AppLogger.logWarning(
            R.string.log_ambiguous_original_order,
            arrayOf<Any>(orderId, tableNumber, candidateCount)
        )
    }

    private fun logAbortedDestructiveAction(orderId: Int, tableNumber: Int, context: String) {
        AppLogger.logWarning(
            R.string.log_aborted_destructive_no_resolution,
            arrayOf<Any>(orderId, tableNumber, context)
        )
    }

    /**
     * Archives a completed copy of [incoming] unless a matching archived order already exists.
     * Does NOT mutate [incoming].
     */
    fun mergeRemoteCompletedSnapshotIfAbsent(incoming: MobileKitchenOrder) {
        // Nothing to merge unless incoming has at least one line with a non-negative quantity
        if (incoming.content?.none { it.quantity >= 0.0 } != false) return
        // The list is initialised before reading it, so a first merge still has an archive to
        // check against.
        ensureArchivedOrdersInitialized()
        val archivedOrders = archivedOrders ?: return
        // Null and empty GUIDs are dropped, so lines without a GUID add nothing to the match. The
        // !! cannot fail because null content returned above.
        val incomingGuids = incoming.content!!.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } }.toSet()
        if (isIncomingAlreadyArchived(incoming, incomingGuids, archivedOrders)) return
        // Archive the incoming order as a new entry.
        val entry = incoming.clone()
        entry.status = 1
        entry.setProductionStep(3)
        entry.kdProductionStageId = 3
        archiveFullOrder(entry, fromServer = true)
    }

    /** Returns true if [incoming] matches any order in [archivedList] per [isArchivedMatchForIncoming]. */
    private fun isIncomingAlreadyArchived(
        incoming: MobileKitchenOrder,
        incomingGuids: Set<String>,
        archivedList: List<MobileKitchenOrder>
    ): Boolean = archivedList.any { arch -> isArchivedMatchForIncoming(arch, incoming, incomingGuids) }

    private fun isArchivedMatchForIncoming(
        arch: MobileKitchenOrder,
        incoming: MobileKitchenOrder,
        incomingGuids: Set<String>
    ): Boolean {
        // Only archived orders with the same orderId and table and a status of 1 can match.
        if (arch.orderId != incoming.orderId || arch.tableNumber != incoming.tableNumber) return false
        if (arch.status != 1) return false
        // With no incoming GUIDs, any such archived order matches.
        if (incomingGuids.isEmpty()) return true
        val archMap = arch.content.orEmpty()
            .mapNotNull { c -> c.guid?.takeIf { it.isNotEmpty() }?.let { it to c.quantity } }
            .toMap()
        // Every incoming GUID must appear on an archived line with a non-empty GUID. If an
        // archived GUID repeats, the last line's quantity wins.
        if (!incomingGuids.all { it in archMap.keys }) return false
        for (ic in incoming.content.orEmpty()) {
            val g = ic.guid ?: continue
            if (g !in incomingGuids) continue
            // Lines with zero or negative quantity are skipped and never block a match.
            if (ic.quantity <= 0.0) continue
            val remaining = archMap[g] ?: 0.0
            // Incoming lines cannot exceed the archived quantity: archived 2 against incoming 3
            // fails, 2 against 2 passes.
            if (remaining < ic.quantity) return false
        }
        return true
    }

    /**
     * Archives all lines of an order as clones.
     *
     * Lines with a negative quantity are first applied to the matching orders, unless the
     * order is a cancellation and the preferences say not to remove the original.
     */
    protected fun archiveFullOrder(order: MobileKitchenOrder, fromServer: Boolean = false) {
        val clonedContent = order.content?.map { it.clone() } ?: emptyList()
        val shouldRemoveOriginal = if (order.isCancellationOrder()) {
            preferencesDataSource.shouldAlsoRemoveOriginal()
        } else {
            true
        }
        // Negative lines are applied to matching orders before archiving; for a cancellation, only
        // when the preferences allow removing the original.
        if (shouldRemoveOriginal) clonedContent
            .filter { it.quantity < 0 }
            .forEach { negativeContent ->
                applyNegativeQuantityToMatchingOrders(order, negativeContent)
            }
        archiveLines(order, clonedContent, fromServer)
    }

    fun archiveLines(order: MobileKitchenOrder, contents: Collection<MobileKitchenOrderContent>, fromServer: Boolean) {
        // Server-originated lines are marked completed before they are archived.
        if (fromServer) markContentAsCompletedBeforeArchive(contents)
        contents.forEach { archiveLineWithoutTombstone(order, it, fromServer) }
    }

    /**
     * Removes a completed order from the list, matching by the GUIDs of its content
     */
    protected fun removeCompletedOrder(order: MobileKitchenOrder) {
        val orderGuids = order.content?.extractGuids().orEmpty()
        removeCompletedOrder(order, orderGuids)
    }

    protected fun removeCompletedOrder(order: MobileKitchenOrder, orderGuids: Set<String>) {
        val orders = receivedOrders ?: return

        val candidateOrders = orders.filter { existing ->
            existing.orderId == order.orderId && existing.tableNumber == order.tableNumber
        }
        // When one orderId and table span more than one production stage, only rows from the
        // incoming order's stage may be removed.
        val isMultiStageOrder = candidateOrders
            .map { it.kdProductionStageId }
            .distinct()
            .size > 1

        val indicesToRemove = mutableListOf<Int>()

        orders.forEachIndexed { index, existing ->
            if (existing.orderId == order.orderId && existing.tableNumber == order.tableNumber) {
                if (orderGuids.isNotEmpty()) {
                    val existingGuids = existing.content?.extractGuids().orEmpty()
                    val guidsMatch = existingGuids.isNotEmpty() && orderGuids.all { it in existingGuids }
                    val productionStageAllowsRemoval = !isMultiStageOrder ||
                            existing.kdProductionStageId == order.kdProductionStageId

                    if (guidsMatch && productionStageAllowsRemoval) indicesToRemove.add(index)
                } else {
                    // Without GUIDs, rows are matched by source table and status instead.
                    if (existing.sourceTable == order.sourceTable && existing.status == order.status) {
                        indicesToRemove.add(index)
                    }
                }
            }
        }

        if (indicesToRemove.isNotEmpty()) {
            // The lowest matching index is recorded before anything is removed.
            rememberOrderPosition(order.orderId, indicesToRemove.first())
        }

        // Remove all matching orders (in reverse to maintain indices)
        indicesToRemove.asReversed().forEach { index ->
            orders.removeAt(index)
            adapter?.notifyItemRemoved(index)
        }
    }

    /**
     * Launch a coroutine to perform a step completion operation with synchronization.
     *
     * This consolidates the common pattern of:
     * - Using the view lifecycleScope
     * - Mutex synchronization
     * - Finding the original order with matching orderId
     * - Calculating isFullCompletion
     * - Calling an operation
     * - Error handling
     */
    protected fun launchStepCompletionFlow(
        order: MobileKitchenOrder,
        isFullCompletion: Boolean,
        onFindOriginal: (MobileKitchenOrder, List<MobileKitchenOrder>) -> MobileKitchenOrder?,
        onExecute: suspend (originalOrder: MobileKitchenOrder, order: MobileKitchenOrder, isFullCompletion: Boolean) -> Unit,
        onRefreshUi: () -> Unit
    ) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Serializes completions so two taps cannot compute against the same order list at
            // once.
            completionFlowMutex.withLock {
                try {
                    // The archive must be loaded before the original order is looked up and the
                    // completion is computed.
                    ensureArchivedOrdersInitialized()

                    // An order with no lines, or one with no original found, ends here without a
                    // UI refresh.
                    if (order.content.isNullOrEmpty()) return@withLock
                    // Candidates are filtered by orderId only; table matching is left to
                    // onFindOriginal.
                    val activeOrders = receivedOrders?.filter { it.orderId == order.orderId } ?: emptyList()
                    val originalOrder = onFindOriginal(order, activeOrders) ?: return@withLock

                    val actualIsFullCompletion = StepOrderOperations.calculateActualIsFullCompletion(
                        originalOrder,
                        order,
                        isFullCompletion,
                        application.getAllowedPrinters()
                    )

                    onExecute(originalOrder, order, actualIsFullCompletion)
                    onRefreshUi()
                } catch (e: Exception) {
                    // Any failure in lookup, execution or refresh shows an error.
                    showCompletionError()
                }
            }
        }
    }

    protected fun handleTransferLongClick(
        order: MobileKitchenOrder,
        onConfirmedTransfer: (MobileKitchenOrder) -> Unit,
        onRegularOrder: (MobileKitchenOrder) -> Unit
    ) {
        val activity = requireActivity()

        TransferOrderHandler.handleOrderLongClick(
            order = order,
            activity = activity,
            transferConfirmationRepository = transferConfirmationRepository,
            onConfirmedTransfer = onConfirmedTransfer,
            onRegularOrder = onRegularOrder
        )
    }

    protected fun handleKitchenOrderLongClick(
        order: MobileKitchenOrder,
        onConfirmedTransfer: (MobileKitchenOrder) -> Unit,
        onRegularOrder: (MobileKitchenOrder) -> Unit
    ) {
        // Cancellation orders skip the transfer flow and are completed in full at once.
        if (order.isCancellationOrder()) { handleCompletedOrder(order, isFullCompletion = true); return }
        handleTransferLongClick(order, onConfirmedTransfer, onRegularOrder)
    }

    private fun isClientModePresentationOnly(): Boolean =
        prefs.getBoolean("client_mode_active", false)

    open fun handleCompletedOrder(order: MobileKitchenOrder, isFullCompletion: Boolean) {
        // In client mode nothing is stored, sent or refreshed; the request is only logged.
        if (isClientModePresentationOnly()) {
            AppLogger.logDebug(
                "CLIENT_MODE_COMPLETION_SUPPRESSED: orderId=${order.orderId} table=${order.tableNumber} " +
                    "isFullCompletion=$isFullCompletion"
            )
            return
        }
        // Null content gives an empty set, so the lookup then has only the order id and table
        // number to go on.
        val selectedOrderGuids = order.content?.extractGuids() ?: emptySet()
        val originalOrder = findOriginalOrderInReceived(order.orderId, order.tableNumber, selectedOrderGuids)
        // A requested full completion can be downgraded here by the completion rules, which also
        // weigh the allowed printers.
        val actualIsFullCompletion = calculateActualIsFullCompletion(isFullCompletion, originalOrder, order)
        val originalGuids = originalOrder?.content?.extractGuids() ?: emptySet()

        if (!actualIsFullCompletion) {
            launchPartialCompletionWithConnectivityCheck(order)
            return
        }

        // A full completion needs the matching received order; without one nothing is archived or
        // sent, and only the abort is logged.
        if (originalOrder != null) {
            launchFullCompletionWithServerAwait(originalOrder, order, originalGuids)
        } else {
            logAbortedDestructiveAction(order.orderId, order.tableNumber, "handleCompletedOrder/full")
        }
    }

    protected fun calculateActualIsFullCompletion(
        requestedFullCompletion: Boolean,
        originalOrder: MobileKitchenOrder?,
        selectedOrder: MobileKitchenOrder,
    ): Boolean = OrderCompletionRules.calculateActualIsFullCompletion(
        requestedFullCompletion = requestedFullCompletion,
        originalOrder = originalOrder,
        selectedOrder = selectedOrder,
        allowedPrinters = application.getAllowedPrinters(),
    )

    /**
     * Handles partial completion without coroutines. The server-side info always comes from the
     * matching order found through findOriginalOrderInReceived.
     */
    private fun launchPartialCompletionWithConnectivityCheck(order: MobileKitchenOrder) {
        // Any failure only shows the completion error; nothing is logged here.
        try {
            val selectedOrderGuids = order.content?.extractGuids() ?: emptySet()
            val originalOrder = findOriginalOrderInReceived(order.orderId, order.tableNumber, selectedOrderGuids)
            if (originalOrder == null) {
                // Never fall back to the partial selection as the completion source; log and abort.
                logAbortedDestructiveAction(order.orderId, order.tableNumber, "launchPartialCompletionWithConnectivityCheck")
                return
            }
            sendPartialCompletionToServer(originalOrder, order)
        } catch (e: Exception) {
            showCompletionError()
        }
    }

    /**
     * Suspend flow for full completion confirmations, which falls back to a partial completion when
     * the settled data shows the completion isn't full. Runs serialized via [completionFlowMutex].
     */
    private fun launchFullCompletionWithServerAwait(
        originalOrder: MobileKitchenOrder,
        selectedOrder: MobileKitchenOrder,
        originalGuids: Set<String>
    ) {
        // Tied to the view lifecycle, so the flow is cancelled when the view is destroyed; this
        // must run while the fragment has a view.
        viewLifecycleOwner.lifecycleScope.launch {
            completionFlowMutex.withLock {
                try {
                    // Wait until this order's pending stage writes settle, so the completion decides
                    // with settled data.
                    awaitPendingStageWrites(originalOrder.orderId, originalOrder.tableNumber)
                    // Recomputed after the await because the decision at the top of
                    // handleCompletedOrder was made before pending stage writes settled, and may
                    // now turn out partial.
                    val actualIsFullCompletion = StepOrderOperations.calculateActualIsFullCompletion(
                        originalOrder,
                        selectedOrder,
                        true,
                        application.getAllowedPrinters(),
                    )

                    if (!actualIsFullCompletion) {
                        val enrichedOrder = enrichCompletionWithDescendantsFromReceived(selectedOrder)
                        // Taken before the local persist and repository mark so it reflects the
                        // selection before those writes; when null, the server isn't notified of
                        // the partial completion.
                        val capturedSelectionOutbound =
                            capturePartialSelectionOutbound(originalOrder, selectedOrder)
                        val persistPartialEffect = awaitLocalCompletionPersist(enrichedOrder)
                        markPartialCompletionInRepository(enrichedOrder, originalOrder)
                        mirrorCanonicalCompletionToApplication(
                            selectedOrder.orderId,
                            selectedOrder.tableNumber
                        )
                        capturedSelectionOutbound?.let {
                            notifyPersistedPartialCompletion(it, persistPartialEffect)
                        }
                        application.updateStorage()
                        act.updateViews()
                        return@withLock
                    }

                    // Captured before the archive and removal below, so the outbound data still
                    // describes the order as it was while active.
                    val capturedPrimaryOutbound = captureCompletionOutbound(originalOrder)
                    setPrintingConfiguration(originalOrder)
                    val completedOrderForStorage = completedCompletionSnapshot(originalOrder)
                    val effect = awaitLocalArchiveThenRemoveActive(
                        completedOrderForStorage,
                        originalOrder,
                        originalGuids
                    )
                    // The server is notified only when the local archive had an effect.
                    if (!effect.isEmpty()) {
                        notifyOrderCompletedToServer(outboundForConsumedEffect(capturedPrimaryOutbound, effect))
                    }
                    mirrorCanonicalCompletionToApplication(
                        originalOrder.orderId,
                        originalOrder.tableNumber
                    )
                    application.updateStorage()
                    act.updateViews()
                } catch (e: Exception) {
                    showCompletionError()
                    AppLogger.logError(
                        R.string.log_failed_handle_completed_order_default_view,
                        arrayOf<Any>(e.message ?: e.javaClass.simpleName),
                        e
                    )
                }
            }
        }
    }

    protected fun markOrderAsRecentlyCompleted(order: MobileKitchenOrder) {
        // Delegates to the Activity's OrdersRepository; skipped when the Activity isn't a StartActivity.
        try {
            val startActivity = activity as? StartActivity
            val repository = startActivity?.ordersRepository

            // Collects item GUIDs, linked GUIDs and tracking ids, dropping null and empty values;
            // the same value can appear more than once.
            val contentGuids = buildList {
                // Add content GUIDs (item GUIDs)
                addAll(order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } } ?: emptyList())
                // Add linkedToGuid values
                order.content?.mapNotNull { it.linkedToGuid?.takeIf { link -> link.isNotEmpty() } }?.let { addAll(it) }
                // Add trackingId values
                order.content?.mapNotNull { it.trackingId?.takeIf { tracking -> tracking.isNotEmpty() } }?.let { addAll(it) }
            }

            if (contentGuids.isNotEmpty()) {
                // Mark individual content GUIDs as completed in repository
                repository?.markContentGuidsAsCompleted(
                    order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } } ?: emptyList()
                )

                // Also mark order with GUIDs
                repository?.markOrderAsRecentlyCompletedWithGuids(
                    order.orderId,
                    order.tableNumber,
                    contentGuids.toSet()
                )
            } else {
                // Fallback to regular method
                repository?.markOrderAsRecentlyCompleted(order.orderId, order.tableNumber)
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.log_failed_mark_recently_completed, arrayOf<Any>(e.message ?: ""), e)
        }
    }

    private fun isOrderContentFullyArchived(order: MobileKitchenOrder): Boolean {
        // False when the host is not a StartActivity or it has no repository.
        val startActivity = activity as? StartActivity ?: return false
        val repository = startActivity.ordersRepository ?: return false
        val orderGuids = order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } } ?: emptyList()
        
        // An order without non-empty line GUIDs never counts as archived.
        if (orderGuids.isEmpty()) return false
        
        // Check against repository archived orders
        val archivedGuids = repository.archivedOrders.value.flatMap { it.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } } ?: emptyList() }.toSet()
        
        // Return true if ALL order GUIDs exist in archives
        return orderGuids.all { it in archivedGuids }
    }

    /**
     * Check if completed orders should be shown based on preference
     */
    protected fun shouldShowCompletedOrders(): Boolean {
        // Completed orders are hidden until the preference is set.
        return prefs.getBoolean("show_completed_orders", false)
    }

    /** Safe to announce updates to list adapters (attached + prefs ready). */
    protected fun canUpdateVisibleOrders(): Boolean =
        isAdded && ::prefs.isInitialized

    /**
     * Filters [orders] by the allowed printers for display.
     * The received-orders list itself is read through the application's snapshot.
     */
    protected fun applyPrinterFilterForDisplay(orders: List<MobileKitchenOrder>): List<MobileKitchenOrder> {
        // Before the application is set, orders pass through unfiltered.
        if (!::application.isInitialized) return orders
        val sorted = when {
            // Identity check: when given this fragment's own received list, the application's
            // snapshot is filtered instead. Any other list is copied before filtering.
            orders === receivedOrders -> application.getReceivedOrdersSnapshot()
            else -> ArrayList(orders)
        }
        return OrderPrinterFilter.filterOrdersForDisplay(sorted, application.getAllowedPrinters())
    }

    /**
     * Delegate to StepOrderOperations for reopening step calculation
     */
    protected fun calculateReopenStep(currentSteps: List<ProductionStep>): ProductionStep? {
        return StepOrderOperations.calculateReopenStep(currentSteps)
    }

    /**
     * Consumes the stage backup saved for this order and applies its production area and stage.
     * [MobileKitchenOrder.status] is not changed here.
     *
     * @return true if a backup was applied.
     */
    internal fun tryRestoreStageFromBackup(order: MobileKitchenOrder): Boolean {
        // Returns false when no backup exists for this order and table. The area comes first in
        // the backup and the stage second.
        val backup = application.consumeOrderStageBackup(order.orderId, order.tableNumber) ?: return false
        order.kdProductionAreaId = backup.first
        order.kdProductionStageId = backup.second
        // The backed-up stage id is also used as the production step.
        setProductionStep(order, backup.second)
        // Fresh timestamps are stamped before the broadcast so peers receive them.
        OrderReactivationSync.applyFreshReactivationTimestamps(order)
        notifyReactivationToPeers(order)
        return true
    }

    /**
     * Merges every archived fragment line for this order and puts the whole order in progress at
     * [targetStep] with the given area and stage, then persists the restore to the repository.
     */
    protected fun reopenWholeOrderFromMergedArchives(
        orderId: Int,
        tableNumber: Int,
        targetStep: ProductionStep,
        areaId: Int,
        stageId: Int
    ): Boolean {
        val startActivity = activity as? StartActivity ?: return false
        val repository = startActivity.ordersRepository ?: return false
        val mergedArchived = OrderReactivationSync.mergeArchivedFragmentsForOrder(
            repository.archivedOrders.value,
            orderId,
            tableNumber
        ) ?: return false

        val reopenedContent = ArrayList(ArchiveOrderingMirror.publishableCompletedLines(mergedArchived.content))
        // Returns before touching the local archived or received lists, so a failed reopen leaves
        // them unchanged.
        if (reopenedContent.isEmpty()) return false

        val reopenedOrder = mergedArchived.apply {
            content = reopenedContent
        }

        // Every archived fragment of this order is dropped locally, since the merged order now
        // lives in the received list.
        archivedOrders?.removeAll { it.orderId == orderId && it.tableNumber == tableNumber }

        val reactivated = OrderReactivationSync.prepareOutgoingReactivationOrder(reopenedOrder).apply {
            // Set after prepareOutgoingReactivationOrder, so these step, area and stage values are
            // what gets persisted and sent to peers.
            setProductionStep(this, targetStep.id)
            kdProductionAreaId = areaId
            kdProductionStageId = stageId
        }

        // The received list is created on the first reopen.
        if (receivedOrders == null) {
            receivedOrders = ArrayList()
        }
        receivedOrders!!.add(reactivated)
        // Nothing is removed and the reopened lines are added. Peers are notified from the
        // completion callback.
        persistRestoreToRepository(
            reactivated,
            orderId,
            tableNumber,
            emptyList(),
            reactivated.content?.toList() ?: emptyList()
        ) {
            notifyReactivationToPeers(reactivated)
        }
        return true
    }

    /**
     * Broadcasts the whole-order reopen to peers. Local state is not updated here; failures are logged.
     */
    protected fun notifyReactivationToPeers(order: MobileKitchenOrder) {
        // Uses the activity when attached, falls back to the application, and silently skips the
        // broadcast if neither is available.
        val notifyContext: ContextWrapper = activity ?: if (::application.isInitialized) application else return
        try {
            NetworkNotificationUtils.notifyWholeOrderReopen(notifyContext, order)
        } catch (e: Exception) {
            AppLogger.logError(
                R.string.log_failed_remove_order_from_repository,
                arrayOf<Any>(e.message ?: e.javaClass.simpleName),
                e
            )
        }
    }

    /**
     * Persists the reopened order to the repository, notifying peers once written, and updates storage.
     */
    protected fun persistReopenedOrderAfterStageAssignment(reactivated: MobileKitchenOrder) {
        val oId = reactivated.orderId
        val tNum = reactivated.tableNumber
        persistRestoreToRepository(
            reactivated,
            oId,
            tNum,
            emptyList(),
            reactivated.content?.toList() ?: emptyList()
        ) {
            notifyReactivationToPeers(reactivated)
        }
        // Runs right after the repository call is issued, without waiting for its callback.
        application.updateStorage()
    }

    /**
     * Applies the configured reopen step to an active completed order, then writes a deep copy of it
     * to the repository and notifies peers.
     */
    protected fun reopenActiveCompletedOrderToStep(
        order: MobileKitchenOrder,
        applyConfiguredReopenStep: (MobileKitchenOrder) -> Boolean
    ): Boolean {
        // The local order is changed in place first. Nothing is cloned or written when the reopen
        // step is rejected.
        if (!applyConfiguredReopenStep(order)) return false
        // The repository gets a clone whose content comes from deepCopyContent(), not the local
        // order's content list.
        val reactivated = order.clone().apply {
            content = order.content?.deepCopyContent()
        }
        // Local state already applied by applyConfiguredReopenStep; only write to repository and notify peers.
        writeToRepositoryThen({ notifyReactivationToPeers(order) }) { repo ->
            ReopenActiveCompletedOrder(reactivated)(repo)
        }
        return true
    }

    /**
     * Reopens a completed order from the archives: resolves the production area and stage for
     * [targetStep] and reopens the whole merged order there.
     */
    protected fun reopenCompletedOrderFromArchives(
        order: MobileKitchenOrder,
        targetStep: ProductionStep
    ): Boolean {
        // requireContext throws if the fragment is not attached.
        val stageHelper = ProductionAreaTransitionHelper.create(requireContext())
        val (areaId, stageId) = stageHelper.resolveProductionAreaAndStageIds(targetStep)
        return reopenWholeOrderFromMergedArchives(
            order.orderId,
            order.tableNumber,
            targetStep,
            areaId,
            stageId
        )
    }

    /**
     * Sets [step] with its resolved production area and stage on [order], marks it pending (status 0),
     * merges it with same-id orders at that step and propagates the update.
     */
    protected fun assignPendingProductionStepAndPropagate(order: MobileKitchenOrder, step: ProductionStep) {
        val stageHelper = ProductionAreaTransitionHelper.create(requireContext())
        val (areaId, stageId) = stageHelper.resolveProductionAreaAndStageIds(step)
        setProductionStep(order, step.id)
        order.status = 0
        order.kdProductionAreaId = areaId
        order.kdProductionStageId = stageId
        // Step, status, area and stage are set before merging, so the merge and the propagated
        // update see the new stage.
        mergeOrderWithSameIdAtStep(order)
        propagateStageUpdatesToRepositoryAndNetwork(order)
    }

    /**
     * Locates the active fragment sitting at [previousStep] for the same order.
     *
     * Matches by [MobileKitchenOrder.kdProductionStageId] against the resolved stage, otherwise by
     * [getProductionStep]. Fragments with status 2 are skipped.
     *
     * Returns a triple of (targetProductionAreaId, targetProductionStageId, existingFragment). The
     * existing fragment may be null.
     */
    protected fun findFragmentAtPreviousProductionStep(
        movingOrder: MobileKitchenOrder,
        previousStep: ProductionStep
    ): Triple<Int, Int, MobileKitchenOrder?> {
        val stageHelper = ProductionAreaTransitionHelper.create(requireContext())
        val (areaId, stageId) = stageHelper.resolveProductionAreaAndStageIds(previousStep)
        // The moving order is excluded by identity. Only the first matching fragment not in status
        // 2 is returned.
        val existing = receivedOrders?.firstOrNull { order ->
            order !== movingOrder &&
                order.orderId == movingOrder.orderId &&
                order.tableNumber == movingOrder.tableNumber &&
                (order.kdProductionStageId == stageId || getProductionStep(order) == previousStep.id) &&
                order.status != 2
        }
        // The fragment is null when nothing matches or the received list was never created.
        return Triple(areaId, stageId, existing)
    }

    /**
     * Advances [order] to the next configured production step in [currentSteps] (step 3 excluded), or,
     * when the configured path is exhausted, sets status 1 and step 3 and stamps the finish time.
     *
     * Uses [MobileKitchenOrder.kdProductionStageId] when set, otherwise [getProductionStep].
     */
    protected fun advanceOrderAlongConfiguredWorkSteps(
        order: MobileKitchenOrder,
        currentSteps: List<ProductionStep>,
        onWorkStepAssigned: () -> Unit,
        onCompletedAtFinalStep: (MobileKitchenOrder) -> Unit
    ) {
        // A stage id of 0 counts as unset; with no step either, 0 is used and matches no work
        // step.
        val currentId = if (order.kdProductionStageId != 0) order.kdProductionStageId else (getProductionStep(order) ?: 0)
        // Step 3 is the completion step, so it is reached only through the else branch.
        val workSteps = currentSteps.filterNot { it.id == 3 }
        // With no configured work steps, the order is completed at once.
        val nextWorkStep = if (workSteps.isEmpty()) {
            null
        } else {
            val idx = workSteps.indexOfFirst { it.id == currentId }
            // An unknown current id restarts at the first work step; the last id yields null and
            // completes the order. With work steps [1, 2, 4], current 2 goes to 4, current 4
            // completes, and current 7 goes to 1.
            if (idx < 0) workSteps.first() else workSteps.getOrNull(idx + 1)
        }
        if (nextWorkStep != null) {
            assignPendingProductionStepAndPropagate(order, nextWorkStep)
            onWorkStepAssigned()
        } else {
            // The status, step and finish time are all set before the callback sees the order.
            order.status = 1
            setProductionStep(order, 3)
            order.timeFinished = System.currentTimeMillis()
            onCompletedAtFinalStep(order)
        }
    }

    /**
     * Runs the configured reopen step on the received order with [orderId] and, if it applied,
     * persists that order.
     */
    protected fun applyReopenStepToRestoredOrder(
        orderId: Int,
        applyConfiguredReopenStep: (MobileKitchenOrder) -> Boolean
    ) {
        // Matched by order id only and takes the first hit; the table number is ignored. Returns
        // silently when nothing matches.
        val restored = receivedOrders?.find { it.orderId == orderId } ?: return
        if (!applyConfiguredReopenStep(restored)) return
        persistReopenedOrderAfterStageAssignment(restored)
    }

    /**
     * Restores [order] through [performRestore]. When the incoming [MobileKitchenOrder.status] was 1,
     * the configured reopen step is applied to the restored row and the order is persisted before
     * [onAfterRestore].
     */
    protected fun restoreOrderApplyingReopenStep(
        order: MobileKitchenOrder,
        applyConfiguredReopenStep: (MobileKitchenOrder) -> Boolean,
        onAfterRestore: () -> Unit,
        performRestore: (MobileKitchenOrder) -> Unit
    ) {
        // Read before performRestore runs, so the check uses the incoming status even if the
        // restore changes it.
        val isResumeFromCompleted = order.status == 1
        performRestore(order)
        if (isResumeFromCompleted) {
            applyReopenStepToRestoredOrder(order.orderId, applyConfiguredReopenStep)
        }
        // Runs whether or not the reopen step was applied.
        onAfterRestore()
    }

    /**
     * Same as [restoreOrderApplyingReopenStep] but for partial restores ([selectedItems] + [isFullRestore]).
     * Applies the reopen step only when [performRestore] reports success.
     *
     * @return the value of [performRestore].
     */
    protected fun restoreSelectedItemsApplyingReopenStep(
        order: MobileKitchenOrder,
        selectedItems: List<MobileKitchenOrderContent>,
        isFullRestore: Boolean,
        applyConfiguredReopenStep: (MobileKitchenOrder) -> Boolean,
        onAfterRestore: () -> Unit,
        performRestore: (MobileKitchenOrder, List<MobileKitchenOrderContent>, Boolean) -> Boolean
    ): Boolean {
        // Captured before performRestore for the same reason: the restore may change the order's
        // status.
        val isResumeFromCompleted = order.status == 1
        val restored = performRestore(order, selectedItems, isFullRestore)
        if (restored && isResumeFromCompleted) {
            applyReopenStepToRestoredOrder(order.orderId, applyConfiguredReopenStep)
        }
        // Runs even when the restore reports failure.
        onAfterRestore()
        return restored
    }

    /**
     * Aplica quantidade negativa do item VOID a outros pedidos com o mesmo produto.
     * Procura por outros pedidos (ignora o pedido VOID original) que tenham o mesmo itemKeyId.
     * Para cada pedido encontrado, decrementa a quantidade até anular todo o valor negativo.
     */
    protected open fun applyNegativeQuantityToMatchingOrders(voidOrder: MobileKitchenOrder, negativeContent: MobileKitchenOrderContent) {
        var remainingQty = Math.abs(negativeContent.quantity)
        // A negative line without an itemKeyId changes nothing.
        val targetItemKeyId = negativeContent.itemKeyId ?: return

        // The loop walks a filtered copy, so removing an order from receivedOrders below does
        // not disturb it. The VOID order itself and orders with status 2 are never reduced.
        receivedOrders?.filter { it.orderId != voidOrder.orderId && it.status != 2 }?.forEach { order ->
            if (remainingQty <= 0) return

            // Only the first positive line with this key in each order is reduced, and any
            // leftover moves on to the next order. Example: a void of -5 against lines of 3
            // and 4 leaves 0 (line removed) and 2.
            val matchingContent = order.content?.find { it.itemKeyId == targetItemKeyId && it.quantity > 0 }
            if (matchingContent != null) {
                val deduction = Math.min(remainingQty, matchingContent.quantity)
                matchingContent.quantity -= deduction
                remainingQty -= deduction

                if (matchingContent.quantity <= 0) {
                    order.content?.remove(matchingContent)
                }

                if (order.content.isNullOrEmpty()) {
                    receivedOrders?.remove(order)
                }
            }
        }
    }

    /**
     * Collect all descendants of an item (children, grandchildren, etc.) into the given flat list.
     */
    protected fun collectAllDescendants(order: MobileKitchenOrder, parentId: Int, result: MutableList<MobileKitchenOrderContent>) {
        val orderContent = order.content ?: return
        OrderContentHierarchy.collectDescendants(orderContent, parentId, result)
    }

    /**
     * Process completed items and handle the parent-children removal logic.
     * 
     * @param originalOrder The original order containing all items
     * @param completedItems List of completed items to process
     * @return List of items that were removed from the order
     */
    protected fun processCompletedItemsAndRemove(originalOrder: MobileKitchenOrder, completedItems: List<MobileKitchenOrderContent>): List<MobileKitchenOrderContent> {
        val itemsToRemove = mutableListOf<MobileKitchenOrderContent>()

        // Every item is matched and subtracted before anything is removed, so later lookups
        // still see the full content. An item can be listed twice if it is also a descendant
        // of another completed item, and the second remove then finds nothing.
        completedItems.forEach { completedItem ->
            val originalContent = findMatchingContent(originalOrder, completedItem)
            if (originalContent != null) {
                // Subtract the completed quantity from the original
                originalContent.quantity -= completedItem.quantity

                // If the item is completely completed, remove it and its children
                if (originalContent.quantity <= 0) {
                    itemsToRemove.add(originalContent)
                    // Collect all descendants
                    collectAllDescendants(originalOrder, originalContent.id, itemsToRemove)
                }
            }
        }

        // Remove the items from the original order
        itemsToRemove.forEach { originalOrder.content?.remove(it) }
        return itemsToRemove
    }

    /**
     * Process selected items and collect all content (parents and children) involved.
     * 
     * @param originalOrder The original order containing all items
     * @param selectedItems List of selected items to process
     * @return The selected items followed by clones of their removed descendants
     */
    protected fun processAndCollectContentWithDescendants(originalOrder: MobileKitchenOrder, selectedItems: List<MobileKitchenOrderContent>): List<MobileKitchenOrderContent> {
        // First, remove the completed selected items from the order
        val removedDescendants = processCompletedItemsAndRemove(originalOrder, selectedItems)

        val selectedIds = selectedItems.map { it.id }.toSet()
        // Anything sharing an id with a selected item is dropped here, so selected items
        // appear once, as passed in.
        val removedDescendantClones = removedDescendants
            .filter { !selectedIds.contains(it.id) }
            .map { it.clone() }

        // Return the selected items along with their removed descendants.
        return selectedItems + removedDescendantClones
    }

    protected fun removeAllDescendantsWithArchive(order: MobileKitchenOrder, parentId: Int) {
        val orderContent = order.content ?: return
        val descendants = mutableListOf<MobileKitchenOrderContent>()
        // Descendants are gathered first so the content is not changed while the hierarchy is
        // walked.
        collectAllDescendants(order, parentId, descendants)
        descendants.forEach { descendant ->
            archive(order, descendant.clone())
            orderContent.remove(descendant)
        }
    }

    open fun onOfflineDataLoaded() {}

    /**
     * Takes the received orders reloaded under the current printer filter. The list is replaced
     * in place, so it stays the one the application stores; the caller refreshes the views.
     */
    open fun onDataReceived(orders: List<MobileKitchenOrder>) {
        val reloaded = ArrayList(orders)
        receivedOrders?.apply {
            clear()
            addAll(reloaded)
        }
    }

    /**
     * Rebinds to the application's order lists after the sync context changed and shows them.
     */
    open fun refreshOrdersAndNotify() {
        if (!canUpdateVisibleOrders()) return
        receivedOrders = application.getReceivedOrders()
        archivedOrders = application.getArchivedOrders()
        updateVisibleOrders()
        act.updateViews()
    }

    /**
     * Registers a completion this display sends, so the same completion arriving back from the
     * server or a peer is not applied again.
     */
    fun registerSelfCompletion(order: MobileKitchenOrder) {
        val startActivity = activity as? StartActivity ?: return
        startActivity.completedOrderRepository.registerSelfEmittedCompletionEffects(order)
    }
    open fun applyFilters() {}
    open fun updateVisibleOrders() {}

    /**
     * The base fragment handles none of these navigation actions and reports false.
     */
    open fun isKeyboardStepGestureHost(): Boolean = false

    open fun stepBackSelectedOrder(): Boolean = false

    open fun goBackSelectedOrderStep(): Boolean = false

    open fun advanceSelectedOrderStep(): Boolean = false

    open fun activateSelectedOrder(): Boolean = false

    open fun openSelectedOrder(): Boolean = false

    private data class AvailableFilterData(
        val zones: Set<String>,
        val tables: Set<String>,
        val orderNumbers: Set<String>,
        val articles: Set<String>
    )

    private class CompletedContentContext {
        val updatedContent: ArrayList<MobileKitchenOrderContent> = ArrayList()
        val addedGuids: MutableSet<String> = mutableSetOf()
        val relatedItemIds: MutableSet<Int> = mutableSetOf()

        fun addItem(contentItem: MobileKitchenOrderContent, pendingItem: MobileKitchenOrderContent, itemGuid: String): Boolean {
            // A guid already added is skipped and false is returned, leaving all three
            // collections unchanged.
            if (addedGuids.contains(itemGuid)) return false

            val cloned = contentItem.clone()
            // The copy takes the pending item's quantity, not the content item's.
            cloned.quantity = pendingItem.quantity
            updatedContent.add(cloned)
            addedGuids.add(itemGuid)
            relatedItemIds.add(pendingItem.id)
            return true
        }
    }

    private data class ContentSearchResult(
        val found: Boolean,
        val position: Int
    )

    private data class ArchivedOrderData(
        val order: MobileKitchenOrder,
        val index: Int,
        val list: ArrayList<MobileKitchenOrder>,
        val unpublishedCanonicalContent: List<MobileKitchenOrderContent>
    )
}
