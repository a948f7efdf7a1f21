/*
 * Gathers the title, current view, filter flags, step header layout, production area and sort
 * order from ScaffoldUIState, and the matching click and toggle handlers from
 * ScaffoldActionCallbacks. It puts them into one TopAppBarConfig and renders the top bar with it.
 * The drawer state and coroutine scope pass through into that config unchanged. The class keeps no
 * state of its own, and each invoke reads the current uiState values.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope

/**
 * Creates the TopAppBar composable
 */
class TopAppBarContent(
    private val uiState: ScaffoldUIState,
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
    private val actionCallbacks: ScaffoldActionCallbacks
) {
    /**
     * Called from a composable () -> Unit slot, e.g. `{ topAppBarContent() }`.
     */
    @Composable
    operator fun invoke() {
        // Flags such as showCompletedOrders, stepHeaderLeft and orderSortAscending are sent beside
        // the callback meant to flip them; nothing here changes them.
        StartActivityTopAppBar(
            TopAppBarConfig(
                title = uiState.title,
                drawerState = drawerState,
                scope = scope,
                showAdvancedFiltersMenu = uiState.showAdvancedFiltersMenu,
                onDefaultViewClick = actionCallbacks.onDefaultViewClick,
                onReconnectClick = actionCallbacks.onReconnectClick,
                onAdvancedFiltersClick = actionCallbacks.onAdvancedFiltersClick,
                currentView = uiState.currentView,
                showCompletedOrders = uiState.showCompletedOrders,
                onToggleShowCompleted = actionCallbacks.onToggleShowCompleted,
                stepHeaderLeft = uiState.stepHeaderLeft,
                onToggleStepHeaderLayout = actionCallbacks.onToggleStepHeaderLayout,
                productionAreaName = uiState.productionAreaName,
                orderSortAscending = uiState.orderSortAscending,
                onToggleOrderSortAscending = actionCallbacks.onToggleOrderSortAscending
            )
        )
    }
}
