/*
 * Lays out the start screen as a modal navigation drawer around a Scaffold, with a clock overlay
 * and a printer dialog composed alongside it. The caller's state and callback holders drive the
 * top bar, floating action button and content. StartActivityScaffold owns the drawer state and a
 * remembered coroutine scope and hands both to the menu icon, the drawer items and the focus
 * helpers, so every open and close goes through the same DrawerState. Data flows one way: ui state
 * values are copied into TopAppBarConfig and then TopAppBarActionsConfig, and user actions leave
 * through the callbacks. Only the clock holds local state, a time string refreshed near each
 * minute boundary, and it shows only when the interface preferences enable it.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.ViewStream
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.navigation.MaterialNavigationDrawer
import pt.xd.kitchendisplay.presentation.navigation.NavigationItem
import pt.xd.kitchendisplay.presentation.theme.StepViewColors
import pt.xd.kitchendisplay.presentation.ui.components.PrinterManagementDialog
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferencesViewModel
import java.util.Date

/**
 * Main scaffold of the start screen: navigation drawer, top bar, FAB, content, clock and dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StartActivityScaffold(
    uiState: ScaffoldUIState,
    navigationState: ScaffoldNavigationState,
    actionCallbacks: ScaffoldActionCallbacks,
    dialogState: ScaffoldDialogState,
    content: @Composable (PaddingValues) -> Unit,
    drawerCallbacks: ScaffoldDrawerCallbacks = ScaffoldDrawerCallbacks()
) {
    // Starts closed; rememberDrawerState is saveable, so the open or closed position survives
    // recomposition and configuration changes.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The scope is tied to this composition, so drawer animations launched from clicks are
    // cancelled if the scaffold leaves the tree.
    val scope = rememberCoroutineScope()
    // One focus state object supplies both the drawer's smart connect requester and the main
    // content requester used further down, so both sides of the drawer share it.
    val focusState = DrawerFocusManager.rememberFocusState()

    // Receives the same drawerState, scope and focusState that the drawer itself uses, together
    // with the caller's optional ready callbacks, so whatever it wires up acts on this exact
    // drawer instance.
    DrawerFocusManager.SetupDrawerCallbacks(
        drawerState,
        scope,
        focusState,
        drawerCallbacks.onCloseReady,
        drawerCallbacks.onOpenReady
    )

    // Expose the drawer open state to the caller
    LaunchedEffect(drawerState) {
        // Keyed on drawerState, so it runs once per drawer instance; the caller gets a lambda that
        // reads isOpen each time it is invoked, giving the live state rather than a value captured
        // when the effect launched.
        drawerCallbacks.onStateProviderReady?.invoke { drawerState.isOpen }
    }

    // Uses the same focusState whose requesters are attached to the drawer content and the main
    // content below.
    DrawerFocusManager.SetupFocusEffect(drawerState, focusState)

    // Swipe gestures are enabled only while the drawer is open, so a swipe can close it but cannot
    // drag it open from the edge; opening happens through the menu icon. An item click starts the
    // close animation in the scope and calls the navigation callback at once, without waiting for
    // the drawer to finish closing.
    ModalNavigationDrawer(
        drawerContent = {
            StartActivityDrawerContent(
                licenseText = navigationState.licenseText,
                printersText = navigationState.printersText,
                onNavigationItemClick = { item ->
                    scope.launch { drawerState.close() }
                    navigationState.onNavigationItemClick(item)
                },
                smartConnectFocusRequester = focusState.smartConnectFocusRequester,
                shouldFocusSmartConnect = focusState.shouldFocusSmartConnect
            )
        },
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen
    ) {
        // The Box lets the clock sit above the Scaffold: it is composed after it, so it draws over
        // the top bar, and its modifiers centre it in a band of the standard top bar height
        // whatever the title row holds.
        Box(modifier = Modifier.fillMaxSize()) {
            // Each composition copies the current ui state and callbacks into a fresh
            // TopAppBarConfig, including drawerState and scope so the menu icon opens this drawer;
            // the content gets the Scaffold insets and the main content focus requester.
            Scaffold(
                topBar = {
                    StartActivityTopAppBar(
                        TopAppBarConfig(
                            title = uiState.title,
                            productionAreaName = uiState.productionAreaName,
                            currentView = uiState.currentView,
                            showCompletedOrders = uiState.showCompletedOrders,
                            stepHeaderLeft = uiState.stepHeaderLeft,
                            orderSortAscending = uiState.orderSortAscending,
                            showAdvancedFiltersMenu = uiState.showAdvancedFiltersMenu,
                            onDefaultViewClick = actionCallbacks.onDefaultViewClick,
                            onReconnectClick = actionCallbacks.onReconnectClick,
                            onAdvancedFiltersClick = actionCallbacks.onAdvancedFiltersClick,
                            onToggleShowCompleted = actionCallbacks.onToggleShowCompleted,
                            onToggleStepHeaderLayout = actionCallbacks.onToggleStepHeaderLayout,
                            onToggleOrderSortAscending = actionCallbacks.onToggleOrderSortAscending,
                            drawerState = drawerState,
                            scope = scope
                        )
                    )
                },
                floatingActionButton = {
                    StartActivityFloatingActionButton(
                        showFab = uiState.showFab,
                        fabIcon = uiState.fabIcon,
                        onFabClick = actionCallbacks.onFabClick
                    )
                },
                containerColor = MaterialTheme.colorScheme.background
            ) { paddingValues ->
                StartActivityContent(
                    paddingValues = paddingValues,
                    showInfoCard = uiState.showInfoCard,
                    infoText = uiState.infoText,
                    content = content,
                    focusRequester = focusState.mainContentFocusRequester
                )
            }

            // Clock centered vertically within the top bar area
            TopBarClockSlot(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .height(TopAppBarDefaults.TopAppBarExpandedHeight)
                    .wrapContentSize(Alignment.Center)
            )
        }
    }

    // Composed outside the drawer, so the printer dialog does not depend on drawer state and
    // appears whenever the caller's dialog state marks it visible.
    StartActivityDialogs(
        isPrinterDialogVisible = dialogState.isPrinterDialogVisible,
        onPrinterDialogDismiss = dialogState.onPrinterDialogDismiss,
        onPrinterDialogSave = dialogState.onPrinterDialogSave
    )
}

/**
 * Composable for the drawer content
 */
