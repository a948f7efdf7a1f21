package pt.xd.kitchendisplay.presentation.ui.orders.client

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.ui.orders.SelectionDrivenViewFragment
import pt.xd.kitchendisplay.presentation.utils.ClientModeDisplayFilter
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Base for ClientMode fragments
 */
abstract class ClientModeBaseFragment : SelectionDrivenViewFragment() {

    protected var visibleOrders: ArrayList<MobileKitchenOrder>? = null
    protected val visibleOrdersLiveData = MutableLiveData<List<MobileKitchenOrder>>()

    /**
     * Selection works on visibleOrders, the filtered display list, not on receivedOrders.
     */
    override fun selectableOrders(): List<MobileKitchenOrder>? = visibleOrders
    protected val productionStepsLiveData = MutableLiveData<List<ProductionStep>>()
    protected val settingsManager by lazy { SettingsManager(requireContext()) }

    // Safe StartActivity access to prevent crashes during lifecycle transitions
    protected val startActivity: StartActivity?
        get() = if (isAdded) activity as? StartActivity else null

    // Track when orders in "Ready" state were FIRST seen by the client,
    // keyed by logical order key
    private val readyOrderFirstSeenTimestamps = mutableMapOf<String, Long>()
    private var expirationJob: Job? = null

    override fun applyFilters() {
        updateVisibleOrders()
    }

    // Safe UI update that checks lifecycle state before updating activity
    protected fun safeUpdateViews() {
        startActivity?.updateViews()
    }

    protected fun loadClientModeProductionSteps() {
        // ClientMode uses predefined steps
        productionStepsLiveData.value = ProductionStep.clientModeSteps
    }

    protected fun updateVisibleOrdersForClientMode() {
        visibleOrders?.clear()

        val now = System.currentTimeMillis()

        // Get the configured ready step ID once:
        // Orders with kdProductionStageId == readyStepId are shown as ready
        // Orders with kdProductionStageId > readyStepId are NOT shown in ClientMode at all
        val readyStepId = prefs.getInt("client_mode_ready_step_id", 0)

        // Track all logical keys of "Ready" orders, expired ones too, so they keep their first-seen
        // time. This set is used after both loops to clean up stale timestamps for orders that left Ready.
        val activeReadyOrderKeys = mutableSetOf<String>()

        // Projection based on logical orders
        val logicalOrders = ClientModeDisplayFilter.projectLogicalOrdersForDisplay(
            applyPrinterFilterForDisplay(receivedOrders ?: emptyList()),
            applyPrinterFilterForDisplay(archivedOrders ?: emptyList())
        )
        val activeLogicalOrders = applyFilterToOrders(logicalOrders.activeOrders)
            .filter { ClientModeDisplayFilter.shouldDisplayNonEmptyOrder(it, isClientMode = true) }

        // Build pending/ready list from active logical orders
        activeLogicalOrders.sortedWith(orderTimeComparator()).forEach { order ->
            addClientModeReceivedOrder(order, now, readyStepId, activeReadyOrderKeys)
        }

        // Clean up readyOrderFirstSeenTimestamps for orders that are no longer tracked.
        // Retains only entries for orders still in "Ready" state, shown or expired.
        // Orders that dispatched or left "Ready" are removed to prevent unbounded map growth.
        readyOrderFirstSeenTimestamps.keys.retainAll(activeReadyOrderKeys)

        // This must run after the received orders are added, because it skips completed orders
        // whose logical key is already in visibleOrders.
        appendClientModeReadyOrders(now, logicalOrders.completedOrders)

        // Observers get a snapshot, not the list that later passes mutate. A null visibleOrders
        // publishes an empty list.
        visibleOrdersLiveData.value = visibleOrders?.toList() ?: emptyList()
    }

