package pt.xd.kitchendisplay.presentation.ui.main

import pt.xd.kitchendisplay.presentation.navigation.NavigationItem

/**
 * Forwards every navigation item click to StartActivity.handleNavigationItemClick unchanged.
 */
internal class NavigationItemClickHandler(
    private val activity: StartActivity
) : (NavigationItem) -> Unit {
    override fun invoke(item: NavigationItem) = activity.handleNavigationItemClick(item)
}
