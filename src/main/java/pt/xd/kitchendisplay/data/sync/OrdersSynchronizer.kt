/*
 * Mirrors the repository's received and archived order flows into the Application's in-memory
 * lists, and pushes edits back the other way. After initialize, each received-orders emission runs
 * one pass inside withReceivedOrdersLocked. In that pass a SyncContext is built from snapshots of
 * the app list, processRepositoryOrders matches every repository order to a card (by stage-aware
 * key, then fallback rules) and updates or queues it, processOrdersToRemove picks cards to drop,
 * and applyChangesToAppOrders applies removals before additions. Archived emissions merge
 * completed repository lines into the archive by GUID and collapse duplicates. A changed pass
 * persists storage and refreshes the registered StartActivity on the main dispatcher.
 */
package pt.xd.kitchendisplay.data.sync

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.CompletedOrderRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.di.DefaultDispatcher
import pt.xd.kitchendisplay.di.MainDispatcher
import pt.xd.kitchendisplay.domain.usecase.ProcessIncomingOrderUseCase
import pt.xd.kitchendisplay.entities.buildStageAwareKey
import pt.xd.kitchendisplay.entities.buildTransferKey
import pt.xd.kitchendisplay.entities.deepCopyContent
import pt.xd.kitchendisplay.entities.deepCopyContentAsPending
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.extractLinkedToGuids
import pt.xd.kitchendisplay.entities.extractTrackingIds
import pt.xd.kitchendisplay.entities.hasSameGuids
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.kitchendisplay.entities.productionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger.Companion.logDebug
import pt.xd.xdmapi.AppLogger.Companion.logError
import pt.xd.xdmapi.AppLogger.Companion.logInfo
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * A single shared instance, so the coroutine scope, the initialized flag and the registered
 * activity are the same for every caller of the sync methods.
 */
