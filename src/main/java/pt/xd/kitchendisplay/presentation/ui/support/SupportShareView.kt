/*
 * Builds the support screen: a top bar with a back button, three lines of text, a card showing the
 * log, and an expandable stack of action buttons floating at the bottom end. The screen keeps no
 * state of its own except the log's scroll position. The caller supplies the log loading state and
 * the menu's expanded flag, and receives every click through callbacks, so opening or closing the
 * menu only takes effect once the caller flips isActionMenuExpanded. supportShareOptions builds
 * the five-entry list that is passed in as actionOptions. The log card shows either a loading
 * message, the log text with a drawn scrollbar, or an empty-log message.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.ScrollState
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.R

/**
 * Stateless entry point: onActionMenuClicked only reports the tap, and the caller must toggle
 * isActionMenuExpanded for the menu to animate open or closed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportShareView(
    topBarTitle: String,
    localIpAddressLabel: String,
    header: String,
    subheader: String,
    logLoadingState: LogLoadingState,
    actionOptions: List<SupportActionMenuOption>,
    onBackClicked: () -> Unit,
    isActionMenuExpanded: Boolean,
    onActionMenuClicked: () -> Unit
){
    // Safe-drawing insets are applied to the whole Scaffold, and innerPadding then reserves room
    // for the top bar inside that area.
    Scaffold(
        modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(text = topBarTitle) },
                navigationIcon = {
                    IconButton(onClick = onBackClicked) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Palette.blue700)
            )
        },
        floatingActionButton = {
            SupportActionMenu(
                options = actionOptions,
                isExpanded = isActionMenuExpanded,
                onMenuClicked = onActionMenuClicked
            )
        },
        content = { innerPadding ->
            Column(
                modifier = Modifier.fillMaxSize()
                    .padding(innerPadding)
                    .background(MaterialTheme.colorScheme.background)
                    .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    modifier = Modifier.padding(bottom = 16.dp),
                    text = localIpAddressLabel,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )

                Text(
                    modifier = Modifier.padding(bottom = 24.dp),
                    text = header,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    modifier = Modifier.padding(bottom = 24.dp),
                    text = subheader,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 12.sp
                )

                // weight(1f) gives the card all the height left after the three texts, so a long
                // log scrolls inside the card instead of stretching the column.
                RecentLogRegisters(
                    state = logLoadingState,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    )
}

@Composable
private fun RecentLogRegisters(state: LogLoadingState, modifier: Modifier) {
    // This one scroll state is shared by the auto-scroll effect below and the scrollbar modifier
    // in LogContentMessage, so both read and move the same position.
    val listState = rememberScrollState()

    // Keep the newest log lines in view whenever the content changes
    LaunchedEffect(state.logContent) {
        // A new logContent value restarts the effect and cancels any scroll animation still
        // running from the previous value.
        listState.animateScrollTo(listState.maxValue)
    }

    // The 112dp bottom gap is larger than the 80dp collapsed menu button that Scaffold places at
    // the bottom end.
    Card(
        modifier = modifier.fillMaxWidth().padding(top = 8.dp, bottom = 112.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = AppTheme.colors.supportLogBackground,
            contentColor = AppTheme.colors.supportLogText,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Center alignment only affects the short status messages; the log text fills the whole
        // box.
        Box(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Makes the shown text selectable, so log lines can be copied.
            SelectionContainer {
                LogContentMessage(
                    state = state,
                    listState = listState,
                )
            }
        }
    }
}

@Composable
private fun LogContentMessage(
    state: LogLoadingState,
    listState: ScrollState
) {
    val textColor = AppTheme.colors.supportLogText
    val statusColor = AppTheme.colors.supportLogStatusText
    val scrollbarTrack = AppTheme.colors.supportLogScrollbarTrack
    val scrollbarThumb = AppTheme.colors.supportLogScrollbarThumb

    // Loading is checked first, so existing content is hidden while a reload runs; content that is
    // not loading and empty falls through to the empty-or-missing message.
    when {
        state.isLoading -> {
            Text(
                text = stringResource(R.string.loading_log_content),
                color = statusColor,
                fontSize = 24.sp,
                textAlign = TextAlign.Center
            )
        }

        state.logContent.isNotEmpty() -> {
            // The Text itself becomes the scrolling viewport, because the scrollbar modifier also
            // applies verticalScroll and fillMaxSize limits it to the card.
            Text(
                text = state.logContent,
                modifier = Modifier.fillMaxSize()
                    .supportLogVerticalScrollbar(
                        scrollState = listState,
                        trackColor = scrollbarTrack,
                        barColor = scrollbarThumb,
                    ),
                color = textColor,
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        else -> {
            Text(
                text = stringResource(R.string.log_empty_or_nonexistent),
                color = statusColor,
                fontSize = 24.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// Makes the content vertically scrollable and draws a scrollbar at its end edge
private fun Modifier.supportLogVerticalScrollbar(
    scrollState: ScrollState,
    scrollWidth: Dp = 2.dp,
    showTrack: Boolean = true,
    trackColor: Color,
    barColor: Color,
    barCornerRadius: Float = 4f,
    endPadding: Float = 0f
): Modifier {
    // drawWithContent comes before verticalScroll, so it wraps the scroll: this.size is the
    // visible viewport rather than the full text, and the bar stays fixed while the text moves
    // under it.
    return drawWithContent {
        // The content is drawn first so that the track and thumb paint over the text.
        drawContent()

        val viewportHeight = this.size.height

        if (showTrack) {
            // The track runs the full viewport height at the end edge; x is width minus the bar
            // width minus endPadding, where endPadding is already in pixels and scrollWidth is
            // converted from dp.
            drawRoundRect(
                color = trackColor,
                topLeft = Offset(this.size.width - scrollWidth.toPx() - endPadding, 0f),
                size = Size(scrollWidth.toPx(), viewportHeight),
                cornerRadius = CornerRadius(barCornerRadius)
            )
        }

        // maxValue is content height minus viewport height, so adding the viewport back gives the
        // full content height as a Float, and the division below is floating point even though
        // value is an Int. Example: viewport 400px and content 1200px give maxValue 800 and a
        // total of 1200. At value 400 the thumb top is 400/1200*400 ≈ 133px and its height is
        // about 133px. At value 800 the top is about 267px, so the thumb ends exactly at 400.
        val totalContentHeight = scrollState.maxValue + viewportHeight
        val scrollValue = scrollState.value / totalContentHeight * viewportHeight

        // The thumb height is the visible fraction of the content times the viewport. When the
        // text fits, maxValue is 0, so the thumb fills the whole track from the top.
        drawRoundRect(
            color = barColor,
            topLeft = Offset(this.size.width - scrollWidth.toPx() - endPadding, scrollValue),
            size = Size(scrollWidth.toPx(), viewportHeight / totalContentHeight * viewportHeight),
            cornerRadius = CornerRadius(barCornerRadius)
        )
    }.verticalScroll(scrollState)
}

/**
 * Stacks the option buttons above the toggle button, right-aligned with it, and follows the list
 * order from top to bottom.
 */
