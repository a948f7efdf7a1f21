package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pt.xd.kitchendisplay.presentation.navigation.NavigationItem

/**
 * Handles navigation item selection from the drawer
 */
class NavigationItemClickHandler(
    private val scope: CoroutineScope,
    private val navigationState: ScaffoldNavigationState,
    private val drawerState: DrawerState
) : (NavigationItem) -> Unit {
    override fun invoke(item: NavigationItem) {
        // The close is launched, not awaited, so navigation below runs immediately while the
        // drawer is still animating shut.
        scope.launch {
            CloseDrawerAction(drawerState).invoke()
        }
        navigationState.onNavigationItemClick(item)
    }
}