@Composable
private fun StartActivityDrawerContent(
    licenseText: String,
    printersText: String,
    onNavigationItemClick: (NavigationItem) -> Unit,
    smartConnectFocusRequester: FocusRequester? = null,
    shouldFocusSmartConnect: Boolean = false
) {
    val dimensions = responsiveDimens()
    
    // The sheet width is whatever the responsive helper returns for 320, not a raw dp value.
    ModalDrawerSheet(
        modifier = Modifier
            .width(dimensions.size(320f)),
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        // The smart connect focus requester and flag are passed through unchanged from the shared
        // focus state.
        MaterialNavigationDrawer(
            licenseText = licenseText,
            printersText = printersText,
            onItemClick = onNavigationItemClick,
            smartConnectFocusRequester = smartConnectFocusRequester,
            shouldFocusSmartConnect = shouldFocusSmartConnect
        )
    }
}

/**
 * Composable for the TopAppBar
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StartActivityTopAppBar(config: TopAppBarConfig) {
    val dimensions = responsiveDimens()
    
    // The actions slot rebuilds TopAppBarActionsConfig from this config on every composition, so a
    // new action needs its field in both configs to reach its button; all content colors use the
    // same top bar content color.
    TopAppBar(
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    config.title,
                    fontSize = dimensions.textXXLarge,
                    fontWeight = FontWeight.Medium
                )

                // A null or blank name shows neither badge nor spacer, leaving the title alone;
                // otherwise the weighted spacer takes the remaining width and pushes the badge to
                // the right end, e.g. title "Orders" with name "Grill" puts Orders at the left and
                // the Grill badge flush right.
                config.productionAreaName?.takeIf { it.isNotBlank() }?.let { productionAreaName ->
                    Spacer(modifier = Modifier.weight(1f))
                    Box(
                        modifier = Modifier
                            .background(
                                color = StepViewColors.productionAreaBackground,
                                shape = RoundedCornerShape(4.dp)
                            )
                            .padding(horizontal = dimensions.paddingSmall, vertical = dimensions.paddingXSmall)
                    ) {
                        // Uses the bar content color at 78% alpha, so the area name reads as
                        // secondary to the title.
                        Text(
                            text = productionAreaName,
                            color = StepViewColors.topAppBarContent.copy(alpha = 0.78f),
                            fontSize = dimensions.textLarge,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        },
        navigationIcon = {
            StartActivityNavigationIcon(config.drawerState, config.scope)
        },
        actions = {
            StartActivityTopAppBarActions(
                TopAppBarActionsConfig(
                    showAdvancedFiltersMenu = config.showAdvancedFiltersMenu,
                    onDefaultViewClick = config.onDefaultViewClick,
                    onReconnectClick = config.onReconnectClick,
                    onAdvancedFiltersClick = config.onAdvancedFiltersClick,
                    currentView = config.currentView,
                    showCompletedOrders = config.showCompletedOrders,
                    onToggleShowCompleted = config.onToggleShowCompleted,
                    stepHeaderLeft = config.stepHeaderLeft,
                    onToggleStepHeaderLayout = config.onToggleStepHeaderLayout,
                    orderSortAscending = config.orderSortAscending,
                    onToggleOrderSortAscending = config.onToggleOrderSortAscending
                )
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = StepViewColors.topAppBarBackground,
            navigationIconContentColor = StepViewColors.topAppBarContent,
            titleContentColor = StepViewColors.topAppBarContent,
            actionIconContentColor = StepViewColors.topAppBarContent
        )
    )
}

@Composable
private fun StartActivityNavigationIcon(drawerState: DrawerState, scope: CoroutineScope) {
    val dimensions = responsiveDimens()
    
    IconButton(
        onClick = { 
            scope.launch { 
                // open() suspends until the animation ends, so it must run in a coroutine; the
                // composition-bound scope cancels it if the bar leaves the tree.
                drawerState.open()
            } 
        }
    ) {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = stringResource(R.string.content_description_menu),
            modifier = Modifier.size(dimensions.iconXLarge)
        )
    }
}

@Composable
private fun StartActivityTopAppBarActions(config: TopAppBarActionsConfig) {
    val dimensions = responsiveDimens()
    
    // Default view button
    StartActivityDefaultViewButton(onDefaultViewClick = config.onDefaultViewClick)
    // Each spacer is added only when another button follows it, so the row never ends with a
    // trailing gap.
    Spacer(modifier = Modifier.width(dimensions.paddingSmall))
    
    // Show completed orders switch
    if (config.currentView == 3 || config.currentView == 4 || config.currentView == 5) {
        // The completed orders switch and its spacer appear only when currentView is 3, 4 or 5;
        // any other value, including unknown ones, leaves them out.
        StartActivityShowCompletedSwitch(
            showCompleted = config.showCompletedOrders,
            onToggle = config.onToggleShowCompleted
        )
        Spacer(modifier = Modifier.width(dimensions.paddingSmall))
    }

    // Step header layout toggle
    if (config.currentView == 4) {
        val stepHeaderLeft = config.stepHeaderLeft
        // Shown only for view 4. The click sends the negated current flag, e.g. stepHeaderLeft
        // true sends false, so the callback receives the new value to store rather than a bare
        // toggle event.
        StepHeaderLayoutToggleButton(
            isLeft = stepHeaderLeft,
            onToggle = { config.onToggleStepHeaderLayout(!config.stepHeaderLeft) }
        )
        Spacer(modifier = Modifier.width(dimensions.paddingSmall))
    }

    // Ordering direction
    OrderSortDirectionButton(
        ascending = config.orderSortAscending,
        onToggle = config.onToggleOrderSortAscending
    )
    Spacer(modifier = Modifier.width(dimensions.paddingSmall))

    // Reconnect button
    StartActivityReconnectButton(onReconnectClick = config.onReconnectClick)
    
    // Advanced filters button
    if (config.showAdvancedFiltersMenu) {
        // The spacer sits inside the condition, so with the filters menu hidden the reconnect
        // button ends the row.
        Spacer(modifier = Modifier.width(dimensions.paddingSmall))
        StartActivityAdvancedFiltersButton(onAdvancedFiltersClick = config.onAdvancedFiltersClick)
    }
}

@Composable
private fun StartActivityDefaultViewButton(onDefaultViewClick: () -> Unit) {
    val dimensions = responsiveDimens()
    
    IconButton(
        onClick = onDefaultViewClick
    ) {
        // The tint is set explicitly here, while the reconnect and filters icons take the bar's
        // actionIconContentColor, which is set to the same color.
        Icon(
            painter = painterResource(id = R.drawable.icon_vistas),
            contentDescription = stringResource(R.string.view_selection_title),
            modifier = Modifier.size(dimensions.iconLarge),
            tint = StepViewColors.topAppBarContent
        )
    }
}

@Composable
private fun StartActivityShowCompletedSwitch(
    showCompleted: Boolean,
    onToggle: (Boolean) -> Unit
) {
    val dimensions = responsiveDimens()
    
    Row(
        modifier = Modifier.padding(horizontal = dimensions.paddingXSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onCheckedChange passes the switch's new checked value straight to the caller; the switch
        // only shows whatever showCompleted the caller passes back, so it does not move unless the
        // caller updates that value.
        Switch(
            checked = showCompleted,
            onCheckedChange = onToggle,
            modifier = Modifier
                .size(dimensions.size(40f)), // Smaller switch
            colors = androidx.compose.material3.SwitchDefaults.colors(
                checkedThumbColor = StepViewColors.switchCheckedThumb,
                checkedTrackColor = StepViewColors.switchCheckedTrack,
                uncheckedThumbColor = StepViewColors.switchUncheckedThumb,
                uncheckedTrackColor = StepViewColors.switchUncheckedTrack
            )
        )
    }
}

@Composable
private fun OrderSortDirectionButton(
    ascending: Boolean,
    onToggle: (Boolean) -> Unit
) {
    val dimensions = responsiveDimens()
    // Extract lambda to remember to avoid unnecessary recompositions
    val onToggleClick = remember(ascending, onToggle) { { onToggle(!ascending) } }
    IconButton(
        onClick = onToggleClick
    ) {
        // The description follows the current direction, and the tint changes to the highlight
        // color only when descending, so ascending is the unmarked state.
        Icon(
            imageVector = Icons.Default.SwapVert,
            contentDescription = if (ascending) {
                stringResource(R.string.order_sort_ascending)
            } else {
                stringResource(R.string.order_sort_descending)
            },
            modifier = Modifier.size(dimensions.iconLarge),
            tint = if (ascending) StepViewColors.topAppBarContent else StepViewColors.switchCheckedTrack
        )
    }
}

@Composable
private fun StartActivitySwapTimeTableButton(swapTimeTable: Boolean, onToggle: (Boolean) -> Unit) {
    val dimensions = responsiveDimens()
    // Extract lambda to remember to avoid unnecessary recompositions
    val onToggleClick = remember(swapTimeTable, onToggle) { { onToggle(!swapTimeTable) } }
    IconButton(
        onClick = onToggleClick
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_card_view),
            contentDescription = stringResource(R.string.swap_time_table),
            modifier = Modifier.size(dimensions.iconLarge),
            tint = if (swapTimeTable) StepViewColors.switchCheckedTrack else StepViewColors.topAppBarContent
        )
    }
}

@Composable
private fun StartActivityReconnectButton(onReconnectClick: () -> Unit) {
    val dimensions = responsiveDimens()
    
    IconButton(
        onClick = onReconnectClick
    ) {
        // No explicit tint, so the icon takes the action icon content color set on the bar.
        Icon(
            painter = painterResource(id = R.drawable.ic_autorenew_white_24dp),
            contentDescription = stringResource(R.string.reconnect),
            modifier = Modifier.size(dimensions.iconLarge)
        )
    }
}

@Composable
private fun StartActivityAdvancedFiltersButton(onAdvancedFiltersClick: () -> Unit) {
    val dimensions = responsiveDimens()
    
    IconButton(
        onClick = onAdvancedFiltersClick
    ) {
        // No explicit tint, like the reconnect icon, so it also follows the bar's action icon
        // color.
        Icon(
            painter = painterResource(id = R.drawable.icon_filtros),
            contentDescription = stringResource(R.string.content_description_advanced_filters),
            modifier = Modifier.size(dimensions.iconLarge)
        )
    }
}

/**
 * Composable for the Floating Action Button
 */
