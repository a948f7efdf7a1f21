/*
 * Builds the list of kitchen orders that a step-based screen shows, and moves orders and their
 * items between production steps. Production steps come from the application's production area
 * stages, reordered by saved preferences and closed by a completed step, and are published through
 * productionStepsLiveData. updateVisibleOrdersInternal then rebuilds visibleOrders from
 * receivedOrders, adding archived completed orders when the completed view is on, and publishes a
 * copy through visibleOrdersLiveData. The add, remove, void and restore overrides change
 * receivedOrders, clear ProductionStepManager entries for orders that disappear, then refresh the
 * visible list, storage and the host StartActivity. Visible entries are clones, so removals find
 * the received order again by a step-aware key.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.ProductionStepManager
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.productionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.ProductionAreaTransitionHelper
import pt.xd.kitchendisplay.presentation.utils.StepOrderOperations
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.StepOrderPreferencesManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * The Hilt form with a base-class argument makes the generated Hilt_StepBasedViewFragment extend
 * SelectionDrivenViewFragment, so the superclass overrides below come through it.
 */
@AndroidEntryPoint(SelectionDrivenViewFragment::class)
abstract class StepBasedViewFragment : Hilt_StepBasedViewFragment() {

    /**
     * Holds clones of the orders currently on screen. It is cleared and refilled on every
     * visible-list rebuild, and stays empty-handed when null, because every add goes through a
     * safe call.
     */
    protected var visibleOrders: ArrayList<MobileKitchenOrder>? = null
    /** Canonical initial stage id resolved by the application. */
    protected var canonicalInitialStageId: Int = 0

    // LiveData for reactive UI
    protected val productionStepsLiveData = MutableLiveData<List<ProductionStep>>()
    /**
     * Receives a fresh immutable copy of visibleOrders after each rebuild, so observers never hold
     * the list that the next rebuild clears.
     */
    protected val visibleOrdersLiveData = MutableLiveData<List<MobileKitchenOrder>>()
    /**
     * Remembers the last explicit showCompleted choice; a rebuild with a null override reuses it
     * and treats an unset value as false.
     */
    protected val showCompletedLiveData = MutableLiveData<Boolean>()

    /**
     * Selection works on the same cloned entries that are displayed, not on receivedOrders.
     */
    override fun selectableOrders(): List<MobileKitchenOrder>? = visibleOrders

    /**
     * Created on first use with requireContext(), so the first access must happen while the
     * fragment is attached.
     */
    protected val transitionHelper: ProductionAreaTransitionHelper by lazy {
        ProductionAreaTransitionHelper.create(requireContext())
    }

    fun getStartActivity(): StartActivity? {
        // Returns null when the fragment is detached or hosted by another activity, which turns
        // safeUpdateViews into a no-op.
        return if (isAdded && activity is StartActivity) activity as StartActivity else null
    }

    protected fun safeUpdateViews() {
        getStartActivity()?.updateViews()
    }

    /**
     * Rebuilds the step list and the canonical initial stage id together, so the visibility rules
     * never pair steps with a stale stage id.
     */
    protected fun loadProductionSteps() {
        try {
            val app = requireActivity().application as Application
            // Resolve the canonical initial stage used by the active/completed visibility rules.
            canonicalInitialStageId = app.resolveCanonicalInitialStageId()
            val stages = app.getProductionAreaStages()
            
            // With no configured stages, only the built-in pending and completed steps are used
            // and no saved ordering is applied.
            val dynamicSteps = if (stages.isEmpty()) {
                 ProductionStep.pendingAndCompletedSteps
            } else {
                 // Build steps from the database stages, then apply custom ordering and append completed
                 val stepsList = ProductionStep.fromDatabaseStages(stages)
                 // Apply persisted custom ordering
                 val orderedSteps = StepOrderPreferencesManager.applyCustomOrder(
                     requireContext(),
                     stepsList
                 )
                // Add 'Completed' step with adjusted order after all ordered steps
                val maxOrder = orderedSteps.maxOfOrNull { it.order } ?: 0
                val completedStep = ProductionStep.completedStep.copy(order = maxOrder + 1)
                orderedSteps + completedStep
            }
            
            productionStepsLiveData.value = dynamicSteps
        } catch (e: Exception) {
            // Any failure, including a host application of another type or a missing context, is
            // logged with the message or the exception class name.
            AppLogger.logError(
                pt.xd.kitchendisplay.R.string.log_failed_load_production_steps,
                arrayOf(e.message ?: e.javaClass.simpleName),
                e
            )
            // The fallback resets both values, so visibility falls back to the two built-in steps
            // with stage id 0.
            canonicalInitialStageId = 0
            productionStepsLiveData.value = ProductionStep.pendingAndCompletedSteps
        }
    }

