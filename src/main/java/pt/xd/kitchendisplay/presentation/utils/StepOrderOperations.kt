/*
 * Works out how a kitchen order moves between production steps: it finds the source order for a
 * selected fragment, builds completed and next-step copies, and folds quantities back into
 * existing orders or the archive. Each finder runs a list scan with a stricter or looser rule, and
 * findOriginalOrder tries them in a fixed sequence from most specific to most lenient. Stage id 0
 * and area id 0 mean unassigned throughout, and such orders are treated as wildcards when
 * matching. Step id 3 marks the completed step. Status 1 marks a completed order and status 2 an
 * order that is excluded from active matching. Quantities are compared as doubles with a small
 * tolerance.
 */
package pt.xd.kitchendisplay.presentation.utils

import android.app.Activity
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.alignCancellationStageFromMatchingActiveOrder
import pt.xd.kitchendisplay.entities.buildStageAwareKey
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Core operations for step-based order completion: locating source orders, building
 * completed and next-step fragments, and merging content between them.
 */
object StepOrderOperations {

    fun findOriginalOrderByGuidOverlap(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        // The order's line GUIDs must all appear in the candidate. If the order has no GUIDs there
        // is nothing to match, so the search gives null instead of accepting any candidate.
        val guids = order.content.extractGuids()
        if (guids.isEmpty()) return null
        return ordersWithSameId.find { candidate ->
            val candidateGuids = candidate.content.extractGuids()
            // A candidate with no GUIDs is rejected outright, so an order's GUIDs can only be
            // covered by a candidate that actually carries GUIDs.
            candidateGuids.isNotEmpty() && guids.all { it in candidateGuids }
        }
    }

    fun findOriginalOrderByStageAndGuid(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        val stageId = order.kdProductionStageId
        // An unassigned stage (0) cannot narrow the search, so this strategy returns null and
        // leaves the choice to a later finder.
        if (stageId == 0) return null
        val guids = order.content.extractGuids()
        if (guids.isEmpty()) return null
        return ordersWithSameId.find { candidate ->
            candidate.kdProductionStageId == stageId &&
                candidate.content.extractGuids().let { candidateGuids ->
                    candidateGuids.isNotEmpty() && guids.all { it in candidateGuids }
                }
        }
    }

    fun findOriginalOrderByProductionStageId(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        val stageId = order.kdProductionStageId
        if (stageId == 0) return null
        // Returns the first order in list order with the same stage, whatever its content.
        return ordersWithSameId.find { it.kdProductionStageId == stageId }
    }

    fun findOriginalOrderWithMoreItems(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        // Finds a candidate that strictly contains the selection. Every selected line needs a
        // candidate line with the same itemKeyId and at least the same quantity, and the candidate
        // must also have more lines or some larger quantity. For example, a selection of A×1
        // matches a candidate A×2 or A×1 plus B×1, but not a candidate with exactly A×1.
        val content = order.content ?: return null
        return ordersWithSameId.find { other ->
            val otherContent = other.content ?: return@find false
            content.all { sc ->
                otherContent.any { oc -> oc.itemKeyId == sc.itemKeyId && oc.quantity >= sc.quantity }
            } &&
                (otherContent.size > content.size ||
                    otherContent.any { oc ->
                        content.any { sc -> sc.itemKeyId == oc.itemKeyId && oc.quantity > sc.quantity }
                    })
        }
    }

    fun findOriginalOrderContainingAllSelected(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        // This is the non-strict version of the finder above: covering every selected line is
        // enough. An empty selection therefore matches the first candidate whose content is
        // non-null.
        val content = order.content ?: return null
        return ordersWithSameId.find { other ->
            val otherContent = other.content ?: return@find false
            content.all { sc ->
                otherContent.any { oc -> oc.itemKeyId == sc.itemKeyId && oc.quantity >= sc.quantity }
            }
        }
    }

