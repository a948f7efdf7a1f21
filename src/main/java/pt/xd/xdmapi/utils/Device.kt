/*
 * Groups Android device helpers: a connectivity gate that shows a dialog (or a toast if the dialog
 * fails) and returns false when the app token is empty, Wi-Fi is off or no network is connected,
 * plus notification channel setup, keyboard control, file copy and move, zip extraction, and
 * broadcast address and model lookups. The file helpers are layered: the path-based moveFile
 * splits the path and calls the name-based overload, which opens a stream and hands it to the
 * stream overload that does the copy, then deletes the source for a move. The Action constants
 * select copy or move throughout.
 */
package pt.xd.xdmapi.utils

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.preference.PreferenceManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

open class Device{
    /**
     * Integer codes for the action parameter: Copy leaves the source in place, and Move deletes it
     * after the copy.
     */
    object Action
    {
        const val Copy = 1
        const val Move = 2
    }

    companion object
    {
        // Returns true only when the checks pass in order: a non-empty token from Application.get,
        // then either the stored disable-Wi-Fi-check flag, or Wi-Fi enabled plus a connected
        // active network. Each failing step shows its own message and returns false.
        fun checkSettings(cxt: Context): Boolean {
            try{
                if(Application.get(cxt).token.length == 0) {
                    try{
                        AlertDialog.Builder(cxt).setIcon(R.drawable.ic_network_wifi).setTitle(R.string.smartconnect).setMessage(R.string.noconnection).setPositiveButton(android.R.string.ok, null).setCancelable(true).show()
                    }
                    catch(e: Exception){
                        // Showing the dialog can throw, for example with a context that is not an
                        // activity, so a toast carries the same message instead.
                        Toast.makeText(cxt, R.string.noconnection, Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                    return false
                }

                val prefs = PreferenceManager.getDefaultSharedPreferences(cxt)
                // This flag is stored when the user answers No in the Wi-Fi dialog, so later calls
                // skip both the Wi-Fi and network checks.
                if(prefs.getBoolean("pref_key_disablewificheck", false))
                    return true

                val wifi = cxt.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

                if(!wifi.isWifiEnabled){
                    try{
                        // On Android 10 (Q) and later the Turn on button opens the Wi-Fi settings
                        // screen instead of setting isWifiEnabled; either way this call has
                        // already returned false, so the caller has to check again later.
                        AlertDialog.Builder(cxt).setIcon(R.drawable.ic_network_wifi).setTitle(R.string.wifioff).setMessage(R.string.wifioff2).setNegativeButton(android.R.string.no) { _, _ ->
                            prefs.edit().putBoolean("pref_key_disablewificheck", true).apply()
                        }.setPositiveButton(R.string.turnon) { _, _ ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                cxt.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                            else
                                wifi.isWifiEnabled = true
                        }.show()
                    }
                    catch(e: Exception){
                        Toast.makeText(cxt, R.string.wifioff2, Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                    }
                    return false
                }

                val mConnectivity = cxt.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = mConnectivity.activeNetworkInfo
                // A null activeNetworkInfo means there is no default network, and it is handled
                // the same way as a network in any state other than CONNECTED.
                if (networkInfo == null || networkInfo.state != NetworkInfo.State.CONNECTED){
                    try{
                        AlertDialog.Builder(cxt).setIcon(R.drawable.ic_network_wifi).setTitle(R.string.wifi).setMessage(R.string.notconnected).setPositiveButton(android.R.string.ok, null).setCancelable(true).show()
                    }
                    catch(e: Exception){
                        Toast.makeText(cxt, R.string.notconnected, Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                    }
                    return false
                }

                return true
            }
            catch(ignored: Exception){
                // An exception from the checks themselves, outside the dialog fallbacks, makes the
                // call report success instead of blocking the caller.
                return true
            }
        }

        // Read as an initial delay followed by alternating on and off times in milliseconds: no
        // delay, 500 on, 200 off, 500 on.
        val vibratePattern: LongArray = longArrayOf(0, 500, 200, 500)

        fun dismissNotification(cxt: Context, id: Int) {
            val notificationManager = cxt.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(id)
        }

        fun notificationIcon(): Int {
            return R.drawable.xd_white
        }

        // NotificationChannel exists only from API 26. The channel is registered under ChannelId
        // with high importance, white lights and vibratePattern.
        fun createNotificationChannel(cxt: Context) {
            val notificationManager = cxt.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val name: CharSequence = cxt.getString(R.string.channel_name)
            val channel = NotificationChannel(ChannelId, name, NotificationManager.IMPORTANCE_HIGH)
            channel.description = cxt.getString(R.string.channel_description)
            channel.enableLights(true)
            channel.lightColor = Color.WHITE
            channel.enableVibration(true)
            channel.vibrationPattern = vibratePattern
            notificationManager.createNotificationChannel(channel)
        }

        // Focus is requested first so the keyboard has a focused view to serve; if the service is
        // not an InputMethodManager, the safe cast skips the call.
        fun callKeyboard(context: Context, view: View?, inputMethod: Int = InputMethodManager.SHOW_FORCED) {
            if (view != null) {
                view.requestFocus()
                val keyboard = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                keyboard?.showSoftInput(view, inputMethod)
            }
        }

        fun hideKeyboard(cxt: Context, view: View?) {
            if (view == null) return
            val inputManager = cxt.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        // Returns false when the source is missing, when renameTo reports failure, or when it
        // throws.
        fun renameFile(original: File, renamed: File): Boolean {
            try {
                return original.exists() && original.renameTo(renamed)
            } catch (ignored: Exception) {
            }
            return false
        }

        @Throws(Exception::class)
        fun moveFile(inputFilePath: String, outputPath: String, action: Int) : Boolean{
            val file = File(inputFilePath)
            // Throws before any copy when the path does not exist; otherwise the parent and name
            // go to the name-based overload, which reports errors by returning false instead of
            // throwing.
            if(!file.exists()) throw Exception("Ficheiro não encontrado.")

            val inputPath = file.parent!!
            val inputFile = file.name

            return moveFile(inputPath, outputPath, inputFile, action)
        }

        fun moveFile(inputPath: String, outputPath: String, fileName: String, action: Int) : Boolean {
            try {
                val ins: InputStream = FileInputStream("$inputPath/$fileName")
                // The stream overload accepts only Copy, so a copy is always requested here and a
                // move is completed by deleting the source afterwards; the stream overload also
                // closes ins.
                moveFile(ins, outputPath, fileName, Action.Copy)

                if(action == Action.Move)
                    File("$inputPath/$fileName").delete()

                return true
            } catch (ex: Exception) {
                // A failure in either the copy or the deletion is logged with the file name,
                // source and destination, and the method returns false.
                AppLogger.logError(R.string.unexpected_error_moving_file, *arrayOf(fileName, inputPath, outputPath), throwable = ex)
            }
            return false
        }

        @Throws(IOException::class)
        fun moveFile(inputStream: InputStream, outputPath: String, fileName: String, action: Int) {
            // Any action other than Copy throws IllegalArgumentException before anything is
            // written.
            if(action == Action.Copy)
            {
                val out: OutputStream
                val f1 = File(outputPath + "/" + fileName)
                // Creates missing destination folders; FileOutputStream truncates an existing file
                // with the same name.
                f1.parentFile.mkdirs()
                try {
                    out = FileOutputStream(f1.absoluteFile)
                    try {
                        inputStream.copyTo(out)
                        out.flush()
                    } finally {
                        out.close()
                    }
                } finally {
                    // The caller's stream is closed here whether or not the copy succeeds, so
                    // callers must not reuse it.
                    inputStream.close()
                }
            }
            else
                throw IllegalArgumentException("Action invalid.")
        }

        // With a non-empty fileName only that file is handled; otherwise every regular file
        // directly inside inputPath is copied. Returns false if the source folder is missing or
        // anything throws.
        fun moveFolder(inputPath: String, outputPath: String, fileName:String?, action: Int): Boolean {
            try {
                val inputFolder = File(inputPath)
                if(!inputFolder.exists()) return false

                val outputFolder = File(outputPath)
                if(!outputFolder.exists()) outputFolder.mkdirs()

                if(fileName != null && fileName.isNotEmpty()) {
                    if(!moveFile(inputPath, outputPath, fileName, action))
                        return false
                } else {
                    val files: Array<File> = inputFolder.listFiles()
                    for (inputFile in files) {
                        // Subdirectories are left in place, and File.delete does not remove a
                        // folder that still has contents.
                        if (inputFile.isDirectory) continue
                        val name = inputFile.name
                        val ins: InputStream = FileInputStream(
                            File(inputFolder, name)
                        )
                        ins.use {
                            val out: OutputStream = FileOutputStream(
                                File(outputFolder, name)
                            )
                            out.use {
                                ins.copyTo(out, 1024)
                                out.flush()
                            }
                        }
                        if(action == Action.Move)
                            File(inputFolder, name).delete()
                    }
                }
                // After a single-file move this delete succeeds only if that file was the folder's
                // last entry.
                if(action == Action.Move)
                    inputFolder.delete()

                return true
            } catch (ignored: Exception) {
            }

            return false
        }

        @Throws(IOException::class)
        fun unZipFile(inputStream: InputStream, outputPath: String)
        {
            // Entries are read one after another, so each copyTo on zipInputStream reads only the
            // current entry's data.
            val zipInputStream = ZipInputStream(BufferedInputStream(inputStream))
            var entry: ZipEntry?
            val folder = File(outputPath)
            folder.mkdirs()
            // clear the output folder before extracting
            val files: Array<File> = folder.listFiles()
            // Only direct children are deleted; File.delete returns false for non-empty
            // subfolders, so their contents remain.
            for(file in files)
                file.delete()

            try {
                while(zipInputStream.nextEntry.also { entry = it } != null)
                {
                    // Directory entries are skipped, because each file's parent folders are
                    // created from its own path.
                    if(entry!!.isDirectory)
                        continue

                    val outputFile = File(outputPath, entry!!.name)
                    // skip entries that would be written outside the output folder
                    if(!outputFile.canonicalPath.startsWith(folder.canonicalPath + File.separator))
                        continue
                    outputFile.parentFile?.mkdirs()
                    val fileOutputStream = FileOutputStream(outputFile)
                    fileOutputStream.use {
                        zipInputStream.copyTo(fileOutputStream)
                    }
                    zipInputStream.closeEntry()
                }
            } finally {
                zipInputStream.close()
            }
            // Closing a ZipInputStream also closes the stream it wraps, so this second close has
            // nothing left to release.
            inputStream.close() // Close the InputStream AFTER all the file entries have been read
        }

        @Throws(IOException::class)
        fun getBroadcastAddress(wifi: WifiManager): InetAddress {
            val dhcp = wifi.dhcpInfo

            val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
            val quads = ByteArray(4)
            for (k in 0..3)
                quads[k] = (broadcast shr k * 8 and 0xFF).toByte()
            return InetAddress.getByAddress(quads)
        }

        val model: String?
            get() {
                // Falls back to Build.PRODUCT when MODEL is null, then drops underscores, so a
                // model A_B12 becomes AB12.
                val model = if(Build.MODEL != null) Build.MODEL else Build.PRODUCT
                return model?.replace("_", "")
            }

        // Id of the channel that createNotificationChannel registers; a notification posted with a
        // different id does not get this channel's settings.
        const val ChannelId = "my_channel_01"
    }
}
