package pt.xd.xdmapi

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.file.storage.text.ITextFileController

/**
 * Centralized logging system for application events and errors.
 * Provides structured logging to Android Logcat and persistent file storage with automatic rotation.
 *
 * Features:
 * - Multi-level logging (Debug, Info, Warning, Error)
 * - Automatic file rotation when size reaches 2MB
 * - Safe handling of oversized files (10MB or more) to prevent OOM
 * - Localized messages via string resources
 * - MobileException integration for structured error reporting
 *
 * Helper functions:
 * - logError(resId, args, throwable) - Logs localized errors
 * - logWarning(resId, args, throwable) - Logs localized warnings
 * - logInfo(resId, args) - Logs localized info messages
 * - logDebug(message) - Logs debug messages (non-localized)
 */

@Singleton
class AppLogger
    /**
     * The static helpers depend on initialize. Until it is called, logError, logDebug and
     * logMobileException reach Logcat only, through logFallback, while logWarning and logInfo are
     * dropped silently.
     */
    @Inject
    constructor(
        private val textFileController: ITextFileController,
        @ApplicationContext private val context: Context,
    ) {
        /**
         * Companion object that can be accessed statically throughout the app.
         */
        companion object {
            // Constants
            const val LOG_TAG = "AppLogger"
            const val LOG_FILE_FOLDER_NAME = "logs"
            const val LOG_FILE_NAME = "errorlog.txt"

            /**
             * 2,097,152 bytes; reaching this trims the file to its tail.
             */
            private const val LOG_FILE_MAX_SIZE = 2L * 1024L * 1024L // 2MB
            /**
             * 10,485,760 bytes; reaching this deletes the file instead of reading it.
             */
            private const val LOG_FILE_SAFE_LOAD_SIZE = 10L * 1024L * 1024L // 10MB

            // Global instance reference (set through initialize)
            @Volatile
            private var instance: AppLogger? = null

            /**
             * Initialize the companion instance.
             * @param appLogger The AppLogger instance to use globally
             */
            fun initialize(appLogger: AppLogger) {
                // instance is volatile, so other threads see this write. It is never reset to
                // null, which is why the !! calls after a null check hold.
                instance = appLogger
            }

            /**
             * Logs a MobileException to the persistent log file and Logcat.
             * Uses the exception's built-in localization and formatting.
             * @param mobileException The exception to log
             * @param startMessage Optional prefix message
             */
            fun logMobileException(
                mobileException: MobileException,
                startMessage: String = "",
            ) {
                if (instance == null) {
                    logFallback("MobileException: ${mobileException.code}", mobileException)
                    return
                }

                var message = "MobileException [${mobileException.code}]: ${mobileException.toString(instance!!.context)}"
                if (startMessage.isNotEmpty()) {
                    message = "$startMessage\n$message"
                }
                // The exception goes to Logcat with its stack, but writeLog skips the file
                // stacktrace for MobileException because the message already carries its details.
                instance?.writeLog(LogType.ERROR, message, true, mobileException)
            }

            /**
             * Logs an error message to Logcat and file.
             * @param messageResId The string resource ID of the error message
             * @param arguments Format arguments for the message
             * @param throwable Optional throwable for stack trace
             */
            fun logError(
                messageResId: Int,
                vararg arguments: Any,
                throwable: Throwable? = null,
            ) {
                // Without an instance the resource cannot be resolved, so fixed text is logged
                // instead.
                val message = instance?.getString(messageResId, *arguments) ?: "Error message not available."
                if (instance != null) {
                    instance!!.writeLog(LogType.ERROR, message, true, throwable)
                } else {
                    logFallback(message, throwable)
                }
            }

            /**
             * Logs a warning message to Logcat and file.
             * @param messageResId The string resource ID of the warning message
             * @param arguments Format arguments for the message
             * @param throwable Optional throwable for stack trace
             */
            fun logWarning(
                messageResId: Int,
                vararg arguments: Any,
                throwable: Throwable? = null,
            ) {
                // Unlike logError, nothing at all is logged when the logger is not initialized.
                val message = instance?.getString(messageResId, *arguments) ?: "Warning message not available."
                instance?.writeLog(LogType.WARNING, message, true, throwable)
            }

            /**
             * Logs an info message to Logcat and file.
             * @param messageResId The string resource ID of the info message
             * @param arguments Format arguments for the message
             */
            fun logInfo(
                messageResId: Int,
                vararg arguments: Any,
            ) {
                val message = instance?.getString(messageResId, *arguments) ?: "Info message not available."
                instance?.writeLog(LogType.INFO, message, true)
            }

            /**
             * Logs a debug message to Logcat and optionally to file.
             * Debug messages are not localized.
             * @param message The debug message (can be plain text)
             * @param writeOnFile Whether to also write to persistent log file
             */
            fun logDebug(
                message: String,
                writeOnFile: Boolean = false,
            ) {
                if (instance != null) {
                    instance!!.writeLog(LogType.DEBUG, message, writeOnFile)
                } else {
                    logFallback(message)
                }
            }

            /**
             * Fallback logging when instance is not initialized.
             * Uses system Log only (no file writing).
             */
            private fun logFallback(
                message: String,
                throwable: Throwable? = null,
            ) {
                // Everything here is logged at error level, including debug messages.
                Log.e(LOG_TAG, "AppLogger not initialized. Message: $message.", throwable)
            }
        }

        /**
         * Internal function to write logs based on log type.
         * Handles both Logcat and persistent file storage with automatic rotation.
         */
        private fun writeLog(
            logType: LogType,
            message: String,
            writeOnFile: Boolean,
            throwable: Throwable? = null,
        ) {
            try {
                // Format message with caller information (except for DEBUG)
                val formattedMessage = if (logType != LogType.DEBUG) "[${getCallerName()}] $message" else message

                // Write to Logcat
                when (logType) {
                    LogType.ERROR -> Log.e(LOG_TAG, formattedMessage, throwable)
                    LogType.WARNING -> Log.w(LOG_TAG, formattedMessage, throwable)
                    LogType.INFO -> Log.i(LOG_TAG, formattedMessage)
                    LogType.DEBUG -> Log.d(LOG_TAG, formattedMessage)
                }

                // Exit if file writing is not requested
                if (!writeOnFile) return

                // Format timestamp
                val timestamp = SimpleDateFormat("dd-MM HH:mm:ss", Locale.getDefault()).format(Date())

                // Build log content
                val logContent =
                    buildString {
                        appendLine("[$timestamp] [${logType.name}] $formattedMessage")
                        // Only append stacktrace if it's available and it's not a MobileException (has its own info)
                        if (throwable != null && throwable !is MobileException) {
                            appendLine("Stacktrace: ${throwable.stackTraceToString().trimEnd()}")
                        }
                    }

                synchronized(this) {
                    // Check file size and rotate if necessary
                    rotateLogFile()

                    // Write to file
                    textFileController.save("$logContent\n")
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "AppLogger could not log. Intended message: $message.", e)
            }
        }

        /**
         * Retrieve caller information from the stack trace.
         * Used to identify which function or class called the log.
         *
         * @return Formatted caller information or "Unknown" if not determinable
         */
        private fun getCallerName(): String {
            // Skip the leading Thread and AppLogger frames
            val stackTraceElements =
                Thread.currentThread().stackTrace
                    .dropWhile { traceElement ->
                        when {
                            traceElement.className == "dalvik.system.VMStack" -> true // Skip VM stack frame
                            traceElement.className == "java.lang.Thread" -> true // Skip Thread stack
                            traceElement.className == "pt.xd.xdmapi.AppLogger" -> true // Skip AppLogger class
                            // The "$" prefix covers AppLogger$Companion, where the static helpers
                            // run.
                            traceElement.className.startsWith("pt.xd.xdmapi.AppLogger${'$'}") -> true
                            else -> false
                        }
                    }
            val callerElement = stackTraceElements.firstOrNull()

            return if (callerElement != null) {
                // Only the simple class name is kept, e.g. "pt.xd.a.Foo$Bar" becomes "Foo$Bar".
                // The line number is negative when unavailable.
                val className = callerElement.className.substringAfterLast('.')
                val ln = callerElement.lineNumber
                "$className:$ln"
            } else {
                "Unknown"
            }
        }

        /**
         * Rotate log file if it exceeds size limits.
         * - If file reaches 2MB: keep only the last 20% of content
         * - If file reaches 10MB: delete the file immediately for safety
         */
        private fun rotateLogFile() {
            try {
                val logFile = textFileController.file
                val fileSize = logFile.length()

                when {
                    // Below 2MB nothing happens. From 2MB up to 10MB, the last 20% is kept. For
                    // example, a 2,621,440-byte file keeps its last 524,288 bytes.
                    fileSize >= LOG_FILE_MAX_SIZE -> {
                        // Safety check: Don't load files of 10MB or more into memory
                        if (fileSize >= LOG_FILE_SAFE_LOAD_SIZE) {
                            removeLargeLog()
                            return
                        }

                        // The tail is read before the delete. If the save below then fails, that
                        // tail is lost and the next entry starts a new file.
                        val lastContent = getLastLogFileContent(logFile)

                        if (textFileController.delete()) {
                            // Save only the rotated portion of the log
                            if (!textFileController.save(lastContent)) {
                                Log.e(LOG_TAG, "AppLogger could not rotate log file: previous content could not be stored.")
                            }
                        } else {
                            Log.e(LOG_TAG, "AppLogger could not delete log file. It was not possible to rotate file size.")
                        }
                    }

                    else -> {
                        // File size is acceptable, no action needed
                    }
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Unexpected error rotating log file size.", e)
            }
        }

        /**
         * Safely delete an oversized log file to prevent OOM errors.
         * This is called when the file reaches the safe load limit (10MB).
         */
        private fun removeLargeLog() {
            try {
                // The whole log is discarded, and the pending entry is then written to a fresh
                // file by writeLog.
                Log.w(LOG_TAG, "Log file size exceeds safe load limit. Deleting file to prevent memory issues.")
                if (!textFileController.delete()) {
                    Log.e(LOG_TAG, "AppLogger could not delete oversized log file.")
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Unexpected error deleting oversized log file.", e)
            }
        }

        /**
         * Read the last ~20% of the log file using RandomAccessFile for efficiency.
         * Uses use { } for automatic resource management.
         *
         * @param file The log file to read from
         * @return The last 20% of the file content, or a message if reading fails
         */
        private fun getLastLogFileContent(file: File): String {
            if (!file.exists() || !file.isFile) {
                Log.e(LOG_TAG, "Error loading file content. It was not possible to rotate file size.")
                // This note becomes the first content of the new file after rotation.
                return "Log File rotate could not get last log content. New empty log file created.\n\n"
            }

            return RandomAccessFile(file, "r").use { randomAccessFile ->
                val fileLength = randomAccessFile.length()

                // Returning inside use still closes the file.
                if (fileLength == 0L) {
                    Log.e(LOG_TAG, "Error loading file content. It was not possible to rotate file size.")
                    return "Log File rotate could not get last log content. New empty log file created.\n\n"
                }

                // Seek to 80% of the file (keep last 20%)
                val seekPos = (fileLength * 0.8).toLong()
                randomAccessFile.seek(seekPos)

                // The file is under 10MB at this point, so the tail is under 2MB and fits in an
                // Int.
                val bytes = ByteArray((fileLength - seekPos).toInt())
                randomAccessFile.readFully(bytes)

                String(bytes, Charsets.UTF_8)
            }
        }

        /**
         * Get a localized string from a resource ID and optional format arguments.
         *
         * @param resId The string resource ID
         * @param args Optional format arguments
         * @return The formatted localized string
         */
        private fun getString(
            resId: Int,
            vararg args: Any,
        ): String = context.getString(resId, *args)

        /**
         * Enum to specify log type.
         */
        enum class LogType {
            ERROR,
            WARNING,
            INFO,
            DEBUG,
        }
    }