    fun findOriginalOrderWithExactMatch(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        val content = order.content ?: return null
        return ordersWithSameId.find { candidate ->
            if (order.kdProductionStageId != 0 &&
                candidate.kdProductionStageId != 0 &&
                order.kdProductionStageId != candidate.kdProductionStageId
            ) {
                return@find false
            }
            val candidateContent = candidate.content ?: return@find false
            // Line counts must be equal. Each order line then needs a candidate line that matches
            // by GUID when both sides have one, and otherwise by itemKeyId and exact quantity.
            candidateContent.size == content.size &&
                content.all { orderItem ->
                    candidateContent.any { candItem ->
                        if (!orderItem.guid.isNullOrEmpty() && !candItem.guid.isNullOrEmpty()) {
                            candItem.guid == orderItem.guid
                        } else {
                            candItem.itemKeyId == orderItem.itemKeyId &&
                                candItem.quantity == orderItem.quantity
                        }
                    }
                }
        }
    }

    fun findOriginalOrderByProductionStep(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        val stageId = order.kdProductionStageId
        // An assigned stage wins. The production step is used only when no candidate shares the
        // stage or the order has no stage.
        if (stageId != 0) {
            ordersWithSameId.find { it.kdProductionStageId == stageId }?.let { return it }
        }
        // If the order has no production step, the result is null rather than a match against
        // candidates that also have no step.
        return getProductionStep(order)?.let { step ->
            ordersWithSameId.find { getProductionStep(it) == step }
        }
    }

    /**
     * Prefers documents on the same table; falls back to any non-transferred section of the order.
     */
    fun sameTableCandidatesOrAll(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): List<MobileKitchenOrder> {
        // Matches on tableNumber come first. If every order is status 2, the full list is
        // returned, so the result is empty only when the input is empty.
        val sameTable = ordersWithSameId.filter { it.tableNumber == order.tableNumber }
        if (sameTable.isNotEmpty()) return sameTable
        val nonTransferred = ordersWithSameId.filter { it.status != 2 }
        return if (nonTransferred.isNotEmpty()) nonTransferred else ordersWithSameId
    }

    /** Active, non-empty fragments of the same order and table; falls back to the original order. */
    fun fragmentsToCompleteForFullCompletion(
        originalOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>?
    ): List<MobileKitchenOrder> {
        // A null receivedOrders yields an empty list here, so the result falls back to the
        // original order alone.
        val sameTableActive = receivedOrders
            ?.filter { candidate ->
                candidate.orderId == originalOrder.orderId &&
                    candidate.tableNumber == originalOrder.tableNumber &&
                    candidate.status != 2 &&
                    !candidate.content.isNullOrEmpty()
            }
            .orEmpty()
        return sameTableActive.ifEmpty { listOf(originalOrder) }
    }

    fun findOriginalOrder(
        order: MobileKitchenOrder,
        ordersWithSameId: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        // The finders run in order of decreasing specificity, and the first non-null result wins.
        // The final firstOrNull means null is returned only when ordersWithSameId is empty.
        val candidates = sameTableCandidatesOrAll(order, ordersWithSameId)
        return findOriginalOrderByStageAndGuid(order, candidates)
            ?: findOriginalOrderByGuidOverlap(order, candidates)
            ?: findOriginalOrderByProductionStageId(order, candidates)
            ?: findOriginalOrderWithExactMatch(order, candidates)
            ?: findOriginalOrderWithMoreItems(order, candidates)
            ?: findOriginalOrderContainingAllSelected(order, candidates)
            ?: findOriginalOrderByProductionStep(order, candidates)
            ?: candidates.firstOrNull()
    }

    /**
     * A thin wrapper that reorders the arguments for OrderCompletionRules, which takes
     * isFullCompletion first.
     */
    fun calculateActualIsFullCompletion(
        originalOrder: MobileKitchenOrder,
        order: MobileKitchenOrder,
        isFullCompletion: Boolean,
        allowedPrinters: List<Boolean>
    ): Boolean = OrderCompletionRules.calculateActualIsFullCompletion(
        isFullCompletion,
        originalOrder,
        order,
        allowedPrinters
    )

