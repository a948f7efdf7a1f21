package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pt.xd.kitchendisplay.presentation.navigation.NavigationItem

/**
 * Handles navigation item selection. Built for StartActivity, it forwards every click to
 * StartActivity.handleNavigationItemClick unchanged; built for the drawer, it also closes the
 * drawer and hands the item on to the navigation state.
 */
class NavigationItemClickHandler private constructor(
    private val closeDrawer: (() -> Unit)?,
    private val onNavigationItemClick: (NavigationItem) -> Unit
) : (NavigationItem) -> Unit {

    internal constructor(activity: StartActivity) : this(null, activity::handleNavigationItemClick)

    constructor(
        scope: CoroutineScope,
        navigationState: ScaffoldNavigationState,
        drawerState: DrawerState
    ) : this(
        {
            scope.launch {
                CloseDrawerAction(drawerState).invoke()
            }
        },
        navigationState.onNavigationItemClick
    )

    override fun invoke(item: NavigationItem) {
        // The close is launched, not awaited, so navigation below runs immediately while the
        // drawer is still animating shut.
        closeDrawer?.invoke()
        onNavigationItemClick(item)
    }
}