    /**
     * Obtém os IDs de área de produção e estágio para um ProductionStep.
     */
    protected fun getProductionAreaAndStageIds(step: ProductionStep): Pair<Int, Int> {
        return transitionHelper.resolveProductionAreaAndStageIds(step)
    }

    /**
     * Calcula o próximo passo de produção considerando transições entre áreas.
     */
    protected fun calculateNextStepWithAreaTransition(
        order: MobileKitchenOrder,
        currentSteps: List<ProductionStep>
    ): ProductionAreaTransitionHelper.NextStepResult {
        return transitionHelper.calculateNextStep(order, currentSteps)
    }

    /**
     * Verifica se existe uma próxima área de produção após a área atual.
     */
    protected fun hasNextProductionArea(currentStageId: Int): Boolean {
        return transitionHelper.hasNextProductionArea(currentStageId)
    }

    protected fun updateVisibleOrdersInternal(forceShowCompleted: Boolean?) {
        // Stages are assigned before filtering, so newly received orders with content but stage id
        // 0 can match a step on this pass.
        assignProductionStageToUnassignedOrders()
        visibleOrders?.clear()
        val previousShowCompleted = showCompletedLiveData.value ?: false
        // A null override keeps the previous choice. An explicit value is written back only when
        // it differs, so observers are not notified again for the same value.
        val effectiveShow = forceShowCompleted ?: previousShowCompleted
        if (forceShowCompleted != null && forceShowCompleted != previousShowCompleted) {
            showCompletedLiveData.value = forceShowCompleted
        }
        
        // Before loadProductionSteps has run, the full built-in step list is used for both the
        // steps and the valid ids.
        val currentSteps = productionStepsLiveData.value ?: ProductionStep.allSteps
        val validStepIds = currentSteps.map { it.id }.toSet()
        updateVisibleOrdersNormalMode(currentSteps, validStepIds, effectiveShow)
        
        // If visibleOrders is null, nothing was collected and observers receive an empty list.
        visibleOrdersLiveData.value = visibleOrders?.toList() ?: emptyList()
    }

    private fun updateVisibleOrdersNormalMode(
        currentSteps: List<ProductionStep>,
        validStepIds: Set<Int>,
        showCompleted: Boolean
    ) {
        // Active orders always go to visibleOrders; archived completed orders only when showCompleted is set.
        addActiveOrdersToVisible(currentSteps, validStepIds, showCompleted)
        // Archived orders are added after active ones, so their de-duplication can see every
        // active key already in visibleOrders.
        if (showCompleted) addArchivedCompletedToVisible()
    }

    private fun addActiveOrdersToVisible(
        currentSteps: List<ProductionStep>,
        validStepIds: Set<Int>,
        showCompleted: Boolean
    ) {
        // Without a received list, no active orders are shown, but archived completed ones can
        // still be added.
        val orders = receivedOrders ?: return
        // Orders go through the display printer filter, then orders without content are dropped,
        // then step visibility is checked, and the result is sorted by order time before cloning.
        val activeOrders = applyPrinterFilterForDisplay(orders)
            .filter { order -> order.content.orEmpty().isNotEmpty() }
            .filter { order -> isValidActiveOrderForSteps(order, validStepIds, showCompleted, currentSteps) }
            .sortedWith(orderTimeComparator())
        activeOrders.forEach { order -> visibleOrders?.add(order.clone()) }
    }