    fun notifyServerForItems(
        activity: Activity,
        originalOrder: MobileKitchenOrder,
        orderContent: List<MobileKitchenOrderContent>,
        nextStep: ProductionStep,
        areaId: Int,
        stageId: Int
    ) {
        // Sends one notification per line. Each carries its own single-line partial order built
        // for the next step, so the server sees the lines as separate fragments.
        orderContent.forEach { item ->
            val itemOrder = createPartialOrder(
                originalOrder,
                listOf(item),
                nextStep,
                areaId,
                stageId
            )
            NetworkNotificationUtils.notifyServer(activity, itemOrder, item, false)
        }
    }

    fun mergeOrAddToArchive(
        archivedOrders: ArrayList<MobileKitchenOrder>?,
        completedOrder: MobileKitchenOrder,
        content: List<MobileKitchenOrderContent>,
        findMatchingContent: (MobileKitchenOrder, MobileKitchenOrderContent) -> MobileKitchenOrderContent?
    ) {
        // A null archive turns the whole call into a no-op.
        if (archivedOrders == null) return

        // Archived orders are matched by orderId only, so fragments from different stages or
        // tables of the same order accumulate into one archived entry.
        val existing = archivedOrders.find { it.orderId == completedOrder.orderId }
        if (existing != null) {
            content.forEach { item ->
                val match = findMatchingContent(existing, item)
                if (match != null) {
                    // A matching line absorbs the quantity. Unmatched lines are added as clones so
                    // later changes to the source line do not reach the archive.
                    match.quantity += item.quantity
                } else {
                    existing.content?.add(item.clone())
                }
            }
            // Keeps the later finish time. If neither order has a positive time, for example both
            // are 0, the current clock is used so the archive entry always gets a time.
            val fin = maxOf(existing.timeFinished, completedOrder.timeFinished)
            existing.timeFinished = if (fin <= 0L) System.currentTimeMillis() else fin
            // The entry is moved to the head of the list, so the archive stays ordered by most
            // recent completion.
            archivedOrders.remove(existing)
            archivedOrders.add(0, existing)
        } else {
            // A new completed order is inserted at the front as the same instance; it is not
            // cloned.
            archivedOrders.add(0, completedOrder)
        }
    }

    /** Target model after a configured reopen step has been resolved. */
    fun applyConfiguredReopenStage(
        order: MobileKitchenOrder,
        steps: List<ProductionStep>,
        resolveAreaAndStage: (ProductionStep) -> Pair<Int, Int>
    ): Boolean {
        // When no reopen step exists, the order is left untouched and false is returned.
        val step = calculateReopenStep(steps) ?: return false
        // Area and stage are resolved before any mutation, so the callback sees the order as it
        // was before reactivation.
        val (areaId, resolvedStageId) = resolveAreaAndStage(step)
        // Reactivation is applied first, and the step, area and stage are written after it, so
        // these values are the ones left on the order.
        OrderReactivationSync.applyLocalReactivation(order)
        setProductionStep(order, step.id)
        order.kdProductionAreaId = areaId
        order.kdProductionStageId = resolvedStageId
        return true
    }

    fun removeIfEmpty(order: MobileKitchenOrder, receivedOrders: ArrayList<MobileKitchenOrder>?): Boolean {
        // Returns true for empty or null content even when receivedOrders is null and nothing is
        // actually removed.
        if (order.content.isNullOrEmpty()) {
            receivedOrders?.remove(order)
            return true
        }
        return false
    }

    /** True when there is no next step or the next step is the completed step (id 3). */
    fun shouldCompleteToArchive(currentStepIndex: Int, steps: List<ProductionStep>): Boolean {
        // The checks short-circuit, so steps[currentStepIndex + 1] is read only when that index is
        // valid. A negative index, meaning the step was not found, also archives. For example,
        // with 3 steps and index 1, the result depends on whether steps[2] has id 3.
        return currentStepIndex < 0 ||
                currentStepIndex >= steps.size - 1 ||
                steps[currentStepIndex + 1].id == 3
    }

    fun isCompletedOrder(order: MobileKitchenOrder, currentStepId: Int): Boolean {
        // Status 1 is the value createCompletedOrder writes, so orders built there are always
        // recognised as completed.
        return order.status == 1 ||
                currentStepId == 3
    }