@Singleton
class OrdersSynchronizer @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val ordersRepository: OrdersRepository,
    private val completedOrderRepository: CompletedOrderRepository,
    private val transferConfirmationRepository: TransferConfirmationRepository,
    private val preferencesDataSource: PreferencesDataSource,
    @DefaultDispatcher private val defaultDispatcher: CoroutineDispatcher,
    @MainDispatcher private val mainDispatcher: CoroutineDispatcher
) {

    /**
     * Working state for one received-orders pass, created inside syncToApplicationOptimized and
     * dropped after it. The two snapshots are separate ArrayList copies of the live list, so they
     * hold the same order objects: in-place edits made during the pass show in both, while their
     * membership stays as it was at the start. Decisions are only queued in ordersToAdd and
     * ordersToRemove, and only applyChangesToAppOrders applies them.
     */
    internal data class SyncContext(
        val appOrdersSnapshot: List<MobileKitchenOrder>,
        val originalAppOrdersSnapshot: List<MobileKitchenOrder>,
        val appOrderIndex: MutableMap<String, MobileKitchenOrder>,
        val repositoryOrders: List<MobileKitchenOrder>,
        val repoOrderIndex: Map<String, MobileKitchenOrder>,
        val ordersToAdd: MutableList<MobileKitchenOrder> = mutableListOf(),
        val ordersToRemove: MutableList<MobileKitchenOrder> = mutableListOf(),
        /** Tracks which app orders have been matched/processed to avoid duplicate processing */
        val matchedAppOrders: MutableSet<MobileKitchenOrder> = mutableSetOf()
    )

    /**
     * SupervisorJob keeps a failure in one collector or refresh launch from cancelling the others.
     * Work runs on the injected default dispatcher unless a launch names another one.
     */
    private val scope = CoroutineScope(SupervisorJob() + defaultDispatcher)
    /**
     * Set once and never reset, so a second initialize call returns before starting duplicate
     * collectors.
     */
    private var isInitialized = false
    /**
     * The only target of refreshUI. While it is null, refresh launches still run but do nothing.
     */
    private var startActivity: StartActivity? = null

    /**
     * Limpa a referência a uma atividade específica.
     */
    fun clearStartActivity(activity: StartActivity) {
        // Identity comparison: if a newer activity has been registered since, clearing with the
        // older instance leaves the newer registration in place.
        if (startActivity === activity) {
            startActivity = null
        }
    }

    /**
     * Uses identity (===), not equals, in the same way clearStartActivity decides.
     */
    fun isStartActivityRegistered(activity: StartActivity): Boolean = startActivity === activity

    /**
     * Starts the two long-lived collectors, and nothing is mirrored into the Application until it
     * has run. The collectors run concurrently and work on separate app lists, one for received
     * orders and one for archived orders.
     */
    fun initialize() {
        if (isInitialized) return
        isInitialized = true

        // collectLatest cancels and waits for the previous block when a new list arrives.
        // syncToApplicationOptimized has no suspension point, so a pass that has started still
        // runs to the end. refreshUI fires only when the pass reported changes.
        scope.launch {
            ordersRepository.receivedOrders.collectLatest { repositoryOrders ->
                if (syncToApplicationOptimized(repositoryOrders)) refreshUI()
            }
        }
        // Same pattern for archived orders. syncArchivedToApplication catches its own failures and
        // returns false, so this collector keeps running.
        scope.launch {
            ordersRepository.archivedOrders.collectLatest { repoArchived ->
                if (syncArchivedToApplication(repoArchived)) refreshUI()
            }
        }
    }

    /**
     * Replaces the refresh target unconditionally. Passing null stops UI refreshes until another
     * activity registers.
     */
    fun setStartActivity(activity: StartActivity?) {
        startActivity = activity
    }

    /**
     * Syncs the repository orders into the Application's received orders and persists
     * the storage when anything changed.
     */
    internal fun syncToApplicationOptimized(repositoryOrders: List<MobileKitchenOrder>): Boolean {
        // Any exception in the pass is logged, using its message or, when that is null, the
        // exception class name. It is then reported as no change, so the collector stays alive and
        // no refresh is triggered.
        return try {
            // Returns false without syncing when the application context is not this app's
            // Application class.
            val application = context.applicationContext as? Application ?: return false
            // The block receives the live received-orders list, and its Boolean result becomes
            // hasChanges. All matching and mutation happens inside it, and storage is written only
            // after it returns.
            val hasChanges = application.withReceivedOrdersLocked { appOrders ->
                val appSnapshot = ArrayList(appOrders)
                // Both indexes are keyed by syncKey. The LinkedHashMap keeps app-list order when
                // its values are iterated. If two cards share a key, the later one takes the index
                // slot and the earlier one is reachable only through the snapshots. repoOrderIndex
                // likewise keeps the last repository order per key, while repositoryOrders still
                // holds all of them.
                val syncContext = SyncContext(
                    appOrdersSnapshot = appSnapshot,
                    originalAppOrdersSnapshot = ArrayList(appOrders),
                    appOrderIndex = appSnapshot.associateByTo(LinkedHashMap()) { it.syncKey() },
                    repositoryOrders = repositoryOrders,
                    repoOrderIndex = repositoryOrders.associateBy { it.syncKey() }
                )
                // Order matters here. Repository processing fills matchedAppOrders and
                // ordersToRemove, and the removal pass reads both to decide which cards are still
                // unmatched.
                val repositoryChanged = syncContext.processRepositoryOrders()
                // Returns true whenever ordersToRemove is non-empty, which includes removals
                // queued by the previous step.
                val removalChanged = syncContext.processOrdersToRemove()
                // Mutates the live list while still inside the block, so all queued decisions land
                // together.
                applyChangesToAppOrders(appOrders, syncContext)
                repositoryChanged || removalChanged
            }

            if (hasChanges) {
                application.updateStorage()
            }
            hasChanges
        } catch (e: Exception) {
            val errorMessage = e.message ?: e.javaClass.simpleName
            logError(R.string.log_sync_orders_failed, arrayOf<Any>(errorMessage), e)
            false
        }
    }

    /**
     * Every index, fallback re-key and duplicate check in this class uses this key. Changing
     * buildStageAwareKey therefore changes which repository order lands on which card and which
     * additions are dropped as duplicates.
     */
    internal fun MobileKitchenOrder.syncKey(): String = buildStageAwareKey()

    internal fun SyncContext.processRepositoryOrders(): Boolean {
        // Runs before any matching, so reverse-transfer cards emptied here are already queued for
        // removal and gone from appOrderIndex before repository orders are resolved against it.
        var hasChanges = removeAllObsoleteReverseTransfers()
        repositoryOrders.forEach { repoOrder ->
            val repoKey = repoOrder.syncKey()
            val found = resolveAppOrder(repoOrder, repoKey)
            // The call is kept on the left of || so it runs for every repository order, even after
            // an earlier order has set hasChanges.
            hasChanges = if (found != null) {
                updateExistingOrder(found, repoOrder) || hasChanges
            } else {
                processNewOrder(repoOrder, repoKey) || hasChanges
            }
        }
        return hasChanges
    }

    /**
     * Resolution order is an exact key hit in appOrderIndex first, then a fallback chosen by
     * whether the repository order is a transfer. Any hit is added to matchedAppOrders, so the
     * removal pass keeps it and later fallbacks skip it.
     */
    private fun SyncContext.resolveAppOrder(repoOrder: MobileKitchenOrder, key: String): MobileKitchenOrder? {
        appOrderIndex[key]?.let { matchedAppOrders.add(it); return it }
        val fallback = if (repoOrder.isTransfer()) {
            findTransferFallbackMatch(repoOrder)
        } else {
            findRegularFallbackMatch(repoOrder)
        }
        if (fallback != null) {
            matchedAppOrders.add(fallback)
            // Re-keys the fallback card under the repository key, so later lookups with the same
            // key in this pass find it directly. The card's own fields are left unchanged at this
            // point.
            appOrderIndex.remove(fallback.syncKey())
            appOrderIndex[key] = fallback
        }
        return fallback
    }

    /**
     * Transfer fallback: the first unmatched status-2 card in the snapshot with the same order id,
     * source table and destination table. Stage fields are not compared.
     */
    private fun SyncContext.findTransferFallbackMatch(repoOrder: MobileKitchenOrder): MobileKitchenOrder? =
        appOrdersSnapshot.firstOrNull { app ->
            app.orderId == repoOrder.orderId &&
                app.sourceTable == repoOrder.sourceTable &&
                app.tableNumber == repoOrder.tableNumber &&
                app.status == 2 &&
                app !in matchedAppOrders
        }

    /**
     * Candidates are unmatched non-transfer cards of the same order and table, taken in snapshot
     * order. A staged repository order takes the first card with the same stage identity, and a
     * stageless one takes the first stageless card. Failing that, the last-resort rule below
     * applies, and it can only match a staged repository order.
     */
    private fun SyncContext.findRegularFallbackMatch(repoOrder: MobileKitchenOrder): MobileKitchenOrder? {
        val sameTableCandidates = appOrdersSnapshot
            .filter { app -> app.orderId == repoOrder.orderId && app.tableNumber == repoOrder.tableNumber && !app.isTransfer() && app !in matchedAppOrders }

        // Example: repository stage 2, area 5, line A×3, with no stage-2 card at the table. An app
        // card at stage 3, area 7, holding A×3 matches through the last resort. One at stage 3,
        // area 5, or one holding A×2, does not.
        if (repoOrder.kdProductionStageId != 0) {
            sameTableCandidates.firstOrNull { it.hasSameStageIdentityAs(repoOrder) }?.let { return it }
        } else {
            sameTableCandidates.firstOrNull { it.kdProductionStageId == 0 }?.let { return it }
        }

        // Last resort: a later-stage card from another area whose per-GUID quantities
        // match the repository fragment.
        return sameTableCandidates.firstOrNull { app ->
            repoOrder.kdProductionStageId != 0 &&
                app.kdProductionStageId > repoOrder.kdProductionStageId &&
                app.kdProductionAreaId != repoOrder.kdProductionAreaId &&
                app.hasSameContentQuantities(repoOrder)
        }
    }

    /**
     * For each incoming transfer with at least one GUID or linked GUID, strips those identifiers
     * from status-2 cards at the transfer's source table. This is skipped when the confirmation
     * repository already holds the route given as destination first and source second, the reverse
     * of the argument order used in isObsoleteTransferConfirmed.
     */
    private fun SyncContext.removeAllObsoleteReverseTransfers(): Boolean {
        var hasChanges = false
        val incomingTransfers = repositoryOrders.filter { it.isTransfer() }
        incomingTransfers.forEach { transferOrder ->
            val allIncomingIds = transferOrder.content.extractGuids() +
                transferOrder.content.extractLinkedToGuids()
            // A transfer without identifiers cannot overlap any card, so it is skipped.
            if (allIncomingIds.isEmpty()) return@forEach
            if (transferConfirmationRepository.hasConfirmedTransferForRoute(
                    transferOrder.tableNumber, transferOrder.sourceTable, allIncomingIds
                )
            ) return@forEach

            // Scans appOrderIndex values rather than the snapshot. Cards that have lost their
            // index slot, such as earlier removals or the losing card of a duplicate key, are not
            // touched, and cards already queued for removal are skipped.
            val obsoleteOrders = appOrderIndex.values
                .filter { app ->
                    app.status == 2 && app.tableNumber == transferOrder.sourceTable &&
                        app !in ordersToRemove && app.hasOverlappingGuids(allIncomingIds)
                }
            // A card is left alone when its own route is already confirmed for its identifiers or
            // when it is a protected transfer card.
            obsoleteOrders.forEach { obsolete ->
                if (!obsolete.isObsoleteTransferConfirmed() && !obsolete.isTransferProtected()) {
                    hasChanges = removeObsoleteContent(obsolete, allIncomingIds) || hasChanges
                }
            }
        }
        return hasChanges
    }

    /**
     * Returns true if this transfer card is protected and must not be removed by the
     * reverse-transfer or obsolete-content-cleanup logic.
     */
    private fun MobileKitchenOrder.isTransferProtected(): Boolean =
        ProcessIncomingOrderUseCase.isTransferCardProtected(orderId, sourceTable, tableNumber)

    /**
     * Returns true if the obsolete order's identifiers already match a confirmed transfer
     * for its own route (source → destination).
     */
    private fun MobileKitchenOrder.isObsoleteTransferConfirmed(): Boolean {
        // The identifiers are the union of the card's GUIDs and linked-to GUIDs. They are passed
        // with the card's source table first and its own table second.
        val obsoleteCompletedIds = content.extractGuids() + content.extractLinkedToGuids()
        return transferConfirmationRepository.hasConfirmedTransferForRoute(
            sourceTable, tableNumber, obsoleteCompletedIds
        )
    }

    /**
     * Removes every line whose non-empty guid or linkedToGuid is among the identifiers. If the
     * card ends with no lines, or had null content, it is queued for removal and dropped from
     * appOrderIndex, so no later repository order in this pass can match it. Otherwise it keeps
     * its remaining lines and only the removed count is logged.
     */
    private fun SyncContext.removeObsoleteContent(obsolete: MobileKitchenOrder, allIncomingIdentifiers: Set<String>): Boolean {
        val obsoleteContentToRemove = obsolete.content?.filter { content ->
            val contentGuid = content.guid?.takeIf { it.isNotEmpty() }
            val contentLinkedToGuid = content.linkedToGuid?.takeIf { it.isNotEmpty() }
            (contentGuid != null && allIncomingIdentifiers.contains(contentGuid)) ||
                (contentLinkedToGuid != null && allIncomingIdentifiers.contains(contentLinkedToGuid))
        } ?: emptyList()

        obsolete.content?.removeAll(obsoleteContentToRemove.toSet())

        if (obsolete.content.isNullOrEmpty()) {
            val obsoleteOrderId = obsolete.orderId
            val obsoleteSourceTable = obsolete.sourceTable
            val obsoleteTableNumber = obsolete.tableNumber
            ordersToRemove.add(obsolete)
            appOrderIndex.remove(obsolete.syncKey())
            logInfo(R.string.log_transfer_obsolete_removed, obsoleteOrderId, obsoleteSourceTable, obsoleteTableNumber)
        } else {
            logInfo(R.string.log_transfer_items_removed, obsolete.orderId, obsoleteContentToRemove.size)
        }
        return true
    }

    /**
     * True when any of the card's GUIDs or linked-to GUIDs is in the given set. An empty set, or a
     * card without identifiers, gives false.
     */
    private fun MobileKitchenOrder.hasOverlappingGuids(identifiers: Set<String>): Boolean =
        (content.extractGuids() + content.extractLinkedToGuids()).intersect(identifiers).isNotEmpty()

    /**
     * Applies one repository order to its matched card. A completed repository order (status 1)
     * only queues the card for removal, and a transfer may be dropped in favour of a newer reverse
     * transfer. Otherwise status and source table are copied, content is replaced by the filtered
     * repository lines, and stage fields advance only when newer.
     */
    private fun SyncContext.updateExistingOrder(appOrder: MobileKitchenOrder, repoOrder: MobileKitchenOrder): Boolean {
        if (repoOrder.status == 1) {
            ordersToRemove.add(appOrder)
            return true
        }

        // A superseded transfer returns at once without copying anything. Otherwise the
        // reverse-direction cleanup runs before the card itself is updated.
        if (repoOrder.isTransfer() && isSupersededByNewerReverse(appOrder, repoOrder)) return true
        if (repoOrder.isTransfer()) removeObsoleteReverseTransfers(repoOrder)

        val previousStatus = appOrder.status
        // Captured before content is replaced, so identityReassigned can compare the old and new
        // GUID sets.
        val previousGuids = appOrder.content.extractGuids()

        appOrder.status = repoOrder.status
        appOrder.sourceTable = repoOrder.sourceTable

        // A null repository content leaves the card's lines untouched and counts as no content
        // change.
        val contentChanged = repoOrder.content?.let { repoContent ->
            val activeSourceGuids =
                if (repoOrder.isTransfer()) getActiveSourceGuids(repoOrder) else emptySet()
            val filtered = filterCompletedContentPreservingActive(repoContent, activeSourceGuids)
            // Every repository line was filtered out as completed, so the card is queued for
            // removal and dropped from the index. An empty repository list does not take this
            // path: the card is left with an empty list.
            if (filtered.isEmpty() && repoContent.isNotEmpty()) {
                ordersToRemove.add(appOrder)
                appOrderIndex.remove(appOrder.syncKey())
                return true
            }

            // Compared through contentSyncSignature, so reordered but otherwise identical lines do
            // not count as a change.
            val changed = hasContentChanged(appOrder.content, filtered)
            appOrder.content = if (repoOrder.isTransfer()) {
                // Transfer cards are copied with their lines reset to pending.
                filtered.deepCopyContentAsPending()
            } else {
                filtered.deepCopyContent()
            }
            changed
        } ?: false

        val statusChanged = previousStatus != repoOrder.status
        // identityReassigned is true only for non-transfer orders whose non-empty GUID set
        // changed. Example: a card with {A,B} receiving {C} sets it, while {A,B} again, or an
        // empty side, does not. It only exempts the update from the stageless-echo check.
        val stageChanged = applyRepositoryStageIfNewer(
            appOrder,
            repoOrder,
            identityReassigned = !repoOrder.isTransfer() &&
                previousGuids.isNotEmpty() &&
                repoOrder.content.extractGuids().isNotEmpty() &&
                previousGuids != repoOrder.content.extractGuids()
        )

        // Transfer updates always report a change, even when nothing differs. Any pass with a
        // matched transfer therefore persists storage and refreshes the UI.
        return contentChanged || statusChanged || stageChanged || repoOrder.isTransfer()
    }

    /**
     * Applies repository production-stage fields only when they are ahead of the cached app copy,
     * so stale rows cannot move a card backwards.
     */
    private fun applyRepositoryStageIfNewer(
        appOrder: MobileKitchenOrder,
        repoOrder: MobileKitchenOrder,
        identityReassigned: Boolean = false
    ): Boolean {
        // The checks run in order: no repository stage, a stale sequence, a downgrade, a
        // sequence-less echo, and a same-stage repeat. Each of them leaves the card unchanged and
        // returns false.
        val repoStageId = repoOrder.kdProductionStageId
        if (repoStageId == 0) return false
        // Example: card at stage 3 with sequence 10. Repository stage 2 with sequence 12 passes
        // every check and moves the card to stage 2. Stage 2 with sequence 9 is rejected here as
        // stale. Stage 2 with sequence 0 is rejected on the next line as a downgrade.
        if (appOrder.isStaleSequencedStageUpdate(repoOrder)) return false
        if (appOrder.wouldDowngradeStage(repoOrder, repoStageId)) return false
        if (appOrder.isStagelessEchoForSameCard(repoOrder, repoStageId, identityReassigned)) return false
        // Same stage, area and step: only a positive sequence that differs from the card's is
        // applied. At this point it can only be higher, since a lower one was already rejected as
        // stale. Example: card at stage 4 with sequence 5 and repository stage 4 with sequence 7
        // returns true and stores 7.
        if (appOrder.kdProductionStageId == repoStageId &&
            appOrder.kdProductionAreaId == repoOrder.kdProductionAreaId &&
            appOrder.productionStep == repoStageId
        ) {
            if (repoOrder.eventSequenceId <= 0 || appOrder.eventSequenceId == repoOrder.eventSequenceId) {
                return false
            }
        }

        appOrder.kdProductionStageId = repoStageId
        appOrder.kdProductionAreaId = repoOrder.kdProductionAreaId
        appOrder.productionStep = repoStageId
        // A non-positive repository sequence never overwrites the stored one, so the card keeps
        // its last known sequence for later staleness checks.
        if (repoOrder.eventSequenceId > 0) {
            appOrder.eventSequenceId = repoOrder.eventSequenceId
        }
        return true
    }

    /**
     * Only a positive repository sequence can be judged stale, and the card's sequence must be
     * strictly greater.
     */
    private fun MobileKitchenOrder.isStaleSequencedStageUpdate(repoOrder: MobileKitchenOrder): Boolean =
        repoOrder.eventSequenceId > 0 && eventSequenceId > repoOrder.eventSequenceId

    /**
     * A lower repository stage counts as a downgrade unless the card has a positive sequence and
     * the repository's sequence is strictly newer.
     */
    private fun MobileKitchenOrder.wouldDowngradeStage(
        repoOrder: MobileKitchenOrder,
        repoStageId: Int
    ): Boolean = repoStageId < kdProductionStageId &&
        (eventSequenceId <= 0 || repoOrder.eventSequenceId <= eventSequenceId)

    /**
     * Without a repository sequence, a staged card ignores a repository stage at or below its own
     * unless its GUIDs were reassigned. Example: card at stage 3 with repository stage 3 or 2 and
     * sequence 0 is ignored, while stage 4 with sequence 0 is applied.
     */
    private fun MobileKitchenOrder.isStagelessEchoForSameCard(
        repoOrder: MobileKitchenOrder,
        repoStageId: Int,
        identityReassigned: Boolean
    ): Boolean = !identityReassigned &&
        repoOrder.eventSequenceId <= 0 &&
        kdProductionStageId != 0 &&
        repoStageId <= kdProductionStageId

    private fun hasContentChanged(
        currentContent: List<MobileKitchenOrderContent>?,
        nextContent: List<MobileKitchenOrderContent>?
    ): Boolean = contentSyncSignature(currentContent) != contentSyncSignature(nextContent)

    /**
     * Joins identity, status, stage fields, finish time and the content signature with "|",
     * writing a null productionStep as -1. Equal signatures mean a card already mirrors the
     * repository order.
     */
    internal fun orderSyncSignature(order: MobileKitchenOrder): String = listOf(
        order.orderId.toString(),
        order.tableNumber.toString(),
        order.sourceTable.toString(),
        order.status.toString(),
        order.kdProductionStageId.toString(),
        order.kdProductionAreaId.toString(),
        order.productionStep?.toString() ?: "-1",
        order.timeFinished.toString(),
        contentSyncSignature(order.content)
    ).joinToString("|")

    /**
     * Each line becomes guid:linkedToGuid:trackingId:quantity:status:timeFinished:itemKeyId, with
     * null and empty identifiers written alike. Lines are sorted before being joined with ";", so
     * line order never affects the result and null content gives the same signature as an empty
     * list.
     */
    internal fun contentSyncSignature(content: List<MobileKitchenOrderContent>?): String = (content ?: emptyList())
        .map { line ->
            listOf(
                line.guid?.takeIf { it.isNotEmpty() }.orEmpty(),
                line.linkedToGuid?.takeIf { it.isNotEmpty() }.orEmpty(),
                line.trackingId?.takeIf { it.isNotEmpty() }.orEmpty(),
                line.quantity.toString(),
                line.status.toString(),
                line.timeFinished.toString(),
                line.itemKeyId.orEmpty()
            ).joinToString(":")
        }
        .sorted()
        .joinToString(";")

    /**
     * Returns true, and schedules [appOrder] for removal, when the repository holds a reverse
     * transfer over the same items whose content is newer than [repoOrder]'s.
     */
    private fun SyncContext.isSupersededByNewerReverse(appOrder: MobileKitchenOrder, repoOrder: MobileKitchenOrder): Boolean {
        val repoIds = repoOrder.content.extractGuids() + repoOrder.content.extractLinkedToGuids()
        if (repoIds.isEmpty()) return false
        // Reverse means the other transfer's destination is this one's source and its source is
        // this one's destination. The identity check (!==) excludes the order itself.
        val reverseTransfer = repoOrderIndex.values.firstOrNull { repo ->
            repo !== repoOrder &&
                repo.isTransfer() &&
                repo.tableNumber == repoOrder.sourceTable &&
                repo.sourceTable == repoOrder.tableNumber &&
                repo.hasOverlappingGuids(repoIds)
        } ?: return false
        // Protected transfer cards are never purged here.
        if (appOrder.isTransferProtected()) return false
        val repoMaxEventId = repoOrder.content?.maxOfOrNull { it.eventId } ?: 0
        val reverseMaxEventId = reverseTransfer.content?.maxOfOrNull { it.eventId } ?: 0
        if (repoMaxEventId >= reverseMaxEventId) return false
        ordersToRemove.add(appOrder)
        appOrderIndex.remove(appOrder.syncKey())
        logInfo(R.string.log_transfer_obsolete_removed, appOrder.orderId, appOrder.sourceTable, appOrder.tableNumber)
        return true
    }

    /**
     * Plain filter used for new regular cards. It drops every line that isContentItemCompleted
     * reports as completed, with no exceptions for active source lines or strikethrough.
     */
    private fun filterCompletedContent(content: ArrayList<MobileKitchenOrderContent>): ArrayList<MobileKitchenOrderContent> =
        ArrayList(content.filter { !isContentItemCompleted(it) })

    /**
     * Filters out completed content, but keeps lines whose GUID is still active on the
     * source order and lines kept for strikethrough.
     */
    private fun filterCompletedContentPreservingActive(
        content: ArrayList<MobileKitchenOrderContent>,
        activeSourceGuids: Set<String>
    ): ArrayList<MobileKitchenOrderContent> = ArrayList(content.filter { item ->
        val guid = item.guid?.takeIf { it.isNotEmpty() }
        when {
            // An active source GUID keeps the line even when it is completed, and this check comes
            // first.
            guid != null && activeSourceGuids.contains(guid) -> true
            // With strikethrough enabled, lines with a non-zero status stay so they can be shown
            // as completed. All other completed lines are dropped.
            shouldPreserveCompletedContentForStrikethrough(item) -> true
            else -> !isContentItemCompleted(item)
        }
    })

    /**
     * Lines with a negative quantity are never treated as completed. A line counts as completed
     * when ordersRepository reports its non-empty guid, or else its non-empty trackingId, through
     * isAnyGuidCompleted. A line with neither identifier is kept.
     */
    private fun isContentItemCompleted(item: MobileKitchenOrderContent): Boolean {
        if (item.quantity < 0.0) return false
        val itemGuid = item.guid?.takeIf { it.isNotEmpty() }
        val itemTrackingId = item.trackingId?.takeIf { it.isNotEmpty() }
        return (itemGuid != null && ordersRepository.isAnyGuidCompleted(listOf(itemGuid))) ||
            (itemTrackingId != null && ordersRepository.isAnyGuidCompleted(listOf(itemTrackingId)))
    }

    /**
     * Any non-zero line status, or a positive finish time, counts as a completed marker.
     */
    private fun MobileKitchenOrderContent.hasCompletedMarker(): Boolean =
        status != 0 || timeFinished > 0L

    /**
     * Returns true when the order itself or any of its lines carries a completed marker.
     */
    private fun MobileKitchenOrder.hasCompletedContentMarker(): Boolean =
        status == 1 ||
            timeFinished > 0L ||
            content.orEmpty().any { it.hasCompletedMarker() }

    /**
     * Reads the preference on every call, so a change takes effect on the next pass.
     */
    private fun shouldPreserveCompletedContentForStrikethrough(item: MobileKitchenOrderContent): Boolean =
        preferencesDataSource.shouldStrikethroughOnComplete() && item.status != 0

    /**
     * A completed repository order (status 1) with no matching card is ignored and never added.
     */
    private fun SyncContext.processNewOrder(repoOrder: MobileKitchenOrder, key: String): Boolean {
        if (repoOrder.status == 1) return false
        if (repoOrder.isTransfer()) return processNewTransferOrder(repoOrder, key)
        return processNewRegularOrder(repoOrder, key)
    }

    /**
     * Checks run in order: an identical transfer already in the list, a reverse route already
     * confirmed for these identifiers, and an overlapping reverse transfer in the repository with
     * newer line events. Any of them skips the order. A transfer without identifiers skips the
     * last two checks and is added.
     */
    private fun SyncContext.processNewTransferOrder(repoOrder: MobileKitchenOrder, key: String): Boolean {
        if (transferAlreadyExists(repoOrder)) {
            logInfo(R.string.log_transfer_already_exists, repoOrder.orderId, repoOrder.sourceTable, repoOrder.tableNumber)
            return false
        }
        val repoIdentifiers = repoOrder.content.extractGuids() + repoOrder.content.extractLinkedToGuids()
        if (repoIdentifiers.isNotEmpty()) {
            // Skip when the reverse route is already confirmed for these items, unless the
            // card is protected.
            if (transferConfirmationRepository.hasConfirmedTransferForRoute(
                    repoOrder.tableNumber,
                    repoOrder.sourceTable,
                    repoIdentifiers
                ) && !repoOrder.isTransferProtected()
            ) {
                logInfo(
                    R.string.log_transfer_skipped_reverse_confirmed,
                    repoOrder.orderId,
                    repoOrder.sourceTable,
                    repoOrder.tableNumber
                )
                return false
            }

            // Skip when an overlapping reverse transfer in the repository carries newer content.
            val activeSame = repoOrderIndex.values.firstOrNull { other ->
                other !== repoOrder &&
                    other.isTransfer() &&
                    other.tableNumber == repoOrder.sourceTable &&
                    other.sourceTable == repoOrder.tableNumber &&
                    other.hasOverlappingGuids(repoIdentifiers)
            }
            // Example: this transfer's highest line eventId is 4 and the reverse transfer's is 6,
            // so it is skipped unless protected. With 6 against 6 it is added.
            if (activeSame != null &&
                !repoOrder.isTransferProtected() &&
                (repoOrder.content?.maxOfOrNull { it.eventId } ?: 0) < (activeSame.content?.maxOfOrNull { it.eventId } ?: 0)
            ) {
                logInfo(
                    R.string.log_transfer_skipped_newer_reverse,
                    repoOrder.orderId,
                    repoOrder.sourceTable,
                    repoOrder.tableNumber
                )
                return false
            }
        }
        // Before adding, removes lines carrying this transfer's identifiers from unconfirmed,
        // unprotected status-2 cards at its source table.
        removeObsoleteReverseTransfers(repoOrder)
        addTransferToContext(repoOrder, key)
        return true
    }

    /**
     * Compares buildTransferKey against status-2 index values, so cards dropped from the index
     * earlier in the pass do not block the add.
     */
    private fun SyncContext.transferAlreadyExists(repoOrder: MobileKitchenOrder): Boolean {
        val newKey = repoOrder.buildTransferKey()
        return appOrderIndex.values.any { app ->
            app.status == 2 && app.buildTransferKey() == newKey
        }
    }

    /**
     * Works like removeAllObsoleteReverseTransfers for a single transfer, but without the
     * confirmed-reverse-route guard on the incoming side and without using each card's result.
     */
    private fun SyncContext.removeObsoleteReverseTransfers(repoOrder: MobileKitchenOrder) {
        val repoIdentifiers = repoOrder.content.extractGuids() + repoOrder.content.extractLinkedToGuids()
        if (repoIdentifiers.isEmpty()) return

        val obsoleteReverseTransfers = appOrderIndex.values
            .filter { app ->
                app.status == 2 && app.tableNumber == repoOrder.sourceTable &&
                    app !in ordersToRemove && app.hasOverlappingGuids(repoIdentifiers)
            }
        obsoleteReverseTransfers.forEach { obsolete ->
            if (!obsolete.isObsoleteTransferConfirmed() && !obsolete.isTransferProtected()) {
                removeObsoleteContent(obsolete, repoIdentifiers)
            }
        }
    }

    /**
     * The clone's lines are filtered as in an update and reset to pending. If filtering removes
     * every line of a non-empty list, nothing is queued and nothing is logged. The clone is
     * indexed under the key, so a later repository order with the same key in this pass reaches
     * updateExistingOrder instead of being added again.
     */
    private fun SyncContext.addTransferToContext(repoOrder: MobileKitchenOrder, key: String) {
        val clone = repoOrder.clone()
        clone.content?.let { cloneContent ->
            val activeGuids = getActiveSourceGuids(repoOrder)
            val filtered = filterCompletedContentPreservingActive(cloneContent, activeGuids)
            if (filtered.isEmpty() && cloneContent.isNotEmpty()) return

            clone.content = filtered.deepCopyContentAsPending()
        }
        ordersToAdd.add(clone)
        appOrderIndex[key] = clone
        logInfo(R.string.log_sync_transfer_added, repoOrder.orderId, repoOrder.sourceTable, repoOrder.tableNumber)
    }

    /**
     * Returns the GUIDs of the positive-quantity lines of the transfer's source order.
     */
    private fun SyncContext.getActiveSourceGuids(transferOrder: MobileKitchenOrder): Set<String> {
        // The repository lookup takes the first non-transfer order with the same id at the source
        // table, whatever its status. The app fallback excludes status-2 cards.
        val sourceTable = transferOrder.sourceTable
        // A transfer with source table 0 has no source order, so no line counts as active.
        if (sourceTable == 0) return emptySet()

        // Prefer the repository copy of the source order; fall back to the app snapshot.
        val sourceOrder = repoOrderIndex.values.firstOrNull { repo ->
            repo.orderId == transferOrder.orderId &&
                repo.tableNumber == sourceTable &&
                repo.isTransfer().not()
        } ?: appOrdersSnapshot.firstOrNull { app ->
            app.orderId == transferOrder.orderId &&
                app.tableNumber == sourceTable &&
                app.status != 2
        }

        // Only lines with a positive quantity and a non-empty guid contribute. A missing source
        // order, or one with null content, gives an empty set.
        return sourceOrder?.content
            ?.filter { content -> content.quantity > 0.0 }
            ?.mapNotNull { content -> content.guid?.takeIf { it.isNotEmpty() } }
            ?.toSet()
            ?: emptySet()
    }

    /**
     * Gates for a repository order with no matched card, in order. Completed or archived orders
     * are skipped. A same-identity card with shared GUIDs is reused. Fragments whose GUIDs already
     * sit on the table, or that a later stage has already absorbed, are skipped. A transfer card
     * with the same GUID set absorbs the order. Otherwise a filtered clone is queued.
     */
    private fun SyncContext.processNewRegularOrder(repoOrder: MobileKitchenOrder, key: String): Boolean {
        val repoGuids = repoOrder.content.extractGuids()
        if (isOrderCompletedOrArchived(repoOrder, repoGuids)) return false

        // Reuse an app card that already owns these GUIDs for the same stage identity.
        val existingSameIdentity = findExistingOrderNeedingContentSync(repoOrder, repoGuids)
        if (existingSameIdentity != null) {
            matchedAppOrders.add(existingSameIdentity)
            appOrderIndex.remove(existingSameIdentity.syncKey())
            appOrderIndex[key] = existingSameIdentity
            // The reused card is marked matched and re-keyed first, so the removal pass keeps it.
            // The result is whatever updateExistingOrder reports, including removal when the order
            // is complete.
            return updateExistingOrder(existingSameIdentity, repoOrder)
        }

        // Do not add a fragment whose GUIDs already exist, fully or partly, on another
        // card at the same table.
        if (hasExistingGuidsAtTable(repoOrder, repoGuids)) {
            return false
        }

        if (isPriorStageFragmentAlreadyAdvancedInApp(repoOrder)) {
            return false
        }

        val existingTransfer = findExistingConfirmedTransfer(
            repoOrder = repoOrder,
            repoGuids = repoGuids,
            appOrdersSnapshot = appOrdersSnapshot
        )
        if (existingTransfer != null) {
            // Merging mutates the existing card in place; nothing is queued, and the call still
            // counts as a change.
            mergeIntoConfirmedTransfer(existingTransfer, repoOrder)
        } else {
            val regularClone = repoOrder.clone()
            regularClone.content?.let { cloneContent ->
                val filtered = filterCompletedContent(cloneContent)
                // A clone whose every line is completed is dropped. A clone with null or empty
                // content is still queued.
                if (filtered.isEmpty() && cloneContent.isNotEmpty()) return false
                regularClone.content = filtered
            }
            ordersToAdd.add(regularClone)
            // Indexing the clone lets later repository orders with the same key in this pass
            // update it instead of adding a second card. hasExistingGuidsAtTable also sees it
            // through ordersToAdd.
            appOrderIndex[key] = regularClone
        }
        return true
    }

    /**
     * Finds an unmatched app card with the same stage identity that shares GUIDs with
     * [repoOrder] but whose sync signature differs from it.
     */
    private fun SyncContext.findExistingOrderNeedingContentSync(
        repoOrder: MobileKitchenOrder,
        repoGuids: Set<String>
    ): MobileKitchenOrder? {
        // Without GUIDs there is nothing to match on, so no card is reused.
        if (repoGuids.isEmpty()) return null

        val sameIdentityCandidates = appOrdersSnapshot
            .filter { app ->
                app !in matchedAppOrders &&
                    app !in ordersToRemove &&
                    app.orderId == repoOrder.orderId &&
                    app.tableNumber == repoOrder.tableNumber &&
                    app.status != 2
            }
            .let { appOrders ->
                if (repoOrder.kdProductionStageId != 0) {
                    appOrders.filter { app -> app.hasSameStageIdentityAs(repoOrder) }
                } else {
                    appOrders.filter { app -> app.kdProductionStageId == 0 }
                }
            }

        // Because of the signature check, a card that already equals the repository order is not
        // reused here. Such an order falls through to hasExistingGuidsAtTable, which skips it
        // because the shared GUIDs are found.
        return sameIdentityCandidates.firstOrNull { app ->
            val appGuids = app.content.extractGuids()
            appGuids.isNotEmpty() &&
                repoGuids.any(appGuids::contains) &&
                orderSyncSignature(app) != orderSyncSignature(repoOrder)
        }
    }

    private fun SyncContext.isOrderCompletedOrArchived(
        repoOrder: MobileKitchenOrder,
        repoGuids: Set<String>
    ): Boolean {
        // With GUIDs, completion is checked per GUID set through ordersRepository alone. Without
        // GUIDs, either the completed-order repository or the recent-completion check by order and
        // table is enough.
        val completed = if (repoGuids.isNotEmpty()) {
            ordersRepository.isOrderRecentlyCompletedWithGuids(repoOrder.orderId, repoOrder.tableNumber, repoGuids)
        } else {
            completedOrderRepository.isOrderCompleted(repoOrder.orderId, repoOrder.tableNumber) ||
                ordersRepository.isOrderRecentlyCompleted(repoOrder.orderId, repoOrder.tableNumber)
        }
        if (completed) {
            logDebug("SYNC_ORDER_SKIPPED: orderId=${repoOrder.orderId} table=${repoOrder.tableNumber} reason=isOrderCompleted")
            return true
        }
        // Checked only when the order is not already completed. Both skip reasons are logged at
        // debug level.
        if (isOrderContentArchived(repoOrder, repoGuids)) {
            logDebug("SYNC_ORDER_SKIPPED: orderId=${repoOrder.orderId} table=${repoOrder.tableNumber} reason=contentArchived")
            return true
        }
        return false
    }

    /**
     * Returns true if the GUIDs of [repoOrder] already exist, fully or partly, on an unmatched
     * app card (or a card queued for adding) for the same order and table, restricted to the
     * same stage identity when [repoOrder] has a stage.
     */
    private fun SyncContext.hasExistingGuidsAtTable(
        repoOrder: MobileKitchenOrder,
        repoGuids: Set<String>
    ): Boolean {
        // The pool is snapshot cards not yet matched or queued for removal, plus cards queued for
        // adding in this pass, excluding status-2 cards. Stage identity narrows it only for staged
        // repository orders.
        if (repoGuids.isEmpty()) return false
        val existingTableGuids = (appOrdersSnapshot.filter { app -> app !in matchedAppOrders && app !in ordersToRemove } + ordersToAdd)
            .filter { app ->
                app.orderId == repoOrder.orderId &&
                    app.tableNumber == repoOrder.tableNumber &&
                    app.status != 2
            }
            .let { appOrders ->
                if (repoOrder.kdProductionStageId != 0) {
                    appOrders.filter { app -> app.hasSameStageIdentityAs(repoOrder) }
                } else {
                    appOrders
                }
            }
            .flatMap { app -> app.content.orEmpty().mapNotNull { it.guid } }
            .toSet()
        // Taken together, the two checks skip the order whenever at least one GUID already exists.
        // Example: repository {A,B} against existing {A,B} is skipped as allGuidsExist, against
        // {B} as overlappingGuids, and against {C} it is kept.
        val missingGuids = repoGuids - existingTableGuids
        if (missingGuids.isEmpty()) {
            logDebug("SYNC_ORDER_SKIPPED: orderId=${repoOrder.orderId} table=${repoOrder.tableNumber} reason=allGuidsExist")
            return true
        }
        val overlapping = repoGuids.intersect(existingTableGuids)
        if (overlapping.isNotEmpty()) {
            logDebug("SYNC_ORDER_SKIPPED: orderId=${repoOrder.orderId} table=${repoOrder.tableNumber} reason=overlappingGuids")
            return true
        }
        return false
    }

    /**
     * Returns true when an app card at a later stage already holds content of this
     * earlier-stage repository fragment and adding it would exceed the repository totals.
     */
    private fun SyncContext.isPriorStageFragmentAlreadyAdvancedInApp(repoOrder: MobileKitchenOrder): Boolean {
        // Only staged repository fragments with positive-quantity content are checked. Local cards
        // are the snapshot minus queued removals plus queued additions, limited to non-transfer
        // cards of the same order and table.
        val repoContentQty = contentQuantitiesByIdentity(repoOrder.content)
        if (repoContentQty.isEmpty()) return false

        val repoStage = repoOrder.kdProductionStageId
        if (repoStage == 0) return false

        val localOrders = (appOrdersSnapshot - ordersToRemove.toSet()) + ordersToAdd
        val appOrders = localOrders.filter { app ->
            !app.isTransfer() && app.orderId == repoOrder.orderId && app.tableNumber == repoOrder.tableNumber
        }

        // Only the first card at a strictly later stage that shares a content key decides the
        // result; later cards are not examined.
        for (appOrder in appOrders) {
            if (appOrder.kdProductionStageId <= repoStage) continue

            val appQty = contentQuantitiesByIdentity(appOrder.content)
            if (appQty.keys.none { it in repoContentQty.keys }) continue

            val repoFragments = repositoryOrders.filter { repo ->
                !repo.isTransfer() && repo.orderId == repoOrder.orderId && repo.tableNumber == repoOrder.tableNumber
            }
            // When the app already holds at least as many fragments as the repository, the
            // fragment is never treated as advanced.
            if (appOrders.size >= repoFragments.size) {
                return false
            }

            val repoTotalByGuid = contentQuantitiesByIdentity(
                repoFragments.flatMap { repo -> repo.content.orEmpty() }
            )
            // Example: the repository has two fragments of A×1 each, and the app has one
            // later-stage card holding A×2. Adding this fragment's A×1 gives 3, which exceeds the
            // repository total of 2 plus the epsilon, so the fragment is skipped.
            val appTotalWithRepoByGuid = contentQuantitiesByIdentity(
                appOrders.flatMap { app -> app.content.orEmpty() } + repoOrder.content.orEmpty()
            )
            // Adding this fragment on top of the app cards would exceed the repository totals.
            val alreadyAdvanced = repoContentQty.keys.any { guid ->
                (appTotalWithRepoByGuid[guid] ?: 0.0) > (repoTotalByGuid[guid] ?: 0.0) + ARCHIVE_QUANTITY_EPSILON
            }
            if (alreadyAdvanced) {
                logDebug("SYNC_ORDER_SKIPPED: orderId=${repoOrder.orderId} table=${repoOrder.tableNumber} reason=priorStageAlreadyAdvanced stage=$repoStage")
            }
            return alreadyAdvanced
        }
        return false
    }

    /**
     * Merges additional [repoOrder] content into an existing confirmed transfer card,
     * adding lines with new GUIDs only when the repository has more lines than the card.
     */
    private fun mergeIntoConfirmedTransfer(existing: MobileKitchenOrder, repoOrder: MobileKitchenOrder) {
        // Status and source table are always overwritten. Lines are only ever added, never updated
        // or removed, and only lines whose non-null guid is absent from the card are added, each
        // cloned. When the repository has no more lines than the card, nothing is added even if
        // the GUIDs differ.
        existing.status = repoOrder.status
        existing.sourceTable = repoOrder.sourceTable
        if ((repoOrder.content?.size ?: 0) > (existing.content?.size ?: 0)) {
            val existingGuids = existing.content?.mapNotNull { it.guid }?.toSet() ?: emptySet()
            val newItems = repoOrder.content?.filter { it.guid != null && it.guid !in existingGuids } ?: emptyList()
            if (newItems.isNotEmpty()) {
                existing.content?.addAll(newItems.map { it.clone() })
            }
        }
    }

    /**
     * Returns true when every quantity-positive GUID in [repoOrder] matches the archive
     * snapshot quantity and either the order carries a completed marker or no other active
     * repository fragment shares its GUIDs.
     */
    private fun SyncContext.isOrderContentArchived(repoOrder: MobileKitchenOrder, guids: Set<String>): Boolean {
        // Returns false when there is no Application or no GUIDs. Quantities of positive-quantity
        // lines are summed per non-empty guid.
        if (guids.isEmpty()) return false
        val appContext = context.applicationContext as? Application ?: return false
        // Per-GUID archived quantities taken from the Application. A GUID missing from the
        // snapshot counts as 0 archived.
        val archivedByGuid = appContext.getArchivedContentQuantitiesSnapshot()
        val incomingGuidTotals = repoOrder.content.orEmpty()
            .mapNotNull { content ->
                val guid = content.guid?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                val quantity = content.quantity.takeIf { it > 0.0 }
                    ?: return@mapNotNull null
                guid to quantity
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, quantities) -> quantities.sum() }
        if (incomingGuidTotals.isEmpty()) return false
        val completelyArchived = incomingGuidTotals
            .all { (guid, quantity) ->
                val archivedQuantity = archivedByGuid[guid] ?: 0.0
                // Each total must equal the archived quantity within ARCHIVE_QUANTITY_EPSILON and
                // must not exceed it. Example: incoming A×2 passes against archived 2.0, but fails
                // against 3.0 or 1.5.
                archivedQuantity >= quantity && kotlin.math.abs(archivedQuantity - quantity) <= ARCHIVE_QUANTITY_EPSILON
            }
        if (!completelyArchived) return false
        // A completed marker on the order or on any line settles it as archived. Otherwise another
        // active fragment sharing a GUID keeps it live.
        if (repoOrder.hasCompletedContentMarker()) return true
        return !repoOrder.hasActiveRepositoryFragmentWithDuplicateGuid(guids, this)
    }

    /**
     * Returns true if another active, non-transfer repository fragment of the same order and
     * table, with a different stage identity, shares at least one GUID with the candidate.
     */
    private fun MobileKitchenOrder.hasActiveRepositoryFragmentWithDuplicateGuid(
        guids: Set<String>,
        syncContext: SyncContext
    ): Boolean = syncContext.repositoryOrders.any { fragment ->
        fragment !== this &&
            fragment.orderId == orderId &&
            fragment.tableNumber == tableNumber &&
            !fragment.isTransfer() &&
            fragment.status != 1 &&
            !fragment.hasCompletedContentMarker() &&
            !fragment.hasSameStageIdentityAs(this) &&
            fragment.content.extractGuids().intersect(guids).isNotEmpty()
    }

    /**
     * Same-stage identity helper. Treats [kdProductionStageId] plus [kdProductionAreaId]
     * (when both are non-zero) as the fragment identity.
     */
    private fun MobileKitchenOrder.hasSameStageIdentityAs(other: MobileKitchenOrder): Boolean {
        // A zero area on either side acts as a wildcard. Example: stage 2 area 0 matches stage 2
        // area 5, stage 2 area 3 does not match stage 2 area 5, and stage 1 never matches stage 2.
        if (this.kdProductionStageId != other.kdProductionStageId) return false
        if (this.kdProductionAreaId == 0 || other.kdProductionAreaId == 0) return true
        return this.kdProductionAreaId == other.kdProductionAreaId
    }

    /** Compares the per-GUID quantities of both orders' content. */
    private infix fun MobileKitchenOrder.hasSameContentQuantities(other: MobileKitchenOrder): Boolean =
        contentQuantitiesByTargetGuid(content)
            .hasSameQuantitiesAs(contentQuantitiesByTargetGuid(other.content))

    /**
     * Key sets must be identical, two empty maps count as equal, and each quantity may differ by
     * at most ARCHIVE_QUANTITY_EPSILON.
     */
    private fun Map<String, Double>.hasSameQuantitiesAs(other: Map<String, Double>): Boolean {
        if (keys != other.keys) return false
        if (isEmpty()) return true
        return all { (guid, quantity) ->
            val otherQuantity = other[guid] ?: return@all false
            kotlin.math.abs(quantity - otherQuantity) <= ARCHIVE_QUANTITY_EPSILON
        }
    }

    /**
     * Unlike contentQuantitiesByIdentity, lines without a non-empty guid are ignored. Negative
     * quantities count as 0 but still add their guid as a key, so a line A×-1 yields A=0.
     */
    private fun contentQuantitiesByTargetGuid(content: List<MobileKitchenOrderContent>?): Map<String, Double> = (content ?: emptyList())
        .mapNotNull { item ->
            item.guid?.takeIf { it.isNotEmpty() }?.let { guid ->
                guid to item.quantity.coerceAtLeast(0.0)
            }
        }
        .groupingBy { it.first }
        .fold(0.0) { acc, item -> acc + item.second }

    /**
     * Returns the first app transfer card of the same order and table whose GUIDs form the same
     * set as the repository's, as judged by hasSameGuids. The snapshot argument is scanned as
     * given, without consulting the matched or removal sets.
     */
    private fun findExistingConfirmedTransfer(
        repoOrder: MobileKitchenOrder,
        repoGuids: Set<String>,
        appOrdersSnapshot: List<MobileKitchenOrder>
    ): MobileKitchenOrder? {
        if (repoGuids.isEmpty()) return null
        return appOrdersSnapshot
            .firstOrNull { app ->
                app.orderId == repoOrder.orderId &&
                    app.tableNumber == repoOrder.tableNumber &&
                    app.isTransfer() &&
                    app.content.hasSameGuids(repoGuids)
            }
    }

    internal fun SyncContext.processOrdersToRemove(): Boolean {
        // Every snapshot card is evaluated before any result is added to ordersToRemove. These
        // decisions therefore see only removals queued during repository processing, not each
        // other.
        val toRemove = appOrdersSnapshot.filter { app -> shouldRemoveOrder(app) }
        ordersToRemove.addAll(toRemove)
        return ordersToRemove.isNotEmpty()
    }

    /**
     * Status 2 selects the transfer rules; any other status uses the regular rules.
     */
    private fun SyncContext.shouldRemoveOrder(appOrder: MobileKitchenOrder): Boolean =
        if (appOrder.status == 2) {
            shouldRemoveTransferOrder(appOrder)
        } else {
            shouldRemoveRegularOrder(appOrder)
        }

    /**
     * A transfer card is kept while its key is in the repository index, while it is already
     * queued, or while it is protected. It is also kept while the repository holds a transfer for
     * the same order on the same source and destination, which also keeps cards matched by the
     * transfer fallback. Otherwise its removal is logged here.
     */
    private fun SyncContext.shouldRemoveTransferOrder(appOrder: MobileKitchenOrder): Boolean {
        val key = appOrder.syncKey()
        if (repoOrderIndex.containsKey(key) || appOrder in ordersToRemove) return false
        // Protected transfer cards are kept.
        if (ProcessIncomingOrderUseCase.isTransferCardProtected(
                appOrder.orderId, appOrder.sourceTable, appOrder.tableNumber
            )
        ) return false
        // Keep the card while the repository still holds a transfer on the same route.
        val destinationForwardExists = repoOrderIndex.values.any { repo ->
            repo.isTransfer() &&
                repo.orderId == appOrder.orderId &&
                repo.sourceTable == appOrder.sourceTable &&
                repo.tableNumber == appOrder.tableNumber
        }
        if (destinationForwardExists) return false
        logInfo(R.string.log_transfer_obsolete_removed, appOrder.orderId, appOrder.sourceTable, appOrder.tableNumber)
        return true
    }

    /**
     * Matched cards stay, cards with no lines go, and a card whose key is in the repository index
     * is removed only as a duplicate. The rules after that are alternatives joined with ||, so the
     * first true one decides and later ones are not evaluated.
     */
    private fun SyncContext.shouldRemoveRegularOrder(appOrder: MobileKitchenOrder): Boolean {
        if (appOrder in matchedAppOrders) return false
        val content = appOrder.content
        if (content.isNullOrEmpty()) return true

        val appOrderKey = appOrder.syncKey()
        val repoOrder = repoOrderIndex[appOrderKey]
        if (repoOrder != null) return isDuplicateForMatchedRepositoryKey(appOrder, repoOrder)

        val appGuids = appOrder.content.extractGuids()
        // A card whose lines yield no GUIDs through extractGuids is removed once no repository
        // order holds its key.
        if (appGuids.isEmpty()) return true
        val alreadyCompletedInApp = ordersRepository.isOrderRecentlyCompletedWithGuids(appOrder.orderId, appOrder.tableNumber, appGuids)

        // The final alternative removes the card when no repository order in the index carries any
        // of its GUIDs. Example: a card with {A,B} stays when some repository order has {B,C},
        // unless an earlier rule fires.
        return alreadyCompletedInApp ||
            isCompletedInRepositoryWithSameGuids(appOrder, appGuids) ||
            appOrder.isFullyTransferredFromSource(appGuids, this) ||
            appOrder.isMovedToAnotherTableByGuids(appGuids, this) ||
            isReunifiedIntoLargerCard(appOrder) ||
            isObsoleteStageFragmentCoveredByRepositoryTotals(appOrder) ||
            isStalePriorStageSupersededInRepository(appOrder, appGuids) ||
            isInflatedOrphanStageSupersededByRepository(appOrder, appGuids) ||
            !appGuids.any { guid ->
                repoOrderIndex.values.any { repoOrder -> guid in repoOrder.content.extractGuids() }
            }
    }

    /**
     * Requires a completed repository order of the same order and table whose GUID set equals the
     * card's exactly. A superset or subset does not count.
     */
    private fun SyncContext.isCompletedInRepositoryWithSameGuids(
        appOrder: MobileKitchenOrder,
        appGuids: Set<String>
    ): Boolean = repoOrderIndex.values.any { repoOrder ->
        repoOrder.orderId == appOrder.orderId &&
            repoOrder.tableNumber == appOrder.tableNumber &&
            repoOrder.status == 1 &&
            repoOrder.content.extractGuids().let { repoGuids -> repoGuids.isNotEmpty() && repoGuids == appGuids }
    }

    /**
     * The card counts as moved when a repository order with the same id sits on another table, has
     * source table 0 and status 0, and contains all of the card's GUIDs.
     */
    private fun MobileKitchenOrder.isMovedToAnotherTableByGuids(
        appGuids: Set<String>,
        syncContext: SyncContext
    ): Boolean = syncContext.repoOrderIndex.values.any { repoOrder ->
        repoOrder.orderId == orderId &&
            repoOrder.tableNumber != tableNumber &&
            repoOrder.sourceTable == 0 &&
            repoOrder.status == 0 &&
            appGuids.isNotEmpty() &&
            repoOrder.content.extractGuids().let { repoGuids ->
                repoGuids.isNotEmpty() && appGuids.all { guid -> guid in repoGuids }
            }
    }

    /**
     * The repository card must be non-transfer, at the same order and table, and under a different
     * key. Whether it reunifies the fragments is judged by repositoryCardReunifiesAppFragments.
     */
    private fun SyncContext.isReunifiedIntoLargerCard(appOrder: MobileKitchenOrder): Boolean =
        repoOrderIndex.values.any { repoOrder ->
            !repoOrder.isTransfer() &&
                repoOrder.orderId == appOrder.orderId &&
                repoOrder.tableNumber == appOrder.tableNumber &&
                repoOrder.syncKey() != appOrder.syncKey() &&
                repoOrder.repositoryCardReunifiesAppFragments(appOrder, this)
        }

    private fun SyncContext.isObsoleteStageFragmentCoveredByRepositoryTotals(appOrder: MobileKitchenOrder): Boolean {
        // Stageless cards, meaning stage 0 with step 0 or null, are never removed by this rule.
        if (appOrder.kdProductionStageId == 0 && (appOrder.productionStep ?: 0) == 0) return false

        val repoFragments = repositoryFragmentsFor(appOrder)
        if (repoFragments.isEmpty()) return false

        // Fragment counts use originalAppOrdersSnapshot, so cards already queued for removal in
        // this pass still count, with their current lines.
        val appFragments = originalAppOrdersSnapshot.filter { app ->
            !app.isTransfer() &&
                app.orderId == appOrder.orderId &&
                app.tableNumber == appOrder.tableNumber &&
                !app.content.isNullOrEmpty()
        }
        // Only applies while the app holds more fragments than the repository.
        if (appFragments.size <= repoFragments.size) return false

        val appContentQuantities = contentQuantitiesByIdentity(appOrder.content)
        val repositoryContentQuantities = contentQuantitiesByIdentity(
            repoFragments.flatMap { it.content.orEmpty() }
        )
        val originalAppContentQuantities = contentQuantitiesByIdentity(
            appFragments.flatMap { it.content.orEmpty() }
        )
        // Example: app fragments A×1, A×1 and B×1 against repository fragments A×2 and B×1. The
        // totals match on both sides and A×2 covers A×1, so an unmatched A×1 fragment is removed.
        return appContentQuantities.isNotEmpty() &&
            repositoryContentQuantities.containsAllQuantities(appContentQuantities) &&
            repositoryContentQuantities.hasSameQuantities(originalAppContentQuantities)
    }

    /**
     * Returns true when no repository fragment keeps [appOrder]'s stage identity, a fragment
     * with a newer event sequence shares its GUIDs, and the repository totals cover its
     * quantities.
     */
    private fun SyncContext.isStalePriorStageSupersededInRepository(
        appOrder: MobileKitchenOrder,
        appGuids: Set<String>
    ): Boolean {
        // Example: a card at stage 1 with sequence 4 and A×2, while the repository holds only a
        // stage-2 fragment with sequence 6 and A×2. There is no same-identity fragment, the newer
        // fragment shares A, and the totals cover A×2, so the card is removed. A card with
        // sequence 0 never qualifies.
        if (appGuids.isEmpty()) return false

        val repoFragments = repositoryFragmentsFor(appOrder)
        if (repoFragments.isEmpty()) return false
        if (repoFragments.any { it.hasSameStageIdentityAs(appOrder) }) return false

        val hasNewerStageReplay = repoFragments.any { repoFragment ->
            !repoFragment.hasSameStageIdentityAs(appOrder) &&
                appOrder.eventSequenceId > 0 &&
                repoFragment.eventSequenceId > appOrder.eventSequenceId &&
                repoFragment.content.extractGuids().intersect(appGuids).isNotEmpty()
        }
        if (!hasNewerStageReplay) return false

        val repositoryQuantities = contentQuantitiesByIdentity(
            repoFragments.flatMap { it.content.orEmpty() }
        )
        val staleAppQuantities = contentQuantitiesByIdentity(appOrder.content)
        return repositoryQuantities.containsAllQuantities(staleAppQuantities)
    }

    /**
     * Returns true when no repository fragment keeps [appOrder]'s stage identity, every app GUID
     * is present in the repository, a later-stage repository fragment shares its GUIDs, and the
     * remaining app cards still cover every repository quantity without it.
     */
    private fun SyncContext.isInflatedOrphanStageSupersededByRepository(
        appOrder: MobileKitchenOrder,
        appGuids: Set<String>
    ): Boolean {
        // Example: the remaining app cards hold A×3, including this stage-1 orphan with A×1, and
        // the repository has only a stage-2 fragment with A×2. Since 3 − 1 covers 2, the orphan is
        // removed.
        if (appGuids.isEmpty()) return false

        val repoFragments = repositoryFragmentsFor(appOrder)
        if (repoFragments.isEmpty()) return false
        if (repoFragments.any { it.hasSameStageIdentityAs(appOrder) }) return false

        val repoHasAdvanced = repoFragments.any { repoFragment ->
            repoFragment.kdProductionStageId > appOrder.kdProductionStageId &&
                repoFragment.content.extractGuids().intersect(appGuids).isNotEmpty()
        }
        if (!repoHasAdvanced) return false

        // Every app GUID must be present in some repository fragment.
        val appGuidsAreFullyRepresented = appGuids.all { guid ->
            repoFragments.any { repoFragment ->
                repoFragment.content.extractGuids().contains(guid)
            }
        }
        if (!appGuidsAreFullyRepresented) return false

        return remainingAppFragmentsCoverRepositoryTotals(appOrder, repoFragments)
    }

    /**
     * Uses index values, so repository orders that share one key count as a single fragment.
     */
    private fun SyncContext.repositoryFragmentsFor(appOrder: MobileKitchenOrder): List<MobileKitchenOrder> =
        repoOrderIndex.values.filter { repoOrder ->
            !repoOrder.isTransfer() &&
                repoOrder.orderId == appOrder.orderId &&
                repoOrder.tableNumber == appOrder.tableNumber
        }

    private fun SyncContext.remainingAppFragmentsCoverRepositoryTotals(
        orphanOrder: MobileKitchenOrder,
        repoFragments: List<MobileKitchenOrder>
    ): Boolean {
        // The remaining cards include the orphan itself unless it was already queued, which is why
        // its quantities are subtracted. An empty repository total always passes.
        val remainingApp = (appOrdersSnapshot - ordersToRemove.toSet()) + ordersToAdd
        val remainingAppFragments = remainingApp.filter { app ->
            !app.isTransfer() &&
                app.orderId == orphanOrder.orderId &&
                app.tableNumber == orphanOrder.tableNumber &&
                !app.content.isNullOrEmpty()
        }
        val remainingAppQuantities = contentQuantitiesByIdentity(
            remainingAppFragments.flatMap { it.content.orEmpty() }
        )
        val orphanQuantities = contentQuantitiesByIdentity(orphanOrder.content)
        val repositoryQuantities = contentQuantitiesByIdentity(
            repoFragments.flatMap { it.content.orEmpty() }
        )
        if (repositoryQuantities.isEmpty()) return true
        return repositoryQuantities.all { (guid, repoQty) ->
            (remainingAppQuantities[guid] ?: 0.0) - (orphanQuantities[guid] ?: 0.0) + ARCHIVE_QUANTITY_EPSILON >= repoQty
        }
    }

    /**
     * Applies only when the repository order is not a transfer and another matched card has the
     * same key. That happens when duplicate-key cards exist and only one of them took the index
     * slot. The unmatched duplicate is removed when the repository quantities cover all of its
     * own.
     */
    private fun SyncContext.isDuplicateForMatchedRepositoryKey(
        appOrder: MobileKitchenOrder,
        repoOrder: MobileKitchenOrder
    ): Boolean {
        if (repoOrder.isTransfer()) return false
        if (matchedAppOrders.none { it !== appOrder && it.syncKey() == appOrder.syncKey() }) return false

        val repoQuantities = contentQuantitiesByIdentity(repoOrder.content)
        val appQuantities = contentQuantitiesByIdentity(appOrder.content)
        if (repoQuantities.isEmpty() || appQuantities.isEmpty()) return false

        return repoQuantities.containsAllQuantities(appQuantities)
    }

    private fun MobileKitchenOrder.repositoryCardReunifiesAppFragments(
        appOrder: MobileKitchenOrder,
        syncContext: SyncContext
    ): Boolean {
        // Both sides need positive quantities, and the repository card must cover this card. It
        // must also equal the combined quantities of at least two non-transfer fragments of the
        // same order and table in the original snapshot. Example: fragments A×1 and B×2 against a
        // repository card with A×1 and B×2 both qualify.
        val repoQuantities = contentQuantitiesByIdentity(this.content)
        val appQuantities = contentQuantitiesByIdentity(appOrder.content)
        if (repoQuantities.isEmpty() || appQuantities.isEmpty()) return false
        if (!repoQuantities.containsAllQuantities(appQuantities)) return false

        val matchingAppFragments = syncContext.originalAppOrdersSnapshot.filter { app ->
            app.orderId == appOrder.orderId &&
                app.tableNumber == appOrder.tableNumber &&
                !app.isTransfer()
        }
        if (matchingAppFragments.size < 2) return false
        val originalAppQuantities = contentQuantitiesByIdentity(
            matchingAppFragments.flatMap { it.content.orEmpty() }
        )
        return repoQuantities.hasSameQuantities(originalAppQuantities)
    }

    /**
     * Lines with a quantity of 0 or below are skipped, and the key falls back from guid to
     * itemKeyId to the line id. Example: A×2, A×1, a guid-less line with itemKeyId K×1, and A×-1
     * give {A=3, K=1}.
     */
    private fun contentQuantitiesByIdentity(content: List<MobileKitchenOrderContent>?): Map<String, Double> = content
        .orEmpty()
        .mapNotNull { item ->
            if (item.quantity <= 0.0) return@mapNotNull null
            val key = item.guid?.takeIf { it.isNotEmpty() }
                ?: item.itemKeyId?.takeIf { it.isNotEmpty() }
                ?: "id:${item.id}"
            key to item.quantity
        }
        .groupingBy { it.first }
        .fold(0.0) { acc, item -> acc + item.second }

    /**
     * Missing keys count as 0, and a shortfall of up to ARCHIVE_QUANTITY_EPSILON is tolerated.
     * Extra keys on this side are allowed.
     */
    private fun Map<String, Double>.containsAllQuantities(required: Map<String, Double>): Boolean =
        required.all { (key, requiredQty) ->
            (this[key] ?: 0.0) + ARCHIVE_QUANTITY_EPSILON >= requiredQty
        }

    /**
     * getValue cannot throw here because the key sets were already checked to be equal.
     */
    private fun Map<String, Double>.hasSameQuantities(other: Map<String, Double>): Boolean {
        if (keys != other.keys) return false
        return all { (key, quantity) ->
            kotlin.math.abs(quantity - other.getValue(key)) <= ARCHIVE_QUANTITY_EPSILON
        }
    }

    /**
     * Looks for repository transfers out of this card's table for the same order; when there are
     * none, any transfer out of that table is used. The card is fully transferred when all its
     * GUIDs appear as linked-to GUIDs of those transfers, or else when all its tracking ids appear
     * among theirs. A card with no tracking ids fails that second test.
     */
    private fun MobileKitchenOrder.isFullyTransferredFromSource(appGuids: Set<String>, syncContext: SyncContext): Boolean {
        if (appGuids.isEmpty()) return false

        val matchingTransfers = syncContext.repoOrderIndex.values.filter { repoOrder ->
            repoOrder.isTransfer() && repoOrder.orderId == orderId && repoOrder.sourceTable == tableNumber
        }.ifEmpty {
            syncContext.repoOrderIndex.values.filter { repoOrder ->
                repoOrder.isTransfer() && repoOrder.sourceTable == tableNumber
            }
        }
        if (matchingTransfers.isEmpty()) return false

        val linkedIds = matchingTransfers
            .flatMap { transfer -> transfer.content.extractLinkedToGuids() }
            .toSet()
        if (linkedIds.isNotEmpty() && appGuids.all { guid -> guid in linkedIds }) return true

        val trackingIds = content.extractTrackingIds()
        if (trackingIds.isEmpty()) return false
        val transferredTrackingIds = matchingTransfers
            .flatMap { transfer -> transfer.content.extractTrackingIds() }
            .toSet()
        return transferredTrackingIds.isNotEmpty() && trackingIds.all { it in transferredTrackingIds }
    }

    /**
     * Removals run before additions, so an addition can take the key of a card that was just
     * removed. Additions are deduplicated by syncKey against the surviving list and earlier
     * additions: the first one queued for a key wins and later ones are dropped without logging.
     * Status-2 removals are not logged here.
     */
    internal fun applyChangesToAppOrders(appOrders: ArrayList<MobileKitchenOrder>, syncContext: SyncContext) {
        if (syncContext.ordersToAdd.isEmpty() && syncContext.ordersToRemove.isEmpty()) return

        if (syncContext.ordersToRemove.isNotEmpty()) {
            appOrders.removeAll(syncContext.ordersToRemove.toSet())
            syncContext.ordersToRemove
                .filter { removedOrder -> removedOrder.status != 2 }
                .forEach { removedOrder ->
                logInfo(R.string.log_sync_order_removed, removedOrder.orderId, removedOrder.tableNumber)
            }
        }
        if (syncContext.ordersToAdd.isNotEmpty()) {
            val existingKeys = appOrders.map { it.syncKey() }.toMutableSet()
            syncContext.ordersToAdd.forEach { newOrder ->
                if (existingKeys.add(newOrder.syncKey())) {
                    appOrders.add(newOrder)
                }
            }
        }
    }

    /**
     * Same error handling as the received-orders sync: failures are logged and reported as no
     * change.
     */
    internal fun syncArchivedToApplication(repoArchived: List<MobileKitchenOrder>): Boolean {
        return try {
            syncArchivedToApplicationLocked(repoArchived)
        } catch (e: Exception) {
            val errorMessage = e.message ?: e.javaClass.simpleName
            logError(R.string.log_sync_orders_failed, arrayOf<Any>(errorMessage), e)
            false
        }
    }

    private fun syncArchivedToApplicationLocked(repoArchived: List<MobileKitchenOrder>): Boolean {
        // The block receives the live archived list, and storage is persisted only when it reports
        // a change.
        val appContext = context.applicationContext as? Application ?: return false
        val hasChanges = appContext.withArchivedOrdersLocked { appArchivedOrders ->
            applyRepoArchivedSnapshotToApp(appArchivedOrders, repoArchived)
        }
        if (hasChanges) {
            appContext.updateStorage()
        }
        return hasChanges
    }

    /**
     * Copies every completed repository order into the local archive and collapses
     * duplicate completed-archive cards.
     */
    private fun applyRepoArchivedSnapshotToApp(
        appArchivedOrders: ArrayList<MobileKitchenOrder>,
        repoArchived: List<MobileKitchenOrder>
    ): Boolean {
        // Every repository order is merged, even after an earlier one has reported a change.
        // Collapsing then runs once over the whole archive.
        var hasChanges = false
        repoArchived
            .forEach { repoOrder ->
                if (mergeCompletedRepoOrderIntoAppArchive(appArchivedOrders, repoOrder)) {
                    hasChanges = true
                }
            }
        if (collapseDuplicateCompletedArchives(appArchivedOrders)) {
            hasChanges = true
        }
        return hasChanges
    }

    private fun mergeCompletedRepoOrderIntoAppArchive(
        appArchivedOrders: ArrayList<MobileKitchenOrder>,
        repoOrder: MobileKitchenOrder
    ): Boolean {
        // Only completed repository orders with positive-quantity, GUID-bearing lines are
        // archived; anything else leaves the archive unchanged.
        if (repoOrder.status != 1) return false
        val repoCompletedContent = repoOrder.content
            ?.filter { it.quantity > 0.0 && !it.guid.isNullOrEmpty() }
            .orEmpty()
        if (repoCompletedContent.isEmpty()) return false
        val repoCompletedIds = repoCompletedContent
            .mapNotNull { it.guid }
            .toSet()
        // Skip orders that were restored recently.
        if (ordersRepository.isOrderRecentlyRestored(repoOrder.orderId, repoOrder.tableNumber, repoCompletedIds)) {
            return false
        }

        // The first completed archive card for the same order and table receives the lines.
        // Without one, a new card is created.
        val appArchiveIndex = appArchivedOrders.indexOfFirst { appOrder ->
            appOrder.orderId == repoOrder.orderId &&
                appOrder.tableNumber == repoOrder.tableNumber &&
                appOrder.status == 1
        }
        if (appArchiveIndex < 0) {
            return addMissingCompletedArchiveCard(appArchivedOrders, repoOrder, repoCompletedContent)
        }

        return mergeLinesIntoExistingCompletedArchive(
            appArchivedOrders,
            appArchiveIndex,
            repoCompletedContent
        )
    }

    /**
     * Only lines whose GUID is on no completed archive card are copied, so a GUID already archived
     * under another order is not duplicated. The new card is a clone with status 1, given the
     * current time when it has no finish time, and inserted at index 0.
     */
    private fun addMissingCompletedArchiveCard(
        appArchivedOrders: ArrayList<MobileKitchenOrder>,
        repoOrder: MobileKitchenOrder,
        repoCompletedContent: List<MobileKitchenOrderContent>
    ): Boolean {
        val missingContent = repoCompletedContent.filter { repoItem ->
            !isGuidAlreadyInAppArchive(appArchivedOrders, repoItem.guid)
        }
        if (missingContent.isEmpty()) return false

        val archiveOrder = repoOrder.clone().apply {
            content = ArrayList(missingContent.map { it.clone() })
            status = 1
            if (timeFinished <= 0L) {
                timeFinished = System.currentTimeMillis()
            }
        }
        appArchivedOrders.add(0, archiveOrder)
        return true
    }

    private fun mergeLinesIntoExistingCompletedArchive(
        appArchivedOrders: ArrayList<MobileKitchenOrder>,
        appArchiveIndex: Int,
        repoCompletedContent: List<MobileKitchenOrderContent>
    ): Boolean {
        var hasChanges = false
        val appOrder = appArchivedOrders[appArchiveIndex]
        // A null content list is replaced by an empty one attached to the card, so lines can be
        // appended to it.
        val appArchivedContent = appOrder.content ?: ArrayList<MobileKitchenOrderContent>().also {
            appOrder.content = it
        }
        repoCompletedContent.forEach { repoContent ->
            val repoGuid = repoContent.guid ?: return@forEach
            // The search falls back to every completed archive card. A GUID already on another
            // card therefore updates that card's line instead of being added here.
            val archivedItem = findArchivedContentByGuid(appArchivedOrders, appArchivedContent, repoGuid)
            if (archivedItem == null) {
                appArchivedContent.add(repoContent.clone())
                hasChanges = true
            } else if (archivedItem.quantity < repoContent.quantity) {
                archivedItem.quantity = repoContent.quantity
                hasChanges = true
            }
        }
        if (appOrder.status != 1) {
            appOrder.status = 1
            hasChanges = true
        }
        // A changed card moves to the front, the same position where new archive cards are
        // inserted.
        if (appArchiveIndex > 0 && hasChanges) {
            appArchivedOrders.removeAt(appArchiveIndex)
            appArchivedOrders.add(0, appOrder)
        }
        return hasChanges
    }

    private fun findArchivedContentByGuid(
        appArchivedOrders: List<MobileKitchenOrder>,
        preferredContent: List<MobileKitchenOrderContent>,
        guid: String
    ): MobileKitchenOrderContent? {
        // Uses exact guid equality. The preferred list is searched first, then all completed cards
        // in list order.
        return preferredContent.firstOrNull { it.guid == guid }
            ?: appArchivedOrders.asSequence()
                .filter { it.status == 1 }
                .flatMap { it.content.orEmpty().asSequence() }
                .firstOrNull { it.guid == guid }
    }

    private fun isGuidAlreadyInAppArchive(
        appArchivedOrders: List<MobileKitchenOrder>,
        guid: String?
    ): Boolean {
        // Null or empty GUIDs report false.
        if (guid.isNullOrEmpty()) return false
        return appArchivedOrders.any { archived ->
            archived.status == 1 &&
                archived.content.orEmpty().any { it.guid == guid }
        }
    }

    /**
     * Collapses duplicate completed-archive cards for the same order and table into the
     * earliest one.
     */
    private fun collapseDuplicateCompletedArchives(
        appArchivedOrders: ArrayList<MobileKitchenOrder>
    ): Boolean {
        // Index-based loop because rows are removed during iteration. After a removal, i is not
        // advanced, since the next row has shifted into position i.
        var i = 0
        var hasChanges = false
        while (i < appArchivedOrders.size) {
            val order = appArchivedOrders[i]
            if (order.status == 1) {
                // Keep the earliest duplicate row and fold every later duplicate into it.
                val keeperIndex = appArchivedOrders.indexOfFirst { candidate ->
                    candidate !== order &&
                        candidate.orderId == order.orderId &&
                        candidate.tableNumber == order.tableNumber &&
                        candidate.status == 1
                }
                // keeperIndex cannot equal i because the order itself is excluded, so this means
                // an earlier duplicate exists. Example: duplicates at 0 and 3. At i = 0 the keeper
                // is 3 and nothing happens; at i = 3 the keeper is 0, so row 3's lines are merged
                // into it and row 3 is removed.
                if (keeperIndex in 0..i) {
                    // The merge result is ignored; removing the row alone counts as a change.
                    mergeArchiveContentIntoKeeper(appArchivedOrders[keeperIndex], order)
                    appArchivedOrders.removeAt(i)
                    hasChanges = true
                    continue
                }
            }
            i++
        }
        return hasChanges
    }

    private fun mergeArchiveContentIntoKeeper(
        keeper: MobileKitchenOrder,
        duplicate: MobileKitchenOrder
    ): Boolean = mergeArchiveLines(mutableArchivedContentOf(keeper), duplicate.content.orEmpty())

    /**
     * Lines without a non-empty guid are skipped. A matching line keeps the larger quantity, and
     * lines with no match are cloned in.
     */
    private fun mergeArchiveLines(
        target: MutableList<MobileKitchenOrderContent>,
        incoming: List<MobileKitchenOrderContent>
    ): Boolean {
        var changed = false
        incoming.forEach { source ->
            val guid = source.guid?.takeIf { it.isNotEmpty() } ?: return@forEach
            val existing = target.firstOrNull { it.guid == guid }
            if (existing == null) {
                target.add(source.clone())
                changed = true
            } else if (existing.quantity < source.quantity) {
                existing.quantity = source.quantity
                changed = true
            }
        }
        return changed
    }

    /**
     * Attaches a new empty list when content is null, so the caller can append to it.
     */
    private fun mutableArchivedContentOf(
        order: MobileKitchenOrder
    ): ArrayList<MobileKitchenOrderContent> = order.content
        ?: ArrayList<MobileKitchenOrderContent>().also { order.content = it }

    /**
     * startActivity is read when the launched block runs on the main dispatcher, not when
     * refreshUI is called.
     */
    internal fun refreshUI() {
        scope.launch(mainDispatcher) {
            startActivity?.refreshCurrentFragment()
        }
    }

    /**
     * Pushes app state back only when the repository copy with the same order id and table has a
     * different status. Other field differences are not written, and the object written is a clone
     * of the app card. Failures are logged and not rethrown.
     */
    suspend fun syncFromApplicationToRepository() {
        try {
            val appContext = context.applicationContext as? Application ?: return
            appContext.getReceivedOrdersSnapshot().forEach { appOrder ->
                val repoOrder = ordersRepository.findOrderByIdAndTable(appOrder.orderId, appOrder.tableNumber)
                if (repoOrder != null && repoOrder.status != appOrder.status) {
                    ordersRepository.updateOrder(appOrder.clone())
                }
            }
        } catch (e: Exception) {
            val errorMessage = e.message ?: e.javaClass.simpleName
            logError(R.string.log_sync_orders_failed, arrayOf<Any>(errorMessage), e)
        }
    }

    /**
     * Applies the same edit to the first app card with this order id, whatever its table, and to a
     * clone of every repository fragment with that id, each written back through updateOrder.
     * Storage is persisted afterwards in every case. The UI is not refreshed here, and exceptions
     * reach the caller.
     */
    suspend fun updateOrderInBothSources(orderId: Int, updateAction: (MobileKitchenOrder) -> Unit) {
        val appContext = context.applicationContext as? Application ?: return

        // The action mutates the live app card directly. When no card has this id, nothing changes
        // on the app side.
        appContext.withReceivedOrdersLocked { appOrders ->
            appOrders.firstOrNull { it.orderId == orderId }?.let(updateAction)
        }

        ordersRepository.findAllOrdersById(orderId).forEach { fragment ->
            val clone = fragment.clone()
            updateAction(clone)
            ordersRepository.updateOrder(clone)
        }

        appContext.updateStorage()
    }

    companion object {
        /**
         * Tolerance for comparing summed Double quantities. Example: 2.0 and 2.00005 count as
         * equal, while 2.0 and 2.001 do not.
         */
        private const val ARCHIVE_QUANTITY_EPSILON = 0.0001
    }
}
