package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import pt.xd.kitchendisplay.presentation.utils.SettingsManager

/**
 * Builds the application settings list. Rows appear in the order of the calls below, and each
 * section is shown or hidden by its own visibility flag.
 */
private class ApplicationSettingsLazyListContent(
    private val onSmartConnectClick: () -> Unit,
    private val onDisconnectClick: () -> Unit,
    private val onManagePrintersClick: () -> Unit,
    private val onLoadDataClick: () -> Unit,
    private val isLoadingData: Boolean,
    private val connectionVisible: Boolean,
    private val productionAreaVisible: Boolean,
    private val settingsManager: SettingsManager,
    private val languageVisible: Boolean,
    private val defaultViewName: String,
    private val defaultViewVisible: Boolean,
    private val stepBehaviorVisible: Boolean,
    private val completeOrderSubtitle: String,
    private val completeOrderVisible: Boolean,
    private val refreshTimeSubtitle: String,
    private val refreshVisible: Boolean,
    private val beepVisible: Boolean,
    private val selectionVisible: Boolean,
    private val anulationActionSubtitle: String,
    private val transferActionSubtitle: String,
    private val transferVisible: Boolean,
    private val printingVisible: Boolean,
    private val colorVisible: Boolean,
    private val keyboardVisible: Boolean,
    private val supportVisible: Boolean,
    private val onClearAllDataClick: () -> Unit,
    private val clearVisible: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val demoVisible: Boolean,
    private val hasAnyVisible: Boolean,
    private val selectedAreaName: State<String>,
    private val dialogState: MutableState<ApplicationSettingsDialogState>,
    private val showDefaultViewDialog: MutableState<Boolean>,
    private val settingsState: MutableState<ApplicationSettingsState>,
    private val refreshTimeLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showModifierStylesScreen: MutableState<Boolean>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : (LazyListScope) -> Unit {
    // State values such as selectedAreaName, settingsState and searchQuery are read here, so each
    // row gets the values current when this runs.
    override fun invoke(lazyColumn: LazyListScope) {
        // The header has no visibility flag and is emitted on every invocation, even when a search
        // hides every other section.
        applicationSettingsHeaderItem(lazyColumn)
        applicationSettingsConnectionCard(
            lazyColumn = lazyColumn,
            onSmartConnectClick = onSmartConnectClick,
            onDisconnectClick = onDisconnectClick,
            onManagePrintersClick = onManagePrintersClick,
            onLoadDataClick = onLoadDataClick,
            isLoadingData = isLoadingData,
            connectionVisible = connectionVisible
        )
        // Only the current String is passed, not the State, so the row sees the area name from
        // this invocation.
        applicationSettingsProductionAreaItem(
            lazyColumn = lazyColumn,
            selectedAreaName = selectedAreaName.value,
            onClick = OpenProductionAreaDialog(dialogState),
            productionAreaVisible = productionAreaVisible
        )
        // The language label comes from settingsManager on every invocation, not from
        // settingsState.
        applicationSettingsLanguageItem(
            lazyColumn = lazyColumn,
            languageDisplayName = settingsManager.getLanguageDisplayName(),
            onClick = OpenLanguageDialog(dialogState),
            languageVisible = languageVisible
        )
        applicationSettingsDefaultViewItem(
            lazyColumn = lazyColumn,
            defaultViewName = defaultViewName,
            onClick = OpenDefaultViewDialog(showDefaultViewDialog),
            defaultViewVisible = defaultViewVisible
        )
        // Toggle handlers get both settingsManager and settingsState. Building a handler with only
        // one of them would change what it can update.
        applicationSettingsStandardViewStepBehaviorItem(
            lazyColumn = lazyColumn,
            standardViewStepBehavior = settingsState.value.standardViewStepBehavior,
            onChange = StepBehaviorChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            stepBehaviorVisible = stepBehaviorVisible
        )
        applicationSettingsCompleteOrderItem(
            lazyColumn = lazyColumn,
            completeOrderSubtitle = completeOrderSubtitle,
            onClick = OpenCompleteOrderDialog(dialogState),
            completeOrderVisible = completeOrderVisible
        )
        applicationSettingsRefreshTimeItem(
            lazyColumn = lazyColumn,
            refreshTimeSubtitle = refreshTimeSubtitle,
            onClick = RefreshTimeAction(
                refreshTimeLauncher = refreshTimeLauncher,
                context = context
            ),
            refreshVisible = refreshVisible
        )
        applicationSettingsBeepItem(
            lazyColumn = lazyColumn,
            beep = settingsState.value.beep,
            onBeepChange = BeepChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            beepVisible = beepVisible
        )
        applicationSettingsSelectionComplementsCard(
            lazyColumn = lazyColumn,
            selectAutomatically = settingsState.value.selectAutomatically,
            complements = settingsState.value.complements,
            onSelectAutomaticallyChange = SelectAutomaticallyChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            onComplementsChange = ComplementsChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            selectionVisible = selectionVisible
        )
        applicationSettingsTransferCard(
            lazyColumn = lazyColumn,
            alsoRemoveOriginal = settingsState.value.alsoRemoveOriginal,
            anulationActionSubtitle = anulationActionSubtitle,
            transferActionSubtitle = transferActionSubtitle,
            onAlsoRemoveOriginalChange = AlsoRemoveOriginalChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            onOpenAnulationAction = OpenAnulationActionDialog(dialogState),
            onOpenTransferAction = OpenTransferActionDialog(dialogState),
            transferVisible = transferVisible
        )
        applicationSettingsPrintingItem(
            lazyColumn = lazyColumn,
            printing = settingsState.value.printing,
            onPrintingChange = PrintingChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            printingVisible = printingVisible
        )
        applicationSettingsColorArticlesItem(
            lazyColumn = lazyColumn,
            onClick = OpenColorArticles(context),
            colorVisible = colorVisible
        )
        // This row reuses colorVisible, so it is shown and hidden together with the color articles
        // row.
        applicationSettingsModifierStylesItem(
            lazyColumn = lazyColumn,
            onClick = OpenModifierStyles(showModifierStylesScreen),
            colorVisible = colorVisible
        )
        applicationSettingsKeyboardItem(
            lazyColumn = lazyColumn,
            onClick = OpenKeyboard(context),
            keyboardVisible = keyboardVisible
        )
        applicationSettingsSupportItem(
            lazyColumn = lazyColumn,
            onClick = OpenSupport(context),
            supportVisible = supportVisible
        )
        // Clearing data gets both the direct click callback and an opener for the password dialog.
        applicationSettingsDataAdminCard(
            lazyColumn = lazyColumn,
            onClearAllDataClick = onClearAllDataClick,
            onOpenPasswordDialog = OpenClearDataPassword(showPasswordDialog),
            clearVisible = clearVisible
        )
        // Unlike the other toggles, DemoModeChange gets only settingsState. This row also gets
        // context and scope directly.
        applicationSettingsDemoModeItem(
            lazyColumn = lazyColumn,
            context = context,
            demoMode = settingsState.value.demoMode,
            scope = scope,
            onChange = DemoModeChange(settingsState),
            demoVisible = demoVisible
        )

        // Placeholder row when a search is active but no section matches it
        if (searchQuery.value.isNotBlank() && !hasAnyVisible) {
            // The placeholder appears only when the query has non-whitespace text and the caller
            // reports nothing visible. Its fixed key keeps this single row stable in the list.
            lazyColumn.item(key = "app_no_results", content = NoResultsContent(searchQuery))
        }
    }
}
