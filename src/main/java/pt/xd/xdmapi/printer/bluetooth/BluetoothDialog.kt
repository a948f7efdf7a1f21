/*
 * Shows a full-screen list of paired Bluetooth devices and saves the address of the tapped one in
 * the default shared preferences, then closes. onCreateView hands a fresh BluetoothConnections to
 * XdBluetoothAdapter with this fragment as the click listener. The adapter calls back onItemClick,
 * which writes the preference and dismisses.
 */
package pt.xd.xdmapi.printer.bluetooth

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R

class BluetoothDialog() : AppCompatDialogFragment(),
    XdBluetoothAdapter.ViewHolder.OnItemBluetoothEvent {

    /**
     * The fragment manager re-creates the dialog through the no-argument constructor, so the
     * preferences come from the fragment's own context, not this one.
     */
    constructor(@Suppress("UNUSED_PARAMETER") context: Context) : this()

    /**
     * The selected-printer key must match the literal "selectedPrinter" that
     * PrintingTaskRunner.getPrinter reads back.
     */
    companion object Grammar {
        const val SELECTED_PRINTER_PREF_KEY: String = "selectedPrinter"
        const val BLUETOOTH_REQUEST_CODE: Int = 1299
        const val CHAR_NBR_PREF_KEY: String = "pref_key_charNbr"
        const val PRINTER_WIDTH_PREF_KEY: String = "pref_key_printerWidth"
        const val PRINTER_DPI_PREF_KEY: String = "pref_key_printerDpi"
    }

    /**
     * Lazy, so requireContext runs only at the first click, when the fragment is attached;
     * touching it before attach would throw IllegalStateException.
     */
    private val mPrefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window: Window = dialog.window!!
        // MATCH_PARENT in both directions makes the dialog fill the screen instead of wrapping the
        // list.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.bluetooth_dialog, container, false)
        val pairedDevicesList: RecyclerView = v.findViewById(R.id.pairedDevicesList)

        val layoutManager = LinearLayoutManager(requireContext())
        pairedDevicesList.layoutManager = layoutManager

        // Create an instance of BluetoothConnections and pass it to the adapter
        val bluetoothConnections = BluetoothConnections()
        // The adapter filters the paired devices once, when it is built, so the list shows only
        // devices paired when the view was created.
        val adapter = XdBluetoothAdapter(bluetoothConnections, this)
        pairedDevicesList.adapter = adapter

        return v
    }


    /**
     * Called when a BluetoothConnection item is clicked.
     * @param item An instance of [BluetoothConnection] representing the clicked item.
     */
    override fun onItemClick(item: BluetoothConnection) {
        AppLogger.logDebug("Selected bluetooth printer address: " + item.device.address + ".")
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // later getPrinter call already sees the new address.
        mPrefs.edit().putString(SELECTED_PRINTER_PREF_KEY, item.device.address).apply()
        this.dismiss()
    }


}
