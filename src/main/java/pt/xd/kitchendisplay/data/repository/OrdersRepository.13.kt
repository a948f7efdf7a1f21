package pt.xd.kitchendisplay.data.repository

import javax.inject.Singleton
import kotlin.math.min
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.xd.kitchendisplay.domain.order.OrderCompletionRules
import pt.xd.kitchendisplay.domain.order.OrderContentHierarchy
import pt.xd.kitchendisplay.domain.utils.OrderLifecycleLog
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

@Singleton
class OrdersRepository : IOrdersRepository {

    /**
     * Serialises local completions, so two calls cannot both read the same active capacity before
     * either removes it and so over-spend one guid.
     */
    private val localCompletionMutex = Mutex()

    /**
     * How a line's quantity is merged into the archived orders when it is archived.
     */
    private enum class ArchivedQuantityMerge {
        MaxAuthoritative,

        /** The incoming line carries only the quantity to add. */
        AddDelta,

        /** The incoming line must not change the archived quantity. */
        KeepArchived,
    }

    companion object

    /**
     * Applies a local completion under [localCompletionMutex]: removes the completed quantities
     * from the active orders, archives the completed lines and projects them into the ledger.
     */
    suspend fun applyLocalCompletion(completed: MobileKitchenOrder): LocalCompletionEffect {
        return localCompletionMutex.withLock {
            val applicable = resolveApplicableLocalCompletionLines(completed)
            if (applicable.isEmpty()) {
                return@withLock LocalCompletionEffect.NONE
            }
            // Descendants whose quantity is fully consumed by the completing lines.
            val cascaded = resolveCascadedDescendantLines(completed, applicable)

            // Snapshot the cancellation-only line ids BEFORE the removal below: they are the
            // pre-existing baseline for absorbOrphanedCancellations.
            val preExistingCancelIds = cancellationOnlyLineIds(completed.orderId, completed.tableNumber)

            // Drop the completed quantities from the active orders.
            val scope = CompletionScope(completed.tableNumber)
            removeCompletedContentQuantitiesFromAllOrders(completed.orderId, applicable, scope = scope)
            // The cascaded descendants are removed as well and archived alongside the lines below.
            removeCascadedCompletionLines(completed.orderId, completed.tableNumber, cascaded)
            val orphaned = absorbOrphanedCancellations(
                completed.orderId, completed.tableNumber, preExistingCancelIds)

            val completedLines = applicable + cascaded
            // Archive a completed copy of the order itself, holding the completed and orphaned lines.
            val carrier = completed.clone()
            carrier.status = 1
            // A finish time already on the order is kept, and the current time is used only when
            // none is set.
            if (carrier.timeFinished <= 0L) carrier.timeFinished = System.currentTimeMillis()
            // Clones keep the carrier from sharing line objects with the cascaded, applicable and
            // orphaned lists used after this.
            carrier.content = ArrayList((completedLines + orphaned).map { it.clone() })

            // Completed lines carry only the quantity just completed, so it is added to what is
            // already archived.
            archiveCompletedLines(carrier, completedLines, ArchivedQuantityMerge.AddDelta)
            // Orphaned cancellations are archived for the record but must not alter archived
            // quantities.
            archiveCompletedLines(carrier, orphaned, ArchivedQuantityMerge.KeepArchived)

            // Project the just-archived lines that have a single guid part into the ledger.
            projectArchivedQuantitiesIntoLedger(
                completed.orderId, completed.tableNumber,
                completedLines.mapNotNull { soleGuidPartOf(it) },
                OrderLifecycleLog.Source.LOCAL_COMPLETION)
            // Cascaded lines are left out because they are guid-less by construction, so they have
            // no guid to mark.
            markFullyRemovedLocalCompletionGuids(completed.orderId, completed.tableNumber, applicable + orphaned)

            // Clones are returned so callers cannot mutate lines that were archived or projected.
            LocalCompletionEffect(completedLines.map { it.clone() })
        }
    }

    private suspend fun archiveCompletedLines(
        archiveCarrier: MobileKitchenOrder,
        lines: List<MobileKitchenOrderContent>,
        quantityMerge: ArchivedQuantityMerge,
    ) {
        lines.forEach { content ->
            mergeContentIntoArchivedOrders(archiveCarrier, content, quantityMerge)
        }
    }

