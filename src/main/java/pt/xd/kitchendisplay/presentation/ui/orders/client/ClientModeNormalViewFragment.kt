/*
 * Shows client-mode orders as a Compose split view of active and completed lists. Received and
 * archived orders go through the printer filter, are split by ClientModeDisplayFilter, then
 * filtered, sorted and written into two LiveData fields that the composable observes. Every
 * refresh path (view creation, resume, add, reset, updateVisibleOrders) ends in updateOrdersData.
 * That method also copies the active list into visibleOrders and visibleOrdersLiveData.
 * onCreateView must create the lists before the first update.
 */
package pt.xd.kitchendisplay.presentation.ui.orders.client

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dagger.hilt.android.AndroidEntryPoint

import kotlin.math.max

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.ClientModeDisplayFilter
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.xdmapi.entities.MobileKitchenOrder

@AndroidEntryPoint(ClientModeBaseFragment::class)
class ClientModeNormalViewFragment : Hilt_ClientModeNormalViewFragment() {

    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()
    
    /**
     * These getters read the preferences' current value on each access rather than caching it, so
     * they follow any change made since the last read.
     */
    override val forceOrderByTime: Boolean
        get() = interfacePreferencesViewModel.preferences.value.forceOrderByTime
    override val orderSortAscending: Boolean
        get() = interfacePreferencesViewModel.preferences.value.orderSortAscending
    override val voidPriority: Boolean
        get() = interfacePreferencesViewModel.preferences.value.voidPriority

    /**
     * LiveData.value may only be set on the main thread, so updateOrdersData must run there.
     */
    val activeOrdersLiveData = MutableLiveData<List<MobileKitchenOrder>>()
    val completedOrdersLiveData = MutableLiveData<List<MobileKitchenOrder>>()

    override fun isShowingSomething(): Boolean {
        if (super.isShowingSomething())
            return true
        // Archived orders count as shown content even though they never enter visibleOrders; a
        // null list counts as nothing.
        return archivedOrders?.isNotEmpty() ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Initialize lists before the first data update
        visibleOrders = ArrayList()
        // Archived orders that survive view recreation are kept, while visibleOrders starts fresh
        // each time.
        if(archivedOrders == null)
            archivedOrders = ArrayList()

        // Half the configured column count, at least one.
        numberOfColumns = max(1, resources.getInteger(R.integer.number_of_columns) / 2)

        // Seed the LiveData lists before the Compose surface is created, so the
        // first composed frame already contains receivedOrders / archivedOrders.
        updateOrdersData()

        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Collecting the preferences here recomposes the split view whenever they change.
                val interfacePreferences by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()
                AppTheme {
                    ClientModeSplitOrderView(
                        activeOrdersLiveData = activeOrdersLiveData,
                        completedOrdersLiveData = completedOrdersLiveData,
                        numberOfColumns = numberOfColumns,
                        interfacePreferences = interfacePreferences
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Both lists are reloaded from the application on resume, replacing the in-memory ones,
        // before the displayed lists are rebuilt.
        receivedOrders = application.getReceivedOrders()
        archivedOrders = application.getArchivedOrders()
        updateOrdersData()
    }

    override fun updateVisibleOrders() {
        if (!canUpdateVisibleOrders()) return
        updateOrdersData()
    }

    private fun updateOrdersData() {
        // Taking the time once makes every expiration check in this pass use the same instant.
        val now = System.currentTimeMillis()
        val classifiedOrders = ClientModeDisplayFilter.projectLogicalOrdersForDisplay(
            applyPrinterFilterForDisplay(receivedOrders.orEmpty()),
            applyPrinterFilterForDisplay(archivedOrders.orEmpty())
        )
        // Active orders are kept only if their status is 0 or 2, they pass the client-mode display
        // check and their content is non-null and non-empty.
        val active = classifiedOrders.activeOrders
            .filter { it.status in setOf(0, 2) }
            .filter { ClientModeDisplayFilter.shouldDisplayOrder(it, isClientMode = true) }
            .filter { it.content?.isNotEmpty() == true }
            .sortedWith(orderTimeComparator())

        activeOrdersLiveData.value = active

        val completed = classifiedOrders.completedOrders
            .filter {
                ClientModeDisplayFilter.shouldDisplayCompletedOrder(
                    it,
                    isClientMode = true
                )
            }
            .filter {
                // Orders without a finish time age from their receive time. For example, with a
                // 60000 ms expiration, an unfinished order received 70000 ms ago is dropped.
                val completedAt = if (it.timeFinished > 0) it.timeFinished else it.timeReceived
                now - completedAt < settingsManager.clientModeExpirationMs
            }
            .sortedWith(completedOrderComparator())

        completedOrdersLiveData.value = completed
        visibleOrders?.clear()
        visibleOrders?.addAll(active)
        // toList hands observers a copy, so a later clear of visibleOrders does not change what
        // they already received.
        visibleOrdersLiveData.value = visibleOrders?.toList().orEmpty()
    }


    /**
     * The lists are cleared first so that the recompute publishes empty lists; then storage is
     * updated and the views are refreshed.
     */
    override fun reset() {
        archivedOrders?.clear()
        receivedOrders?.clear()
        visibleOrders?.clear()
        updateOrdersData()
        application.updateStorage()
        safeUpdateViews()
    }

    override fun add(kitchenOrder: MobileKitchenOrder) {
        super.add(kitchenOrder)
        // The recompute puts the newly added order into the active or completed list.
        updateOrdersData()
    }
}
