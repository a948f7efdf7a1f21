package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/**
 * Adds one lazy-list item per drawer entry; the order of the item calls is the order shown, top to
 * bottom.
 */
private fun LazyListScope.materialNavigationDrawerItems(onNavigationItemClick: (NavigationItem) -> Unit, dimens: ResponsiveDimens) {
    // === VIEW SECTION ===
    item {
        // View header
    }

    // Each entry hands the callback the same NavigationItem it displays, so a click always reports
    // its own entry.
    item {
        // All Orders
        DrawerMenuItem(
            NavigationItem.ViewAllOrders,
            { onNavigationItemClick(NavigationItem.ViewAllOrders) }
        )
    }

    item {
        // Sections
        DrawerMenuItem(
            NavigationItem.ViewSections,
            { onNavigationItemClick(NavigationItem.ViewSections) }
        )
    }

    item {
        // Stations
        DrawerMenuItem(
            NavigationItem.ViewStations,
            { onNavigationItemClick(NavigationItem.ViewStations) }
        )
    }

    item {
        // Stats
        DrawerMenuItem(
            NavigationItem.ViewStats,
            { onNavigationItemClick(NavigationItem.ViewStats) }
        )
    }

    item {
        // Step Articles Column
        DrawerMenuItem(
            NavigationItem.ViewStepArticlesColumn,
            { onNavigationItemClick(NavigationItem.ViewStepArticlesColumn) }
        )
    }

    item {
        // Show Completed
        DrawerMenuItem(
            NavigationItem.ViewShowCompleted,
            { onNavigationItemClick(NavigationItem.ViewShowCompleted) }
        )
    }

    // Only this spacer, sized by dimens.paddingMedium, separates the view entries from the
    // settings entries below it, so both groups stay in one scrolling list.
    item {
        // Section Divider
        Spacer(modifier = Modifier.height(dimens.paddingMedium))

    }

    item {
        // Settings header
    }

    item {
        // Interface
        DrawerMenuItem(
            NavigationItem.InterfaceSettings,
            { onNavigationItemClick(NavigationItem.InterfaceSettings) }
        )
    }

    item {
        // Device Settings
        DrawerMenuItem(
            NavigationItem.DeviceSettings,
            { onNavigationItemClick(NavigationItem.DeviceSettings) }
        )
    }

    item {
        // Filters
        DrawerMenuItem(
            NavigationItem.FilterSettings,
            { onNavigationItemClick(NavigationItem.FilterSettings) }
        )
    }

    item {
        // About
        DrawerMenuItem(
            NavigationItem.About,
            { onNavigationItemClick(NavigationItem.About) }
        )
    }
}
