/*
 * Builds the device settings screen. It seeds a snapshot of the stored settings, filters sixteen
 * sections against a normalised search query, and passes the visible flags, subtitles and mutable
 * states to ApplicationSettingsLazyListContent, which becomes the LazyColumn content. Pickers and
 * confirmations are drawn by ApplicationSettingsOverlayDialogs, which reads plain values and
 * writes back only through callbacks that set the screen's remembered states, so the list and the
 * dialogs share that state. The default view choice goes to the default SharedPreferences, while
 * production areas come from the shared ViewModel's flows. Opening the modifier styles editor
 * replaces the whole screen until it is closed.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.preference.PreferenceManager
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.ui.components.ProductionAreaDialog
import pt.xd.kitchendisplay.presentation.ui.components.ProductionAreaDialogState
import pt.xd.kitchendisplay.presentation.ui.components.ViewSelectionDialog
import pt.xd.kitchendisplay.presentation.utils.SearchTextMatcher
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.TimeFormatUtils
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.ProductionAreaViewModel
import pt.xd.kitchendisplay.utils.DemoModeManager

/**
 * Application (device) settings. Each row writes its setting through SettingsManager as it
 * changes; connection actions and clearing data are handed back to the activity, which returns
 * them to its caller. The modifier styles editor is shown in place of the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApplicationSettingsScreen(
    onNavigateBack: () -> Unit,
    refreshTimeSeconds: Int,
    onUpdateRefreshTime: (Int) -> Unit,
    isLoadingData: Boolean = false,
    onSmartConnect: (() -> Unit)? = null,
    onDisconnect: (() -> Unit)? = null,
    onManagePrintersDevices: (() -> Unit)? = null,
    onLoadData: (() -> Unit)? = null,
    onClearAllData: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dimens = responsiveDimens()
    // remember without keys keeps one SettingsManager for as long as this screen stays in
    // composition, so recomposition does not rebuild it.
    val settingsManager = remember { SettingsManager(context) }
    // The same instance the activity refreshes after a download, since both use this activity's
    // ViewModel store and the default key.
    val productionAreaViewModel: ProductionAreaViewModel = viewModel()
    // collectAsState subscribes to each flow, so a new area list or a new selection recomposes the
    // screen, and the overlay dialogs receive the fresh values.
    val productionAreas = productionAreaViewModel.productionAreas.collectAsState()
    val selectedAreaId = productionAreaViewModel.selectedAreaId.collectAsState()
    val selectedAreaName = productionAreaViewModel.selectedAreaName.collectAsState()
    // The default view is the "view" entry StartActivity reads when it starts.
    val viewPrefs = remember { PreferenceManager.getDefaultSharedPreferences(context) }

    // Seeded once from SettingsManager and DemoModeManager. Because remember has no keys, changes
    // made elsewhere are not read again while the screen stays composed, so every write also has
    // to go through this state to keep the rows in step.
    val settingsState = remember {
        mutableStateOf(
            ApplicationSettingsState(
                beep = settingsManager.beep,
                checkAllChildren = settingsManager.checkAllChildren,
                handleComplementsAsIndependentItems = settingsManager.handleComplementsAsIndependentItems,
                alsoRemoveOriginal = settingsManager.alsoRemoveOriginal,
                printItemsOnOneTicket = settingsManager.printItemsOnOneTicket,
                standardViewStepBehavior = settingsManager.standardViewStepBehavior,
                demoMode = DemoModeManager.isDemoMode(context),
                completeOrderAction = settingsManager.completeOrderAction,
                transferActionMode = settingsManager.transferActionMode,
                anulationActionMode = settingsManager.anulationActionMode
            )
        )
    }
    // These flags live in remember rather than rememberSaveable, so an open dialog or a pending
    // password error is lost if the activity is recreated.
    val dialogState = remember { mutableStateOf(ApplicationSettingsDialogState()) }
    val showDefaultViewDialog = remember { mutableStateOf(false) }
    // A missing "view" entry reads as 0, which defaultViewName maps to the default view title.
    val defaultView = remember { mutableStateOf(viewPrefs.getInt("view", 0)) }
    val showModifierStylesScreen = remember { mutableStateOf(false) }
    val showPasswordDialog = remember { mutableStateOf(false) }
    val passwordError = remember { mutableStateOf(false) }
    val showClearDataConfirmation = remember { mutableStateOf(false) }
    val searchQuery = remember(calculation = SearchQueryStateFactory)

    // RefreshTimeConfigActivity has already stored the value; the result only updates the row.
    val refreshTimeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A null Intent skips the update. An Intent without the extra falls back to the
            // current refreshTimeSeconds, so the row gets its present value again rather than a
            // reset.
            result.data?.getIntExtra("refresh_time_seconds", refreshTimeSeconds)?.let(onUpdateRefreshTime)
        }
    }

    // The early return comes after every remember call, so the dialog flags, the settings snapshot
    // and the query survive while the editor is shown and are intact when it closes. BackHandler
    // is composed only in this branch, so the back press closes the editor only while the editor
    // is open.
    if (showModifierStylesScreen.value) {
        BackHandler { showModifierStylesScreen.value = false }
        ModifierStylesSettingsScreen(onBackClick = { showModifierStylesScreen.value = false })
        return
    }

    // Section visibility follows the search query; a blank query shows every section.
    val query = SearchTextMatcher.normalize(searchQuery.value)
    // matches is a composable lambda because stringResource needs composition. It resolves the
    // labels in the current locale, so the filter follows the displayed language. A section stays
    // visible when any one of its label ids matches.
    val matches: @Composable (List<Int>) -> Boolean = { ids ->
        ids.any { SearchTextMatcher.matchesPrefix(stringResource(it), query) }
    }
    // Sections with several rows list every row label. For example, a query that matches only the
    // disconnect label still keeps the connection flag true.
    val connectionVisible = matches(listOf(R.string.smartconnect, R.string.disconnect, R.string.manageprinters, R.string.load_data))
    val productionAreaVisible = matches(listOf(R.string.production_area))
    val languageVisible = matches(listOf(R.string.language))
    val defaultViewVisible = matches(listOf(R.string.default_view_title))
    val stepBehaviorVisible = matches(listOf(R.string.standard_view_step_behavior, R.string.configure_step_order))
    val completeOrderVisible = matches(listOf(R.string.complete_order_action))
    val refreshVisible = matches(listOf(R.string.refresh_time_config_title))
    val beepVisible = matches(listOf(R.string.beep))
    val selectionVisible = matches(listOf(R.string.checkall, R.string.complementsindependency))
    val transferVisible = matches(listOf(R.string.alsoremoveoriginal, R.string.anulation_action_setting, R.string.transfer_action_setting))
    val printingVisible = matches(listOf(R.string.printItemsOnOneTicket))
    val colorVisible = matches(listOf(R.string.color_articles_by_time, R.string.modifier_styles_settings))
    val keyboardVisible = matches(listOf(R.string.keyboard_configuration))
    val supportVisible = matches(listOf(R.string.support))
    val clearVisible = matches(listOf(R.string.clear_all_data))
    val demoVisible = matches(listOf(R.string.demo_mode))
    // This is false only when all sixteen flags are false; a single matching section makes it
    // true.
    val hasAnyVisible = listOf(
        connectionVisible, productionAreaVisible, languageVisible, defaultViewVisible, stepBehaviorVisible,
        completeOrderVisible, refreshVisible, beepVisible, selectionVisible, transferVisible, printingVisible,
        colorVisible, keyboardVisible, supportVisible, clearVisible, demoVisible
    ).any { it }

    // Null action callbacks become no-op lambdas, so their rows still render and can be tapped.
    // The clear-data row is the exception: it is hidden outright when onClearAllData is null. The
    // MutableState objects are passed as they are, so the list can open dialogs and change
    // settings by writing to them directly.
    val listContent = ApplicationSettingsLazyListContent(
        onSmartConnectClick = onSmartConnect ?: {},
        onDisconnectClick = onDisconnect ?: {},
        onManagePrintersClick = onManagePrintersDevices ?: {},
        onLoadDataClick = onLoadData ?: {},
        isLoadingData = isLoadingData,
        connectionVisible = connectionVisible,
        productionAreaVisible = productionAreaVisible,
        settingsManager = settingsManager,
        languageVisible = languageVisible,
        defaultViewName = defaultViewName(defaultView.value),
        defaultViewVisible = defaultViewVisible,
        stepBehaviorVisible = stepBehaviorVisible,
        completeOrderSubtitle = getCompleteOrderActionSubtitleForList(settingsState.value.completeOrderAction),
        completeOrderVisible = completeOrderVisible,
        refreshTimeSubtitle = TimeFormatUtils.formatRefreshTime(context, refreshTimeSeconds),
        refreshVisible = refreshVisible,
        beepVisible = beepVisible,
        selectionVisible = selectionVisible,
        anulationActionSubtitle = getAnulationActionModeSubtitleForList(settingsState.value.anulationActionMode),
        transferActionSubtitle = getTransferActionModeSubtitleForList(settingsState.value.transferActionMode),
        transferVisible = transferVisible,
        printingVisible = printingVisible,
        colorVisible = colorVisible,
        keyboardVisible = keyboardVisible,
        supportVisible = supportVisible,
        onClearAllDataClick = onClearAllData ?: {},
        clearVisible = clearVisible && onClearAllData != null,
        context = context,
        scope = scope,
        demoVisible = demoVisible,
        hasAnyVisible = hasAnyVisible,
        selectedAreaName = selectedAreaName,
        dialogState = dialogState,
        showDefaultViewDialog = showDefaultViewDialog,
        settingsState = settingsState,
        refreshTimeLauncher = refreshTimeLauncher,
        showModifierStylesScreen = showModifierStylesScreen,
        showPasswordDialog = showPasswordDialog,
        searchQuery = searchQuery
    )

    // The top bar uses a fixed Palette colour, while the body follows the theme background.
    Scaffold(
        topBar = {
            TopAppBar(
                title = applicationSettingsTopBarTitle,
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, content = applicationSettingsBackIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Palette.blue700)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The search field sits above the list in the Column, so it stays in place while only
            // the LazyColumn scrolls. Each keystroke goes to SearchQueryChangeAction and
            // recomputes the visibility flags.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = SearchQueryChangeAction(searchQuery),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimens.paddingXLarge, vertical = dimens.paddingMedium),
                placeholder = applicationSettingsSearchPlaceholder,
                leadingIcon = applicationSettingsSearchIcon,
                singleLine = true
            )
            // Inside the Column, fillMaxSize gives the LazyColumn the height left below the search
            // field.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = dimens.paddingMedium),
                content = listContent
            )
        }
    }

    // The dialogs receive plain snapshots of the states and report every change through the
    // callbacks. These callbacks write back to the screen's remembered states, which triggers the
    // next recomposition.
    ApplicationSettingsOverlayDialogs(
        dialogState = dialogState.value,
        settingsState = settingsState.value,
        showPasswordDialog = showPasswordDialog.value,
        passwordError = passwordError.value,
        showClearDataConfirmation = showClearDataConfirmation.value,
        dependencies = OverlayDialogDependencies(
            languagesList = languagesList(context),
            settingsManager = settingsManager,
            productionAreas = productionAreas.value,
            selectedAreaId = selectedAreaId.value,
            productionAreaViewModel = productionAreaViewModel,
            onClearAllDataClick = onClearAllData
        ),
        callbacks = OverlayDialogCallbacks(
            onDialogStateChange = { dialogState.value = it },
            onSettingsStateChange = { settingsState.value = it },
            onPasswordErrorChange = { passwordError.value = it },
            onShowPasswordDialogChange = { showPasswordDialog.value = it },
            onShowClearDataConfirmationChange = { showClearDataConfirmation.value = it }
        )
    )

    // apply() writes the preference asynchronously. defaultView is therefore set directly rather
    // than read back, and the row name changes in the same recomposition.
    if (showDefaultViewDialog.value) {
        ViewSelectionDialog(
            currentViewId = defaultView.value,
            onDismiss = { showDefaultViewDialog.value = false },
            onViewSelected = { viewId ->
                viewPrefs.edit().putInt("view", viewId).apply()
                defaultView.value = viewId
                showDefaultViewDialog.value = false
            }
        )
    }
}

/**
 * The dialogs drawn over the list. Every change goes out through callbacks; the dialogs keep no
 * state of their own apart from the typed password.
 */
