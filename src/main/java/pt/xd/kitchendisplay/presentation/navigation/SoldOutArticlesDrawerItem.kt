/*
 * Returns lazy-list content showing the sold-out articles drawer entry, reporting each click as
 * NavigationItem.SoldOutArticles to the caller's navigation handler.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun soldOutArticlesDrawerItem(
    onNavigationItemClick: (NavigationItem) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    DrawerMenuItem(
        item = NavigationItem.SoldOutArticles,
        onItemClick = { onNavigationItemClick(NavigationItem.SoldOutArticles) },
    )
}