    /**
     * Adds a single received order to visibleOrders, applying ClientMode pending/ready classification.
     */
    private fun addClientModeReceivedOrder(
        order: MobileKitchenOrder,
        now: Long,
        readyStepId: Int,
        activeReadyOrderKeys: MutableSet<String>
    ) {
        // When readyStepId is 0, no order counts as ready and none is skipped, so every active
        // order is shown as pending.
        val orderStatus = order.kdProductionStageId

        // Orders whose kdProductionStageId is PAST the configured ready step
        // are NOT added to ClientMode at all
        if (readyStepId > 0 && orderStatus > readyStepId) {
            // Skip — do NOT add to visibleOrders
            return
        }

        // Check if order is at "Ready" stage (kdProductionStageId == readyStepId)
        val isAtReadyStage = readyStepId > 0 && orderStatus == readyStepId

        if (isAtReadyStage) {
            // Use logicalOrderKey for the timestamp so that all kitchens
            // of the same table share one expiration clock.
            val readyKey = ClientModeDisplayFilter.logicalOrderKey(order)
            // The key is the logical order, so all kitchens of one table share one first-seen
            // time. The clock starts on the first update that sees the order at the ready step.
            val firstSeen = readyOrderFirstSeenTimestamps.getOrPut(readyKey) {
                now // First time: start the clock
            }
            val timeInReady = now - firstSeen
            // Keep its timestamp, expired or not, so the clock does not start again
            activeReadyOrderKeys.add(readyKey)

            // Example: first seen ready at now=1,000,000 with a 300,000 ms expiration, the order
            // is hidden from the update at 1,300,000 onward.
            if (timeInReady >= settingsManager.clientModeExpirationMs) {
                // Exceeded expiration time - STOP showing on ClientMode.
                return
            }
        }

        val displayOrder = if (isAtReadyStage) {
            ClientModeDisplayFilter.asClientModeReadyDisplayOrder(order)
        } else {
            ClientModeDisplayFilter.asClientModePendingDisplayOrder(order)
        }
        visibleOrders?.add(displayOrder)
    }

    /**
     * Appends recently completed orders as ready orders, skipping logical orders
     * that are already visible.
     */
    private fun appendClientModeReadyOrders(now: Long, completedOrders: List<MobileKitchenOrder>) {
        // These are the logical keys added in this pass. A table with an active order shows once,
        // in its active form, never again as a completed one.
        val seenLogicalKeys = visibleOrders
            ?.map { ClientModeDisplayFilter.logicalOrderKey(it) }
            ?.toSet()
            .orEmpty()

        val activeCompletedOrders = applyFilterToOrders(completedOrders)
            .filter {
                ClientModeDisplayFilter.shouldDisplayRecentCompletedOrder(
                    order = it,
                    isClientMode = true,
                    now = now,
                    expirationMs = settingsManager.clientModeExpirationMs
                )
            }
            .filter { ClientModeDisplayFilter.logicalOrderKey(it) !in seenLogicalKeys }

        activeCompletedOrders
            .sortedWith(completedOrderComparator())
            .forEach { completedOrder ->
                visibleOrders?.add(ClientModeDisplayFilter.asClientModeReadyDisplayOrder(completedOrder))
            }
    }

    // Expiration timer that periodically checks and removes expired orders
    protected fun startExpirationTimer() {
        // Cancelling any earlier loop keeps repeated onResume calls from running two timers at
        // once.
        expirationJob?.cancel()
        // The job is tied to the view lifecycle, so it also ends when the view is destroyed.
        // viewLifecycleOwner throws if the fragment has no view yet.
        expirationJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                // Rebuilding every 30 s lets ready orders expire on screen even when no new orders
                // arrive.
                delay(30000L)
                updateVisibleOrders()
            }
        }
    }

    // Stop expiration timer
    protected fun stopExpirationTimer() {
        // Timestamps are kept while paused, so time spent paused still counts toward expiration.
        expirationJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Reload data from the application to ensure UI shows current state
        receivedOrders = application.getReceivedOrders()
        archivedOrders = application.getArchivedOrders()

        // Start the expiration timer
        startExpirationTimer()
    }

    override fun onPause() {
        super.onPause()
        // Stop the expiration timer
        stopExpirationTimer()
    }

    override fun reset() {
        archivedOrders?.clear()
        receivedOrders?.clear()
        visibleOrders?.clear()
        // Clearing the timestamps restarts the expiration clock of every ready order from the next
        // update that sees it.
        readyOrderFirstSeenTimestamps.clear()

        updateVisibleOrders()
        application.updateStorage()
        safeUpdateViews()
    }

    protected fun shouldSuppressInteraction(): Boolean {
        return ClientModeDisplayFilter.shouldSuppressInteraction(isClientMode = true)
    }
}