    private fun isValidActiveOrderForSteps(
        order: MobileKitchenOrder,
        validStepIds: Set<Int>,
        showCompleted: Boolean,
        currentSteps: List<ProductionStep>
    ): Boolean {
        // Visibility depends on the current step ids, the step list, the completed toggle and
        // canonicalInitialStageId, so a rebuild that runs before loadProductionSteps uses stage id
        // 0.
        return ProductionStep.isActiveOrderVisibleInSteps(
            order = order,
            validStepIds = validStepIds,
            steps = currentSteps,
            showCompleted = showCompleted,
            canonicalInitialStageId = canonicalInitialStageId
        )
    }

    private fun addArchivedCompletedToVisible() {
        val archived = archivedOrders ?: return
        // Keys are taken before any archived entry is added, so an archived order whose key
        // matches a visible active order is skipped.
        val existingKeys = visibleOrders?.map { it.buildUniqueKey() }?.toSet() ?: emptySet()
        // Only archived orders with content and status 1 qualify. Duplicates among them keep the
        // first occurrence per key, and the survivors are sorted by the completed-order
        // comparator.
        val orders = applyPrinterFilterForDisplay(archived)
            .filter { order -> order.content.orEmpty().isNotEmpty() }
            .filter { order -> order.status == 1 }
            .distinctBy { it.buildUniqueKey() }
            .filter { order -> !existingKeys.contains(order.buildUniqueKey()) }
            .sortedWith(completedOrderComparator())

        for (order in orders) {
            val cloned = order.clone()
            // Step id 3 is the completed step
            cloned.productionStep = 3
            visibleOrders?.add(cloned)
        }
    }

    override fun onResume() {
        super.onResume()
        // Both lists are re-read from the application on each resume, replacing any references
        // held from before the pause.
        receivedOrders = application.getReceivedOrders()
        archivedOrders = application.getArchivedOrders()
        assignProductionStageToUnassignedOrders()
        updateVisibleOrders()
    }

    /** Atribui etapa de produção a pedidos com conteúdo que ainda não têm. Restaura do backup quando possível. */
    protected fun assignProductionStageToUnassignedOrders() {
        val orders = receivedOrders ?: return
        // Only orders whose stage id is 0 and that have content are treated as unassigned. An
        // order without content is left at 0 and is filtered out of display anyway.
        val unassigned = orders.filter { it.kdProductionStageId == 0 && it.content.orEmpty().isNotEmpty() }
        if (unassigned.isEmpty()) return
        for (order in unassigned) {
            // Each call receives the whole received list and the backup-restore hook, so the stage
            // can be projected from sibling orders or restored from a backup.
            StepOrderOperations.prepareUnassignedOrderStage(
                order = order,
                activeOrders = orders,
                restoreStageFromBackup = ::tryRestoreStageFromBackup
            )
        }
    }

    override fun onOfflineDataLoaded() {
        // Checked again inside the coroutine because the launch runs later and the fragment may
        // have been detached in between.
        if (!isAdded) return
        lifecycleScope.launch {
            if (!isAdded) return@launch
            // Steps are reloaded first because the offline data can change the stages that
            // assignment and visibility depend on.
            loadProductionSteps()
            assignProductionStageToUnassignedOrders()
            updateVisibleOrders()
        }
    }

    /**
     * Clears all three order lists and the step manager before refreshing, so the rebuild and the
     * stored state both end up empty.
     */
    override fun reset() {
        archivedOrders?.clear()
        receivedOrders?.clear()
        visibleOrders?.clear()
        ProductionStepManager.clear()
        updateVisibleOrders()
        application.updateStorage()
        safeUpdateViews()
    }

    override fun remove(position: Int) {
        // Out-of-range positions, including any left by a stale adapter, are ignored without
        // refreshing.
        if (visibleOrders == null || position < 0 || position >= visibleOrders!!.size) return

        val targetVisible = visibleOrders!![position]
        // visibleOrders holds clones, so the received order is located by its step-aware key
        // rather than by identity. Only the first match is removed.
        val targetKey = StepOrderOperations.stepAwareOrderKey(targetVisible)
        val idx = receivedOrders?.indexOfFirst {
            StepOrderOperations.stepAwareOrderKey(it) == targetKey
        } ?: -1
        if (idx >= 0) {
            val order = receivedOrders?.removeAt(idx)
            if (order != null) {
                ProductionStepManager.removeOrder(order)
            } else {
                // Reached only if the received list turned null between the lookup and the
                // removal; the step manager is then cleared by order id instead.
                ProductionStepManager.removeOrder(targetVisible.orderId)
            }
            application.updateStorage()
            safeUpdateViews()
        }
        // Runs even when no received order matched, so a stale visible entry still disappears.
        updateVisibleOrders()
    }

