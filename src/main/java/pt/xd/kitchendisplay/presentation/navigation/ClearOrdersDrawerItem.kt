/*
 * Builds lazy-list content that draws the clear-orders drawer entry and passes each click on it to
 * the given navigation callback.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun clearOrdersDrawerItem(
    onNavigationItemClick: (NavigationItem) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    DrawerMenuItem(
        item = NavigationItem.ClearOrders,
        onItemClick = { onNavigationItemClick(NavigationItem.ClearOrders) },
    )
}
