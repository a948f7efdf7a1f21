package pt.xd.xdmapi.printer.bluetooth

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections
import pt.xd.xdmapi.R

/**
 * A custom RecyclerView adapter for displaying Bluetooth connections.
 *
 * @param bluetoothConnections The BluetoothConnections instance containing paired Bluetooth devices.
 * @property onItemClick The callback interface for handling item click events.
 */
class XdBluetoothAdapter(
    bluetoothConnections: BluetoothConnections,
    private val onItemClick: ViewHolder.OnItemBluetoothEvent
) : RecyclerView.Adapter<XdBluetoothAdapter.ViewHolder>() {

    // Filter the Bluetooth connections based on the desired major device class.
    private val filteredBluetoothConnections: List<BluetoothConnection> =
        getFilteredBluetoothConnections(bluetoothConnections)

    /**
     * Filters the Bluetooth connections based on the desired major device class.
     *
     * @param bluetoothConnections The BluetoothConnections instance to be filtered.
     * @return A List of filtered Bluetooth connections with the desired major device class.
     */
    private fun getFilteredBluetoothConnections(bluetoothConnections: BluetoothConnections): List<BluetoothConnection> {
        // If the library returns no list, the result is an empty list and the dialog shows no
        // devices.
        val connections = bluetoothConnections.list ?: return emptyList()

        // Filtered once, at construction. The adapter never reloads, so the item count and
        // positions stay fixed for its lifetime.
        return connections.filter {
            isMajorDeviceClassValid(it)
        }.toList()
    }

    private fun isMajorDeviceClassValid(bluetoothConnection: BluetoothConnection): Boolean {
        // Only these major classes are listed. 0 and 7936 get the question-mark icon and 1536 gets
        // the printer icon. A device of any other class is left out.
        val validMajorDeviceClasses = listOf(1536, 0, 7936) // Add more device classes here.
        return validMajorDeviceClasses.contains(bluetoothConnection.device.bluetoothClass.majorDeviceClass)
    }

    // Inflate the item layout and create a new ViewHolder instance.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.bluetooth_list, parent, false)
        return ViewHolder(view)
    }

    // Return the number of items in the filtered Bluetooth connections list.
    override fun getItemCount(): Int {
        return filteredBluetoothConnections.size
    }

    // Bind data to the ViewHolder.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bluetoothConnection = filteredBluetoothConnections[position]

        // Set the text of the device name and address.
        holder.deviceName.text = bluetoothConnection.device.name
        holder.deviceAddress.text = bluetoothConnection.device.address

        // Set a click listener on the item view to handle item click events.
        holder.printerCard.setOnClickListener {
            onItemClick.onItemClick(bluetoothConnection)
        }

        holder.printerIcon.setImageDrawable(
            ContextCompat.getDrawable(
                holder.itemView.context,
                getPrinterIconDrawable(position)
            )
        )
    }

    /**
     * Uses the same position as onBindViewHolder. Keep these cases in step with the classes
     * accepted in isMajorDeviceClassValid.
     */
    private fun getPrinterIconDrawable(position: Int): Int {
        val bluetoothConnection = filteredBluetoothConnections[position]
        val majorDeviceClass = bluetoothConnection.device.bluetoothClass.majorDeviceClass
        // Uncategorized and unknown device classes get a question mark icon.
        return when (majorDeviceClass) {
            7936 -> R.drawable.ic_question_mark
            0 -> R.drawable.ic_question_mark
            else -> R.drawable.baseline_print_24
        }
    }

    // Define the ViewHolder class that holds the views for each item in the RecyclerView.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * A fun interface, so callers may pass a lambda. BluetoothDialog implements it directly.
         */
        fun interface OnItemBluetoothEvent {
            fun onItemClick(item: BluetoothConnection)
        }

        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val deviceAddress: TextView = itemView.findViewById(R.id.deviceAddress)
        val printerCard : CardView = itemView.findViewById(R.id.printerCard)
        val printerIcon : ImageView = itemView.findViewById(R.id.printerIcon)


    }
}