    fun isMergeCandidateAtSameStep(
        target: MobileKitchenOrder,
        candidate: MobileKitchenOrder
    ): Boolean {
        // Compares by identity, so an order is never offered as a merge candidate with itself.
        if (candidate === target) return false
        if (candidate.orderId != target.orderId) return false
        if (candidate.tableNumber != target.tableNumber) return false
        if (candidate.sourceTable != target.sourceTable) return false

        val targetStage = target.kdProductionStageId
        val targetStepId = getProductionStep(target)
        val unassigned =
            targetStage == 0 && (targetStepId == null || targetStepId == 0)
        // A target with neither a stage nor a non-zero step has no step to compare, so it never
        // merges.
        if (unassigned) return false

        if (!sameProductionArea(target, candidate)) return false

        // With an assigned stage, only an exact stage match counts. Without one, the candidate
        // must also be unstaged and share the same production step.
        if (targetStage != 0) return candidate.kdProductionStageId == targetStage

        if (candidate.kdProductionStageId != 0) return false

        return getProductionStep(candidate) == targetStepId
    }

    /**
     * Staged orders get a stage-aware key, so fragments of one order at different stages do not
     * collide.
     */
    fun stepAwareOrderKey(order: MobileKitchenOrder): String =
        if (order.kdProductionStageId != 0) order.buildStageAwareKey() else order.buildUniqueKey()

    fun findOrderByStageOrStep(
        order: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>?
    ): MobileKitchenOrder? {
        if (receivedOrders == null) return null

        // When the order has a stage, only the stage is compared. Otherwise the production steps
        // are compared, and two orders whose steps are both null also match.
        return if (order.kdProductionStageId != 0) {
            receivedOrders.find {
                it.orderId == order.orderId &&
                    it.kdProductionStageId == order.kdProductionStageId
            }
        } else {
            receivedOrders.find {
                it.orderId == order.orderId &&
                    getProductionStep(it) == getProductionStep(order)
            }
        }
    }

    /**
     * Restores the stage from backup; if that fails, aligns it from a matching active order
     * and syncs the production step with the stage.
     */
    fun prepareIncomingOrderForStageProjection(
        order: MobileKitchenOrder,
        activeOrders: List<MobileKitchenOrder>?,
        restoreStageFromBackup: (MobileKitchenOrder) -> Boolean
    ): Boolean {
        // The backup takes priority. Alignment from active orders happens only when nothing could
        // be restored.
        val restoredFromBackup = restoreStageFromBackup(order)
        if (!restoredFromBackup) {
            order.alignCancellationStageFromMatchingActiveOrder(activeOrders)
            // After alignment, the production step is set to the same number as the assigned
            // stage. An order that stays unassigned keeps its current step.
            if (order.kdProductionStageId != 0) {
                setProductionStep(order, order.kdProductionStageId)
            }
        }
        // The result reports only whether the backup succeeded, not whether a stage ended up
        // assigned.
        return restoredFromBackup
    }

    /**
     * Aligns the stage from a matching active order and only falls back to the backup
     * when no stage could be assigned.
     */
    fun prepareUnassignedOrderStage(
        order: MobileKitchenOrder,
        activeOrders: List<MobileKitchenOrder>,
        restoreStageFromBackup: (MobileKitchenOrder) -> Boolean
    ) {
        // This reverses the priority of prepareIncomingOrderForStageProjection: alignment comes
        // first, and the backup is tried only if the stage is still 0. The backup's result is
        // ignored.
        order.alignCancellationStageFromMatchingActiveOrder(activeOrders)
        if (order.kdProductionStageId != 0) return
        restoreStageFromBackup(order)
    }

    /**
     * Tolerance for floating-point quantity sums. For example, a selected total of 1.99995 against
     * an original of 2.0 passes because 1.99995 + 0.0001 ≥ 2.0.
     */
    private const val QUANTITY_EPSILON = 0.0001

