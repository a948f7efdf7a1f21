/*
 * Defines the fixed set of entries a navigation menu can show, each pairing a string resource id
 * for its label with a Material icon vector. Because it is a sealed class whose members are all
 * objects, the set is closed, so a when over NavigationItem can be exhaustive without an else
 * branch.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Phonelink
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ViewArray
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.ui.graphics.vector.ImageVector
import pt.xd.kitchendisplay.R

/**
 * titleResId holds a string resource id rather than text, so the caller resolves the label against
 * the current resources when it is shown.
 */
sealed class NavigationItem(
    val titleResId: Int,
    val icon: ImageVector
) {
    /**
     * Each entry is a singleton object, so a handler such as NavigationState.onNavigationItemClick
     * can match the item it receives with when or ==.
     */
    object ViewDefault : NavigationItem(R.string.view_default, Icons.AutoMirrored.Filled.List)
    object ViewStepRow : NavigationItem(R.string.view_steprow, Icons.Default.ViewArray)
    object ViewStepColumn : NavigationItem(R.string.view_stepcolumn, Icons.Default.ViewColumn)
    object ViewStepArticlesColumn : NavigationItem(
        R.string.view_steparticlescolumn,
        Icons.Default.ViewModule
    )
    object ViewShowCompleted : NavigationItem(
        R.string.view_showcompleted,
        Icons.Default.CheckCircle
    )
    object ViewGroupItems : NavigationItem(R.string.view_groupitems, Icons.Default.Group)
    object DeviceSettings : NavigationItem(R.string.device, Icons.Default.PhoneAndroid)
    object InterfaceSettings : NavigationItem(R.string.interfac, Icons.Default.Settings)
    object SoldOutArticles : NavigationItem(R.string.sold_out_articles, Icons.Default.Block)
    object ClearOrders : NavigationItem(R.string.clear_orders, Icons.Default.Delete)
    object SMART_CONNECT : NavigationItem(R.string.smartconnect, Icons.Default.Phonelink)
}
