/*
 * Bundles a top app bar's title, drawer state with its coroutine scope, view and filter flags, and
 * click and toggle callbacks into one immutable data class.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * Only the last three fields have defaults (null production area name, ascending sort false, no-op
 * sort toggle), so callers may leave them out.
 */
data class TopAppBarConfig(
    val title: String,
    val drawerState: DrawerState,
    val scope: CoroutineScope,
    val showAdvancedFiltersMenu: Boolean,
    val onDefaultViewClick: () -> Unit,
    val onReconnectClick: () -> Unit,
    val onAdvancedFiltersClick: () -> Unit,
    val currentView: Int,
    val showCompletedOrders: Boolean,
    val onToggleShowCompleted: (Boolean) -> Unit,
    val stepHeaderLeft: Boolean,
    val onToggleStepHeaderLayout: (Boolean) -> Unit,
    val productionAreaName: String? = null,
    val orderSortAscending: Boolean = false,
    val onToggleOrderSortAscending: (Boolean) -> Unit = {}
)