    override fun add(kitchenOrder: MobileKitchenOrder) {
        // The stage is projected before the order joins receivedOrders, so the projection sees
        // only the orders already present.
        StepOrderOperations.prepareIncomingOrderForStageProjection(
            order = kitchenOrder,
            activeOrders = receivedOrders,
            restoreStageFromBackup = ::tryRestoreStageFromBackup
        )

        if (!hasPriority(kitchenOrder)) {
            receivedOrders?.add(kitchenOrder)
        } else {
            // Priority orders go to the front of the received list; all others are appended.
            receivedOrders?.add(0, kitchenOrder)
        }
        // Called after insertion, so the superclass sees the order already in receivedOrders; the
        // visible list is rebuilt last.
        super.add(kitchenOrder)
        updateVisibleOrders()
    }

    override fun remove(order: MobileKitchenOrder) {
        // Uses the view lifecycle, so the work is cancelled with the view and the call needs the
        // view to exist.
        viewLifecycleOwner.lifecycleScope.launch {
            removeOrderWithAnulationAcknowledgment(order)
        }
    }

    /**
     * Remove um pedido e envia acknowledgment de anulação se for item anulado.
     */
    private suspend fun removeOrderWithAnulationAcknowledgment(order: MobileKitchenOrder) {
        val originalOrder = findOriginalOrder(order)
        if (originalOrder == null) {
            // Se não encontrou o pedido original, apenas arquiva e atualiza
            archiveOrderContent(order)
            updateVisibleOrders()
            application.updateStorage()
            safeUpdateViews()
            return
        }

        // Enviar acknowledgment para itens anulados
        order.content?.let { items ->
            items
                .filter { it.quantity < 0.0 }
                .forEach { item ->
                    concludeDirectModeAnulationNotification(originalOrder, item)
                }
        }

        // Content is processed before the emptiness check, so an order whose last item is consumed
        // here is removed in the same call.
        processOrderContentRemoval(order, originalOrder)

        removeOrderIfEmpty(originalOrder)

        // The selected order's own items are archived, not what remains in the original order.
        archiveOrderContent(order)

        updateVisibleOrders()
        application.updateStorage()
        safeUpdateViews()
    }

    /**
     * Encontra o pedido original na lista de pedidos recebidos.
     */
    private fun findOriginalOrder(order: MobileKitchenOrder): MobileKitchenOrder? {
        val targetKey = StepOrderOperations.stepAwareOrderKey(order)
        return receivedOrders?.firstOrNull {
            StepOrderOperations.stepAwareOrderKey(it) == targetKey
        }
    }

    /**
     * Processa a remoção do conteúdo do pedido.
     */
    private fun processOrderContentRemoval(
        order: MobileKitchenOrder,
        originalOrder: MobileKitchenOrder
    ) {
        order.content?.let { items ->
            items.forEach { selectedItem ->
                when {
                    selectedItem.quantity < 0.0 -> {
                        processNegativeItem(originalOrder, selectedItem)
                    }

                    else -> {
                        processPositiveItem(originalOrder, selectedItem)
                    }
                }
            }
        }
    }

    /**
     * Processa um item com quantidade negativa (anulação).
     */
    private fun processNegativeItem(
        originalOrder: MobileKitchenOrder,
        selectedItem: MobileKitchenOrderContent
    ) {
        originalOrder.content?.removeAll { item ->
            val matchesGuid = !selectedItem.guid.isNullOrEmpty() &&
                    item.guid == selectedItem.guid
            val matchesItemKey = selectedItem.guid.isNullOrEmpty() &&
                    item.itemKeyId == selectedItem.itemKeyId
            (matchesGuid || matchesItemKey) && item.quantity < 0.0
        }
    }