@Composable
internal fun StartActivityFloatingActionButton(
    showFab: Boolean,
    fabIcon: Int,
    onFabClick: () -> Unit
) {
    val dimensions = responsiveDimens()
    
    // When showFab is false nothing is composed, so the Scaffold shows no button and fabIcon is
    // never resolved; when true, fabIcon must be a valid drawable resource id for painterResource.
    if (showFab) {
        FloatingActionButton(
            onClick = onFabClick,
            containerColor = StepViewColors.fabBackground
        ) {
            Icon(
                painter = painterResource(id = fabIcon),
                contentDescription = stringResource(R.string.content_description_fab),
                modifier = Modifier.size(dimensions.iconMedium),
                tint = StepViewColors.fabContent
            )
        }
    }
}

/**
 * Composable for the main content area
 */
@Composable
internal fun StartActivityContent(
    paddingValues: PaddingValues,
    showInfoCard: Boolean,
    infoText: String,
    content: @Composable (PaddingValues) -> Unit,
    focusRequester: FocusRequester? = null
) {
    // The Scaffold padding is applied once on this container, and content is then called with zero
    // padding, so the inner content does not offset itself by the bar height a second time.
    val contentModifier = Modifier
        .fillMaxSize()
        .padding(paddingValues)
        .then(
            // Add focus requester to content container if provided order view viewpager focus
            if (focusRequester != null) {
                // With a requester, the container becomes a focus target that focus can be moved
                // onto programmatically; without one the modifier chain is left unchanged.
                Modifier
                    .focusRequester(focusRequester)
                    .focusable() // Focusable but not clickable - let children handle their own clicks
            } else {
                Modifier
            }
        )

    // Content is drawn first and the info card after it, so the card overlays the top of the
    // content instead of pushing it down.
    Box(modifier = contentModifier) {
        content(PaddingValues(0.dp))
        StartActivityInfoCard(showInfoCard, infoText)
    }
}

