/*
 * Keeps one shared Bluetooth printer connection and print queue in companion state, with helpers
 * for adapter state and runtime permissions. connect resolves a device by address, saves it as the
 * default printer and opens an RFCOMM socket on a background thread through run. print writes
 * printer setup bytes and text on its own thread, queuing text in textBuffer while a connection or
 * another write is in progress. When run connects, or a write ends with text still queued, print
 * is called again with empty text to send the queue; once the queue is empty the socket is closed,
 * so the next print reconnects through the saved default printer.
 */
package pt.xd.xdmapi.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R

/**
 * Every member lives in the companion, so all callers share one socket, one queue and one set of
 * flags.
 */
class BluetoothManager {
    companion object {

        /**
         * Shown only when connect gets showDialog = true; run dismisses it whether the connection
         * succeeds or fails.
         */
        var bluetoothConnectProgressDialog: ProgressDialog? = null
        var bluetoothDevice: BluetoothDevice? = null
        /**
         * Null whenever no connection is open; print reads null as the sign that it must connect
         * before writing.
         */
        var bluetoothSocket: BluetoothSocket? = null
        var bluetoothAdapter: BluetoothAdapter? = null
        /**
         * Fixed service UUID handed to createRfcommSocketToServiceRecord in run.
         */
        private const val DeviceId = "00001101-0000-1000-8000-00805F9B34FB"
        private val deviceUUID: UUID
            get() = UUID.fromString(DeviceId)

        /**
         * Returns at once; the blocking socket connect happens on the thread started below.
         */
        fun connect(act: Activity, deviceAddress: String, showDialog: Boolean = false) {
            // Set first so that prints arriving during the connection are queued instead of
            // written.
            connecting = true
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null)
                return
            // getRemoteDevice throws IllegalArgumentException if the address is not a valid
            // Bluetooth address format.
            bluetoothDevice = bluetoothAdapter!!.getRemoteDevice(deviceAddress)
            if (showDialog) {
                bluetoothConnectProgressDialog = ProgressDialog.show(act, "A conectar...", bluetoothDevice!!.name + " : " + bluetoothDevice!!.address, true, false)
            }
            val thread = Thread   { run(act) }
            thread.start()

            // The address is stored as the default printer before the connection result is known.
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(act)
            val editor: SharedPreferences.Editor = sharedPref.edit()
            editor.putString("pref_key_defaultprinter", deviceAddress).apply()
        }


            /**
             * Runs on the thread started by connect, because BluetoothSocket.connect blocks until
             * it succeeds or fails.
             */
            fun run(act: Activity) {
            try {
                if (bluetoothDevice == null) return
                bluetoothSocket = bluetoothDevice!!.createRfcommSocketToServiceRecord(deviceUUID)
                // Discovery is cancelled first because a running discovery slows the socket
                // connection.
                bluetoothAdapter?.cancelDiscovery()
                bluetoothSocket?.connect()
                bluetoothConnectProgressDialog?.dismiss()

                connecting = false

                // Any text queued while connecting is sent by a print with empty text, which takes
                // the whole queue.
                if (textBuffer != null)
                    print(act, "")

            } catch (eConnectException: IOException) {
                // textBuffer is kept on failure, so the queued text waits until a later print
                // starts a new connection.
                Log.d("TAG", "CouldNotConnectToSocket", eConnectException)

                if (bluetoothSocket != null)
                    closeSocket(bluetoothSocket!!)
                bluetoothSocket = null
                connecting = false

                bluetoothConnectProgressDialog?.dismiss()

                return
            }
        }

        /**
         * Close errors are only logged, so callers can always go on to null the socket.
         */
        fun closeSocket(nOpenSocket: BluetoothSocket) {
            try {
                nOpenSocket.close()
                Log.d("TAG", "SocketClosed")
            } catch (ex: IOException) {
                Log.d("TAG", "CouldNotCloseSocket")
            }
        }

