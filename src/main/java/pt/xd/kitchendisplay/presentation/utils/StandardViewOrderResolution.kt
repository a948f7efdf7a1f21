package pt.xd.kitchendisplay.presentation.utils

import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.getProductionStep
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Pure rules for resolving which physical [MobileKitchenOrder] a KD set action should target.
 *
 * The standard view renders several related [MobileKitchenOrder] rows as one KD bubble, so selected
 * content lines have to be mapped back to the physical rows that carry them.
 *
 * [selectedStageId] narrows the candidate rows to those whose current stage id matches the selected
 * stage, when any do. Defaults to 0 (no narrowing).
 */
object StandardViewOrderResolution {

    data class FirstStepAdvance(
        val materializedStep: ProductionStep,
        /** The work step following [materializedStep], or null when it is the last one. */
        val targetStep: ProductionStep?,
    )

    /**
     * Returns the work stage to materialize before advancing from an initial (id == 0) first-stage group,
     * or null when no materialization is needed.
     *
     * Materialize only when [order] is still on an initial stage (kdProductionStageId == 0)
     * and its production step does not already match one of the [workSteps].
     */
    fun firstWorkStepToMaterializeForAdvance(
        order: MobileKitchenOrder,
        workSteps: List<ProductionStep>,
    ): ProductionStep? {
        /**
         * Only an order still on the initial stage (id 0) is materialized; a missing production
         * step counts as step 0.
         */
        if (order.kdProductionStageId != 0) return null
        val stepId = order.getProductionStep() ?: 0
        if (workSteps.any { it.id == stepId }) return null
        /**
         * Null when workSteps is empty, so no advance happens.
         */
        return workSteps.firstOrNull()
    }

    /**
     * After materializing the first work stage on [order], compute the post-advance target step.
     * Applies materialization via [resolveAreaAndStage] and mutates [order] in place.
     */
    fun materializeFirstStepForHeaderAdvance(
        order: MobileKitchenOrder,
        workSteps: List<ProductionStep>,
        resolveAreaAndStage: (ProductionStep) -> Pair<Int, Int>,
    ): FirstStepAdvance? {
        val materialized = firstWorkStepToMaterializeForAdvance(order, workSteps) ?: return null
        // The area and stage are resolved before any field is written, so if this call throws, the
        // order is left unchanged.
        val (areaId, stageId) = resolveAreaAndStage(materialized)
        order.setProductionStep(materialized.id)
        order.kdProductionAreaId = areaId
        order.kdProductionStageId = stageId
        // The materialized step is always workSteps.first(), so the target is the second work
        // step. Example: steps [5, 7, 9] materialize 5 and target 7; with only [5], the target is
        // null.
        val target = workSteps
            .dropWhile { it.id != materialized.id }
            .drop(1)
            .firstOrNull()
        return FirstStepAdvance(materializedStep = materialized, targetStep = target)
    }

    /**
     * Partitions selected content lines back to physical carrier rows.
     * A single displayed line may carry several ';'-separated guids; such a line is split across
     * the rows that own each guid.
     */
    fun groupSelectedLinesByPhysicalOrder(
        receivedOrders: List<MobileKitchenOrder>?,
        orderId: Int,
        tableNumber: Int,
        selectedLines: List<MobileKitchenOrderContent>,
        selectedStageId: Int = 0,
    ): Map<MobileKitchenOrder, List<MobileKitchenOrderContent>> {
        if (selectedLines.isEmpty()) return emptyMap()

        // LinkedHashMap keeps the owners in the order they were first seen.
        val byOwner = LinkedHashMap<MobileKitchenOrder, MutableList<MobileKitchenOrderContent>>()
        for (line in selectedLines) {
            val split = splitGroupedLineByPhysicalOrder(receivedOrders, orderId, tableNumber, line, selectedStageId)
            // A multi-guid split takes precedence. If it yields nothing, the whole line falls back
            // to a single owner, and a line with no owner is dropped.
            if (split.isNotEmpty()) {
                for ((owner, content) in split) {
                    byOwner.getOrPut(owner) { mutableListOf() }.add(content)
                }
                continue
            }

            val owner = findPhysicalOrderForContentLine(receivedOrders, orderId, tableNumber, line, selectedStageId) ?: continue
            byOwner.getOrPut(owner) { mutableListOf() }.add(line)
        }
        return byOwner
    }

    fun selectionCoversWholeOrder(
        selectedContent: List<MobileKitchenOrderContent>,
        originalContent: List<MobileKitchenOrderContent>,
    ): Boolean = StepOrderOperations.selectionCoversWholeContent(selectedContent, originalContent)