    /**
     * Processa um item com quantidade positiva.
     */
    private fun processPositiveItem(
        originalOrder: MobileKitchenOrder,
        selectedItem: MobileKitchenOrderContent
    ) {
        // Without a matching item nothing changes, and the order still goes on to the emptiness
        // check.
        val match = findMatchingContent(originalOrder, selectedItem)
            ?: return

        match.quantity = match.quantity - selectedItem.quantity
        // Example: a match of 3 with a selected 2 leaves 1, which stays. A selected 3 or more
        // drops the match to 0 or below, so the item is removed.
        if (match.quantity <= 0.0) {
            originalOrder.content?.remove(match)
        }
    }

    /**
     * Remove o pedido original se não tiver mais conteúdo.
     */
    private fun removeOrderIfEmpty(originalOrder: MobileKitchenOrder) {
        // A null content list counts as empty, so such an order is removed from receivedOrders and
        // the step manager.
        if (originalOrder.content == null || originalOrder.content!!.isEmpty()) {
            receivedOrders?.remove(originalOrder)
            ProductionStepManager.removeOrder(originalOrder)
        }
    }

    /**
     * Arquiva o conteúdo do pedido.
     */
    private fun archiveOrderContent(order: MobileKitchenOrder) {
        order.content?.forEach { item ->
            archive(order, item)
        }
    }

    override fun applyNegativeQuantityToMatchingOrders(
        voidOrder: MobileKitchenOrder,
        negativeContent: MobileKitchenOrderContent
    ) {
        // Snapshot orderIds before processing so we can clean up ProductionStepManager
        // for any order that is no longer in receivedOrders afterwards.
        val beforeOrderIds = receivedOrders?.map { it.orderId }?.toSet() ?: emptySet()

        super.applyNegativeQuantityToMatchingOrders(voidOrder, negativeContent)

        // Any orderId that was in receivedOrders before but is gone after was removed.
        val afterOrderIds = receivedOrders?.map { it.orderId }?.toSet() ?: emptySet()
        (beforeOrderIds - afterOrderIds).forEach { removedOrderId ->
            ProductionStepManager.removeOrder(removedOrderId)
        }
    }

    override fun restore(order: MobileKitchenOrder) {
        // The shared restore routine receives the reopen-step hook, the superclass restore as the
        // actual restore, and a refresh to run after it.
        restoreOrderApplyingReopenStep(
            order = order,
            applyConfiguredReopenStep = ::applyConfiguredReopenStep,
            onAfterRestore = {
                updateVisibleOrders()
                safeUpdateViews()
            },
            performRestore = { super.restore(it) }
        )
    }

    override fun restoreSelectedItems(
        order: MobileKitchenOrder,
        selectedItems: List<MobileKitchenOrderContent>,
        isFullRestore: Boolean
    ): Boolean {
        // Returns the routine's result. The superclass restore is passed as a lambda, so the
        // routine decides when it runs and with which items.
        return restoreSelectedItemsApplyingReopenStep(
            order = order,
            selectedItems = selectedItems,
            isFullRestore = isFullRestore,
            applyConfiguredReopenStep = ::applyConfiguredReopenStep,
            onAfterRestore = {
                updateVisibleOrders()
                safeUpdateViews()
            },
            performRestore = { pendingOrder, items, fullRestore ->
                super.restoreSelectedItems(pendingOrder, items, fullRestore)
            }
        )
    }

    override fun applyActivePresentationAfterReactivation(order: MobileKitchenOrder) {
        super.applyActivePresentationAfterReactivation(order)
        // Runs after the superclass presentation, so the configured reopen step is applied last.
        applyConfiguredReopenStep(order)
    }

    /**
     * Hook comum para step-based views que aplica a etapa de reabertura configurada.
     */
    protected fun applyConfiguredReopenStep(order: MobileKitchenOrder): Boolean {
        // Uses the current step list, or all built-in steps before loading, and returns whether
        // the operation reported the stage as applied.
        val currentSteps = productionStepsLiveData.value ?: ProductionStep.allSteps
        return StepOrderOperations.applyConfiguredReopenStage(
            order = order,
            steps = currentSteps,
            resolveAreaAndStage = { step ->
                getProductionAreaAndStageIds(step)
            }
        )
    }

