/*
 * Holds the flags and callbacks for top app bar actions in one immutable value; three of the
 * toggle flags pair with a callback that receives a Boolean.
 */
package pt.xd.kitchendisplay.presentation.ui.main

/**
 * As a data class, equality compares the lambdas by reference, so two configs with the same flags
 * but different lambda instances are unequal.
 */
internal data class TopAppBarActionsConfig(
    val showAdvancedFiltersMenu: Boolean,
    val onDefaultViewClick: () -> Unit,
    val onReconnectClick: () -> Unit,
    val onAdvancedFiltersClick: () -> Unit,
    val currentView: Int,
    val showCompletedOrders: Boolean,
    val onToggleShowCompleted: (Boolean) -> Unit,
    val stepHeaderLeft: Boolean,
    val onToggleStepHeaderLayout: (Boolean) -> Unit,
    val orderSortAscending: Boolean,
    val onToggleOrderSortAscending: (Boolean) -> Unit,
)
