/*
 * Supplies lazy-list content for the group-items view entry of the drawer, so tapping it sends
 * NavigationItem.ViewGroupItems to the navigation handler.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun viewGroupItemsDrawerItem(
    onNavigationItemClick: (NavigationItem) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    DrawerMenuItem(
        item = NavigationItem.ViewGroupItems,
        onItemClick = { onNavigationItemClick(NavigationItem.ViewGroupItems) },
    )
}
