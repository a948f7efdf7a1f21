/*
 * Stand-in for the ESC/POS printer library (not served by any registry): only the members the
 * xdmapi code calls. A paired Bluetooth device that could be used as a printer.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothConnection {

    private final BluetoothDevice device;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
