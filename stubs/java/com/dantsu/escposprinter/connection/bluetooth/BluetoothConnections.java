/*
 * Stand-in for the ESC/POS printer library (not served by any registry): only the members the
 * xdmapi code calls. Lists the devices paired with this device's Bluetooth adapter.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothConnections {

    /**
     * The paired devices, or null when there is no Bluetooth adapter.
     */
    @SuppressLint("MissingPermission")
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices == null) {
            return new BluetoothConnection[0];
        }
        BluetoothConnection[] connections = new BluetoothConnection[bondedDevices.size()];
        int i = 0;
        for (BluetoothDevice device : bondedDevices) {
            connections[i++] = new BluetoothConnection(device);
        }
        return connections;
    }
}
