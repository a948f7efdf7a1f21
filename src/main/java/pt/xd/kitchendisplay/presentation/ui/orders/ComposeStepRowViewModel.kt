/*
 * Builds the list of orders shown in step rows, and the production steps those rows use, and
 * publishes both through LiveData. loadProductionSteps chooses the steps: fixed client-mode steps,
 * database stages in a custom order with a completed step added last, or a pending and completed
 * fallback. It also records canonicalInitialStageId, which the normal visibility check reads
 * later, so it should run before updateVisibleOrders. updateVisibleOrders branches on the
 * client-mode preferences. The normal path filters active orders by step, adds archived completed
 * orders not already shown, and sorts each group on its own. The client-steps path maps orders to
 * pending or ready forms and hides ready orders after an expiry, tracked across calls in
 * readyOrderFirstSeenTimestamps.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.entities.setProductionStep
import pt.xd.kitchendisplay.presentation.utils.ClientModeDisplayFilter
import pt.xd.kitchendisplay.presentation.utils.OrderSortHelper
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.StepOrderPreferencesManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

@HiltViewModel
class ComposeStepRowViewModel @Inject constructor(
    @ApplicationContext context: Context
) : ViewModel() {

    /**
     * The cast throws ClassCastException if the application context is not the app's own
     * Application class.
     */
    private val application = context.applicationContext as Application
    private val settingsManager = SettingsManager(context)

    private val _visibleOrders = MutableLiveData<List<MobileKitchenOrder>>(emptyList())
    val visibleOrders: LiveData<List<MobileKitchenOrder>> = _visibleOrders

    private val _showCompleted = MutableLiveData(false)
    val showCompleted: LiveData<Boolean> = _showCompleted

    private val _productionSteps = MutableLiveData<List<ProductionStep>>(emptyList())
    val productionSteps: LiveData<List<ProductionStep>> = _productionSteps

    private val _headerLayoutLeft = MutableLiveData(false)
    val headerLayoutLeft: LiveData<Boolean> = _headerLayoutLeft

    /**
     * Maps a logical order key to the wall-clock milliseconds when that order was first seen at
     * the ready step. It persists between calls to updateVisibleOrdersClientMode, which is the
     * only code that reads or writes it.
     */
    private val readyOrderFirstSeenTimestamps = mutableMapOf<String, Long>()

    /**
     * Set to 0 in client-steps mode and after a failed load; otherwise resolved by the
     * application. isActiveOrderVisibleInSteps reads it.
     */
    var canonicalInitialStageId: Int = 0
        private set

    /**
     * Reads shared preferences on every access, so a change applies on the next update without
     * recreating the ViewModel.
     */
    val isClientMode: Boolean
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(application)
            return prefs.getBoolean("client_mode_active", false)
        }

    /**
     * Needs client mode on and a type of exactly "steps"; a missing type counts as "normal".
     */
    val isClientModeSteps: Boolean
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(application)
            return prefs.getBoolean("client_mode_active", false) &&
                prefs.getString("client_mode_type", "normal") == "steps"
        }

    fun setShowCompleted(value: Boolean) {
        _showCompleted.value = value
    }

    /**
     * Returns the same list it posts. Because it sets LiveData.value directly, it must be called
     * on the main thread.
     */
    fun loadProductionSteps(): List<ProductionStep> {
        if (isClientModeSteps) {
            canonicalInitialStageId = 0
            val clientModeSteps = ProductionStep.clientModeSteps
            _productionSteps.value = clientModeSteps
            return clientModeSteps
        }

        val steps = try {
            canonicalInitialStageId = application.resolveCanonicalInitialStageId()
            val stages = application.getProductionAreaStages()
            if (stages.isNotEmpty()) {
                val dbSteps = ProductionStep.fromDatabaseStages(stages)
                val ordered = StepOrderPreferencesManager.applyCustomOrder(application, dbSteps)
                // For custom-ordered steps with orders 1, 2 and 5, the completed step gets order 6
                // and sorts after them all. If the ordered list is empty, the completed step gets
                // order 1.
                val maxOrder = ordered.maxOfOrNull { it.order } ?: 0
                ordered + ProductionStep.completedStep.copy(order = maxOrder + 1)
            } else {
                ProductionStep.pendingAndCompletedSteps
            }
        } catch (e: Exception) {
            // Any exception while resolving the stage id, reading stages or applying the custom
            // order falls back to the default steps. The stage id is also reset, so a value from
            // an earlier load is not kept.
            AppLogger.logError(
                R.string.log_failed_load_production_steps,
                arrayOf<Any>(e.message ?: e.javaClass.simpleName),
                e
            )
            canonicalInitialStageId = 0
            ProductionStep.pendingAndCompletedSteps
        }
        _productionSteps.value = steps
        return steps
    }

    fun updateVisibleOrders(
        orders: List<MobileKitchenOrder>,
        forceShowCompleted: Boolean?,
        steps: List<ProductionStep>?,
        archivedOrders: List<MobileKitchenOrder>? = null
    ) {
        // Client-steps mode ignores forceShowCompleted and steps.
        if (isClientModeSteps) {
            updateVisibleOrdersClientMode(orders, archivedOrders)
            return
        }

        val resolvedSteps = resolveProductionSteps(steps)
        // With force null and a stored value of true, the result is true. A non-null force both
        // wins and is stored, so later calls without a force keep it.
        val showCompletedValue = forceShowCompleted ?: _showCompleted.value ?: false
        if (forceShowCompleted != null) {
            _showCompleted.value = forceShowCompleted
        }

        val validStepIds = resolvedSteps.map { it.id }.toSet()
        val clientMode = isClientMode
        val activeVisible = buildActiveVisibleOrders(
            orders,
            validStepIds,
            showCompletedValue,
            resolvedSteps,
            clientMode,
            if (clientMode && archivedOrders != null) archivedOrders else emptyList()
        )
        val completedVisible = buildCompletedVisibleOrders(
            archivedOrders,
            showCompletedValue,
            activeVisible.map { it.buildUniqueKey() }.toSet(),
            clientMode
        )

        // Active orders always come before completed ones, whatever each comparator does.
        _visibleOrders.value = activeVisible.sortedWith(queueOrderComparator()) +
            completedVisible.sortedWith(OrderSortHelper.completedComparator())
    }

    /**
     * A null or empty argument falls back to the last loaded steps, then to allSteps if none were
     * loaded.
     */
    private fun resolveProductionSteps(steps: List<ProductionStep>?): List<ProductionStep> =
        if (steps.isNullOrEmpty()) {
            _productionSteps.value?.takeIf { it.isNotEmpty() } ?: ProductionStep.allSteps
        } else {
            steps
        }

    private fun buildActiveVisibleOrders(
        orders: List<MobileKitchenOrder>,
        validStepIds: Set<Int>,
        showCompletedValue: Boolean,
        resolvedSteps: List<ProductionStep>,
        clientMode: Boolean,
        relatedOrders: List<MobileKitchenOrder> = emptyList()
    ): List<MobileKitchenOrder> =
        ClientModeDisplayFilter.projectOrdersForDisplay(orders, clientMode, relatedOrders)
            .filter { ClientModeDisplayFilter.shouldDisplayNonEmptyOrder(it, clientMode) }
            .filter { order ->
                shouldIncludeActiveOrder(order, validStepIds, showCompletedValue, resolvedSteps)
            }
            .map(::cloneForDisplay)

    private fun shouldIncludeActiveOrder(
        order: MobileKitchenOrder,
        validStepIds: Set<Int>,
        showCompletedValue: Boolean,
        resolvedSteps: List<ProductionStep>
    ): Boolean =
        ProductionStep.isActiveOrderVisibleInSteps(
            order,
            validStepIds,
            resolvedSteps,
            showCompletedValue,
            canonicalInitialStageId
        )

    /**
     * Works on a clone so the caller's order objects are not changed. An order with status 1 is
     * placed on step 3 in the copy.
     */
    private fun cloneForDisplay(order: MobileKitchenOrder): MobileKitchenOrder =
        order.clone().apply {
            if (status == 1) {
                setProductionStep(3)
            }
        }

    private fun buildCompletedVisibleOrders(
        archivedOrders: List<MobileKitchenOrder>?,
        showCompletedValue: Boolean,
        visibleKeys: Set<String>,
        clientMode: Boolean
    ): List<MobileKitchenOrder> {
        // Returns nothing when completed orders are hidden or there is no archived list.
        if (!showCompletedValue || archivedOrders == null) return emptyList()

        return ClientModeDisplayFilter.projectOrdersForDisplay(archivedOrders, clientMode)
            .filter { ClientModeDisplayFilter.shouldDisplayCompletedOrder(it, clientMode) }
            .distinctBy { it.buildUniqueKey() }
            .filter { it.buildUniqueKey() !in visibleKeys }
            .sortedWith(OrderSortHelper.completedComparator())
            .map { order ->
                order.clone().apply { setProductionStep(3) }
            }
    }

    private fun updateVisibleOrdersClientMode(
        orders: List<MobileKitchenOrder>,
        archivedOrders: List<MobileKitchenOrder>?
    ) {
        val now = System.currentTimeMillis()
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        // With 0, nothing counts as ready and no stage is dropped as past the ready step.
        val clientModeReadyStepId = prefs.getInt("client_mode_ready_step_id", 0)
        val expirationMs = settingsManager.clientModeExpirationMs
        val activeReadyOrderKeys = mutableSetOf<String>()

        val projectedOrders = ClientModeDisplayFilter.projectLogicalOrdersForDisplay(
            orders,
            archivedOrders ?: emptyList()
        )
        val displayActive = projectedOrders.activeOrders
            .filter { ClientModeDisplayFilter.shouldDisplayNonEmptyOrder(it, true) }
            .mapNotNull { order ->
                mapClientModeReceivedOrder(
                    order = order,
                    now = now,
                    readyStepId = clientModeReadyStepId,
                    expirationMs = expirationMs,
                    activeReadyOrderKeys = activeReadyOrderKeys
                )
            }

        // Drops timestamps of orders not at the ready step in this pass, so the map only holds keys
        // of ready orders, shown or expired, and does not grow with every order seen.
        readyOrderFirstSeenTimestamps.keys.retainAll(activeReadyOrderKeys)

        // Completed orders whose logical key matches a shown active order are skipped below.
        val activeKeys = displayActive.map(ClientModeDisplayFilter::logicalOrderKey).toSet()
        val displayCompleted = projectedOrders.completedOrders
            .filter {
                ClientModeDisplayFilter.shouldDisplayRecentCompletedOrder(
                    it,
                    true,
                    now,
                    expirationMs
                )
            }
            .filter { ClientModeDisplayFilter.logicalOrderKey(it) !in activeKeys }
            .map(ClientModeDisplayFilter::asClientModeReadyDisplayOrder)

        _visibleOrders.value = displayActive.sortedWith(queueOrderComparator()) +
            displayCompleted.sortedWith(OrderSortHelper.completedComparator())
    }

    /**
     * Returns null to hide an order. With readyStepId 4, stage 5 is hidden. Stage 4 first seen at
     * t=1000 with an expiration of 60000 stays shown until now reaches 61000.
     */
    private fun mapClientModeReceivedOrder(
        order: MobileKitchenOrder,
        now: Long,
        readyStepId: Int,
        expirationMs: Long,
        activeReadyOrderKeys: MutableSet<String>
    ): MobileKitchenOrder? {
        val currentStageId = order.kdProductionStageId

        // Orders past the ready step are not shown.
        if (readyStepId > 0 && currentStageId > readyStepId) {
            return null
        }

        val isReady = readyStepId > 0 && currentStageId == readyStepId
        if (isReady) {
            val orderKey = ClientModeDisplayFilter.logicalOrderKey(order)
            val firstSeen = readyOrderFirstSeenTimestamps.getOrPut(orderKey) { now }
            // Kept once expired too, so the next pass does not start its clock again.
            activeReadyOrderKeys += orderKey
            if (now - firstSeen >= expirationMs) {
                return null
            }
        }

        return if (isReady) {
            ClientModeDisplayFilter.asClientModeReadyDisplayOrder(order)
        } else {
            ClientModeDisplayFilter.asClientModePendingDisplayOrder(order)
        }
    }

    /**
     * Sorting by delivery time applies only when delivery time is also shown.
     */
    private fun orderByDeliveryTime(): Boolean =
        settingsManager.showDeliveryTime && settingsManager.orderByDeliveryTime

    /**
     * Settings are read on each call, so changes apply on the next update.
     */
    private fun queueOrderComparator(): Comparator<MobileKitchenOrder> {
        val orderByDelivery = orderByDeliveryTime()
        val ascending = settingsManager.orderSortAscending
        return if (settingsManager.voidPriority) {
            OrderSortHelper.comparatorWithVoidPriority(orderByDelivery, ascending)
        } else {
            OrderSortHelper.comparator(orderByDelivery, ascending)
        }
    }

    fun setHeaderLayoutLeft(isLeft: Boolean) {
        _headerLayoutLeft.value = isLeft
    }
}