    fun calculateReopenStep(steps: List<ProductionStep>): ProductionStep? {
        val lastStep = steps.lastOrNull()
        // If the final step is the completed step (3), the reopen step is the one just before it.
        // Otherwise every step with id 3 is removed and the last remaining one is used. For
        // example, [1, 2, 3] gives 2, while [3] or an empty list gives null.
        val candidates = if (lastStep != null && lastStep.id == 3) {
            steps.dropLast(1)
        } else {
            steps.filter { it.id != 3 }
        }
        return candidates.lastOrNull()
    }

    fun selectionCoversAllActiveFragments(
        selectedContent: List<MobileKitchenOrderContent>?,
        originalOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>?
    ): Boolean {
        // Only lines with positive quantity across the active fragments count toward what must be
        // selected.
        val activeContent = fragmentsToCompleteForFullCompletion(originalOrder, receivedOrders)
            .flatMap { fragment -> fragment.content?.filter { it.quantity > 0.0 }.orEmpty() }

        // With no active quantity there is nothing to cover, so this returns false.
        // selectionCoversWholeContent, by contrast, returns true for empty original content.
        if (activeContent.isEmpty()) return false

        return selectionCoversWholeContent(
            selectedContent = selectedContent,
            originalContent = activeContent
        )
    }

    /**
     * Full document completion covers every selected quantity line.
     */
    fun selectionCoversWholeContent(
        selectedContent: List<MobileKitchenOrderContent>?,
        originalContent: List<MobileKitchenOrderContent>?
    ): Boolean {
        // Both sides are reduced to per-key totals, so repeated lines for the same key are summed
        // before comparison.
        val originalTotals = originalContent
            .takeIf { !it.isNullOrEmpty() }
            ?.let { OrderCompletionRules.buildContentTotals(it) }
            .orEmpty()

        // Empty or null original content counts as fully covered.
        if (originalTotals.isEmpty()) return true

        val selectedTotals = selectedContent
            .takeIf { !it.isNullOrEmpty() }
            ?.let { OrderCompletionRules.buildContentTotals(it) }
            .orEmpty()

        if (selectedTotals.isEmpty()) return false

        // Every original key must be matched by at least the same selected total, within the
        // tolerance. Extra selected keys are ignored. For example, original {A: 2.0} with selected
        // {A: 1.5} is false.
        return originalTotals.all { (key, originalQty) ->
            (selectedTotals[key] ?: 0.0) + QUANTITY_EPSILON >= originalQty
        }
    }

    fun groupSelectedContentByPhysicalOrders(
        selectedOrder: MobileKitchenOrder,
        receivedOrders: List<MobileKitchenOrder>?
    ): Map<MobileKitchenOrder, List<MobileKitchenOrderContent>> {
        // Groups the selection by the received order that physically holds each line. The linked
        // map keeps groups in the order their first line was seen.
        if (receivedOrders.isNullOrEmpty()) return emptyMap()

        val selectedContent = selectedOrder.content.orEmpty()
        if (selectedContent.isEmpty()) return emptyMap()

        val sourceStageId = selectedOrder.kdProductionStageId
        val grouped = linkedMapOf<MobileKitchenOrder, MutableList<MobileKitchenOrderContent>>()

        selectedContent.forEach { selectedItem ->
            val physicalOrder = findPhysicalOrderForSelectedContent(
                item = selectedItem,
                sourceStageId = sourceStageId,
                receivedOrders = receivedOrders
            ) ?: return@forEach
            // Lines with no physical order found are dropped from the result without error.
            grouped.getOrPut(physicalOrder) { mutableListOf() }.add(selectedItem)
        }

        return grouped
    }

    /**
     * The lookups go from strongest to weakest: the parent order id first, then the line GUID,
     * then the item key.
     */
    fun findPhysicalOrderForSelectedContent(
        item: MobileKitchenOrderContent,
        sourceStageId: Int,
        receivedOrders: List<MobileKitchenOrder>
    ): MobileKitchenOrder? =
        findByParentOrder(item, sourceStageId, receivedOrders)
            ?: findByGuid(item, sourceStageId, receivedOrders)
            ?: findByItemKey(item, sourceStageId, receivedOrders)

