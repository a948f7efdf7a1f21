/*
 * Runs a support screen: it previews the latest log entries, emails the log with a database copy,
 * copies the log to Downloads, uploads it to the terminal over TCP, exports and imports
 * configuration backups, and shows the device's local IP address. Each action launches in
 * viewModelScope, runs its checks first, moves file and network work onto Dispatchers.IO, and
 * posts one FunctionResponse to its own LiveData. Unexpected throwables become an error response
 * plus a logged error. The log preview and the IP label are Compose State. The label is set at
 * construction and recomputed on each network change until onCleared stops the observer.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileFile
import pt.xd.xdmapi.file.FileHandler
import pt.xd.xdmapi.file.storage.text.ITextFileController
import pt.xd.xdmapi.function_response.FunctionResponse
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.PostMobileFileMessage
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.utils.AddressUtils
import pt.xd.xdmapi.utils.FileUtils

@HiltViewModel
class SupportShareViewModel @Inject constructor(
    private val textFileController: ITextFileController,
    @ApplicationContext private val context: Context
) : ViewModel() {
    private companion object {
        /**
         * Passed to TCPClient.sendMessage as the connection timeout, in milliseconds.
         */
        const val CONNECTION_TIMEOUT_MS = 10000
        /**
         * Floor for the response timeout: getResponseTimeout never returns less than this,
         * whatever the timeout preference holds.
         */
        const val FILE_POST_RESPONSE_TIMEOUT_MS = 60000
    }

    /**
     * Replaced with a new LogLoadingState on each change rather than mutated, so Compose sees
     * every update.
     */
    private val _logLoadingState = mutableStateOf(LogLoadingState())
    val logLoadingState: State<LogLoadingState> = _logLoadingState

    /**
     * Stays empty only until init calls refreshLocalIpAddress.
     */
    private val _localIpAddressLabel = mutableStateOf("")
    val localIpAddressLabel: State<String> = _localIpAddressLabel

    /**
     * Receives only failures from getLastLogEntries; the preview text itself goes through
     * logLoadingState.
     */
    private val _logLoadingResponse = MutableLiveData<FunctionResponse>()
    val logLoadingResponse: LiveData<FunctionResponse> = _logLoadingResponse

    private val _shareFilesResponse = MutableLiveData<FunctionResponse>()
    val shareFilesResponse: LiveData<FunctionResponse> = _shareFilesResponse

    private val _downloadFileResponse = MutableLiveData<FunctionResponse>()
    val downloadFileResponse: LiveData<FunctionResponse> = _downloadFileResponse

    private val _saveTerminalResponse = MutableLiveData<FunctionResponse>()
    val saveTerminalResponse: LiveData<FunctionResponse> = _saveTerminalResponse

    private val _exportBackupResponse = MutableLiveData<FunctionResponse>()
    val exportBackupResponse: LiveData<FunctionResponse> = _exportBackupResponse

    private val _importConfigResponse = MutableLiveData<FunctionResponse>()
    val importConfigResponse: LiveData<FunctionResponse> = _importConfigResponse

    private val fileHandler = FileHandler(context)
    /**
     * The callback launches in viewModelScope, so the label refresh and its State write run on the
     * scope's main dispatcher.
     */
    private val localIpAddressObserver = SupportLocalIpAddressObserver(
        context = context,
        onNetworkChanged = {
            viewModelScope.launch { refreshLocalIpAddress() }
        }
    )

    /**
     * The label is computed before the observer starts, so the first value does not wait for a
     * network callback.
     */
    init {
        refreshLocalIpAddress()
        localIpAddressObserver.start()
    }

    /**
     * The observer is stopped here so no refresh is launched after the scope is cancelled.
     */
    override fun onCleared() {
        localIpAddressObserver.stop()
        super.onCleared()
    }

    /**
     * Checks if the log file was already downloaded.
     */
    val logFileAlreadyDownloaded: Boolean
        get() = SupportLogDownloadHelper.existsInDownloads(context, textFileController.file.name)

    /**
     * Runs synchronously: it resolves the address, lets the formatter substitute the unavailable
     * placeholder as needed, then inserts the result into the label format string.
     */
    fun refreshLocalIpAddress() {
        val localIpAddress = SupportLocalIpFormatter.displayValue(
            ip = SupportLocalIpAddressResolver.resolve(context),
            unavailablePlaceholder = context.getString(R.string.support_connected_ip_address_unavailable)
        )
        _localIpAddressLabel.value = context.getString(
            R.string.support_connected_ip_address,
            localIpAddress
        )
    }

    /**
     * Validates the log, builds a PostMobileFileMessage holding the whole file Base64-encoded,
     * sends it over TCP on Dispatchers.IO, and posts the outcome to saveTerminalResponse.
     */
    fun saveLogFileOnTerminal() {
        viewModelScope.launch {
            try {
                val logFile = textFileController.file

                val errorResponse = validateReadableLogFile(logFile)
                if (errorResponse != null) {
                    _saveTerminalResponse.postValue(errorResponse)
                    return@launch
                }

                val app: Application = Application.get(context)
                // The request carries the application's token; createMobileFile reads the entire
                // log file into memory at this point.
                val request = createPostMobileFileMessage(logFile, app.token)

                val responseAsync = withContext(Dispatchers.IO) {
                    // If the deliverable has no prepared message, an empty string is sent.
                    sendLogFileToTerminal(request.prepMessage.orEmpty())
                }

                _saveTerminalResponse.postValue(responseAsync)
            } catch (t: Throwable) {
                val errMessage = R.string.unexpected_error_sharing_support_files
                AppLogger.logError(errMessage, throwable = t)
                _saveTerminalResponse.postValue(FunctionResponse.Error(context.getString(errMessage)))
            }
        }
    }

    /**
     * Validates the log, copies the database next to the logs folder, then hands the log and the
     * copy to the share flow with a prefilled recipient, subject and body.
     */
    fun shareSupportFiles() {
        viewModelScope.launch {
            try {
                val textFile = textFileController.file

                val errorResponse = validateReadableLogFile(textFile)
                if (errorResponse != null) {
                    _shareFilesResponse.postValue(errorResponse)
                    return@launch
                }

                // Two levels above the log file: for a log at a/b/c.log this is "a". Null or empty
                // stops the share with an error.
                val filesFolderPath: String? = textFile.parentFile?.parentFile?.path

                if (filesFolderPath.isNullOrEmpty()) {
                    _shareFilesResponse.postValue(
                        FunctionResponse.Error(context.getString(R.string.could_not_get_files_folder_path))
                    )
                    return@launch
                }

                val app: Application = Application.get(context)
                val dbFile = app.databaseFile

                val result = withContext(Dispatchers.IO) {
                    fileHandler.copyFile(dbFile, filesFolderPath, true)
                }
                // Only an Error result stops the flow; any other response lets the share go ahead.
                if (result is FunctionResponse.Error) {
                    _shareFilesResponse.postValue(result)
                    return@launch
                }

                // The subject combines the application name with the installed versionName read
                // from the package manager.
                val recipients = arrayOf(AddressUtils.getSupportEmail(context))
                val subject = context.getString(
                    R.string.support_application_info,
                    app.name,
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                )
                // The attachment is addressed as the database file's name inside filesFolderPath,
                // the same folder passed to copyFile.
                val dbCopyFile = File(filesFolderPath, dbFile.name)

                // Whatever shareFiles returns is posted unchanged, so its success or error reaches
                // the observer directly.
                _shareFilesResponse.postValue(
                    fileHandler.shareFiles(
                        files = listOf(textFile, dbCopyFile),
                        recipients = recipients,
                        subject = subject,
                        message = getEmailMessage(app)
                    )
                )
            } catch (t: Throwable) {
                val errMessage = R.string.unexpected_error_sharing_support_files
                _shareFilesResponse.postValue(FunctionResponse.Error(context.getString(errMessage)))
                AppLogger.logError(errMessage, throwable = t)
            }
        }
    }

    /**
     * overwrite is forwarded to copyToDownloads; logFileAlreadyDownloaded lets the caller find out
     * beforehand whether to ask for it.
     */
    fun downloadLogFile(overwrite: Boolean) {
        viewModelScope.launch {
            try {
                val errorResponse = validateReadableLogFile(textFileController.file)
                if (errorResponse != null) {
                    _downloadFileResponse.postValue(errorResponse)
                    return@launch
                }

                val responseAsync = withContext(Dispatchers.IO) {
                    SupportLogDownloadHelper.copyToDownloads(
                        context = context,
                        source = textFileController.file,
                        overwrite = overwrite
                    )
                }
                _downloadFileResponse.postValue(responseAsync)
            } catch (t: Throwable) {
                val errMessage = R.string.unexpected_error_downloading_log_file
                _downloadFileResponse.postValue(FunctionResponse.Error(context.getString(errMessage)))
                AppLogger.logError(errMessage, throwable = t)
            }
        }
    }

    /**
     * The backup-creating lambda is only stored here and is invoked later on Dispatchers.IO inside
     * exportFileToDownloads.
     */
    fun exportBackupFile() {
        exportFileToDownloads { SupportConfigBackup.createBackupFile(it) }
    }

    /**
     * Reads and applies the backup entirely on Dispatchers.IO, then posts the mapped outcome to
     * importConfigResponse.
     */
    fun importConfigFile(fileUri: Uri) {
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    importConfigFileFromUri(fileUri)
                }
                _importConfigResponse.postValue(response)
            } catch (t: Throwable) {
                val errMessage = R.string.unexpected_error_importing_settings
                AppLogger.logError(errMessage, throwable = t)
                _importConfigResponse.postValue(FunctionResponse.Error(context.getString(errMessage)))
            }
        }
    }

    /**
     * createExportFile is called inside withContext, so file generation runs on the IO dispatcher
     * too; a null file becomes an export error.
     */
    private fun exportFileToDownloads(createExportFile: (Context) -> File?) {
        viewModelScope.launch {
            try {
                val responseAsync = withContext(Dispatchers.IO) {
                    copyExportFileToDownloads(createExportFile(context))
                }
                _exportBackupResponse.postValue(responseAsync)
            } catch (t: Throwable) {
                val errMessage = R.string.unexpected_error_exporting_settings
                AppLogger.logError(errMessage, throwable = t)
                _exportBackupResponse.postValue(FunctionResponse.Error(context.getString(errMessage)))
            }
        }
    }

    /**
     * Copies a generated export file to Downloads and removes the temporary source file.
     *
     * @see exportFileToDownloads
     */
    private fun copyExportFileToDownloads(exportFile: File?): FunctionResponse {
        if (exportFile == null) {
            return FunctionResponse.Error(context.getString(R.string.unexpected_error_exporting_settings))
        }

        val response = SupportLogDownloadHelper.copyToDownloads(
            context = context,
            source = exportFile,
            overwrite = true
        )
        // The temporary file is deleted whether or not the copy succeeded; a failed delete only
        // logs a warning and does not change the returned response.
        val deleted = exportFile.delete()

        if (!deleted) {
            AppLogger.logWarning(R.string.error_deleting_temporary_export_file)
        }

        return response
    }

    /**
     * Imports a config backup from the selected file URI.
     *
     * @see importConfigFile
     */
    private fun importConfigFileFromUri(fileUri: Uri): FunctionResponse {
        // While client mode is active, importing is refused before the file is opened.
        if (SettingsManager(context).isClientModeActive) {
            return FunctionResponse.Error(context.getString(R.string.cannot_import_settings_client_mode_active))
        }

        // The whole stream is read into memory and decoded as UTF-8; if the resolver returns no
        // stream, content is null and importFromText receives null.
        val content = context.contentResolver.openInputStream(fileUri)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }

        // Each import outcome maps to exactly one response; only Applied yields success, and every
        // other outcome becomes a specific error message.
        return when (SupportConfigBackup.importFromText(context, content)) {
            is SupportConfigBackup.ImportOutcome.Applied ->
                FunctionResponse.Success()

            SupportConfigBackup.ImportOutcome.NothingApplied ->
                FunctionResponse.Error(context.getString(R.string.config_backup_nothing_to_apply))

            SupportConfigBackup.ImportOutcome.InvalidFile ->
                FunctionResponse.Error(context.getString(R.string.invalid_config_backup_file))

            SupportConfigBackup.ImportOutcome.UnsupportedVersion ->
                FunctionResponse.Error(context.getString(R.string.unsupported_config_backup_version))

            SupportConfigBackup.ImportOutcome.ApplyFailed ->
                FunctionResponse.Error(context.getString(R.string.unexpected_error_importing_settings))
        }
    }

    fun loadLastLogContent() {
        // The loading flag is set synchronously, before the coroutine starts, so the UI can show
        // progress immediately.
        _logLoadingState.value = LogLoadingState(isLoading = true)
        viewModelScope.launch {
            val logContent = getLastLogEntries()
            // A null result (read failure or no preview) is shown as an empty string; read
            // failures are reported separately on logLoadingResponse.
            _logLoadingState.value = LogLoadingState(isLoading = false, logContent = logContent ?: "")
        }
    }

    /**
     * Returns the preview content read on Dispatchers.IO, or null after posting an error when
     * reading throws.
     */
    private suspend fun getLastLogEntries(): String? {
        try {
            return withContext(Dispatchers.IO) {
                SupportLogPreviewReader.read(textFileController.file)?.content
            }
        } catch (t: Throwable) {
            val errMessage = R.string.unexpected_error_loading_last_log_records
            AppLogger.logError(errMessage, throwable = t)
            _logLoadingResponse.postValue(FunctionResponse.Error(context.getString(errMessage)))
        }

        return null
    }

    /**
     * Validates whether the log file can be read and shared.
     *
     * @see saveLogFileOnTerminal
     * @see shareSupportFiles
     * @see downloadLogFile
     */
    private fun validateReadableLogFile(logFile: File): FunctionResponse.Error? {
        // Any one of these fails validation; an existing but zero-length file counts as empty,
        // just like a missing one.
        if (!logFile.exists() || !logFile.isFile || logFile.length() == 0L || !logFile.canRead()) {
            return FunctionResponse.Error(context.getString(R.string.log_empty_or_nonexistent))
        }

        return null
    }

    /**
     * Creates a deliverable message for posting the log file to the Terminal.
     *
     * @see saveLogFileOnTerminal
     */
    @Throws(IOException::class)
    private fun createPostMobileFileMessage(
        logFile: File,
        token: String
    ): DeliverableMessage {
        // The message is tagged with the literal "AppLogger" and the application token before
        // being made deliverable.
        return PostMobileFileMessage("AppLogger", createMobileFile(logFile), token).makeDeliverable()
    }

    @Throws(IOException::class)
    private fun createMobileFile(logFile: File): MobileFile {
        // For a log named app.log this yields name "kitchendisplay-app" and extension "log";
        // NO_WRAP keeps the Base64 content on a single line.
        val fileName = "kitchendisplay-" + FileUtils.getFileNameWithoutExtension(logFile)
        val fileContent = Base64.encodeToString(logFile.readBytes(), Base64.NO_WRAP)
        return MobileFile(fileName, fileContent, logFile.extension)
    }

    /**
     * Sends the prepared log-file payload to the Terminal.
     *
     * @see saveLogFileOnTerminal
     */
    private fun sendLogFileToTerminal(message: String): FunctionResponse {
        // Written by the receive callback and read after sendMessage returns; it stays null if no
        // reply is delivered through the callback.
        var payloadResponse: FunctionResponse? = null

        val tcpClient = TCPClient(
            context,
            object : TCPClient.OnMessageReceived {
                override fun messageReceived(message: StringBuilder, tcpClient: TCPClient) {
                    payloadResponse = parseSaveLogResponse(message)
                }
            }
        )

        val responseTimeout = getResponseTimeout()

        val app = Application.get(context)

        // sendMessage's integer result selects the outcome: 2 is a send failure, 3 means a reply
        // arrived, and any other value is treated as a connection error.
        return when (tcpClient.sendMessage(
            message,
            CONNECTION_TIMEOUT_MS,
            responseTimeout,
            app.ip,
            app.port
        )) {
            // Message could not be sent
            2 -> {
                FunctionResponse.Error(context.getString(pt.xd.xdmapi.R.string.error_sending_data_to_terminal))
            }

            // Response received
            3 ->
                payloadResponse ?: FunctionResponse.Success()

            else ->
                FunctionResponse.Error(context.getString(pt.xd.xdmapi.R.string.tcp_connection_error))
        }
    }

    /**
     * Parses the Terminal response received after uploading the log file.
     *
     * @see sendLogFileToTerminal
     */
    private fun parseSaveLogResponse(serverMessage: StringBuilder): FunctionResponse {
        val response = serverMessage.toString()

        return when {
            // POSTFILECOMPLETED matches as a prefix, while MESSAGEOK must match the whole reply
            // exactly.
            response.startsWith("POSTFILECOMPLETED") || response == "MESSAGEOK" ->
                FunctionResponse.Success()

            response.startsWith("POSTFILEFAILED") -> {
                // The terminal's failure text is parsed into a description that becomes the error
                // message shown to the user.
                val failureMessage = PostMobileFileMessage.parseFailureMessage(response, context)
                FunctionResponse.Error(failureMessage.errorDescription)
            }

            else ->
                FunctionResponse.Error(context.getString(pt.xd.xdmapi.R.string.error_sending_data_to_terminal))
        }
    }

    /**
     * Returns the app-protocol response timeout used after uploading the log file.
     *
     * @see sendLogFileToTerminal
     */
    private fun getResponseTimeout(): Int {
        // The preference holds seconds as a string; a missing or non-numeric value falls back to
        // 8.
        val settingTimeout = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("pref_key_timeout", "8")
            ?.toIntOrNull() ?: 8

        // "8" gives max(8000, 60000) = 60000 ms; "90" gives max(90000, 60000) = 90000 ms.
        return max(settingTimeout * 1000, FILE_POST_RESPONSE_TIMEOUT_MS)
    }

    /**
     * Builds the email body for support shares.
     *
     * @see shareSupportFiles
     */
    private fun getEmailMessage(app: Application): String {
        // An empty licence is shown as "N/A", so the line is never blank.
        val licence = app.license.ifEmpty { "N/A" }
        val licenseLine = context.getString(R.string.support_license_info, licence)

        // The body ends with the problem-description prompt followed by a space, where the user
        // continues typing.
        return buildString {
            append(licenseLine)
            append("\n\n")
            append(context.getString(R.string.support_problem_description))
            append(" ")
        }
    }
}
