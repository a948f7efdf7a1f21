/*
 * Builds the interface settings screen. It seeds one remembered state per setting from
 * SettingsManager, bundles handlers for those states into a single callbacks object, and rebuilds
 * a snapshot of every value on each recomposition for the cards to draw. Cards sit in a keyed
 * LazyColumn and receive the snapshot, the callbacks and the same SettingsManager. A user action
 * flows from a card into a handler that updates a state, which triggers recomposition and a fresh
 * snapshot. Theme and font size are edited in dialogs driven by flags in the same state set, and
 * the theme dialog writes straight to SettingsManager.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.ui.components.SliderWithSteppers
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

/**
 * Interface settings. The screen keeps one state per setting; the cards store each change
 * through SettingsManager, and the order views pick it up from the shared preferences. Theme and
 * language changes restart the app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InterfaceSettingsScreen(onNavigateBack: () -> Unit) {
    // Context used to create SettingsManager and, in the theme dialog, to read the theme arrays
    // from resources.
    val context = LocalContext.current
    val dimens = responsiveDimens()
    // Remembered, so the screen keeps one SettingsManager across recompositions. Every card,
    // handler and dialog here receives this same instance.
    val settingsManager = remember { SettingsManager(context) }

    // Each setting is read from SettingsManager once, when the screen first composes. remember has
    // no keys, so stored changes made outside this screen are not picked up while it stays in
    // composition.
    val organizeByTime = remember { mutableStateOf(settingsManager.orderByPreparationTime) }
    val suggestTime = remember { mutableStateOf(settingsManager.prepareProductsByTime) }
    val forceChronological = remember { mutableStateOf(settingsManager.forceOrderByTime) }
    val orderSortAscending = remember { mutableStateOf(settingsManager.orderSortAscending) }
    val showTimer = remember { mutableStateOf(settingsManager.showTimer) }
    val timerDisplayMode = remember { mutableStateOf(settingsManager.timerDisplayMode) }
    val identificationMode = remember { mutableStateOf(settingsManager.identificationMode) }
    val showExtenderType = remember { mutableStateOf(settingsManager.showExtenderType) }
    val showCustomerName = remember { mutableStateOf(settingsManager.showCustomerName) }
    val showExtraInfo = remember { mutableStateOf(settingsManager.showExtraInfo) }
    val showOrderNumber = remember { mutableStateOf(settingsManager.showOrderNumber) }
    val orderNumberDisplayMode = remember { mutableStateOf(settingsManager.orderNumberDisplayMode) }
    val showEmployee = remember { mutableStateOf(settingsManager.showEmployee) }
    val voidPriority = remember { mutableStateOf(settingsManager.voidPriority) }
    val simplifyGrouped = remember { mutableStateOf(settingsManager.simplifyGrouped) }
    val showShortDescription = remember { mutableStateOf(settingsManager.showShortDescription) }
    val shouldGroup = remember { mutableStateOf(settingsManager.shouldGroup) }
    val showTableInGrouped = remember { mutableStateOf(settingsManager.showTableInGrouped) }
    val groupOrdersByTable = remember { mutableStateOf(settingsManager.groupOrdersByTable) }
    val swapTimeTable = remember { mutableStateOf(settingsManager.swapTimeTable) }
    val showArticles = remember { mutableStateOf(settingsManager.showArticles) }
    val showDeliveryTime = remember { mutableStateOf(settingsManager.showDeliveryTime) }
    val showDeliveryDate = remember { mutableStateOf(settingsManager.showDeliveryDate) }
    val orderByDeliveryTime = remember { mutableStateOf(settingsManager.orderByDeliveryTime) }
    val strikethroughOnComplete = remember { mutableStateOf(settingsManager.strikethroughOnComplete) }
    val showTopBarClock = remember { mutableStateOf(settingsManager.showTopBarClock) }
    // Both dialog flags start closed every time the screen enters composition.
    val showThemeDialog = remember { mutableStateOf(false) }
    val showFontSizeDialog = remember { mutableStateOf(false) }

    // Built once. The handlers hold the MutableState objects rather than their values, so they
    // keep writing to the live states on every later recomposition. Some are passed as objects and
    // some as bound ::invoke references; either way each handler instance is created only here.
    val callbacks = remember {
        // A few handlers get more than one input. Timer mode gets showTimer too, and delivery time
        // gets orderByDeliveryTime. The client mode handler gets SettingsManager and the states of
        // eleven display options. The strikethrough and top bar clock handlers are the only other
        // ones that get SettingsManager.
        InterfaceSettingsCallbacks(
            onOrganizeByTimeChange = OrganizeByTimeHandler(organizeByTime),
            onSuggestTimeChange = SuggestTimeHandler(suggestTime),
            onForceChronologicalChange = ForceChronologicalHandler(forceChronological),
            onOrderSortAscendingChange = OrderSortAscendingHandler(orderSortAscending),
            onShowTimerChange = ShowTimerSetter(showTimer),
            onTimerDisplayModeChange = TimerDisplayModeSelection(timerDisplayMode, showTimer),
            onIdentificationModeChange = IdentificationModeSelection(identificationMode),
            onShowExtenderTypeChange = ShowExtenderTypeSetter(showExtenderType),
            onShowCustomerNameChange = ShowCustomerNameChangeHandler(showCustomerName)::invoke,
            onShowExtraInfoChange = ShowExtraInfoChangeHandler(showExtraInfo)::invoke,
            onShowOrderNumberChange = ShowOrderNumberChangeHandler(showOrderNumber)::invoke,
            onOrderNumberDisplayModeChange = OrderNumberDisplayModeChangeHandler(orderNumberDisplayMode)::invoke,
            onShowEmployeeChange = ShowEmployeeChangeHandler(showEmployee)::invoke,
            onVoidPriorityChange = VoidPriorityChangeHandler(voidPriority)::invoke,
            onSimplifyGroupedChange = SimplifyGroupedChangeHandler(simplifyGrouped)::invoke,
            onShowShortDescriptionChange = ShowShortDescriptionChangeHandler(showShortDescription)::invoke,
            onShouldGroupChange = ShouldGroupChangeHandler(shouldGroup)::invoke,
            onShowTableInGroupedChange = ShowTableInGroupedHandler(showTableInGrouped),
            onGroupOrdersByTableChange = GroupOrdersByTableHandler(groupOrdersByTable),
            onSwapTimeTableChange = SwapTimeTableHandler(swapTimeTable),
            onShowThemeDialogChange = ShowThemeDialogHandler(showThemeDialog),
            onShowArticlesChange = ShowArticlesHandler(showArticles),
            onShowDeliveryTimeChange = ShowDeliveryTimeHandler(showDeliveryTime, orderByDeliveryTime),
            onShowDeliveryDateChange = ShowDeliveryDateHandler(showDeliveryDate),
            onOrderByDeliveryTimeChange = OrderByDeliveryTimeHandler(orderByDeliveryTime),
            onClientModeActivate = ClientModeTypeHandler(
                settingsManager = settingsManager,
                showTimer = showTimer,
                timerDisplayMode = timerDisplayMode,
                identificationMode = identificationMode,
                showExtenderType = showExtenderType,
                showCustomerName = showCustomerName,
                showExtraInfo = showExtraInfo,
                showEmployee = showEmployee,
                showArticles = showArticles,
                showDeliveryTime = showDeliveryTime,
                showOrderNumber = showOrderNumber,
                orderByDeliveryTime = orderByDeliveryTime
            ),
            onShowFontSizeDialogChange = ShowFontSizeDialogHandler(showFontSizeDialog),
            onStrikethroughOnCompleteChange = StrikethroughOnCompleteHandler(settingsManager, strikethroughOnComplete),
            onShowTopBarClockChange = ShowTopBarClockHandler(settingsManager, showTopBarClock)
        )
    }

    // Rebuilt on every recomposition from the current values, so the cards always show them.
    val state = InterfaceSettingsState(
        organizeByTime = organizeByTime.value,
        suggestTime = suggestTime.value,
        forceChronological = forceChronological.value,
        orderSortAscending = orderSortAscending.value,
        showTimer = showTimer.value,
        timerDisplayMode = timerDisplayMode.value,
        identificationMode = identificationMode.value,
        showExtenderType = showExtenderType.value,
        showCustomerName = showCustomerName.value,
        showExtraInfo = showExtraInfo.value,
        showOrderNumber = showOrderNumber.value,
        orderNumberDisplayMode = orderNumberDisplayMode.value,
        showEmployee = showEmployee.value,
        voidPriority = voidPriority.value,
        simplifyGrouped = simplifyGrouped.value,
        showShortDescription = showShortDescription.value,
        shouldGroup = shouldGroup.value,
        showTableInGrouped = showTableInGrouped.value,
        groupOrdersByTable = groupOrdersByTable.value,
        swapTimeTable = swapTimeTable.value,
        showArticles = showArticles.value,
        showDeliveryTime = showDeliveryTime.value,
        showDeliveryDate = showDeliveryDate.value,
        orderByDeliveryTime = orderByDeliveryTime.value,
        strikethroughOnComplete = strikethroughOnComplete.value,
        showTopBarClock = showTopBarClock.value
    )

    // The top bar uses a fixed palette blue with white text and icon, not theme colours. The back
    // button only calls onNavigateBack; the screen does no saving of its own on the way out.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.interface_title), color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.content_description_back), tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Palette.blue700)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(vertical = dimens.paddingMedium)
        ) {
            // Stable string keys keep each card's item identity across recompositions.
            // TimeSettingsItem and the next three are rebuilt each time with the current snapshot
            // and invoked at once with the item scope.
            item(key = "interface_time") { TimeSettingsItem(state, callbacks, settingsManager)(this) }
            item(key = "interface_display") { DisplaySettingsItem(state, callbacks, settingsManager)(this) }
            item(key = "interface_grouping") { GroupingSettingsItem(state, callbacks, settingsManager)(this) }
            item(key = "interface_priority") { PrioritySettingsItem(state, callbacks, settingsManager)(this) }
            // The card format rows are written inline. The swap row wraps its callback with
            // SettingsManager, while the strikethrough and clock rows pass the callback through
            // unwrapped, since their handlers were built with SettingsManager.
            item(key = "interface_card_format") {
                SettingsCard {
                    SettingsItem(
                        SettingsItemConfig(
                            title = stringResource(R.string.swap_time_table),
                            isChecked = state.swapTimeTable,
                            onCheckedChange = CardFormatSwapTimeTableChange(callbacks.onSwapTimeTableChange, settingsManager)
                        )
                    )
                    SettingsDivider()
                    SettingsItem(
                        SettingsItemConfig(
                            title = stringResource(R.string.strikethrough_on_complete),
                            subtitle = stringResource(R.string.strikethrough_on_complete_desc),
                            isChecked = state.strikethroughOnComplete,
                            onCheckedChange = callbacks.onStrikethroughOnCompleteChange
                        )
                    )
                    SettingsDivider()
                    SettingsItem(
                        SettingsItemConfig(
                            title = stringResource(R.string.show_top_bar_clock),
                            subtitle = stringResource(R.string.show_top_bar_clock_desc),
                            isChecked = state.showTopBarClock,
                            onCheckedChange = callbacks.onShowTopBarClockChange
                        )
                    )
                }
            }
            item(key = "interface_appearance") {
                SettingsCard {
                    // The subtitle is read from SettingsManager each time this item composes, not
                    // taken from the snapshot.
                    SettingsItem(
                        SettingsItemConfig(
                            title = stringResource(R.string.themes),
                            subtitle = settingsManager.getThemeDisplayName(),
                            showCheckbox = false,
                            onClick = ThemeDialogOpen(callbacks.onShowThemeDialogChange)
                        )
                    )
                    SettingsDivider()
                    // This row has no checkbox. A click goes through the callbacks to set
                    // showFontSizeDialog.
                    SettingsItem(
                        SettingsItemConfig(
                            title = stringResource(R.string.font_size),
                            subtitle = stringResource(R.string.font_size_desc_short),
                            showCheckbox = false,
                            onClick = FontSizeNavigationCardOpenDialog(callbacks.onShowFontSizeDialogChange)
                        )
                    )
                }
            }
        }
    }

    // Closing clears the flag through the callbacks object rather than writing showThemeDialog
    // directly.
    if (showThemeDialog.value) {
        // onThemeSelected stores the theme, closes the dialog and only then calls
        // applyThemeChange, so the new value is already saved when that call runs.
        val onDismiss = { callbacks.onShowThemeDialogChange(false) }
        // The app restarts so the new theme applies everywhere.
        val onThemeSelected: (String) -> Unit = { theme ->
            settingsManager.theme = theme
            onDismiss()
            settingsManager.applyThemeChange()
        }
        // Ids and names are paired by position. zip stops at the shorter array, e.g. 4 ids and 3
        // names give 3 options.
        val ids = context.resources.getStringArray(R.array.themesIds)
        val names = context.resources.getStringArray(R.array.themes)
        // An option is marked when its id equals the stored theme, read again on each composition.
        // The label is the name at the same position.
        ChoiceDialog(
            title = stringResource(R.string.themes),
            options = ids.zip(names).map { (id, name) ->
                ChoiceOption(label = name, selected = id == settingsManager.theme, onClick = ThemeSelected(onThemeSelected, id))
            },
            onDismiss = onDismiss
        )
    }

    // The two float states are remembered inside this branch, so they are created when the dialog
    // opens, seeded from SettingsManager, and dropped when it closes. Reopening reads the stored
    // multipliers again.
    if (showFontSizeDialog.value) {
        FontSizeDialog(
            appFontSize = remember { mutableFloatStateOf(settingsManager.fontSizeMultiplier) },
            orderFontSize = remember { mutableFloatStateOf(settingsManager.orderFontSizeMultiplier) },
            settingsManager = settingsManager,
            onDismiss = { callbacks.onShowFontSizeDialogChange(false) }
        )
    }
}

/**
 * Two sliders, one for the whole app and one for the order cards. Each step is stored at once.
 */
