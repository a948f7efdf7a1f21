/*
 * Gives the step-row view's drawer entry as a LazyItemScope content lambda, where clicking it
 * hands NavigationItem.ViewStepRow to the provided callback.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun viewStepRowDrawerItem(
    onNavigationItemClick: (NavigationItem) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    DrawerMenuItem(
        item = NavigationItem.ViewStepRow,
        onItemClick = { onNavigationItemClick(NavigationItem.ViewStepRow) },
    )
}
