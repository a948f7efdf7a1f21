/*
 * Copies a support log file into a Downloads location and checks whether a file of the same name
 * is already there, picking the route by API level. On API 29 and above the file goes into the
 * MediaStore Downloads collection and is looked up by display name; below 29 it goes into a
 * subdirectory of the app's files directory. copyToDownloads checks the source and then hands off
 * to one of the two copy routines. Every result is a FunctionResponse, and every failure except a
 * missing source carries the same download_failed message. existsInDownloads uses the same lookup,
 * so a caller can check first and then choose overwrite.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import pt.xd.kitchendisplay.R
import pt.xd.xdmapi.function_response.FunctionResponse
import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal object SupportLogDownloadHelper {

    /**
     * Subdirectory of context.filesDir that is used only below API 29, both for copies and for
     * existence checks.
     */
    private const val LEGACY_DOWNLOADS_DIR = "support-downloads"

    /**
     * Returns true if a file with [fileName] already exists in Downloads (MediaStore for API 29+,
     * app-private directory below API 29).
     */
    fun existsInDownloads(
        context: Context,
        fileName: String,
    ): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        findMediaStoreDownloadUri(context, fileName) != null
    } else {
        File(appDownloadsDir(context), fileName).exists()
    }

    /**
     * Copies an existing log file to Downloads.
     * - API 29+: public Downloads/ via MediaStore.
     * - Below API 29: app-private directory.
     */
    fun copyToDownloads(
        context: Context,
        source: File,
        overwrite: Boolean,
    ): FunctionResponse {
        // Missing paths and directories are rejected before the API-level branch, so neither copy
        // routine has to handle them.
        if (!source.exists() || !source.isFile) {
            return FunctionResponse.Error(
                error = context.getString(R.string.log_empty_or_nonexistent),
            )
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            copyViaMediaStore(context, source, overwrite)
        } else {
            copyToAppPrivateDownloads(context, source, overwrite)
        }
    }

    private fun copyToAppPrivateDownloads(
        context: Context,
        source: File,
        overwrite: Boolean,
    ): FunctionResponse {
        val dir = appDownloadsDir(context)
        // mkdirs runs only when the directory is missing, and a false result there means it could
        // not be created.
        if (!dir.exists() && !dir.mkdirs()) {
            return FunctionResponse.Error(
                error = context.getString(R.string.download_failed),
            )
        }
        val target = File(dir, source.name)
        // Without overwrite, an existing target is a failure. That is why copyTo below can pass
        // overwrite = true: it only replaces a file when the caller allowed it.
        if (target.exists() && !overwrite) {
            return FunctionResponse.Error(
                error = context.getString(R.string.download_failed),
            )
        }
        return try {
            source.copyTo(target, overwrite = true)
            FunctionResponse.Success()
        } catch (_: IOException) {
            FunctionResponse.Error(
                error = context.getString(R.string.download_failed),
            )
        }
    }

    private fun copyViaMediaStore(
        context: Context,
        source: File,
        overwrite: Boolean,
    ): FunctionResponse {
        val resolver = context.contentResolver
        val fileName = source.name

        // With overwrite, only the first row that matches the name is deleted before the insert.
        // Without overwrite, any match aborts the copy.
        if (overwrite) {
            findMediaStoreDownloadUri(context, fileName)?.let { existingUri ->
                resolver.delete(existingUri, null, null)
            }
        } else if (findMediaStoreDownloadUri(context, fileName) != null) {
            return FunctionResponse.Error(
                error = context.getString(R.string.download_failed),
            )
        }

        // The new row is placed under Downloads/ and typed text/plain whatever the source file's
        // extension.
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/")
        }

        // insert returns null when the provider cannot create the row, so there is nothing to
        // clean up before returning the error.
        val insertedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return FunctionResponse.Error(
                error = context.getString(R.string.download_failed),
            )

        return try {
            // use closes both streams even when copyTo throws.
            resolver.openOutputStream(insertedUri)?.use { output ->
                FileInputStream(source).use { input ->
                    input.copyTo(output)
                }
            } ?: return FunctionResponse.Error(
                error = context.getString(R.string.download_failed),
            )
            FunctionResponse.Success()
        } catch (_: IOException) {
            // On an I/O error the partly written row is deleted so that no truncated file stays in
            // Downloads.
            resolver.delete(insertedUri, null, null)
            FunctionResponse.Error(
                error = context.getString(R.string.download_failed),
            )
        }
    }

    /**
     * Matches fileName exactly against the display name, passed as a selection argument rather
     * than spliced into the SQL. It returns the content URI of the first matching row (id 42 gives
     * EXTERNAL_CONTENT_URI/42), or null when there is no row or the query returns no cursor.
     */
    private fun findMediaStoreDownloadUri(
        context: Context,
        fileName: String,
    ): Uri? {
        val projection = arrayOf(MediaStore.Downloads._ID)
        val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
        val args = arrayOf(fileName)

        return context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            args,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID))
                MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendPath(id.toString())
                    .build()
            } else {
                null
            }
        }
    }

    /**
     * The same directory serves both existsInDownloads and the copy below API 29.
     */
    private fun appDownloadsDir(context: Context): File = File(context.filesDir, LEGACY_DOWNLOADS_DIR)
}