    private fun findByParentOrder(
        selectedItem: MobileKitchenOrderContent,
        sourceStageId: Int,
        receivedOrders: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        // A parentOrder of 0 means the line names no parent, so this lookup is skipped.
        if (selectedItem.parentOrder == 0) return null
        return receivedOrders.find { candidate ->
            candidate.orderId == selectedItem.parentOrder &&
                stageMatchesForArticleSelection(candidate, sourceStageId) &&
                candidate.content?.any { contentMatchesSelectedLine(it, selectedItem) } == true
        }
    }

    private fun findByGuid(
        selectedItem: MobileKitchenOrderContent,
        sourceStageId: Int,
        receivedOrders: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        if (selectedItem.guid.isNullOrEmpty()) return null
        return receivedOrders.find { candidate ->
            stageMatchesForArticleSelection(candidate, sourceStageId) &&
                candidate.content?.any { it.guid == selectedItem.guid } == true
        }
    }

    private fun findByItemKey(
        selectedItem: MobileKitchenOrderContent,
        sourceStageId: Int,
        receivedOrders: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        if (selectedItem.itemKeyId.isNullOrEmpty()) return null
        return receivedOrders.find { candidate ->
            stageMatchesForArticleSelection(candidate, sourceStageId) &&
                candidate.content?.any {
                    // Only lines that still have a positive quantity count, so an exhausted line
                    // with the same key cannot claim the selection.
                    it.itemKeyId == selectedItem.itemKeyId && it.quantity > 0.0
                } == true
        }
    }

    private fun stageMatchesForArticleSelection(
        candidate: MobileKitchenOrder,
        sourceStageId: Int
    ): Boolean {
        // An unassigned source stage matches any candidate, and an unassigned candidate matches
        // any source stage.
        if (sourceStageId == 0) return true
        return candidate.kdProductionStageId == 0 || candidate.kdProductionStageId == sourceStageId
    }

    private fun contentMatchesSelectedLine(
        candidate: MobileKitchenOrderContent,
        selected: MobileKitchenOrderContent
    ): Boolean {
        // GUIDs decide when both lines have one. Otherwise itemKeyId and id must both be equal.
        return if (!selected.guid.isNullOrEmpty() && !candidate.guid.isNullOrEmpty()) {
            candidate.guid == selected.guid
        } else {
            candidate.itemKeyId == selected.itemKeyId && candidate.id == selected.id
        }
    }

    fun findExistingNextStepOrder(
        receivedOrders: List<MobileKitchenOrder>?,
        orderId: Int,
        stageId: Int,
        nextStepId: Int,
        areaId: Int? = null,
        tableNumber: Int? = null,
        excludeTransfer: Boolean = false
    ): MobileKitchenOrder? {
        // A null list gives null. A candidate qualifies by an exact stage when stageId is
        // non-zero, or by being unstaged with the step equal to nextStepId. The second route also
        // applies when stageId is non-zero.
        return receivedOrders?.find {
            it.orderId == orderId &&
                    (tableNumber == null || it.tableNumber == tableNumber) &&
                    !(excludeTransfer && it.status == 2) &&
                    stageAreaMatches(it, areaId) &&
                    (
                        (stageId != 0 && it.kdProductionStageId == stageId) ||
                            (it.kdProductionStageId == 0 && getProductionStep(it) == nextStepId)
                        )
        }
    }

    /** A missing or non-positive area matches any order; unassigned orders match any area. */
    private fun stageAreaMatches(order: MobileKitchenOrder, areaId: Int?): Boolean {
        if (areaId == null || areaId <= 0) return true
        return order.kdProductionAreaId == 0 || order.kdProductionAreaId == areaId
    }

    /** An unassigned area (0) on either side counts as the same area. */
    private fun sameProductionArea(left: MobileKitchenOrder, right: MobileKitchenOrder): Boolean {
        if (left.kdProductionAreaId == 0 || right.kdProductionAreaId == 0) return true
        return left.kdProductionAreaId == right.kdProductionAreaId
    }

