/*
 * Decides which kitchen orders a client-mode display shows, and reshapes them for it.
 * projectOrderForDisplay drops negative-quantity lines and keeps a transfer card only when no
 * matching normal order is in the supplied context. The list projections then group fragments by
 * resolvedLogicalOrderKey and merge each group into one card through aggregateLogicalOrder.
 * projectLogicalOrdersForDisplay also subtracts completed quantities from pending fragments under
 * the same key, and splits the result into active and completed lists. Keys are resolved against
 * the whole context list, so the same order can get a different key depending on which other
 * orders are passed in.
 */
package pt.xd.kitchendisplay.presentation.utils

import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.entities.extractAllMatchingIdentifiers
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isShownAsCompleted
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.kitchendisplay.entities.productionStep
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Display policy for kitchen orders.
 *
 * In client mode, transfer and cancellation orders are hidden or projected into
 * standalone orders, and split fragments of the same logical order are
 * aggregated into a single order before being displayed.
 */
object ClientModeDisplayFilter {

    /**
     * True when the order may be shown. In client mode, transfer and
     * cancellation orders are hidden.
     */
    fun shouldDisplayOrder(order: MobileKitchenOrder, isClientMode: Boolean): Boolean {
        // Outside client mode every order is displayable, so the transfer and cancellation check
        // runs only in client mode.
        return !isClientMode || isClientModeDisplayOrder(order)
    }

    /**
     * Null or empty content is rejected before the mode check, so an empty order is hidden in both
     * modes.
     */
    fun shouldDisplayNonEmptyOrder(order: MobileKitchenOrder, isClientMode: Boolean): Boolean {
        return !order.content.isNullOrEmpty() && shouldDisplayOrder(order, isClientMode)
    }

    /**
     * A client-mode order already stripped of transfers and cancellation-only lines.
     */
    fun projectOrderForDisplay(
        order: MobileKitchenOrder,
        isClientMode: Boolean,
        orders: List<MobileKitchenOrder> = emptyList()
    ): MobileKitchenOrder? {
        if (!isClientMode) return order
        // Regular orders keep only their non-negative lines; if none remain the result is null and
        // the order is dropped.
        if (isClientModeDisplayOrder(order)) return withoutCancellationLinesForClientMode(order)

        // A transfer card whose normal order is not among the given orders is
        // promoted to a standalone order without its source table.
        if (isCompletedTransferCard(order) && !hasNormalOrderForTransferContent(orders, order)) {
            // The card is first made status 1 with sourceTable 0 and then stripped of negative
            // lines, so it can still come back null. This check runs before the pending check, so
            // a card matching both takes this path.
            return withoutCancellationLinesForClientMode(asClientModeNormalOrder(order))
        }
        if (isPendingTransferCard(order) && !hasNormalOrderForTransferContent(orders, order)) {
            // Content goes through deepCopyContentAsPending; negative lines are not filtered on
            // this path.
            return asClientModePendingOrder(order)
        }
        // Anything else, such as a transfer whose normal order is present in the context, is
        // hidden by returning null.
        return null
    }

    /**
     * Filters and projects a list while aggregating split workflow statuses.
     */
    fun projectOrdersForDisplay(
        orders: List<MobileKitchenOrder>,
        isClientMode: Boolean,
        relatedOrders: List<MobileKitchenOrder> = emptyList()
    ): List<MobileKitchenOrder> {
        if (!isClientMode) return orders
        // relatedOrders only serve as context for matching transfers to normal orders; they are
        // not projected or returned themselves.
        val contextOrders = orders + relatedOrders
        // Each group collapses to one order, which is marked completed only when every fragment in
        // it is completed.
        return orders
            .mapNotNull { projectOrderForDisplay(it, isClientMode, contextOrders) }
            .aggregateLogicalOrders()
    }

    /**
     * Each logical key contributes to at most one of these two lists.
     */
    data class LogicalOrderProjection(
        val activeOrders: List<MobileKitchenOrder>,
        val completedOrders: List<MobileKitchenOrder>
    )