    override fun remove(
        parentId: Int,
        childGuid: String,
        quantity: Double,
        fromServer: Boolean
    ) {
        // The instance is captured before removal, because afterwards the position no longer
        // points to it. getOrNull returns null for any out-of-range position.
        val removedOrderPosition = getPosition(parentId, childGuid)
        val removedOrderInstance = receivedOrders?.getOrNull(removedOrderPosition)

        removeContentByGuidFromReceivedOrders(parentId, childGuid, quantity, fromServer) {
            // An instance that is no longer in receivedOrders was removed entirely, so its step
            // entry is cleared before the refresh.
            if (removedOrderInstance != null && receivedOrders?.contains(removedOrderInstance) != true) {
                ProductionStepManager.removeOrder(removedOrderInstance)
            }
            updateVisibleOrders()
        }

        // The superclass remove runs after this class's own removal of content by guid.
        super.remove(parentId, childGuid, quantity, fromServer)
    }

    protected fun resolveNextProductionStep(
        currentSteps: List<ProductionStep>,
        currentStepIndex: Int
    ): ProductionStep {
        val nextIndex = currentStepIndex + 1
        // Out of range: fall back to the first step that is not the completed step (id 3)
        return if (currentStepIndex < 0 || nextIndex >= currentSteps.size) {
            currentSteps.firstOrNull { it.id != 3 }
                ?: currentSteps.firstOrNull()
                ?: ProductionStep.allSteps.first()
        } else {
            currentSteps[nextIndex]
        }
    }

    protected fun shouldCompleteAtCurrentStep(
        currentSteps: List<ProductionStep>,
        currentStepIndex: Int
    ): Boolean {
        // An unknown current step never completes.
        if (currentStepIndex < 0) return false
        // The size check comes first and short-circuits, so the index lookup never goes out of
        // bounds. With steps [1, 2, 4, 3], index 2 is true because the next id is 3, index 3 is
        // true because it is last, and index 0 is false.
        return currentStepIndex >= currentSteps.size - 1 ||
            currentSteps[currentStepIndex + 1].id == 3
    }

    /**
     * Merges [orderContent] into an existing order at the target step when one is found,
     * otherwise creates a new partial order and adds it to the received orders.
     */
    protected fun mergeOrCreateTargetStepOrder(
        originalOrder: MobileKitchenOrder,
        orderContent: List<MobileKitchenOrderContent>,
        targetStep: ProductionStep,
        areaId: Int,
        stageId: Int
    ): MobileKitchenOrder {
        // Looks for a received order with the same order id, table, area and stage at the target
        // step, skipping transfer orders, so repeated moves to one step merge into one order.
        val existingOrder = StepOrderOperations.findExistingNextStepOrder(
            receivedOrders = receivedOrders,
            orderId = originalOrder.orderId,
            stageId = stageId,
            nextStepId = targetStep.id,
            areaId = areaId,
            tableNumber = originalOrder.tableNumber,
            excludeTransfer = true
        )
        if (existingOrder != null) {
            // Content is merged with the same item matcher used for removal, so equal items are
            // combined rather than added twice.
            StepOrderOperations.mergeContentToOrder(
                order = existingOrder,
                newContent = orderContent,
                findMatchingContent = { destOrder, selectedContent ->
                    findMatchingContent(destOrder, selectedContent)
                }
            )
            // Area and stage are set again so the merged order follows the target step's resolved
            // ids.
            existingOrder.kdProductionAreaId = areaId
            existingOrder.kdProductionStageId = stageId
            return existingOrder
        }

        val newOrder = StepOrderOperations.createPartialOrder(
            originalOrder = originalOrder,
            orderContent = orderContent,
            nextStep = targetStep,
            areaId = areaId,
            stageId = stageId
        )
        // A new partial order is appended at the end of receivedOrders, not inserted by priority.
        receivedOrders?.add(newOrder)
        return newOrder
    }

