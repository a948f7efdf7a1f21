/*
 * Builds the kitchen display's side navigation drawer: a fixed-width surface with a coloured
 * header, a divider and a scrolling list of rows. MaterialNavigationDrawer stacks the header, the
 * divider and a LazyColumn. The LazyColumn holds a section title, the Smart Connect row and then
 * the view and settings rows added by the LazyListScope extension. Every row is a DrawerMenuItem
 * that passes its NavigationItem to the caller's callback, so the drawer keeps no navigation
 * state; the only remembered state is each row's own focus flag. A LaunchedEffect moves focus to
 * the Smart Connect row through a FocusRequester that the row attaches when it is composed.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens
import android.annotation.SuppressLint
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

/**
 * Adds the view-mode rows, a spacer and the settings rows to the caller's LazyColumn in this fixed
 * order. Each row's click lambda captures its own NavigationItem, so the single
 * onNavigationItemClick callback learns which row was chosen; dimens is passed in only to size the
 * gap between the two groups.
 */
private fun LazyListScope.materialNavigationDrawerItems(onNavigationItemClick: (NavigationItem) -> Unit, dimens: ResponsiveDimens) {
    // === VIEW SECTION ===
    // View header
    item(content = MaterialNavigationDrawerLambdas.`lambda-1`)

    // Each entry is its own lazy slot, so a row is composed only when it scrolls into view, and
    // its order here is the order on screen.
    item {
        // Default
        DrawerMenuItem(
            NavigationItem.ViewDefault,
            { onNavigationItemClick(NavigationItem.ViewDefault) }
        )
    }

    item {
        // Grouped items
        DrawerMenuItem(
            NavigationItem.ViewGroupItems,
            { onNavigationItemClick(NavigationItem.ViewGroupItems) }
        )
    }

    item {
        // Step columns
        DrawerMenuItem(
            NavigationItem.ViewStepColumn,
            { onNavigationItemClick(NavigationItem.ViewStepColumn) }
        )
    }

    item {
        // Step rows
        DrawerMenuItem(
            NavigationItem.ViewStepRow,
            { onNavigationItemClick(NavigationItem.ViewStepRow) }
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

    // The gap is a list slot of its own so it scrolls with the rows around it; its height is
    // dimens.paddingMedium.
    item {
        // Section Divider
        Spacer(modifier = Modifier.height(dimens.paddingMedium))

    }

    // Settings header
    item(content = MaterialNavigationDrawerLambdas.`lambda-2`)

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
        // Sold out articles
        DrawerMenuItem(
            NavigationItem.SoldOutArticles,
            { onNavigationItemClick(NavigationItem.SoldOutArticles) }
        )
    }

    item {
        // Clear orders
        DrawerMenuItem(
            NavigationItem.ClearOrders,
            { onNavigationItemClick(NavigationItem.ClearOrders) }
        )
    }
}

/**
 * Navigation drawer with a header showing the license status and a list of navigation items.
 *
 * When [shouldFocusSmartConnect] becomes true, focus is requested on [smartConnectFocusRequester].
 */
@SuppressLint("FocusableComponent")
@Composable
fun MaterialNavigationDrawer(
    licenseText: String,
    printersText: String,
    onItemClick: (NavigationItem) -> Unit,
    modifier: Modifier = Modifier,
    smartConnectFocusRequester: FocusRequester? = null,
    shouldFocusSmartConnect: Boolean = false
) {
    // Computed on each composition and shared by the width, divider thickness and list padding
    // below.
    val dimens = responsiveDimens()
    // Request focus on Smart Connect when triggered
    LaunchedEffect(shouldFocusSmartConnect) {
        if (shouldFocusSmartConnect) {
            // Small delay before requesting focus
            delay(100)
            // Focus request failures are ignored
            runCatching {
                smartConnectFocusRequester?.requestFocus()
            }
        }
    }
    // The caller's modifier comes first; the drawer then fills the full height and takes a width
    // scaled through dimens.size.
    Surface(
        modifier = modifier.fillMaxHeight().width(dimens.size(320f)),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Header with app branding and license status
            NavigationDrawerHeader(licenseText = licenseText)

            HorizontalDivider(
                thickness = dimens.size(1f),
                color = MaterialTheme.colorScheme.outlineVariant
            )

            // weight(1f) gives the list only the height left under the header and divider, so the
            // rows scroll inside the drawer instead of making it taller.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f), // Fill remaining space
                contentPadding = PaddingValues(vertical = dimens.paddingMedium)
            ) {
                // PRODUCTION Section
                item {
                    DrawerSection("Produção")
                }

                // Smart Connect; the drawer moves focus here when it is opened by key
                item {
                    // The same requester the LaunchedEffect above uses is attached here; this is
                    // the only row that receives one.
                    DrawerMenuItem(
                        item = NavigationItem.SMART_CONNECT,
                        onItemClick = { onItemClick(NavigationItem.SMART_CONNECT) },
                        focusRequester = smartConnectFocusRequester
                    )
                }

                item { HorizontalDivider(thickness = dimens.size(1f), color = MaterialTheme.colorScheme.outlineVariant) }

                // VIEWS and CONFIGURATIONS Sections
                materialNavigationDrawerItems(onItemClick, dimens)
            }
        }
    }
}