@Composable
private fun ApplicationSettingsOverlayDialogs(
    dialogState: ApplicationSettingsDialogState,
    settingsState: ApplicationSettingsState,
    showPasswordDialog: Boolean,
    passwordError: Boolean,
    showClearDataConfirmation: Boolean,
    dependencies: OverlayDialogDependencies,
    callbacks: OverlayDialogCallbacks
) {
    val settingsManager = dependencies.settingsManager

    // Only the dismiss path is handled here; the dialog receives settingsManager and the current
    // language directly.
    if (dialogState.showLanguageDialog) {
        LanguageSelectionDialog(
            languagesList = dependencies.languagesList,
            currentLanguage = settingsManager.language,
            settingsManager = settingsManager,
            onDismiss = { callbacks.onDialogStateChange(dialogState.copy(showLanguageDialog = false)) }
        )
    }

    // Unlike the other dialogs, this one is composed on every pass, and its two show flags decide
    // what appears. onShowOverwritePrintersDialog hides the area list, opens the
    // overwrite-printers prompt and records areaId as pendingAreaId in a single copy, so the
    // prompt knows which area it concerns. Dismissing the prompt clears pendingAreaId again.
    ProductionAreaDialog(
        ProductionAreaDialogState(
            showProductionAreaDialog = dialogState.showProductionAreaDialog,
            showOverwritePrintersDialog = dialogState.showOverwritePrintersDialog,
            productionAreas = dependencies.productionAreas,
            selectedAreaId = dependencies.selectedAreaId,
            pendingAreaId = dialogState.pendingAreaId,
            productionAreaViewModel = dependencies.productionAreaViewModel,
            onProductionAreaDialogDismiss = {
                callbacks.onDialogStateChange(dialogState.copy(showProductionAreaDialog = false))
            },
            onOverwritePrintersDialogDismiss = {
                callbacks.onDialogStateChange(dialogState.copy(showOverwritePrintersDialog = false, pendingAreaId = null))
            },
            onPendingAreaIdChange = { callbacks.onDialogStateChange(dialogState.copy(pendingAreaId = it)) },
            onShowOverwritePrintersDialog = { areaId ->
                callbacks.onDialogStateChange(
                    dialogState.copy(showProductionAreaDialog = false, showOverwritePrintersDialog = true, pendingAreaId = areaId)
                )
            }
        )
    )

    // The action is stored first, then mirrored into the screen state, and then the dialog closes.
    // Each callback builds its copy from the values captured in this composition.
    if (dialogState.showCompleteOrderActionDialog) {
        CompleteOrderActionDialog(
            currentAction = settingsState.completeOrderAction,
            onActionSelected = { action ->
                settingsManager.completeOrderAction = action
                callbacks.onSettingsStateChange(settingsState.copy(completeOrderAction = action))
                callbacks.onDialogStateChange(dialogState.copy(showCompleteOrderActionDialog = false))
            },
            onDismiss = { callbacks.onDialogStateChange(dialogState.copy(showCompleteOrderActionDialog = false)) }
        )
    }

    // Unlike the complete-order dialog, the state takes the mode read back from settingsManager
    // after the write, so the row shows whatever the manager holds for that key.
    if (dialogState.showTransferActionDialog) {
        TransferActionModeDialog(
            currentMode = settingsState.transferActionMode,
            onModeSelected = { mode ->
                settingsManager.transferActionMode = mode
                callbacks.onSettingsStateChange(settingsState.copy(transferActionMode = settingsManager.transferActionMode))
                callbacks.onDialogStateChange(dialogState.copy(showTransferActionDialog = false))
            },
            onDismiss = { callbacks.onDialogStateChange(dialogState.copy(showTransferActionDialog = false)) }
        )
    }

    // Uses the same order as the transfer dialog: write the mode, read it back into the state,
    // then close.
    if (dialogState.showAnulationActionDialog) {
        AnulationActionModeDialog(
            currentMode = settingsState.anulationActionMode,
            onModeSelected = { mode ->
                settingsManager.anulationActionMode = mode
                callbacks.onSettingsStateChange(settingsState.copy(anulationActionMode = settingsManager.anulationActionMode))
                callbacks.onDialogStateChange(dialogState.copy(showAnulationActionDialog = false))
            },
            onDismiss = { callbacks.onDialogStateChange(dialogState.copy(showAnulationActionDialog = false)) }
        )
    }

    // A match hands off to ClearDataOverlayAction and a mismatch to PasswordErrorOverlayAction.
    // Both are built from the callbacks and invoked at once.
    if (showPasswordDialog) {
        ClearDataPasswordDialog(
            passwordError = passwordError,
            onConfirm = { password ->
                if (clearDataPasswordMatches(password)) {
                    ClearDataOverlayAction(callbacks)()
                } else {
                    PasswordErrorOverlayAction(callbacks)()
                }
            },
            onDismiss = {
                callbacks.onPasswordErrorChange(false)
                callbacks.onShowPasswordDialogChange(false)
            }
        )
    }

    // Confirming hides the prompt before running onClearAllDataClick; when that callback is null,
    // confirming only closes the prompt.
    if (showClearDataConfirmation) {
        ClearDataConfirmationDialog(
            onConfirm = {
                callbacks.onShowClearDataConfirmationChange(false)
                dependencies.onClearAllDataClick?.invoke()
            },
            onDismiss = { callbacks.onShowClearDataConfirmationChange(false) }
        )
    }
}

