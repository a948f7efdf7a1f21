/*
 * Groups the main screen's display settings into one immutable value, so any change means a new
 * instance, such as one from copy().
 */
package pt.xd.kitchendisplay.presentation.ui.main

/**
 * Five fields have defaults, so only the other six must be passed.
 */
data class ScaffoldUIState(
    val title: String,
    val showInfoCard: Boolean,
    val infoText: String,
    val showFab: Boolean,
    val fabIcon: Int,
    val showAdvancedFiltersMenu: Boolean = true,
    val currentView: Int,
    val showCompletedOrders: Boolean = false,
    val stepHeaderLeft: Boolean = false,
    val productionAreaName: String? = null,
    val orderSortAscending: Boolean = true
)
