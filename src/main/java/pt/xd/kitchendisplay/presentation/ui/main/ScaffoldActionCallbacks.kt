/*
 * Groups seven handler lambdas into one immutable value: four take no argument, and the three
 * toggles each receive a Boolean.
 */
package pt.xd.kitchendisplay.presentation.ui.main

data class ScaffoldActionCallbacks(
    val onFabClick: () -> Unit,
    val onReconnectClick: () -> Unit,
    val onDefaultViewClick: () -> Unit,
    val onAdvancedFiltersClick: () -> Unit,
    val onToggleShowCompleted: (Boolean) -> Unit,
    val onToggleStepHeaderLayout: (Boolean) -> Unit,
    val onToggleOrderSortAscending: (Boolean) -> Unit
)