/**
 * Compares the typed clear-data password with the expected one. The device keeps no such
 * password: the users downloaded from the server carry passwords, but the local users table
 * stores none of them, so nothing can match and clearing stays refused.
 */
private fun clearDataPasswordMatches(@Suppress("UNUSED_PARAMETER") password: String): Boolean = false

/**
 * Pairs each language id with its display name, in the order of the resource arrays.
 */
private fun languagesList(context: android.content.Context): List<Pair<String, String>> {
    // Ids and names are paired by position, so both resource arrays must list the languages in the
    // same order.
    val ids = context.resources.getStringArray(R.array.languagesIds)
    val names = context.resources.getStringArray(R.array.languages)
    // zip stops at the shorter array. For example, five ids and four names give four pairs, and
    // the fifth id is dropped.
    return ids.zip(names)
}

/**
 * Title of a view id as shown by ViewSelectionDialog; an unknown id shows the default view.
 */
@Composable
private fun defaultViewName(viewId: Int): String = stringResource(
    when (viewId) {
        // Ids 1 to 5 have their own titles. 0, which is the preference default, and any other
        // value such as 7 fall through to the else branch.
        1 -> R.string.view_selection_grouped_title
        2 -> R.string.view_selection_showcompleted_title
        3 -> R.string.view_selection_stepcolumn_title
        4 -> R.string.view_selection_steprow_title
        5 -> R.string.view_selection_steparticlescolumn_title
        else -> R.string.view_selection_default_title
    }
)