    /**
     * Projects active and completed fragments together.
     *
     * Completed fragments are subtracted from the pending fragments of the same
     * table, so only quantities that are still pending stay active.
     */
    fun projectLogicalOrdersForDisplay(
        receivedOrders: List<MobileKitchenOrder>,
        archivedOrders: List<MobileKitchenOrder>
    ): LogicalOrderProjection {
        /**
         * Both lists form the context, so an archived normal order can suppress a received
         * transfer card and the reverse.
         */
        val contextOrders = receivedOrders + archivedOrders
        val projectedReceived = receivedOrders
            .mapNotNull { projectOrderForDisplay(it, true, contextOrders) }
        /**
         * Archived projections survive only if shouldDisplayCompletedOrder accepts them in client
         * mode, which requires status 1 and content.
         */
        val projectedArchived = archivedOrders
            .mapNotNull { projectOrderForDisplay(it, true, contextOrders) }
            .filter { shouldDisplayCompletedOrder(it, true) }
        /**
         * Keys are resolved against both projections together, so received and archived fragments
         * sharing tracking or content identity get the same key.
         */
        val projectionContext = projectedReceived + projectedArchived
        val activeByKey = projectedReceived
            .groupBy { resolvedLogicalOrderKey(it, projectionContext) }
        val archivedByKey = projectedArchived
            .groupBy { resolvedLogicalOrderKey(it, projectionContext) }
        val active = mutableListOf<MobileKitchenOrder>()
        val completed = mutableListOf<MobileKitchenOrder>()

        (activeByKey.keys + archivedByKey.keys).forEach { key ->
            val received = activeByKey[key].orEmpty()
            // Received fragments with status 1, or shown as completed, count as completed content
            // alongside the archived ones.
            val receivedCompleted = received.filter { isClientModeCompletedFragment(it) }
            val completedFragments = receivedCompleted + archivedByKey[key].orEmpty()
            // Each pending fragment loses the quantities completed for its own table. For example,
            // pending 3 against completed 2 leaves 1, while completed 3 drops the line and, when
            // no line remains, the whole fragment.
            val pendingFragments = received
                .filterNot { isClientModeCompletedFragment(it) }
                .mapNotNull { fragment ->
                    val completedContent = completedFragments
                        .filter { it.tableNumber == fragment.tableNumber }
                        .flatMap { it.content.orEmpty() }
                    withoutAlreadyCompletedContent(fragment, completedContent)
                }
            // Any remaining pending quantity makes the whole key active. Completed lines are
            // merged in with summed quantities, so a line with 1 pending and 2 completed shows as
            // 3 on the active card.
            if (pendingFragments.isNotEmpty()) {
                active.add(aggregateLogicalOrder(
                    stateFragments = pendingFragments,
                    contentFragments = pendingFragments + completedFragments,
                    completed = false,
                    mergeDuplicateContentQuantities = true))
            } else if (completedFragments.isNotEmpty()) {
                // Only a key with nothing pending produces a completed card. Here duplicate lines
                // are not summed: the last one in comparator order replaces the earlier ones.
                completed.add(aggregateLogicalOrder(
                    stateFragments = completedFragments,
                    contentFragments = completedFragments,
                    completed = true))
            }
        }

        return LogicalOrderProjection(active, completed)
    }

    /**
     * With only the order itself as context, its own tracking id wins. Otherwise the
     * content-identity step finds no sibling and returns null, so the key comes from the legacy
     * identity or the content fallback.
     */
    fun logicalOrderKey(order: MobileKitchenOrder): String {
        return resolvedLogicalOrderKey(order, listOf(order))
    }

    /**
     * Returns a clone with status 0 and both step fields set to the same value, so
     * effectiveStageId reads it whichever field it consults.
     */
    fun asClientModePendingDisplayOrder(order: MobileKitchenOrder): MobileKitchenOrder {
        return order.clone().apply {
            status = 0
            productionStep = 9001
            kdProductionStageId = 9001
        }
    }

    /**
     * Same shape as the pending variant, with a different shared value for productionStep and
     * kdProductionStageId.
     */
    fun asClientModeReadyDisplayOrder(order: MobileKitchenOrder): MobileKitchenOrder {
        return order.clone().apply {
            status = 0
            productionStep = 9002
            kdProductionStageId = 9002
        }
    }

    private fun isClientModeDisplayOrder(order: MobileKitchenOrder): Boolean {
        return !order.isTransfer() && !order.isCancellationOrder()
    }

