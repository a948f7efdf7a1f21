package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.Fragment
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.domain.utils.ArchiveOrderingMirror
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.ActiveOrdersMirror
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    // For archived orders view
    private var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    private var receivedOrders: ArrayList<MobileKitchenOrder>? = null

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
        val selectedGuidParts = selectedGuid.guidParts()
        if (selectedGuidParts.isEmpty()) {
            return emptyList()
        }

        return negativeLines.filter { negativeContent ->
            val negativeGuidParts = negativeContent.guid.guidParts()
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
}