    /**
     * Finds the physical carrier that owns [line].
     * When [selectedStageId] is set, the first carrier on that stage is preferred; otherwise the
     * first matching carrier in list order is returned.
     */
    fun findPhysicalOrderForContentLine(
        receivedOrders: List<MobileKitchenOrder>?,
        orderId: Int,
        tableNumber: Int,
        line: MobileKitchenOrderContent,
        selectedStageId: Int = 0,
    ): MobileKitchenOrder? {
        val lifecycleMatches = receivedOrders.orEmpty().filter { isSameOrderLifecycle(it, orderId, tableNumber) }
        val candidates = lifecycleMatches.filter { order ->
            order.content.orEmpty().any { contentMatchesSelectedLine(it, line) }
        }
        if (candidates.isEmpty()) return null
        // Stage narrowing is only a preference. When no candidate is on the selected stage, the
        // first candidate of any stage is used.
        if (selectedStageId != 0) {
            val stageMatches = candidates.filter { it.kdProductionStageId == selectedStageId }
            if (stageMatches.isNotEmpty()) {
                return stageMatches.first()
            }
        }
        return candidates.first()
    }

    /** Same order id and table, excluding rows with status 2. */
    private fun isSameOrderLifecycle(
        order: MobileKitchenOrder,
        orderId: Int,
        tableNumber: Int,
    ): Boolean =
        order.orderId == orderId &&
            order.tableNumber == tableNumber &&
            order.status != 2

    /**
     * Splits a line carrying several guids into per-row copies, sharing the line quantity out across
     * the owning rows in order. Returns an empty list when some guid has no owner.
     */
    private fun splitGroupedLineByPhysicalOrder(
        receivedOrders: List<MobileKitchenOrder>?,
        orderId: Int,
        tableNumber: Int,
        line: MobileKitchenOrderContent,
        selectedStageId: Int,
    ): List<Pair<MobileKitchenOrder, MobileKitchenOrderContent>> {
        val lineIds = line.guidParts()
        // Lines with zero or one guid are left to findPhysicalOrderForContentLine.
        if (lineIds.size <= 1) return emptyList()

        var lifecycleCandidates = receivedOrders.orEmpty()
            .filter { isSameOrderLifecycle(it, orderId, tableNumber) }
        // Narrowing happens before the guid lookup. If some rows are on the stage, a guid owned
        // only by a row on another stage finds no owner, and the whole split is abandoned.
        if (selectedStageId != 0) {
            val stageCandidates = lifecycleCandidates.filter { it.kdProductionStageId == selectedStageId }
            if (stageCandidates.isNotEmpty()) lifecycleCandidates = stageCandidates
        }

        val owners = lineIds.mapNotNull { id ->
            lifecycleCandidates
                .firstNotNullOfOrNull { order ->
                    order.content.orEmpty()
                        .firstOrNull { id in it.guidParts() }
                        ?.let { content -> OwnerLine(order, content, id, quantityForGuid(content, id)) }
                }
        }
        // All or nothing: every guid needs an owner, otherwise the caller falls back to a single
        // carrier.
        if (owners.size != lineIds.size) return emptyList()

        // Example: a line "a;b" with quantity 3, over rows holding 2 and 2, gives a total of 4 and
        // remaining 3. The first row gets 2 and the second gets 1. A line quantity of 0 or less
        // requests the full 4.
        val physicalTotal = owners.sumOf { it.quantity }.takeIf { it > 0.0 }
            ?: return emptyList()
        val requestedTotal = line.quantity.takeIf { it > 0.0 } ?: physicalTotal
        var remaining = minOf(requestedTotal, physicalTotal)
        return owners.mapNotNull { owner ->
            if (remaining <= 0.0) return@mapNotNull null
            val quantity = minOf(owner.quantity, remaining)
            remaining -= quantity
            // The copy keeps the selected line's other fields but takes its guid and its identity
            // fields from the owning row.
            owner.owner to line.clone().apply {
                guid = owner.guid
                id = owner.physicalLine.id
                itemKeyId = owner.physicalLine.itemKeyId
                parentId = owner.physicalLine.parentId
                parentOrder = owner.physicalLine.parentOrder
                this.quantity = quantity
            }
        }
    }

    /**
     * A null or blank guid gives an empty list. Parts are trimmed, so "a; ;b" gives [a, b].
     */
    private fun MobileKitchenOrderContent.guidParts(): List<String> =
        guid?.split(';')
            ?.map(String::trim)
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    private fun contentMatchesSelectedLine(
        content: MobileKitchenOrderContent,
        selected: MobileKitchenOrderContent,
    ): Boolean {
        val selectedIds = selected.guidParts()
        val contentIds = content.guidParts()
        // Guids decide the match when both sides have them. Otherwise itemKeyId must match, and a
        // selected id of 0 matches any content id.
        if (selectedIds.isNotEmpty() && contentIds.isNotEmpty()) {
            return selectedIds.any { it in contentIds }
        }
        val selectedItemKeyId = selected.itemKeyId?.takeIf { it.isNotEmpty() } ?: return false
        if (content.itemKeyId != selectedItemKeyId) return false
        return selected.id == 0 || content.id == selected.id
    }

    private fun quantityForGuid(content: MobileKitchenOrderContent, guid: String): Double {
        val ids = content.guidParts()
        if (ids.isEmpty() || guid !in ids) return content.quantity
        // The quantity is shared evenly across the guids. Example: 3 over "a;b;c" gives 1.0 each.
        return if (ids.size > 1) content.quantity / ids.size else content.quantity
    }

    private data class OwnerLine(
        val owner: MobileKitchenOrder,
        val physicalLine: MobileKitchenOrderContent,
        val guid: String,
        val quantity: Double,
    )
}
