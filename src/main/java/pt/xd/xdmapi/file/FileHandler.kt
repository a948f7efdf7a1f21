/*
 * Copies files into folders and shares them through the system chooser, turning each outcome into
 * a FunctionResponse: Success, or Error with a localized message. Exceptions from the copy or
 * share steps are logged through AppLogger and never rethrown. The context resolves the strings,
 * builds FileProvider URIs and starts the chooser.
 */
package pt.xd.xdmapi.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.function_response.FunctionResponse
import pt.xd.xdmapi.utils.Device
import pt.xd.xdmapi.utils.FileUtils

class FileHandler(private val context: Context) {

    /**
     * Copies the file into destFolder under its own name. An existing copy is kept unless
     * overwrite is set.
     */
    fun copyFile(file: File, destFolder: String, overwrite: Boolean): FunctionResponse {
        // With overwrite off, an existing file of the same name counts as success and nothing is
        // copied, so a repeated call does nothing.
        if (!overwrite && File(destFolder, file.name).exists()) {
            return FunctionResponse.Success()
        }
        return try {
            // Device.moveFile in Copy mode reports failure by returning false, which gets the same
            // error message as a thrown exception.
            if (Device.moveFile(file.absolutePath, destFolder, Device.Action.Copy)) {
                FunctionResponse.Success()
            } else {
                FunctionResponse.Error(context.getString(R.string.unexpected_error_moving_file))
            }
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_moving_file, throwable = e)
            FunctionResponse.Error(context.getString(R.string.unexpected_error_moving_file))
        }
    }

    /**
     * Opens the share chooser with the files attached, addressed to the recipients with the
     * subject and message filled in.
     */
    fun shareFiles(files: List<File>, recipients: Array<String>, subject: String, message: String): FunctionResponse {
        return try {
            val uris = ArrayList<Uri>()
            for (file in files) {
                // The authority is the package name plus ".fileprovider"; a file outside that
                // provider's configured paths makes getUriForFile throw, and the catch below
                // returns the sharing error.
                uris.add(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
            }
            // One MIME type when all files share it, any type otherwise.
            val mimeTypes = files.map { FileUtils.getMimeType(it).typeValue }.distinct()
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = if (mimeTypes.size == 1) mimeTypes.first() else "*/*"
                putExtra(Intent.EXTRA_EMAIL, recipients)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, message)
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                // Lets the app that receives the intent read the content URIs.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an
            // activity.
            context.startActivity(
                Intent.createChooser(intent, context.getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            FunctionResponse.Success()
        } catch (e: Exception) {
            AppLogger.logError(R.string.sharing_failed, throwable = e)
            FunctionResponse.Error(context.getString(R.string.sharing_failed))
        }
    }
}