    private fun withoutCancellationLinesForClientMode(
        order: MobileKitchenOrder
    ): MobileKitchenOrder? {
        // Null content yields null. Negative quantities are dropped, and the kept lines are cloned
        // into a fresh ArrayList for the copy.
        val lines = order.content
            ?.filter { it.quantity >= 0 }
            ?.map { it.clone() }
            ?.let { ArrayList(it) }
            ?: return null
        // An order whose lines are all negative is hidden rather than shown empty.
        if (lines.isEmpty()) return null
        return order.clone().apply { content = lines }
    }

    /**
     * Status 2 with a source table and content; unlike isCompletedTransferCard, there is no
     * cancellation check here.
     */
    private fun isPendingTransferCard(order: MobileKitchenOrder): Boolean {
        return order.status == 2 &&
            order.sourceTable != 0 &&
            !order.content.isNullOrEmpty()
    }

    private fun isCompletedTransferCard(order: MobileKitchenOrder): Boolean {
        return order.sourceTable != 0 &&
            !order.content.isNullOrEmpty() &&
            !order.isCancellationOrder() &&
            order.isShownAsCompleted()
    }

    /**
     * Clearing sourceTable means neither transfer-card check matches the result again.
     */
    private fun asClientModePendingOrder(order: MobileKitchenOrder): MobileKitchenOrder {
        return order.clone().apply {
            status = 0
            sourceTable = 0
            content = content?.deepCopyContentAsPending()
        }
    }

    /**
     * Status 1 makes the result count as a completed fragment in aggregation and pass the status
     * check in shouldDisplayCompletedOrder.
     */
    private fun asClientModeNormalOrder(order: MobileKitchenOrder): MobileKitchenOrder {
        return order.clone().apply {
            sourceTable = 0
            status = 1
        }
    }

    private fun hasNormalOrderForTransferContent(
        orders: List<MobileKitchenOrder>,
        transferOrder: MobileKitchenOrder
    ): Boolean {
        val transferIdentifiers = transferOrder.content.extractAllMatchingIdentifiers()
        // Without identifiers nothing can match, so the transfer counts as unmatched and stays
        // visible.
        if (transferIdentifiers.isEmpty()) return false
        // A match needs the same orderId and tableNumber, no source table, a non-transfer and
        // non-cancellation order, and at least one shared identifier.
        return orders.any { candidate ->
            candidate.orderId == transferOrder.orderId &&
                candidate.tableNumber == transferOrder.tableNumber &&
                candidate.sourceTable == 0 &&
                !candidate.isTransfer() &&
                isClientModeDisplayOrder(candidate) &&
                candidate.content.extractAllMatchingIdentifiers()
                    .intersect(transferIdentifiers).isNotEmpty()
        }
    }

    private fun List<MobileKitchenOrder>.aggregateLogicalOrders(): List<MobileKitchenOrder> {
        // Keys are resolved against this whole list, so the grouping depends on its other members.
        return groupBy { resolvedLogicalOrderKey(it, this) }.values.map { fragments ->
            aggregateLogicalOrder(fragments, fragments,
                completed = fragments.all { isClientModeCompletedFragment(it) })
        }
    }

    private fun resolvedLogicalOrderKey(
        order: MobileKitchenOrder,
        orders: List<MobileKitchenOrder>
    ): String {
        val baseKey = baseLogicalOrderKey(order)
        // A non-empty kdTrackingId on the order itself decides the key directly.
        order.kdTrackingId?.ifEmpty { null }?.let {
            return trackedLogicalOrderKey(baseKey, it)
        }

        // Built from guid, trackingId and linkedToGuid of all lines, sorted so line order does not
        // matter.
        val duplicateSafeIdentity = strongContentLineIdentity(order)
        if (duplicateSafeIdentity != null) {
            contentIdentityLogicalOrderKey(order, orders, baseKey,
                duplicateSafeIdentity)?.let { return it }
        }

        // This step is reached when there is no strong identity or no sibling shares it.
        stableLegacyOrderIdentity(order)?.let {
            return legacyIdentityLogicalOrderKey(orders, baseKey, it)
        }

        return fallbackLogicalOrderKey(order, orders, baseKey)
    }

