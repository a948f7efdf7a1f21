package pt.xd.xdmapi.printer.service

import android.content.Context
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import com.dantsu.escposprinter.exceptions.EscPosEncodingException
import com.dantsu.escposprinter.exceptions.EscPosParserException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.utils.BluetoothManager

/**
 * The `PrintingTaskRunner` class is responsible for running tasks related to printing text on a
 * Bluetooth printer.
 *
 * @property messageToPrint The text message to be printed.
 * @property escPosPrinter The EscPosPrinter instance to be used.
 */
class PrintingTaskRunner(
    private val messageToPrint: String,
    private val escPosPrinter: EscPosPrinter
) {
    /**
     * The companion object contains utility functions for the [PrintingTaskRunner] class.
     */
    companion object {
        /**
         * Retrieves the Bluetooth printer connection.
         *
         * @param context The context of the caller.
         * @return A [BluetoothConnection] object if successful, null otherwise.
         */
        fun getPrinter(context: Context): BluetoothConnection? {
            // This key must match BluetoothDialog.SELECTED_PRINTER_PREF_KEY. The "" default makes
            // the result non-null when nothing was saved. An empty string means no printer was
            // chosen.
            val bluetoothAddress =
                PreferenceManager.getDefaultSharedPreferences(context).getString("selectedPrinter", "")!!

            if (bluetoothAddress.isEmpty()) {
                val printerNotSelectedMessage = context.getString(R.string.selectprinter)
                toastErrorInMainDispatcher(context, printerNotSelectedMessage)
                return null
            }

            // Permissions and adapter state are checked before the paired list is read, since
            // listing bonded devices depends on them.
            if (!checkAllBluetoothSettings(context)) {
                return null
            }

            var selectedDevice: BluetoothConnection? = null
            // The loop has no break, so if several paired entries share the address, the last one
            // wins.
            for (pairedDevice in BluetoothConnections().list!!) {
                if (pairedDevice.device.address == bluetoothAddress) {
                    selectedDevice = pairedDevice
                }
            }

            // The saved address matches no paired device. The user gets a toast and the caller
            // gets null.
            if (selectedDevice == null) {
                val unableToFindPrinterMessage = context.getString(R.string.unabletofindprinter)
                toastErrorInMainDispatcher(context, unableToFindPrinterMessage)
                return null
            }
            return selectedDevice


        }

        /**
         * Checks all Bluetooth settings, including permissions, Bluetooth availability.
         *
         * @param context The context of the caller.
         * @return True if all settings are enabled and correct, false otherwise.
         */
        private fun checkAllBluetoothSettings(context: Context): Boolean {
            if (!BluetoothManager.checkBluetoothPermissions(context)) return false
            if (!BluetoothManager.checkBluetooth(context)) return false
            return true
        }

        /**
         * Displays a toast message in the main thread.
         *
         * @param context The context of the caller.
         * @param message The message to display.
         */
        private fun toastErrorInMainDispatcher(context: Context, message: String) {
            // Toasts must be shown on the main thread, and callers may not be on it, so the toast
            // is posted to Dispatchers.Main. getPrinter returns without waiting for it.
            CoroutineScope(Dispatchers.Main).launch {
                showToast(context, message)
            }
        }

        private fun showToast(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Starts the printing task.
     * @param onFailure The callback function to be called in case of a printing failure.
     */
    fun performPrinting(onFailure: (Exception) -> Unit) {
        // printFormattedText blocks on the Bluetooth connection, so it runs on the IO dispatcher.
        // performPrinting returns at once, before printing ends.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Print the Formatted Text
                escPosPrinter.printFormattedText(messageToPrint)
            }
            // Handle specific thermal printer library exceptions here:
            catch (e: EscPosConnectionException) {
                // Handle errors during communication with the thermal printer.
                AppLogger.logError(R.string.bluetooth_print_connection_lost, throwable = e)
                // onFailure is called on an IO thread, so UI work inside it must switch to the
                // main thread. Only the four library exceptions caught here reach onFailure; any
                // other exception is not passed to it.
                onFailure(e)
            } catch (e: EscPosParserException) {
                // Handle errors during processing of thermal printer data.
                AppLogger.logError(R.string.bluetooth_print_error_processing_content, throwable = e)
                onFailure(e)
            } catch (e: EscPosEncodingException) {
                // Handle errors during encoding of thermal printer data.
                AppLogger.logError(R.string.bluetooth_print_error_decoding_content, throwable = e)
                onFailure(e)
            } catch (e: EscPosBarcodeException) {
                // Handle errors during processing of barcodes for the thermal printer.
                AppLogger.logError(R.string.bluetooth_print_error_processing_barcode, throwable = e)
                onFailure(e)
            }
        }
    }




}
