/*
 * Hosts the application settings screen in Compose and hands most user choices back to the
 * launching activity. Connect, disconnect, printer management and clear-data each return RESULT_OK
 * with an Intent carrying one action string under EXTRA_ACTION, then close. Refresh time and the
 * loading flag live in ApplicationSettingsViewModel, whose uiState drives the screen. Loading data
 * is the exception: it runs the server download here, refreshes production areas, and toggles the
 * loading flag around that work.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.viewmodel.ApplicationSettingsViewModel
import pt.xd.kitchendisplay.presentation.viewmodel.ProductionAreaViewModel
import pt.xd.kitchendisplay.utils.Application

@AndroidEntryPoint(ComponentActivity::class)
class ComposeApplicationSettingsActivity : Hilt_ComposeApplicationSettingsActivity() {
    
    private val viewModel: ApplicationSettingsViewModel by viewModels()
    /**
     * Built through the Android application factory rather than Hilt, scoped to this activity's
     * ViewModelStore, and created only on first access inside the download callback.
     */
    private val productionAreaViewModel: ProductionAreaViewModel by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(ProductionAreaViewModel::class.java)
    }
    
    companion object {
        /**
         * The caller reads this key from the result Intent to decide which ACTION_ value to carry
         * out after this screen finishes.
         */
        const val EXTRA_ACTION = "extra_action"

        const val ACTION_LOAD_DATA = "load_data"
        const val ACTION_MANAGE_PRINTERS = "manage_printers"
        const val ACTION_SMART_CONNECT = "smart_connect"
        const val ACTION_DISCONNECT = "disconnect"
        const val ACTION_CLEAR_ALL_DATA = "clear_all_data"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            // Collection pauses while the activity is below STARTED, and each new state recomposes
            // the screen with the current refresh time and loading flag.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            
            AppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    ApplicationSettingsScreen(
                        onNavigateBack = { finish() },
                        refreshTimeSeconds = uiState.refreshTimeSeconds,
                        onUpdateRefreshTime = { viewModel.updateRefreshTime(it) },
                        isLoadingData = uiState.isLoadingData,
                        onSmartConnect = {
                            val intent = Intent().putExtra(EXTRA_ACTION, ACTION_SMART_CONNECT)
                            setResult(RESULT_OK, intent)
                            finish()
                        },
                        onDisconnect = {
                            val intent = Intent().putExtra(EXTRA_ACTION, ACTION_DISCONNECT)
                            setResult(RESULT_OK, intent)
                            finish()
                        },
                        onManagePrintersDevices = {
                            val intent = Intent().putExtra(EXTRA_ACTION, ACTION_MANAGE_PRINTERS)
                            setResult(RESULT_OK, intent)
                            finish()
                        },
                        onLoadData = {
                            if (!uiState.isLoadingData) {
                                // The flag is raised before the download starts, so repeated taps
                                // are ignored by the isLoadingData check until the callback clears
                                // it.
                                viewModel.setLoadingData(true)
                                Application.get(this).downloadFromServer(this) {
                                    try {
                                        // Refresh production areas in the current activity
                                        productionAreaViewModel.refreshProductionAreas()
                                    } finally {
                                        // Runs in finally, so the loading flag is cleared even
                                        // when refreshProductionAreas throws.
                                        viewModel.setLoadingData(false)
                                    }
                                }
                            }
                        },
                        onClearAllData = {
                            val intent = Intent().putExtra(EXTRA_ACTION, ACTION_CLEAR_ALL_DATA)
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    )
                }
            }
        }
    }
    
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Escape closes the screen the same way as back navigation and consumes the event, while
        // other keys fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