        /**
         * Starts a new thread per call and returns at once; text order on the printer follows the
         * order in which these threads take the lock.
         */
        fun print(act: Activity, text: String){
            val thread = (object : Thread() {
                override fun run() {
                    // Set while this print holds text it took from textBuffer and has not sent.
                    var textLocal: String? = null
                    try {
                        val buffer = text
                        // Text is appended to textBuffer rather than sent in three cases: a
                        // connection is in progress, there is no socket but a default printer is
                        // known (which starts a connection), or another write is running.
                        // The flags and textBuffer are read and set under one lock, so two prints
                        // cannot both take the write path or lose each other's text.
                        synchronized(this@Companion) {
                            if (connecting) {
                                textBuffer = (textBuffer ?: "") + buffer
                                Log.d("lll", "here1$textBuffer")
                                return
                            } else if (bluetoothSocket == null && Application.get(act).defaultPrinter != null) {
                                connecting = true
                                textBuffer = (textBuffer ?: "") + buffer

                                // Gives this new thread a Looper before connect runs on it;
                                // connect itself starts another thread for the socket.
                                Looper.prepare()
                                connect(act, Application.get(act).defaultPrinter!!)
                                Log.d("lll", "here2$textBuffer")
                                return
                            } else if (printing){
                                textBuffer = (textBuffer ?: "") + buffer
                                Log.d("lll", "here3$textBuffer")
                                return
                            }

                            printing = true

                            // New text goes before the queued text: with textBuffer = "B",
                            // print(act, "A") sends "AB"; a flush call with empty text sends the
                            // queue unchanged.
                            textLocal = buffer + (textBuffer ?: "")
                            Log.d("lll", "here4$textBuffer")
                            textBuffer = null
                            Log.d("lll", "here5")
                        }

                        // If there is no socket and no default printer, this !! throws and the
                        // catch below puts textLocal back in textBuffer.
                        bluetoothSocket!!.getOutputStream().apply {
                            //initialize printer
                            write(0x1B)
                            write('@'.code)

                            //barcode height
                            write(0x1D)
                            write('h'.code)
                            write(0xA2)


                            //barcode width
                            write(0x1D)
                            write('w'.code)
                            write(2)
                            // Kotlin's toByteArray encodes in UTF-8.
                            write(Utils.getClearString(textLocal!!).toByteArray())


                            // Text queued during the write is chained to a new print that keeps
                            // the socket open; that thread waits for this lock before it reads the
                            // flags.
                            synchronized(this@Companion) {
                                textLocal = null
                                printing = false

                                if (textBuffer != null) {
                                    print(act, "")
                                } else {
                                    // This close() belongs to the output stream of the apply
                                    // block; the socket is then closed and dropped, so each burst
                                    // of prints ends the connection.
                                    close()
                                    closeSocket(bluetoothSocket!!)
                                    bluetoothSocket = null
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Printing", e.toString())
                        // A failed write gives its text back to textBuffer and drops the socket,
                        // so a later print connects again and sends it.
                        synchronized(this@Companion) {
                            // When textLocal is null, the failure came before text was taken or
                            // after it was sent, and the flags and socket are left as they are.
                            textLocal?.let {
                                textBuffer = it + (textBuffer ?: "")
                                printing = false
                                bluetoothSocket?.let(::closeSocket)
                                bluetoothSocket = null
                            }
                        }
                    }
                }
            })
            thread.start()

        }

        /**
         * Text waiting for a connection or for the running write to end; null means nothing is
         * queued, and appending even empty text makes it non-null.
         */
        var textBuffer: String? = null
        /**
         * True from connect until run finishes, either way.
         */
        var connecting = false
        /**
         * True while one thread writes to the socket; a second print queues instead of writing at
         * the same time.
         */
        var printing = false


        /**
         * Returns false, with a toast, when the adapter is off; the toast is posted to the main
         * dispatcher so this can be called from a background thread.
         */
        fun checkBluetooth(cxt: Context): Boolean
        {
            val adapter = getBluetoothAdapter(cxt)
            if (!adapter.isEnabled) {
                CoroutineScope(Dispatchers.Main).launch {
                    Toast.makeText(cxt, R.string.bluetoothnotdetected, Toast.LENGTH_SHORT).show()
                }
                return false
            }

            return true
        }

        /**
         * True only if every needed permission is granted; the loop stops at the first missing
         * one.
         */
        fun checkBluetoothPermissions(context: Context): Boolean {

            var permissionsOk = true
            val perms = getNeededBluetoothPermissions()
            for (perm in perms) {
                if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    permissionsOk = false
                    break
                }
            }

            return permissionsOk
        }

        /**
         * If any permission wants a rationale, the user is sent to the app settings dialog instead
         * of being asked again.
         */
        fun requestRuntimePermission(activity: Activity) {
            val perms = getNeededBluetoothPermissions()
            var showSettings = false
            for (perm in perms) {
                // shouldShowRequestPermissionRationale returns true after the user has denied the
                // permission before.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                    showSettings = true
                    break
                }
            }
            if (showSettings) {
                buildSettingsIntentDialog(activity)
                return
            }
            // The answer arrives in the activity's onRequestPermissionsResult with code 1299, the
            // same code enableBluetoothAndroid12Plus uses.
            ActivityCompat.requestPermissions(activity, perms, 1299)
        }


        private fun getBluetoothAdapter(context: Context): BluetoothAdapter {
            // getSystemService(Class) exists only from API 23, so older versions use the static
            // default adapter.
            val bluetoothAdapter: BluetoothAdapter = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                BluetoothAdapter.getDefaultAdapter()
            } else {
                context.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter
            }
            return bluetoothAdapter
        }