    /**
     * The completed order's lines that have a quantity and a guid, split into the parts the
     * active orders still hold.
     */
    private fun resolveApplicableLocalCompletionLines(
        completed: MobileKitchenOrder,
    ): List<MobileKitchenOrderContent> {
        // 0.0001 is the tolerance for double quantities, so lines at or below it count as empty.
        val completing = completed.content
            ?.filter { it.quantity > 0.0001 && !it.guid.isNullOrEmpty() }
            .orEmpty()
        if (completing.isEmpty()) return emptyList()
        return completing.flatMap { line -> applicableLinesForCompletionLine(completed, line) }
    }

    /**
     * Spends [line]'s quantity across its distinct guid parts. When none of several parts can
     * take any quantity, the line's full guid is tried instead.
     */
    private fun applicableLinesForCompletionLine(
        completed: MobileKitchenOrder,
        line: MobileKitchenOrderContent,
    ): List<MobileKitchenOrderContent> {
        // Distinct stops a repeated part from being charged twice against the same capacity.
        val guidParts = OrderCompletionRules.guidPartsOf(line).distinct()
        if (guidParts.isEmpty()) return emptyList()
        val owned = spendQuantityAcrossGuids(completed, line, guidParts)
        // With a single part there is no fallback, and an empty result stands.
        if (owned.isEmpty() && guidParts.size != 1) {
            return spendQuantityAcrossGuids(completed, line, listOf(line.guid.orEmpty()))
        }
        return owned
    }

    /**
     * Spends [line]'s quantity across [guids] in order, each capped by the active quantity for
     * that guid. Returns a clone of the line per guid that took some quantity.
     */
    private fun spendQuantityAcrossGuids(
        completed: MobileKitchenOrder,
        line: MobileKitchenOrderContent,
        guids: List<String>,
    ): List<MobileKitchenOrderContent> {
        // Example: quantity 3 over parts A (capacity 2) and B (capacity 5) gives A=2 and B=1;
        // quantity beyond all capacities is dropped.
        var remaining = line.quantity
        return guids.mapNotNull { guidPart ->
            if (remaining <= 0.0001) return@mapNotNull null
            val capacity = activeQuantityForGuid(completed.orderId, completed.tableNumber, guidPart)
            val applied = min(remaining, capacity)
            if (applied <= 0.0001) return@mapNotNull null
            remaining -= applied
            line.clone().apply { this.guid = guidPart; quantity = applied }
        }
    }

    /**
     * The guid-less descendants, in the active orders, of the lines whose quantity the
     * completion consumes in full.
     */
    private fun resolveCascadedDescendantLines(
        completed: MobileKitchenOrder,
        applicable: List<MobileKitchenOrderContent>,
    ): List<MobileKitchenOrderContent> {
        val completionByGuid = completionQuantitiesByGuid(applicable)
        if (completionByGuid.isEmpty()) return emptyList()
        return activeOrdersForLocalCompletion(completed.orderId, completed.tableNumber)
            .flatMap { order -> cascadedDescendantsInOrder(order, completionByGuid) }
    }

    /** Collects the cascaded descendants within the active [order]'s content. */
    private fun cascadedDescendantsInOrder(
        order: MobileKitchenOrder,
        completionByGuid: Map<String, Double>,
    ): List<MobileKitchenOrderContent> {
        val content = order.content.orEmpty()
        if (content.isEmpty()) return emptyList()
        // Only consumed lines cascade, so a partially completed parent keeps its descendants
        // active.
        val consumed = content.filter { isFullyConsumedByCompletion(it, completionByGuid) }
        // Guid-less descendants of the consumed lines, once each, as detached clones.
        return consumed
            .flatMap { children -> OrderContentHierarchy.collectDescendants(content, children.id) }
            .filter { it.guid.isNullOrEmpty() }
            .distinctBy { it.id }
            .map { it.clone() }
    }

    /** True when the completed quantity for the line's guid covers the line's whole quantity. */
    private fun isFullyConsumedByCompletion(
        line: MobileKitchenOrderContent,
        completionByGuid: Map<String, Double>,
    ): Boolean {
        val guid = line.guid?.takeIf { it.isNotEmpty() } ?: return false
        val completed = completionByGuid[guid] ?: return false
        // Example: a line of 2 with 2 completed is consumed, but with 1.5 completed it is not.
        return line.quantity - completed <= 0.0001
    }

}
