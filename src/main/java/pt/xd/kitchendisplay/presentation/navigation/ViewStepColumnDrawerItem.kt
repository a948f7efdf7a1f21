/*
 * Creates lazy-list content for the step-column view's drawer entry and relays each click on it as
 * NavigationItem.ViewStepColumn to the handler.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun viewStepColumnDrawerItem(
    onNavigationItemClick: (NavigationItem) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    DrawerMenuItem(
        item = NavigationItem.ViewStepColumn,
        onItemClick = { onNavigationItemClick(NavigationItem.ViewStepColumn) },
    )
}
