/*
 * Shows orders in client mode as production-step columns drawn with Compose, where order actions
 * do nothing. The base fragment holds the order lists and their live data. This fragment resets
 * the visible list on view creation, loads the production steps, and refreshes the visible orders
 * on resume and after each add. The sort flags read the current preferences each time they are
 * accessed.
 */
package pt.xd.kitchendisplay.presentation.ui.orders.client

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.components.ColumnOrderCallbacks
import pt.xd.kitchendisplay.presentation.ui.components.StepColumnDisplayConfig
import pt.xd.kitchendisplay.presentation.ui.components.StepColumnView
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Hilt generates Hilt_ClientModeStepsViewFragment as a subclass of ClientModeBaseFragment, and
 * this class extends that generated class.
 */
@AndroidEntryPoint(ClientModeBaseFragment::class)
class ClientModeStepsViewFragment : Hilt_ClientModeStepsViewFragment() {

    private val interfacePreferencesViewModel: InterfacePreferencesViewModel by viewModels()
    /**
     * This getter reads the current preference value on each access, so sorting follows preference
     * changes without re-creating the fragment.
     */
    override val forceOrderByTime: Boolean
        get() = interfacePreferencesViewModel.preferences.value.forceOrderByTime
    override val orderSortAscending: Boolean
        get() = interfacePreferencesViewModel.preferences.value.orderSortAscending
    override val voidPriority: Boolean
        get() = interfacePreferencesViewModel.preferences.value.voidPriority

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view returned by super is discarded, and the ComposeView built below is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState)
        // visibleOrders is rebuilt on every view creation, while archivedOrders is only created
        // when null, so archived orders persist across view re-creation.
        visibleOrders = ArrayList()
        if (archivedOrders == null) {
            archivedOrders = ArrayList()
        }

        loadClientModeProductionSteps()

        val composeView = ComposeView(requireContext()).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, which ties
            // it to the fragment's view lifetime.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                // The value stays null until steps arrive, and that null is passed through as
                // customSteps.
                val steps by productionStepsLiveData.observeAsState(initial = null)
                val prefs by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()
                AppTheme {
                    // Client mode: order actions are no-ops
                    StepColumnView(
                        ordersLiveData = visibleOrdersLiveData,
                        callbacks = ColumnOrderCallbacks({ }, { }, { }, null),
                        displayConfig = StepColumnDisplayConfig(showCompletedColumn = false, customSteps = steps),
                        preferences = prefs,
                        isClientMode = true
                    )
                }
            }
        }

        return composeView
    }

    override fun onResume() {
        super.onResume()
        // Steps are reloaded before the refresh, so the columns use the latest steps.
        loadClientModeProductionSteps()
        updateVisibleOrders()
    }

    override fun updateVisibleOrders() {
        // Stops here when the base-class guard refuses an update.
        if (!canUpdateVisibleOrders()) return
        updateVisibleOrdersForClientMode()
    }

    override fun add(kitchenOrder: MobileKitchenOrder) {
        super.add(kitchenOrder)
        // Refreshes after each add so the new order appears in its column.
        updateVisibleOrders()
    }
}
