package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.kitchendisplay.domain.utils.ArchiveOrderingMirror
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.ProductionAreaTransitionHelper
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    protected lateinit var application: Application

    private var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    protected lateinit var prefs: SharedPreferences

    private var receivedOrders: ArrayList<MobileKitchenOrder>? = null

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
            orders === receivedOrders -> application.receivedOrdersSnapshot
            else -> ArrayList(orders)
        }
        return OrderPrinterFilter.filterOrdersForDisplay(sorted, application.allowedPrinters)
    }

    /**
     * Delegate to StepOrderOperations for reopening step calculation
     */
    protected fun calculateReopenStep(currentSteps: List<ProductionStep>): ProductionStep {
        return StepOrderOperations.calculateReopenStep(currentSteps)
    }

    /**
     * Consumes the stage backup saved for this order and applies its production area and stage.
     * [MobileKitchenOrder.status] is not changed here.
     *
     * @return true if a backup was applied.
     */
    protected fun tryRestoreStageFromBackup(order: MobileKitchenOrder): Boolean {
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
            repo.removeOrder(reactivated, true)
            repo.addOrUpdateOrder(reactivated)
            repo.saveOrdersToStorage()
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
}
