/*
 * Shows a modal side menu over the current screen: when open, a dimmed full-screen layer holds a
 * fixed-width card pinned to the left edge, and a tap on the dim layer calls onClose. The card
 * stacks a branded header above a scrolling menu of two titled sections of NavigationItem entries.
 * A chosen entry goes up to onNavigationItemClick, and the drawer then asks to be closed through
 * onClose. The caller owns the open state: nothing here sets isOpen, so the drawer vanishes only
 * when the caller recomposes it with isOpen false.
 */
package pt.xd.kitchendisplay.presentation.navigation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

/**
 * Compose Navigation Drawer.
 *
 * Features:
 * - Card at the left edge
 * - Menu items organized by section
 * - Version/license info at top
 * - Scrim overlay that closes the drawer when tapped
 */
@Composable
fun ComposeNavigationDrawer(
    isOpen: Boolean,
    onClose: () -> Unit,
    onNavigationItemClick: (NavigationItem) -> Unit,
    modifier: Modifier = Modifier,
    licenseText: String = "",
    printersText: String = "",
) {
    // When isOpen is false nothing is emitted at all, so the drawer takes no space and catches no
    // taps.
    if (isOpen) {
        // The scrim fills the whole area given by the caller's modifier at half-opacity black, and
        // its click handler is the only way a tap outside the menu closes the drawer.
        Box(
            modifier =
                modifier
                    .fillMaxSize()
                    .background(Palette.black500.copy(alpha = 0.5f))
                    .clickable { onClose() },
        ) {
            // The card is 320 dp wide and full height, aligned to the vertical centre of the start
            // edge. Every corner of its shape has a zero radius, so the card is square-cornered.
            Card(
                modifier =
                    Modifier
                        .width(320.dp)
                        .fillMaxHeight()
                        .align(Alignment.CenterStart),
                shape = RoundedCornerShape(topEnd = 0.dp, bottomEnd = 0.dp),
                colors =
                    CardDefaults.cardColors(
                        containerColor = Palette.gray990,
                    ),
            ) {
                // The header takes its natural height and the menu gets weight 1f, so the list
                // fills exactly the height left below the header and divider and scrolls inside
                // it.
                Column(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Drawer header with version and license info
                    NavigationHeader(
                        licenseText = licenseText,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // A one-dp line separates the header from the menu.
                    HorizontalDivider(thickness = 1.dp, color = Palette.gray900)

                    // Menu items
                    NavigationMenu(
                        onItemClick = { item ->
                            onNavigationItemClick(item)
                            onClose()
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Draws the coloured header band with 20 dp of padding. A small version label sits in the top-end
 * corner and the logo with the optional license line is centred beneath it.
 */
@Composable
private fun NavigationHeader(
    licenseText: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .background(Palette.blue700)
                .padding(20.dp),
    ) {
        // This label and the column below share one Box, so the label is drawn over the column's
        // area rather than pushing it down.
        Text(
            text = stringResource(R.string.drawer_version_label, "2027.01"),
            modifier = Modifier.align(Alignment.TopEnd),
            color = Palette.white500.copy(alpha = 0.8f),
            fontSize = 12.sp,
        )
        // The logo and license text are centred horizontally across the full header width.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.home_icon),
                contentDescription = stringResource(R.string.content_description_xd_logo),
                modifier = Modifier.size(60.dp),
            )

            Spacer(Modifier.height(16.dp))

            // An empty license string leaves out the text entirely, so the header then shows only
            // the logo, the spacer and the version label.
            if (licenseText.isNotEmpty()) {
                Text(
                    text = licenseText,
                    color = Palette.white500,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Builds the scrolling menu body. Each section is one lazy item, so a whole section is composed at
 * once and rows inside it are not created lazily.
 */
@Composable
private fun NavigationMenu(
    onItemClick: (NavigationItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 8.dp),
    ) {
        // ═════════════════════════════════════════════════════════
        // VIEWS SECTION
        // ═════════════════════════════════════════════════════════
        item {
            // The order of this list is the order the view entries appear on screen.
            NavigationSection(
                title = stringResource(R.string.views),
                items =
                    listOf(
                        NavigationItem.ViewDefault,
                        NavigationItem.ViewGroupItems,
                        NavigationItem.ViewStepColumn,
                        NavigationItem.ViewStepRow,
                        NavigationItem.ViewShowCompleted,
                    ),
                onItemClick = onItemClick,
            )
        }

        // ═════════════════════════════════════════════════════════
        // SETTINGS SECTION
        // ═════════════════════════════════════════════════════════
        item {
            // The settings entries follow the views section in the same column and are passed the
            // same click callback.
            NavigationSection(
                title = stringResource(R.string.settings),
                items =
                    listOf(
                        NavigationItem.InterfaceSettings,
                        NavigationItem.DeviceSettings,
                        NavigationItem.SoldOutArticles,
                        NavigationItem.ClearOrders,
                    ),
                onItemClick = onItemClick,
            )
        }
    }
}

/**
 * Lays out one titled group: a bold pink header, then one full-width row per entry in list order,
 * then 8 dp of trailing space. An empty list still shows the title and the spacer.
 */
@Composable
internal fun NavigationSection(
    title: String,
    items: List<NavigationItem>,
    onItemClick: (NavigationItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Section header
        Text(
            text = title,
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 12.dp,
            ),
            color = Palette.pink500,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )

        // Section items
        items.forEach { item ->
            NavigationMenuItem(
                item = item,
                onClick = { onItemClick(item) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Keeps a gap between this section's last row and the next section's title.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * One clickable row with an icon and a title, which are read from the item's icon and titleResId.
 */
@Composable
private fun NavigationMenuItem(
    item: NavigationItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clickable is applied before padding, so the tap target and ripple cover the padded area as
    // well, giving a 48 dp tall row with a 24 dp icon.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clickable { onClick() }
                .padding(
                    horizontal = 16.dp,
                    vertical = 12.dp,
                ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title beside it already names the entry.
        Icon(
            imageVector = item.icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Palette.white500,
        )

        Spacer(Modifier.width(16.dp))

        // Weight 1f gives the title all the width left after the icon and spacer, so a long title
        // wraps inside the row.
        Text(
            text = stringResource(item.titleResId),
            modifier = Modifier.weight(1f),
            color = Palette.white500,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}