    private fun contentIdentityLogicalOrderKey(
        order: MobileKitchenOrder,
        orders: List<MobileKitchenOrder>,
        baseKey: String,
        duplicateSafeIdentity: String
    ): String? {
        // Collects tracking ids of orders with the same orderId and strong identity. For example,
        // fragment A with tracking T and untracked fragment B with equal identities both resolve
        // to orderId:tracking:T.
        val matchingIds = orders
            .asSequence()
            .filter { baseLogicalOrderKey(it) == baseKey }
            .filter { strongContentLineIdentity(it) == duplicateSafeIdentity }
            .mapNotNull { it.kdTrackingId?.ifEmpty { null } }
            .distinct()
            .toList()
        if (matchingIds.size == 1) {
            return trackedLogicalOrderKey(baseKey, matchingIds.single())
        }

        // Identity comparison by reference excludes the order itself. With no sibling, null lets
        // the caller fall through to the legacy or content keys.
        if (orders.none { it !== order && baseLogicalOrderKey(it) == baseKey &&
                strongContentLineIdentity(it) == duplicateSafeIdentity }) {
            return null
        }
        // A sibling exists but there are zero or several tracking ids, so the shared content
        // identity keys the group.
        return "$baseKey:content:$duplicateSafeIdentity"
    }

    private fun legacyIdentityLogicalOrderKey(
        orders: List<MobileKitchenOrder>,
        baseKey: String,
        legacyIdentity: String
    ): String {
        // Same matching as contentIdentityLogicalOrderKey but on the legacy identity. It never
        // returns null: zero or several tracking ids give orderId plus the legacy identity.
        val matchingIds = orders
            .asSequence()
            .filter { baseLogicalOrderKey(it) == baseKey }
            .filter { stableLegacyOrderIdentity(it) == legacyIdentity }
            .mapNotNull { it.kdTrackingId?.ifEmpty { null } }
            .distinct()
            .toList()
        return if (matchingIds.size == 1) {
            trackedLogicalOrderKey(baseKey, matchingIds.single())
        } else {
            "$baseKey:$legacyIdentity"
        }
    }

    private fun fallbackLogicalOrderKey(
        order: MobileKitchenOrder,
        orders: List<MobileKitchenOrder>,
        baseKey: String
    ): String {
        // Only same-orderId orders without a legacy identity are considered, and a single distinct
        // tracking id among them is adopted.
        val untaggedLegacyIds = orders
            .asSequence()
            .filter { baseLogicalOrderKey(it) == baseKey }
            .filter { stableLegacyOrderIdentity(it) == null }
            .mapNotNull { it.kdTrackingId?.ifEmpty { null } }
            .distinct()
            .toList()
        return if (untaggedLegacyIds.size == 1) {
            trackedLogicalOrderKey(baseKey, untaggedLegacyIds.single())
        } else {
            "$baseKey:content:${contentFallbackIdentity(order)}"
        }
    }

    private fun trackedLogicalOrderKey(baseKey: String, trackingId: String): String {
        return "$baseKey:tracking:$trackingId"
    }

    private fun baseLogicalOrderKey(order: MobileKitchenOrder): String {
        // Only orderId forms the base key; table and source are not part of it.
        return order.orderId.toString()
    }

    /** Identity built from delivery, timing and terminal fields, or null when none is set. */
    private fun stableLegacyOrderIdentity(order: MobileKitchenOrder): String? {
        val parts = mutableListOf<String>()
        if (order.orderNumberDelivery != 0) parts += "delivery:${order.orderNumberDelivery}"
        if (order.deliveryRequestedTime > 0L) parts += "deliveryTime:${order.deliveryRequestedTime}"
        if (order.timeReceived > 0L) parts += "received:${order.timeReceived}"
        // The terminal id is added only after another part, so a terminal id alone still yields
        // null.
        if (!order.kdTerminalId.isNullOrEmpty() && parts.isNotEmpty()) {
            parts += "terminal:${order.kdTerminalId}"
        }
        // Parts are joined in a fixed order; delivery 12 and received 1000 give
        // delivery:12:received:1000.
        return parts.joinToString(":").ifEmpty { null }
    }

    private fun contentFallbackIdentity(order: MobileKitchenOrder): String {
        // Empty content falls back to status, stage and event sequence, so empty fragments in
        // different states get different keys.
        return contentLineIdentity(order)
            ?: "empty:${order.status}:${order.kdProductionStageId}:${order.eventSequenceId}"
    }

    /**
     * Sorted line keys joined by "|". Quantity is excluded, so fragments with the same lines but
     * different amounts share an identity.
     */
    private fun contentLineIdentity(order: MobileKitchenOrder): String? {
        return order.content
            .orEmpty()
            .map { line ->
                val identity = clientModeLineKey(line)
                identity
            }
            .sorted()
            .joinToString("|")
            .ifEmpty { null }
    }