    /**
     * When some (but not all) content items are moved, the original order keeps its
     * source step, stage and area.
     */
    protected fun restoreSourceStepAfterPartialMove(
        originalOrder: MobileKitchenOrder,
        source: SourceStepSnapshot,
        currentSteps: List<ProductionStep>
    ) {
        // An emptied order is left unchanged, because the caller removes it after propagation.
        if (originalOrder.content.isNullOrEmpty()) return

        originalOrder.productionStep = source.stepId

        // A non-zero stage from the snapshot is restored with its area unchanged and no lookup is
        // made.
        if (source.stageId != 0) {
            originalOrder.kdProductionStageId = source.stageId
            originalOrder.kdProductionAreaId = source.areaId
            return
        }

        // With stage 0, the ids are resolved again from the source step when it is still in the
        // current list.
        val matchedSourceStep = currentSteps.firstOrNull { it.id == source.stepId }
        if (matchedSourceStep == null) {
            // Fallback: use the step id as the stage id.
            originalOrder.kdProductionStageId = source.stepId
            return
        }

        val (areaId, stageId) = getProductionAreaAndStageIds(matchedSourceStep)
        originalOrder.kdProductionAreaId = areaId
        originalOrder.kdProductionStageId = stageId
    }

    /** Carries the source order's step/stage/area before any move. */
    protected data class SourceStepSnapshot(
        val stepId: Int,
        val areaId: Int,
        val stageId: Int
    )

    /**
     * Moves the selected content (with descendants) to [targetStep], keeping the original
     * order at its source step while some content remains.
     */
    protected fun moveSelectedContentToTargetStep(
        originalOrder: MobileKitchenOrder,
        selectedContent: List<MobileKitchenOrderContent>,
        currentSteps: List<ProductionStep>,
        sourceStepId: Int,
        targetStep: ProductionStep
    ) {
        /**
         * Target ids are resolved once and reused for the merge, the clone and the propagation.
         */
        val (targetAreaId, targetStageId) = getProductionAreaAndStageIds(targetStep)
        /**
         * The snapshot is taken before the content is processed, so the source step, area and
         * stage survive the move. A null productionStep falls back to sourceStepId.
         */
        val sourceSnapshot = SourceStepSnapshot(
            stepId  = originalOrder.productionStep ?: sourceStepId,
            areaId  = originalOrder.kdProductionAreaId,
            stageId = originalOrder.kdProductionStageId
        )

        val orderContent = processAndCollectContentWithDescendants(originalOrder, selectedContent)
        /**
         * If nothing was collected, the call returns before any order or list is changed.
         */
        if (orderContent.isEmpty()) return

        val targetOrder = mergeOrCreateTargetStepOrder(
            originalOrder,
            orderContent,
            targetStep,
            targetAreaId,
            targetStageId
        )

        /**
         * Runs after the merge. If the merged order is the original itself, the source ids are
         * written back over the target ids, while the clone below still carries the target ids.
         */
        restoreSourceStepAfterPartialMove(originalOrder, sourceSnapshot, currentSteps)

        val targetClone = targetOrder.clone().apply {
            // The content list is rebuilt from clones of each item, and the target ids and status
            // 0 are forced, so what gets propagated does not share the item list of the received
            // order.
            content = ArrayList((targetOrder.content ?: emptyList()).map { it.clone() })
            kdProductionAreaId = targetAreaId
            kdProductionStageId = targetStageId
            productionStep = targetStep.id
            status = 0
        }
        /**
         * An emptied original is replaced by null, so only orders that still have content are
         * propagated.
         */
        val updateList = arrayOf<MobileKitchenOrder?>(
            targetClone,
            if (originalOrder.content.isNullOrEmpty()) null else originalOrder
        )

        propagateStageUpdatesToRepositoryAndNetwork(*updateList)
        /**
         * The emptied original is removed from receivedOrders only after propagation. This call
         * does not clear its ProductionStepManager entry.
         */
        if (originalOrder.content.isNullOrEmpty()) {
            receivedOrders?.remove(originalOrder)
        }
    }
}