/**
 * Composable for the info card overlay
 */
@Composable
private fun StartActivityInfoCard(showInfoCard: Boolean, infoText: String) {
    val dimensions = responsiveDimens()
    
    // Both conditions are required, so an empty message hides the card even when showInfoCard is
    // true.
    if (showInfoCard && infoText.isNotEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimensions.paddingMedium),
                shape = MaterialTheme.shapes.medium,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text(
                    text = infoText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(dimensions.paddingSmall),
                    color = StepViewColors.topAppBarContent,
                    fontSize = dimensions.textXLarge,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Composable for the dialogs
 */
@Composable
private fun StartActivityDialogs(
    isPrinterDialogVisible: Boolean,
    onPrinterDialogDismiss: () -> Unit,
    onPrinterDialogSave: () -> Unit
) {
    // Dismiss and save are forwarded as given and nothing here hides the dialog, so it closes only
    // when the caller sets isPrinterDialogVisible to false.
    if (isPrinterDialogVisible) {
        PrinterManagementDialog(
            onDismiss = onPrinterDialogDismiss,
            onSave = onPrinterDialogSave
        )
    }
}

/**
 * Toggle button for StepView step header layout
 */
@Composable
private fun StepHeaderLayoutToggleButton(
    isLeft: Boolean,
    onToggle: () -> Unit
) {
    val dimensions = responsiveDimens()

    IconButton(
        onClick = onToggle
    ) {
        // The icon reflects the current isLeft value, ViewStream when true and ViewWeek otherwise;
        // the click callback works out the new value itself.
        Icon(
            imageVector = if (isLeft) Icons.Filled.ViewStream else Icons.Filled.ViewWeek,
            contentDescription = stringResource(R.string.content_description_toggle_step_header_layout),
            modifier = Modifier.size(dimensions.iconLarge)
        )
    }
}

/**
 * Shows the top bar clock when it is enabled in the interface preferences.
 */
@Composable
private fun TopBarClockSlot(modifier: Modifier = Modifier) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the clock
    // reads the same preferences as any other caller of viewModel() under that owner.
    val viewModel: InterfacePreferencesViewModel = viewModel()
    // Collection runs only while the lifecycle is at least started, and each new preferences value
    // recomposes the slot, so changing the setting adds or removes the clock without a restart.
    val preferences by viewModel.preferences.collectAsStateWithLifecycle()
    if (preferences.showTopBarClock) {
        TopBarClock(modifier = modifier)
    }
}

@Composable
private fun TopBarClock(modifier: Modifier = Modifier) {
    val dimensions = responsiveDimens()
    val context = LocalContext.current
    /** Respects the device 12h/24h system setting. */
    val formatter = remember(context) { DateFormat.getTimeFormat(context.applicationContext) }
    // Refresh at the start of every minute
    val currentTime by produceState(initialValue = formatter.format(Date()), formatter) {
        while (true) {
            val now = System.currentTimeMillis()
            value = formatter.format(Date(now))
            // The wait is the time left to the next minute boundary, e.g. now % 60000 = 12000
            // gives 48000 ms; exactly on a boundary the remainder is 0 and the full 60000 ms is
            // used.
            val msUntilNextMinute = 60_000L - (now % 60_000L)
            // The one-second floor avoids a near-zero wait: at 59500 ms into the minute the raw
            // 500 ms becomes 1000, so the update lands about half a second after the minute
            // changes. The loop stops only when produceState's coroutine is cancelled on leaving
            // the composition.
            delay(msUntilNextMinute.coerceAtLeast(1_000L))
        }
    }

    // Uses the same background color as the production area badge, with its corner radius and
    // padding taken from the responsive dimensions.
    Box(
        modifier = modifier
            .background(
                color = StepViewColors.productionAreaBackground,
                shape = RoundedCornerShape(dimensions.cornerSmall)
            )
            .padding(horizontal = dimensions.paddingMedium, vertical = dimensions.paddingXSmall)
    ) {
        // One line only, so a long time string cannot wrap and grow the badge taller than the band
        // it is centred in.
        Text(
            text = currentTime,
            color = StepViewColors.topAppBarContent,
            fontSize = dimensions.textSize(TopBarClockFontSizeSp),
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Base size in sp passed to dimensions.textSize; the drawn size is whatever that helper returns
 * for it.
 */
private const val TopBarClockFontSizeSp = 30f
