package pt.xd.kitchendisplay.presentation.ui.main

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.preference.PreferenceManager
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.presentation.keyboard.ActivityKeyboardHandler
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.keyboard.StepKeyGestureHandler
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.ui.components.SoldOutArticlesDialog
import pt.xd.kitchendisplay.presentation.ui.components.ViewSelectionDialog
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener
import pt.xd.xdmapi.utils.Utils

@AndroidEntryPoint
class StartActivity : BaseActivity(), OnServiceMessageReceivedListener, SendDataFromAsyncTaskToActivity,
    KeyboardActivityCallbacks {

    @Composable
    private fun StartActivityContent() {
        // Collection with lifecycle stops while the activity is below STARTED and resumes with the
        // latest state.
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()
        val interfacePrefs by interfacePreferencesViewModel.preferences.collectAsStateWithLifecycle()

        AppTheme {
            val scaffoldUIState = ScaffoldUIState(
                appName = getString(pt.xd.kitchendisplay.R.string.app_name),
                showInfoCard = uiState.showInfoCard,
                infoText = infoText,
                showFab = uiState.showFab,
                fabIcon = fabIcon,
                showAdvancedFilters = showAdvancedFilters,
                currentView = uiState.currentView,
                showCompletedOrders = uiState.showCompletedOrders,
                stepHeaderLeft = uiState.stepHeaderLeft,
                productionAreaName = productionAreaName,
                orderSortAscending = interfacePrefs.orderSortAscending
            )

            // The license is read again on every recomposition of this content.
            val navState = ScaffoldNavigationState(
                currentLicense = Application.get(this).license,
                printersText = viewModel.getPrintersText(),
                onNavigationItemSelected = onNavigationItemSelected(this)
            )

            val actionCallbacks = createActionCallbacks()
            val dialogState = createDialogState(uiState)

            StartActivityScaffold(
                scaffoldUIState = scaffoldUIState,
                navigationState = navState,
                actionCallbacks = actionCallbacks,
                dialogState = dialogState,
                content = scaffoldContent(this@StartActivity, uiState),
                drawerCallbacks = ScaffoldDrawerCallbacks(
                    onShowInfoCard = drawerCallback1(this@StartActivity),
                    onToggleToolbarButtons = drawerCallback2(this@StartActivity),
                    onConfigChanged = drawerCallback3(this@StartActivity)
                )
            )

            // === DIALOGS ===

            // View Selection Dialog
            if (uiState.isViewSelectionDialogVisible) {
                ViewSelectionDialog(
                    currentView = uiState.currentView,
                    onDismiss = viewSelectionDismiss(this@StartActivity),
                    onSelectView = viewSelectionSelect(this@StartActivity)
                )
            }

            // Sold Out Articles Dialog
            if (uiState.isSoldOutArticlesDialogVisible) {
                SoldOutArticlesDialog(
                    onDismiss = soldOutDismiss(this@StartActivity)
                )
            }
        }
    }

    /**
     * Create action callbacks for the scaffold.
     */
    private fun createActionCallbacks(): ScaffoldActionCallbacks {
        return ScaffoldActionCallbacks(
            onFabClick = { handleFabClick() },
            onReconnectClick = { handleReconnectClick() },
            onViewChange = { viewModel.onEvent(StartEvent.ShowViewSelectionDialog) },
            onAdvancedFiltersClick = { openAdvancedFiltersInternal() },
            onToggleShowCompleted = { handleToggleShowCompleted(it) },
            onToggleStepHeaderLayout = { handleToggleStepHeaderLayout(it) },
            onToggleOrderSortAscending = { handleToggleOrderSortAscending(it) }
        )
    }

    /**
     * Toggle order sort order and refresh the visible orders to apply it.
     */
    private fun handleToggleOrderSortAscending(ascending: Boolean) {
        // The setting is stored even when no fragment is shown; the refresh applies it only to a
        // fragment that is already present.
        settingsManager.orderSortAscending = ascending
        viewFragment?.updateVisibleOrders()
    }

    /**
     * Create dialog state for Scaffold.
     */
    private fun createDialogState(uiState: pt.xd.kitchendisplay.presentation.viewmodel.StartUiState): ScaffoldDialogState {
        // Dismissing and saving both reapply the printer filter, so filter edits made inside the
        // dialog take effect either way.
        return ScaffoldDialogState(
            isPrinterDialogVisible = uiState.isPrinterDialogVisible,
            onPrinterDialogDismissed = {
                viewModel.onEvent(StartEvent.PrinterDialogDismissed)
                // Apply any filter changes made inside the dialog.
                reapplyPrinterFilterToReceivedOrders()
            },
            onPrinterDialogSaved = {
                viewModel.onEvent(StartEvent.PrinterDialogSaved)
                reapplyPrinterFilterToReceivedOrders()
            }
        )
    }

    /**
     * Handle FAB click.
     */
    private fun handleFabClick() {
        // Without a license the FAB opens the connection dialog instead of sending the add
        // request.
        if (Application.get(this).license.isEmpty()) {
            openSmartConnectDialog()
        } else {
            broadcastAddMeKitchen(true)
        }
    }

    private var currentView: Int = 0

    private lateinit var keyboardConfigManager: KeyboardConfigManager

    private lateinit var activityKeyboardHandler: ActivityKeyboardHandler

    private lateinit var stepKeyGestureHandler: StepKeyGestureHandler

    /**
     * Every use here goes through a null-safe call, so while this is null, keyboard and sync
     * callbacks do nothing or report false.
     */
    internal var viewFragment: ViewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        setupTheme()
        Utils.setLocale(this)
        // Preferences, theme and locale are set before super.onCreate and setContent so the first
        // composed content already uses them; setupTheme reads prefs, so prefs must be assigned
        // first.
        super.onCreate(savedInstanceState)
        keyboardConfigManager = KeyboardConfigManager(this)
        activityKeyboardHandler = ActivityKeyboardHandler(keyboardConfigManager, this)
        observeKeyboardNavigationEnabled()
        DialogVisibilityRegistry.attachToActivity(this)

        // Callbacks read live activity state so they reflect the current selection at keypress time.
        stepKeyGestureHandler = StepKeyGestureHandler(
            keyboardConfigManager,
            object : StepKeyGestureHandler.Callbacks {
                override fun isStandardStepGestureActive(): Boolean {
                    // With no fragment this is false, so the standard step gesture is treated as
                    // inactive.
                    return viewFragment?.isKeyboardStepGestureHost() == true
                }

                override fun getSelectedRegion(): OrderSelectionManager.Region? {
                    // Returns null when there is no currently selected order.
                    return if (OrderSelectionManager.selectedOrder == null) {
                        null
                    } else {
                        OrderSelectionManager.selectedRegion.value
                    }
                }

                override fun activateSelectedOrder(): Boolean {
                    // With no fragment the keypress is reported as not handled.
                    return viewFragment?.activateSelectedOrder() ?: false
                }

                override fun stepBackSelectedOrder(): Boolean {
                    return viewFragment?.stepBackSelectedOrder() ?: false
                }

                override fun completeSelectedOrder(): Boolean {
                    // Prefer the selected order; fall back to the first received order when
                    // nothing is selected. Returns true only when a local completion fired.
                    val target = selectedReceivedOrder ?: firstReceivedOrder ?: return false
                    // isFullCompletion is always true from this key path.
                    applyLocalCompletionFromUi(target, isFullCompletion = true)
                    return true
                }
            },
        )

        installKeyboardInterceptor()

        lifecycleScope.launch {
            Application.get(this@StartActivity).syncContextFlow
                .drop(1)
                .collect {
                    viewFragment?.refreshOrdersAndNotify()
                }
        }

        setContent {
            StartActivityContent()
        }

        initializeActivity()

        handleLicenseAndService(savedInstanceState)
    }

    /**
     * Apply the dark or light theme selected in preferences.
     */
    private fun setupTheme() {
        // A missing or null value falls back to "1", which selects the dark theme; any other
        // stored string selects light.
        val theme = prefs.getString("pref_key_theme", "1") ?: "1"
        val themePT = when (theme) {
            "1" -> pt.xd.kitchendisplay.R.style.AppTheme_Dark
            else -> pt.xd.kitchendisplay.R.style.AppTheme_Light
        }
        setTheme(themePT)
    }
}