        // Android 12+ also needs the nearby devices permissions (connect and scan)
        private fun getNeededBluetoothPermissions(): Array<String> {
            // Below API 31 only the legacy BLUETOOTH permission applies.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return arrayOf(Manifest.permission.BLUETOOTH)
            }
            return arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        }

        /**
         * The positive button opens this app's details page in system settings through a package:
         * URI; cancel only closes the dialog.
         */
        private fun buildSettingsIntentDialog(context: Context) {
            AlertDialog.Builder(context)
                .setMessage(R.string.nearbydevicespermission)
                .setTitle(R.string.permission)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings) { dialog, which ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", context.packageName, null)
                    intent.data = uri
                    context.startActivity(intent)
                }
                .create()
                .show()
        }

        /**
         * Returns true if the adapter is already on or if enable() accepted the request; false for
         * a missing adapter, a missing BLUETOOTH_ADMIN permission or any exception.
         */
        @SuppressLint("MissingPermission")
        private fun enableBluetooth(context: Context): Boolean {
            return try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter

                if (bluetoothAdapter == null) {
                    AppLogger.logError(R.string.bluetooth_adapter_not_available)
                    return false
                }

                // If already enabled, return true
                if (bluetoothAdapter.isEnabled) {
                    return true
                }

                // Check for permissions before enabling
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    AppLogger.logError(R.string.bluetooth_permission_not_granted)
                    return false
                }

                // enable() is asynchronous: true means turning on has started, not that the
                // adapter is on yet.
                bluetoothAdapter.enable()
            } catch (e: Exception) {
                AppLogger.logError(R.string.bluetooth_enable_failed, throwable = e)
                false
            }
        }

        /**
         * Mirrors enableBluetooth: true if already off or if disable() accepted the request.
         */
        @SuppressLint("MissingPermission")
        private fun disableBluetooth(context: Context): Boolean {
            return try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter

                if (bluetoothAdapter == null) {
                    AppLogger.logError(R.string.bluetooth_adapter_not_available)
                    return false
                }

                // If already disabled, return true
                if (!bluetoothAdapter.isEnabled) {
                    return true
                }

                // Check for permissions before disabling
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    AppLogger.logError(R.string.bluetooth_permission_not_granted)
                    return false
                }

                bluetoothAdapter.disable()
            } catch (e: Exception) {
                AppLogger.logError(R.string.bluetooth_disable_failed, throwable = e)
                false
            }
        }



        /**
         * Returns true once the system enable request has been started, whether or not the user
         * then turns Bluetooth on; false only if starting it throws.
         */
        @SuppressLint("MissingPermission")
        fun enableBluetoothAndroid12Plus(activity: Activity,context: Context): Boolean {
            return try {
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    context.startActivity(intent)
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        getNeededBluetoothPermissions(),
                        1299
                    )
                    context.startActivity(intent)
                }
                true
            } catch (e: Exception) {
                AppLogger.logError(R.string.bluetooth_enable_failed, throwable = e)
                false
            }
        }

        /**
         * Only opens the Bluetooth settings screen; true means the screen was launched, not that
         * Bluetooth is off.
         */
        private fun disableBluetoothAndroid12Plus(context: Context): Boolean {
            return try {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                AppLogger.logError(R.string.bluetooth_disable_failed, throwable = e)
                false
            }
        }

        /**
         * On API 31 and above this only opens the settings screen and returns at once; below that
         * it turns the adapter off, waits and turns it on.
         */
        fun restartBluetooth(context: Context, delay: Long = 2000): Boolean {
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return disableBluetoothAndroid12Plus(context)
                }
                if (!disableBluetooth(context)) {
                    return false
                }
                // Blocks the calling thread for delay milliseconds (2000 by default, two seconds)
                // so the asynchronous disable has time to finish before enable is asked.
                Thread.sleep(delay)
                if (!enableBluetooth(context)) {
                    return false
                }
                true
            } catch (e: Exception) {
                AppLogger.logError(R.string.bluetooth_restart_failed, throwable = e)
               false
            }
        }

        /**
         * True only if selectedPrinter holds non-blank text; missing, empty or whitespace-only
         * values give false.
         */
        fun hasSavedBluetoothPrinter(context: Context): Boolean {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // Reads the selectedPrinter key, which is a different key from pref_key_defaultprinter
            // written by connect.
            val selectedPrinter = sharedPreferences.getString("selectedPrinter", null)

            if (selectedPrinter.isNullOrBlank()) {
               return false
            }else{
                return true
            }
        }


    }
}