    /**
     * A line can add up to three entries, and lines without any of these ids add nothing; the
     * result is null when no line has one.
     */
    private fun strongContentLineIdentity(order: MobileKitchenOrder): String? {
        return order.content
            .orEmpty()
            .flatMap { line ->
                listOfNotNull(
                    nonEmpty(line.guid)?.let { "guid:$it" },
                    nonEmpty(line.trackingId)?.let { "tracking:$it" },
                    nonEmpty(line.linkedToGuid)?.let { "linked:$it" })
            }
            .sorted()
            .joinToString("|")
            .ifEmpty { null }
    }

    private fun isClientModeCompletedFragment(order: MobileKitchenOrder): Boolean {
        return order.status == 1 || order.isShownAsCompleted()
    }

    private fun withoutAlreadyCompletedContent(
        order: MobileKitchenOrder,
        completedContent: List<MobileKitchenOrderContent>
    ): MobileKitchenOrder? {
        // With nothing completed, the fragment is returned as it is, without a clone.
        if (completedContent.isEmpty()) return order
        // Completed quantities are summed per line key across all completed fragments.
        val completedQuantities = completedContent
            .groupingBy(::clientModeLineKey)
            .fold(0.0) { total, line -> total + line.quantity }
            .toMutableMap()
        val pending = order.content.orEmpty().mapNotNull { line ->
            val key = clientModeLineKey(line)
            val alreadyCompleted = completedQuantities[key] ?: 0.0
            // Each completed amount is consumed once. Completed 5 against two same-key pending
            // lines of 3 drops the first line, leaving 2, which reduces the second line to 1.
            when {
                alreadyCompleted <= 0 -> line.clone()
                line.quantity - alreadyCompleted > 0 -> line.clone().apply {
                    quantity -= alreadyCompleted
                    completedQuantities[key] = 0.0
                }
                else -> {
                    completedQuantities[key] = alreadyCompleted - line.quantity
                    null
                }
            }
        }
        // A fragment fully covered by completed content disappears from the pending list.
        if (pending.isEmpty()) return null
        return order.clone().apply { content = ArrayList(pending) }
    }

    private fun aggregateLogicalOrder(
        stateFragments: List<MobileKitchenOrder>,
        contentFragments: List<MobileKitchenOrder>,
        completed: Boolean,
        mergeDuplicateContentQuantities: Boolean = false
    ): MobileKitchenOrder {
        // The comparator puts fragments without status 1 first, then orders by event sequence,
        // stage and received time; both line order and the state source follow it.
        val ordered = contentFragments.sortedWith(clientModeOrderComparator())
        // State comes from the greatest fragment; the fallback to ordered.last() applies only when
        // stateFragments is empty.
        val statusSource = stateFragments.maxWithOrNull(clientModeOrderComparator())
            ?: ordered.last()
        // The LinkedHashMap keeps first-seen line order while deduplicating by clientModeLineKey.
        val lines = LinkedHashMap<String, MobileKitchenOrderContent>()
        ordered.flatMap { it.content.orEmpty() }.forEach { line ->
            val key = clientModeLineKey(line)
            val current = lines[key]
            if (mergeDuplicateContentQuantities && current != null) {
                current.quantity += line.quantity
            } else {
                lines[key] = line.clone()
            }
        }
        // The result starts as a clone of the state source, so every field not set below comes
        // from it.
        return statusSource.clone().apply {
            content = ArrayList(lines.values)
            val trackingIds = contentFragments
                .asSequence()
                .mapNotNull { it.kdTrackingId?.ifEmpty { null } }
                .distinct()
                .toList()
            // The tracking id is overwritten only when all content fragments agree on exactly one.
            trackingIds.singleOrNull()?.let { kdTrackingId = it }
            if (completed) {
                status = 1
                productionStep = 3
                kdProductionStageId = 3
                // A completed aggregate takes the latest finish time among its content fragments.
                contentFragments.maxOfOrNull { it.timeFinished }?.let { timeFinished = it }
            } else {
                status = 0
                timeFinished = 0
                // Later fragments in comparator order overwrite a line's stage, so each line ends
                // with the stage of its latest fragment.
                val stageByLine = LinkedHashMap<String, Int>()
                stateFragments
                    .sortedWith(clientModeOrderComparator())
                    .forEach { fragment ->
                        fragment.content.orEmpty().forEach { line ->
                            stageByLine[clientModeLineKey(line)] = effectiveStageId(fragment)
                        }
                    }

                // Keep the stage only when every line shares the same stage.
                if (stageByLine.values.distinct().size != 1) {
                    // Mixed stages, or no lines at all, clear step, area and stage to 0.
                    productionStep = 0
                    kdProductionAreaId = 0
                    kdProductionStageId = 0
                }
            }
        }
    }