@Composable
private fun SupportActionMenu(
    options: List<SupportActionMenuOption>,
    isExpanded: Boolean,
    onMenuClicked: () -> Unit
) {
    Column(
        modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Every option is always composed, and AnimatedVisibility removes it from the layout only
        // after its scale-and-fade exit finishes, so the column shrinks at the end of the closing
        // animation.
        options.forEach { option ->
            AnimatedVisibility(
                visible = isExpanded,
                enter = scaleIn() + fadeIn(),
                exit = scaleOut() + fadeOut()
            ) {
                ExtendedFloatingActionButton(
                    text = { Text(text = option.text) },
                    icon = {
                        Icon(
                            imageVector = option.icon,
                            contentDescription = option.contentDescription
                        )
                    },
                    onClick = option.onClick,
                    containerColor = Palette.blue700,
                    contentColor = Palette.white500
                )
            }
        }

        // The toggle shrinks from 80dp to 56dp when expanded, and its icon goes from 32dp to 24dp
        // and swaps from the share glyph to a close glyph, with a matching content description.
        FloatingActionButton(
            onClick = onMenuClicked,
            containerColor = Palette.blue700,
            contentColor = Palette.white500,
            modifier = Modifier.size(if (isExpanded) 56.dp else 80.dp)
        ) {
            Icon(
                imageVector = if (isExpanded) {
                    Icons.Default.Close
                } else {
                    Icons.Default.IosShare
                },
                contentDescription = if (isExpanded) {
                    stringResource(R.string.content_description_close_support_menu)
                } else {
                    stringResource(R.string.content_description_open_support_menu)
                },
                modifier = Modifier.size(if (isExpanded) 24.dp else 32.dp)
            )
        }
    }
}

/**
 * This is composable because stringResource needs a composition, and it rebuilds the list on each
 * call. The order is export backup, import, download, share, save to terminal, which is also the
 * top-to-bottom order in the menu. Each label is reused as its content description, and the share
 * label comes from the pt.xd.xdmapi resources instead of this module's R.
 */
@Composable
fun supportShareOptions(
    onDownloadClicked: () -> Unit,
    onShareClicked: () -> Unit,
    onSaveOnTerminalClicked: () -> Unit,
    onExportBackupClicked: () -> Unit,
    onImportConfigClicked: () -> Unit,
): List<SupportActionMenuOption> {
    return listOf(
        SupportActionMenuOption(
            text = stringResource(R.string.export_settings_backup),
            icon = Icons.Default.Backup,
            contentDescription = stringResource(R.string.export_settings_backup),
            onClick = onExportBackupClicked
        ),
        SupportActionMenuOption(
            text = stringResource(R.string.import_settings),
            icon = Icons.Default.Upload,
            contentDescription = stringResource(R.string.import_settings),
            onClick = onImportConfigClicked
        ),
        SupportActionMenuOption(
            text = stringResource(R.string.download),
            icon = Icons.Default.Download,
            contentDescription = stringResource(R.string.download),
            onClick = onDownloadClicked
        ),
        SupportActionMenuOption(
            text = stringResource(pt.xd.xdmapi.R.string.share),
            icon = Icons.Default.Share,
            contentDescription = stringResource(pt.xd.xdmapi.R.string.share),
            onClick = onShareClicked
        ),
        SupportActionMenuOption(
            text = stringResource(R.string.save_to_terminal),
            icon = Icons.Default.Computer,
            contentDescription = stringResource(R.string.save_to_terminal),
            onClick = onSaveOnTerminalClicked
        )
    )
}