@Composable
private fun NavigationDrawerHeader(
    licenseText: String,
    modifier: Modifier = Modifier
) {
    val dimens = responsiveDimens()
    // The padding comes after the background, so the blue fills the padded area. The version text
    // and the column share this Box, so the text sits on top in the top-right corner.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Palette.blue700)
            .padding(dimens.paddingXXLarge),
        contentAlignment = Alignment.TopStart
    ) {
        // Version text in top-right corner
        Text(
            text = stringResource(R.string.drawer_version_label, "2027.01"),
            color = Palette.white500.copy(alpha = 0.8f),
            fontSize = dimens.textSmall,
            modifier = Modifier.align(Alignment.TopEnd)
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(dimens.paddingLarge)
        ) {
            // Company Logo
            Image(
                painter = painterResource(R.drawable.home_icon),
                contentDescription = stringResource(R.string.content_description_xd_logo),
                modifier = Modifier.size(dimens.iconXXLarge)
            )

            // Conditional content based on license status
            if (licenseText.isNotEmpty()) {
                // License exists - show license text
                Text(
                    text = licenseText,
                    color = Palette.white500,
                    fontSize = dimens.textLarge,
                    fontWeight = FontWeight.Bold
                )
            } else {
                // No license - show disconnected message
                Text(
                    text = stringResource(R.string.disconnected),
                    color = Palette.white500,
                    fontSize = dimens.textLarge,
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}

@Composable
internal fun DrawerSection(title: String, modifier: Modifier = Modifier) {
    val dimens = responsiveDimens()
    Text(
        text = title,
        modifier = modifier.padding(horizontal = dimens.paddingXLarge, vertical = dimens.paddingMedium),
        color = MaterialTheme.colorScheme.primary,
        fontSize = dimens.textMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Shows one clickable, focusable drawer row with an icon and a title. The row's background
 * lightens while it holds focus, and a click calls onItemClick with no argument. An optional
 * FocusRequester lets outside code move focus here.
 */
@SuppressLint("FocusableComponent")
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DrawerMenuItem(
    item: NavigationItem,
    onItemClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null
) {
    val dimens = responsiveDimens()
    // Kept per row and remembered across recompositions. onFocusChanged writes it and the
    // background reads it, so a focus change recomposes the row with the highlight.
    var isFocused by remember { mutableStateOf(false) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (isFocused) {
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
                } else {
                    MaterialTheme.colorScheme.surface
                }
            )
            .then(
                if (focusRequester != null) {
                    Modifier.focusRequester(focusRequester)
                } else {
                    Modifier
                }
            )
            .onFocusChanged { focusState ->
                isFocused = focusState.isFocused
            }
            .focusable()
            .clickable { onItemClick() }
            .padding(horizontal = dimens.paddingXLarge, vertical = dimens.paddingLarge),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = item.icon,
            contentDescription = null,
            modifier = Modifier.size(dimens.iconLarge),
            tint = MaterialTheme.colorScheme.onSurface
        )

        Spacer(modifier = Modifier.width(dimens.paddingXLarge))

        Text(
            text = stringResource(item.titleResId),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = dimens.textLarge
        )
    }
}
