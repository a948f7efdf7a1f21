/*
 * Builds the application settings list by appending each settings section to a LazyListScope in a
 * fixed order: header, connection, production area, language, default view, steps, order
 * completion, refresh, beep, selection, transfer, printing, colours, keyboard, support, data admin
 * and demo mode. The class is itself a function of LazyListScope, so it can be passed wherever
 * list content is expected. Each row gets a visibility flag and a small callable object bound to
 * the state holder or SettingsManager it acts on. Dialog rows share dialogState, and toggles are
 * built with both settingsManager and settingsState. State-backed values are read when invoke
 * runs, not at construction.
 */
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
 * Plain Boolean and String parameters are fixed when the object is built, so a new instance is
 * needed to change them. State and MutableState parameters are read again on each invoke, so those
 * values are current each time the list is built.
 */
internal class ApplicationSettingsLazyListContent(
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
    private val selectedAreaName: State<String?>,
    private val dialogState: MutableState<ApplicationSettingsDialogState>,
    private val showDefaultViewDialog: MutableState<Boolean>,
    private val settingsState: MutableState<ApplicationSettingsState>,
    private val refreshTimeLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showModifierStylesScreen: MutableState<Boolean>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : (LazyListScope) -> Unit {
    // The order of rows on screen follows the order of these calls, so moving a call moves its
    // row. Each call passes only its section's flag. What a hidden section emits is left to the
    // helper it calls.
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.applicationSettingsHeaderItem()
        lazyColumn.applicationSettingsConnectionCard(
            onSmartConnectClick = onSmartConnectClick,
            onDisconnectClick = onDisconnectClick,
            onManagePrintersClick = onManagePrintersClick,
            onLoadDataClick = onLoadDataClick,
            isLoadingData = isLoadingData,
            visible = connectionVisible
        )
        // selectedAreaName is read here, during invoke, so the row shows the area name held at the
        // time the list is built, or null.
        lazyColumn.applicationSettingsProductionAreaItem(
            selectedAreaName = selectedAreaName.value,
            onOpenProductionAreaDialog = OpenProductionAreaDialog(dialogState),
            visible = productionAreaVisible
        )
        // getLanguageDisplayName is called on every invoke, so the label reflects whatever
        // language is stored in settingsManager at that point.
        lazyColumn.applicationSettingsLanguageItem(
            languageDisplayName = settingsManager.getLanguageDisplayName(),
            onOpenLanguageDialog = OpenLanguageDialog(dialogState),
            visible = languageVisible
        )
        // The default view dialog is opened through its own showDefaultViewDialog flag, not
        // through the shared dialogState used by the other dialog rows.
        lazyColumn.applicationSettingsDefaultViewItem(
            defaultViewName = defaultViewName,
            onOpenDefaultViewDialog = ShowDefaultViewDialogAction(showDefaultViewDialog),
            visible = defaultViewVisible
        )
        // The current step behaviour comes from settingsState. The change handler is built with
        // both settingsManager and settingsState, the same pairing used by the beep, selection,
        // transfer and printing toggles.
        lazyColumn.applicationSettingsStandardViewStepBehaviorItem(
            standardViewStepBehavior = settingsState.value.standardViewStepBehavior,
            onStandardViewStepBehaviorChange = StandardViewStepBehaviorChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            visible = stepBehaviorVisible
        )
        // The step order row shares stepBehaviorVisible, so it is shown and hidden together with
        // the step behaviour row.
        lazyColumn.applicationSettingsStepOrderItem(
            onStepOrderClick = OpenStepOrderConfigAction(context),
            visible = stepBehaviorVisible
        )
        lazyColumn.applicationSettingsCompleteOrderItem(
            completeOrderSubtitle = completeOrderSubtitle,
            onOpenCompleteOrderDialog = OpenCompleteOrderDialog(dialogState),
            visible = completeOrderVisible
        )
        // This is the only row wired to an activity-result launcher. Its outcome arrives through
        // refreshTimeLauncher's result callback rather than through settingsState in this class.
        lazyColumn.applicationSettingsRefreshTimeItem(
            refreshTimeSubtitle = refreshTimeSubtitle,
            onRefreshClick = OpenRefreshTimeConfigAction(
                refreshTimeLauncher = refreshTimeLauncher,
                context = context
            ),
            visible = refreshVisible
        )
        lazyColumn.applicationSettingsBeepItem(
            beep = settingsState.value.beep,
            onBeepChange = BeepChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            visible = beepVisible
        )
        // One card carries two independent flags from settingsState, checkAllChildren and
        // handleComplementsAsIndependentItems. Each flag has its own change object, so toggling
        // one does not pass through the other's handler.
        lazyColumn.applicationSettingsSelectionComplementsCard(
            selectAutomatically = settingsState.value.checkAllChildren,
            complements = settingsState.value.handleComplementsAsIndependentItems,
            onSelectAutomaticallyChange = CheckAllChildrenChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            onComplementsChange = HandleComplementsChange(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            visible = selectionVisible
        )
        // The transfer card mixes one toggle with two dialog openers. Both openers write to the
        // same dialogState, so only one of those dialogs is selected at a time.
        lazyColumn.applicationSettingsTransferCard(
            alsoRemoveOriginal = settingsState.value.alsoRemoveOriginal,
            anulationActionSubtitle = anulationActionSubtitle,
            transferActionSubtitle = transferActionSubtitle,
            onAlsoRemoveOriginalChange = SettingsStateAlsoRemoveToggle(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            onOpenAnulationActionDialog = OpenAnulationActionDialog(dialogState),
            onOpenTransferActionDialog = OpenTransferActionDialog(dialogState),
            visible = transferVisible
        )
        lazyColumn.applicationSettingsPrintingItem(
            printing = settingsState.value.printItemsOnOneTicket,
            onPrintingChange = PrintOneTicketToggle(
                settingsManager = settingsManager,
                settingsState = settingsState
            ),
            visible = printingVisible
        )
        // The colour articles row and the modifier styles row below both use colorVisible, so they
        // always appear or disappear together.
        lazyColumn.applicationSettingsColorArticlesItem(
            onColorArticlesClick = OpenColorArticlesAction(context),
            visible = colorVisible
        )
        lazyColumn.applicationSettingsModifierStylesItem(
            onModifierStylesClick = ShowModifierStylesAction(showModifierStylesScreen),
            visible = colorVisible
        )
        lazyColumn.applicationSettingsKeyboardItem(
            onKeyboardClick = OpenKeyboardConfigAction(context),
            visible = keyboardVisible
        )
        lazyColumn.applicationSettingsSupportItem(
            onSupportClick = OpenSupportShareAction(context),
            visible = supportVisible
        )
        // Clearing data and requesting the password are passed as separate callbacks. The password
        // request only sets showPasswordDialog.
        lazyColumn.applicationSettingsDataAdminCard(
            onClearAllDataClick = onClearAllDataClick,
            onRequestClearPassword = ShowPasswordDialogAction(showPasswordDialog),
            visible = clearVisible
        )
        // This is the only row that receives context and the coroutine scope. Its change handler
        // is given settingsState alone, without settingsManager.
        lazyColumn.applicationSettingsDemoModeItem(
            context = context,
            demoMode = settingsState.value.demoMode,
            coroutineScope = scope,
            onDemoModeChange = DemoModeChange(settingsState),
            visible = demoVisible
        )

        // Placeholder row when a search is active but no section matches it
        if (searchQuery.value.isNotBlank() && !hasAnyVisible) {
            // The placeholder appears only when the query has non-whitespace text and
            // hasAnyVisible is false. A query of three spaces is blank, so no placeholder shows
            // even if nothing matches. hasAnyVisible is supplied by the caller, not computed from
            // the flags here.
            lazyColumn.item(key = "app_no_results") { with(SearchNoResultsItem(searchQuery)) { invoke() } }
        }
    }
}
