/*
 * Runs a support screen that shows log loading state and a local IP label, and offers log
 * download, sharing, saving to the terminal, settings backup export and config import. Each action
 * collapses the action menu, opens a progress dialog and calls a view model method. The result
 * returns through a LiveData observed in onCreate, whose handler dismisses that dialog and shows a
 * toast or an error dialog. The progress dialog reference and the menu flag are the only state
 * shared between click handlers and result handlers. The dialog is opened before the view model
 * call so the later dismiss finds it.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.app.AlertDialog
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dagger.hilt.android.AndroidEntryPoint
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.function_response.FunctionResponse
import pt.xd.xdmapi.utils.Device
import pt.xd.xdmapi.utils.Enumerator

@AndroidEntryPoint(ComponentActivity::class)
class SupportShareActivity: Hilt_SupportShareActivity() {

    private val supportShareViewModel: SupportShareViewModel by viewModels()
    /**
     * Holds at most one progress dialog, set by startProgressDialog and cleared by
     * dismissProgressDialog when a response arrives.
     */
    private var shareActionProgressDialog: ProgressDialogAsyncTask? = null
    /**
     * Compose state, so changing it recomposes the view and opens or closes the action menu; every
     * action handler sets it back to false.
     */
    private var isMenuExpanded by mutableStateOf(false)
    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity reaches the started state. A null uri, as when the picker is cancelled, does
     * nothing and opens no progress dialog.
     */
    private val importConfigLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let(::startImportConfig)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Strings are resolved once here and passed into the composable as plain values.
        val topBarTitle = getString(R.string.support)
        val logAnalysisHeader = getString(R.string.log_analysis_share)
        val logAnalysisSubheader = getString(R.string.log_file_history_info)

        // Starts the initial log load. The error branches of the share, download and save handlers
        // call this again to reload after a failure.
        supportShareViewModel.loadLastLogContent()

        setContent {
            AppTheme {
                SupportShareView(
                    topBarTitle = topBarTitle,
                    localIpAddressLabel = supportShareViewModel.localIpAddressLabel.value,
                    header = logAnalysisHeader,
                    subheader = logAnalysisSubheader,
                    logLoadingState = supportShareViewModel.logLoadingState.value,
                    actionOptions = supportShareOptions(
                        onDownloadClicked = ::onDownloadClicked,
                        onShareClicked = ::onShareClicked,
                        onSaveOnTerminalClicked = ::onSaveOnTerminalClicked,
                        onExportBackupClicked = ::onExportBackupClicked,
                        onImportConfigClicked = ::onImportConfigClicked
                    ),
                    onBackClicked = { finish() },
                    isActionMenuExpanded = isMenuExpanded,
                    onActionMenuClicked = { isMenuExpanded = !isMenuExpanded }
                )
            }
        }

        // Each observer is bound to this activity's lifecycle, so responses are delivered only
        // while the activity is at least started.
        supportShareViewModel.logLoadingResponse.observe(this) { response ->
            Toast.makeText(
                applicationContext,
                response.indexedErrorMessages,
                Toast.LENGTH_LONG
            ).show()
        }

        supportShareViewModel.shareFilesResponse.observe(this) { response ->
            handleShareFilesResponse(response)
        }

        supportShareViewModel.downloadFileResponse.observe(this) { response ->
            handleDownloadResponse(response)
        }

        supportShareViewModel.saveTerminalResponse.observe(this) { response ->
            handleSaveTerminalResponse(response)
        }

        supportShareViewModel.exportBackupResponse.observe(this) { response ->
            handleExportBackupResponse(response)
        }

        supportShareViewModel.importConfigResponse.observe(this) { response ->
            handleImportConfigResponse(response)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the IP label is refreshed after the device's
        // network changes while the screen was away.
        supportShareViewModel.refreshLocalIpAddress()
    }

    private fun handleShareFilesResponse(response: FunctionResponse) {
        // Each response handler dismisses first, so the dialog closes on both success and error.
        dismissProgressDialog()
        when (response) {
            is FunctionResponse.Error -> {
                // A failed share reloads the log content before the error dialog is shown.
                supportShareViewModel.loadLastLogContent()
                showErrorDialog(getString(R.string.sharing_failed), response.indexedErrorMessages)
            }
            else -> Unit
        }
    }

    private fun handleDownloadResponse(response: FunctionResponse) {
        dismissProgressDialog()
        when (response) {
            is FunctionResponse.Error -> {
                supportShareViewModel.loadLastLogContent()
                showErrorDialog(getString(R.string.download_failed), response.indexedErrorMessages)
            }
            else -> Toast.makeText(
                this,
                getString(R.string.log_file_downloaded_to_downloads),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun handleSaveTerminalResponse(response: FunctionResponse) {
        dismissProgressDialog()
        when (response) {
            is FunctionResponse.Error -> {
                supportShareViewModel.loadLastLogContent()
                showErrorDialog(getString(R.string.support), response.indexedErrorMessages)
            }
            else -> Toast.makeText(
                this,
                getString(R.string.file_saved_to_terminal_logs_folder),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun handleExportBackupResponse(response: FunctionResponse) {
        dismissProgressDialog()
        when (response) {
            is FunctionResponse.Error -> showErrorDialog(
                getString(R.string.export_settings_backup),
                response.indexedErrorMessages
            ).also {
                // Ends the method after the error dialog is shown, so the success toast in the
                // other branch cannot run.
                return
            }
            else -> Toast.makeText(
                this,
                getString(R.string.config_file_downloaded_to_downloads),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onExportBackupClicked() {
        isMenuExpanded = false
        startProgressDialog(getString(R.string.starting_config_export))
        supportShareViewModel.exportBackupFile()
    }

    private fun onImportConfigClicked() {
        isMenuExpanded = false
        importConfigLauncher.launch(arrayOf("*/*"))
    }

    private fun startImportConfig(fileUri: Uri) {
        startProgressDialog(getString(R.string.starting_config_import))
        supportShareViewModel.importConfigFile(fileUri)
    }

    private fun handleImportConfigResponse(response: FunctionResponse) {
        dismissProgressDialog()
        // On success the user gets a dialog that cannot be cancelled and must press OK, which
        // triggers the theme change through SettingsManager.
        when (response) {
            is FunctionResponse.Error -> showErrorDialog(
                getString(R.string.import_settings),
                response.indexedErrorMessages
            )

            else -> AlertDialog.Builder(this)
                .setTitle(R.string.import_settings)
                .setMessage(R.string.settings_imported_restart)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    SettingsManager(this).applyThemeChange()
                }
                .show()
        }
    }

    private fun onSaveOnTerminalClicked() {
        isMenuExpanded = false
        // When the Device settings check fails, the method returns before any dialog opens or the
        // view model is called.
        if (!Device.checkSettings(this)) {
            return
        }

        startProgressDialog(getString(R.string.starting_save_to_terminal))
        supportShareViewModel.saveLogFileOnTerminal()
    }

    private fun onShareClicked() {
        isMenuExpanded = false
        startProgressDialog(getString(R.string.starting_file_sharing))
        supportShareViewModel.shareSupportFiles()
    }

    private fun onDownloadClicked() {
        isMenuExpanded = false
        // If the log has not yet been downloaded, the download starts at once. Otherwise it starts
        // only after the user confirms the overwrite dialog, and answering no does nothing.
        if (!supportShareViewModel.logFileAlreadyDownloaded) {
            startDownload(true)
            return
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.overwrite_file)
            .setMessage(R.string.log_file_already_downloaded_overwrite)
            .setPositiveButton(R.string.yes) { _, _ ->
                startDownload(true)
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun startDownload(overwrite: Boolean) {
        startProgressDialog(getString(R.string.starting_log_download))
        supportShareViewModel.downloadLogFile(overwrite)
    }

    private fun showErrorDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun dismissProgressDialog() {
        // The null-safe call and the reset make extra calls harmless when no dialog is open.
        shareActionProgressDialog?.dismiss()
        shareActionProgressDialog = null
    }

    private fun startProgressDialog(message: String) {
        // The task runs on the shared thread pool executor. Its message is assigned after the task
        // is started.
        shareActionProgressDialog = ProgressDialogAsyncTask(this, Enumerator.ProgressDialogType.SIMPLE).also {
            it.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            it.temporaryMessage = message
        }
    }
}
