/*
 * Produces a LazyItemScope content lambda that draws the default-view drawer entry, where a click
 * passes NavigationItem.ViewDefault to the supplied callback.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun viewDefaultDrawerItem(
    onNavigationItemClick: (NavigationItem) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    DrawerMenuItem(
        item = NavigationItem.ViewDefault,
        onItemClick = { onNavigationItemClick(NavigationItem.ViewDefault) },
    )
}