    private fun effectiveStageId(order: MobileKitchenOrder): Int {
        // A stage id of 0 counts as unset and falls back to productionStep; a null step becomes 0.
        return if (order.kdProductionStageId != 0) order.kdProductionStageId
        else order.productionStep ?: 0
    }

    /**
     * Most stable identity available for one visible line. Quantity is not
     * part of it.
     */
    private fun clientModeLineKey(
        content: MobileKitchenOrderContent
    ): String {
        // The first non-empty of guid, trackingId, itemKeyId (with id when nonzero), then
        // description with id, is used. So two lines with the same guid merge even if their
        // descriptions differ.
        nonEmpty(content.guid)?.let { return "guid:$it" }
        nonEmpty(content.trackingId)?.let { return "tracking:$it" }
        nonEmpty(content.itemKeyId)?.let { productId ->
            return if (content.id != 0) "item:$productId:id:${content.id}" else "item:$productId"
        }
        return "description:${content.itemDescription.orEmpty()}:id:${content.id}"
    }

    private fun nonEmpty(value: String?): String? = value?.ifEmpty { null }

    private fun clientModeOrderComparator(): Comparator<MobileKitchenOrder> {
        // Status 1 sorts after every other status, so completed fragments come last and win
        // maxWith.
        return compareBy<MobileKitchenOrder> {
            if (it.status == 1) 1 else 0
        }.thenBy { it.eventSequenceId }
            .thenBy { it.kdProductionStageId }
            .thenBy { it.timeReceived }
    }

    /**
     * Interaction is suppressed in client mode.
     */
    fun shouldSuppressInteraction(isClientMode: Boolean): Boolean {
        return isClientMode
    }

    /**
     * True when a completed order is still recent, measured from its finish time
     * or, when that is not set, from its received time.
     */
    fun shouldDisplayRecentCompletedOrder(
        order: MobileKitchenOrder,
        isClientMode: Boolean,
        now: Long,
        expirationMs: Long
    ): Boolean {
        // Age is measured from timeFinished when positive, else from timeReceived. With now 10000,
        // finished 4000 and expiration 5000 the age is 6000, so the order is hidden.
        return shouldDisplayCompletedOrder(order, isClientMode) &&
            now - (if (order.timeFinished > 0L) order.timeFinished else order.timeReceived) < expirationMs
    }

    fun shouldDisplayCompletedOrder(
        order: MobileKitchenOrder,
        isClientMode: Boolean
    ): Boolean {
        if (order.content.isNullOrEmpty()) return false
        // In client mode a completed order must also be neither a transfer nor a cancellation.
        if (order.status == 1) {
            return shouldDisplayOrder(order, isClientMode)
        }

        // Standard deployments can render completed transfer payloads.
        return !isClientMode && order.isTransfer()
    }

    /**
     * A completed order belongs to the completed column only. Do not display it
     * as a second active card in standard mode even if its stale production step
     * still contains a non-completion value.
     */
    fun shouldDisplayActiveOrderInStandardView(order: MobileKitchenOrder): Boolean {
        // The status and isShownAsCompleted checks come before the step check, so a stale step
        // cannot bring a completed order back.
        if (order.status == 1) return false
        if (order.isShownAsCompleted()) return false

        // The production stage id takes precedence when present.
        val effectiveStep = if (order.kdProductionStageId != 0) {
            order.kdProductionStageId
        } else {
            order.productionStep
        }
        // With no stage id and a null productionStep there is nothing to check, so the order is
        // shown.
        if (effectiveStep == null) return true
        // Step 3 matches what aggregateLogicalOrder writes for completed aggregates, and steps
        // accepted by ProductionStep.isClientModeStep are also kept out of the standard active
        // view.
        return effectiveStep != 3 &&
            !ProductionStep.isClientModeStep(effectiveStep)
    }
}