@Composable
private fun FontSizeDialog(
    appFontSize: MutableFloatState,
    orderFontSize: MutableFloatState,
    settingsManager: SettingsManager,
    onDismiss: () -> Unit
) {
    // Supplies the spacing between the dialog's rows and the size of the description text.
    val dimens = responsiveDimens()
    // The button, an outside tap and back all just call onDismiss. No slider change is reverted on
    // close.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.font_size), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(dimens.paddingMedium)) {
                Text(stringResource(R.string.font_size_app), fontWeight = FontWeight.Medium)
                Text(stringResource(R.string.font_size_app_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = dimens.textSmall)
                // steps = 24 matches a 0.1 step over 0.5 to 3.0: (3.0 − 0.5) / 0.1 gives 25
                // intervals, which leave 24 positions between the ends.
                SliderWithSteppers(
                    value = appFontSize.floatValue,
                    onValueChange = FontSizeDialogAppFontSize(settingsManager, appFontSize),
                    valueRange = 0.5f..3.0f,
                    step = 0.1f,
                    modifier = Modifier.fillMaxWidth(),
                    steps = 24
                )
                // Shows the multiplier as a percentage truncated by toInt, e.g. 1.5 gives 150% and
                // 0.5 gives 50%.
                Text("${(appFontSize.floatValue * 100).toInt()}%", color = MaterialTheme.colorScheme.primary)
                Text(stringResource(R.string.font_size_orders), fontWeight = FontWeight.Medium)
                Text(stringResource(R.string.font_size_orders_desc), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = dimens.textSmall)
                // Order cards get a narrower range, 0.5 to 2.0. That gives 15 intervals of 0.1,
                // hence steps = 14.
                SliderWithSteppers(
                    value = orderFontSize.floatValue,
                    onValueChange = FontSizeDialogOrderFontSize(settingsManager, orderFontSize),
                    valueRange = 0.5f..2.0f,
                    step = 0.1f,
                    modifier = Modifier.fillMaxWidth(),
                    steps = 14
                )
                // Same percentage display as above, for the order multiplier.
                Text("${(orderFontSize.floatValue * 100).toInt()}%", color = MaterialTheme.colorScheme.primary)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}