    /**
     * Copies the selected quantities into the next-stage fragment without touching the source.
     */
    fun createPartialOrder(
        originalOrder: MobileKitchenOrder,
        orderContent: List<MobileKitchenOrderContent>,
        nextStep: ProductionStep,
        areaId: Int,
        stageId: Int
    ): MobileKitchenOrder {
        // The new fragment starts active (status 0) with no finish time set. Header fields are
        // copied from the source, while area, stage and step come from the arguments.
        return MobileKitchenOrder().apply {
            orderId = originalOrder.orderId
            status = 0
            tableNumber = originalOrder.tableNumber
            tableFirstNomenclatureDescription = originalOrder.tableFirstNomenclatureDescription
            tableSecondNomenclatureDescription = originalOrder.tableSecondNomenclatureDescription
            kdProductionAreaId = areaId
            kdProductionStageId = stageId
            // Lines are cloned, so later quantity changes on this fragment do not reach the source
            // lines.
            content = ArrayList(orderContent.map { it.clone() })
            setProductionStep(this, nextStep.id)
            timeReceived = originalOrder.timeReceived
            orderNumberDelivery = originalOrder.orderNumberDelivery
            isDelivery = originalOrder.isDelivery
            deliveryRequestedTime = originalOrder.deliveryRequestedTime
            kdTerminalId = originalOrder.kdTerminalId
            kdTrackingId = originalOrder.kdTrackingId
            userId = originalOrder.userId
            userName = originalOrder.userName
        }
    }

    /**
     * Keeps an order with remaining content active after a partial archive, clearing the
     * completed stage (3).
     */
    fun preserveActiveResidualAfterPartialArchive(originalOrder: MobileKitchenOrder) {
        // An order with no remaining content is left as archived.
        if (originalOrder.content.isNullOrEmpty()) return

        // Resetting status and timeFinished makes the residual active again, so isCompletedOrder
        // no longer reports it via status.
        originalOrder.status = 0
        originalOrder.timeFinished = 0L
        // Stage 3 is cleared to unassigned so the residual is not kept at the completed stage.
        if (originalOrder.kdProductionStageId == 3) {
            originalOrder.kdProductionStageId = 0
        }
    }

    fun createCompletedOrder(
        originalOrder: MobileKitchenOrder,
        orderContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder {
        // Builds a status-1 copy that keeps the source's area and stage and is stamped with the
        // current time as its finish. It matches what isCompletedOrder and mergeOrAddToArchive
        // expect.
        return MobileKitchenOrder().apply {
            orderId = originalOrder.orderId
            status = 1
            tableNumber = originalOrder.tableNumber
            tableFirstNomenclatureDescription = originalOrder.tableFirstNomenclatureDescription
            tableSecondNomenclatureDescription = originalOrder.tableSecondNomenclatureDescription
            content = ArrayList(orderContent.map { it.clone() })
            kdProductionAreaId = originalOrder.kdProductionAreaId
            kdProductionStageId = originalOrder.kdProductionStageId
            timeReceived = originalOrder.timeReceived
            timeFinished = System.currentTimeMillis()
            orderNumberDelivery = originalOrder.orderNumberDelivery
            isDelivery = originalOrder.isDelivery
            deliveryRequestedTime = originalOrder.deliveryRequestedTime
            kdTerminalId = originalOrder.kdTerminalId
            kdTrackingId = originalOrder.kdTrackingId
            userId = originalOrder.userId
            userName = originalOrder.userName
        }
    }

    /**
     * Applies a selected quantity mutation to the physical source order.
     */
    fun mergeContentToOrder(
        order: MobileKitchenOrder,
        newContent: List<MobileKitchenOrderContent>,
        findMatchingContent: (MobileKitchenOrder, MobileKitchenOrderContent) -> MobileKitchenOrderContent?
    ) {
        // Uses the same merge rule as the archive: matched lines add quantity, and unmatched lines
        // are cloned in. A negative quantity therefore reduces a matched line. If the order's
        // content is null, unmatched lines are not added.
        newContent.forEach { newItem ->
            val existingItem = findMatchingContent(order, newItem)
            if (existingItem != null) {
                existingItem.quantity += newItem.quantity
            } else {
                order.content?.add(newItem.clone())
            }
        }
    }
}
