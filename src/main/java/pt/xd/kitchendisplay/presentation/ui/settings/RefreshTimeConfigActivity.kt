/*
 * Hosts a Compose screen for picking a refresh interval in seconds, turning slider, save and reset
 * actions into events for a Hilt-injected view model. The collected UI state feeds both the screen
 * and HandleSaveResult. On a successful save, the seconds go back to the caller under
 * "refresh_time_seconds" with RESULT_OK and the activity finishes. On an error, a short toast is
 * shown and ClearError is sent so the same error is not shown again.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.viewmodel.RefreshTimeConfigEvent
import pt.xd.kitchendisplay.presentation.viewmodel.RefreshTimeConfigViewModel

/**
 * RefreshTimeConfigActivity for configuring refresh interval
 */
@AndroidEntryPoint(ComponentActivity::class)
class RefreshTimeConfigActivity : Hilt_RefreshTimeConfigActivity() {

    private val viewModel: RefreshTimeConfigViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Collection pauses while the activity is below STARTED, so state changes made in the
            // background appear only on return.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()

            // Handle save result changes
            HandleSaveResult(
                uiState = uiState,
                onSaveSuccess = { seconds: Int -> returnResultAndFinish(seconds) },
                onError = { error: String ->
                    showErrorToast(error)
                    viewModel.onEvent(RefreshTimeConfigEvent.ClearError)
                }
            )

            AppTheme {
                RefreshTimeConfigScreen(
                    uiState = uiState,
                    onSliderValueChange = { value: Float -> viewModel.onEvent(RefreshTimeConfigEvent.UpdateFromSlider(value)) },
                    onSave = { viewModel.onEvent(RefreshTimeConfigEvent.Save) },
                    onBack = { finish() },
                    onReset = { viewModel.onEvent(RefreshTimeConfigEvent.Reset) }
                )
            }
        }
    }

    private fun returnResultAndFinish(seconds: Int) {
        val intent = Intent().apply {
            putExtra("refresh_time_seconds", seconds)
        }
        // Back calls finish() without setResult, so the caller then gets the default
        // RESULT_CANCELED and no extra.
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun showErrorToast(error: String) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
    }
}
