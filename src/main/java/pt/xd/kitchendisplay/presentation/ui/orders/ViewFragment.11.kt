package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.presentation.utils.TransferOrderHandler
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    var receivedOrders: ArrayList<MobileKitchenOrder>? = null
    private var adapter: RecyclerView.Adapter<*>? = null

    private val completionFlowMutex = Mutex()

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
        val shouldRemoveOriginal = if (isCancellationOrder(order)) {
            getPreferencesDataSource().shouldAlsoRemoveOriginal()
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
                        getApplication().getAllowedPrinters()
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
            transferRepository = getTransferConfirmationRepository(),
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
        if (isCancellationOrder(order)) { handleCompletedOrder(order, isFullCompletion = true); return }
        handleTransferLongClick(order, onConfirmedTransfer, onRegularOrder)
    }

    private fun isClientModePresentationOnly(): Boolean =
        getPrefs().getBoolean("client_mode_active", false)
}
