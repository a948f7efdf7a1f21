/*
 * Sends one AddMe message over UDP to the given port, either as a broadcast on the Wi-Fi network's
 * broadcast address or to a single host. Each call serializes the message through makeDeliverable,
 * sends one datagram from a new socket and closes that socket in finally, so no state is shared
 * between calls.
 */
package pt.xd.xdmapi.udpclient

import android.content.Context
import android.net.wifi.WifiManager
import android.os.StrictMode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import pt.xd.xdmapi.utils.Device

abstract class AddMeBroadcast(private val ctx: Context, private val port: Int) {
    open fun send(message: AddMeMessage) {
        val wifi: WifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // permitAll turns off StrictMode checks for this thread, so the blocking send does not
        // trip them when called from the main thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        val socket = DatagramSocket()
        try {
            socket.broadcast = true
            socket.soTimeout = 2000
            val msg = message.makeDeliverable().prepMessage!!
            val data = msg.toByteArray()
            val dp = DatagramPacket(data, data.size, Device.getBroadcastAddress(wifi), port)
            socket.send(dp)
        } finally {
            socket.close()
        }
    }

    open fun send(message: AddMeMessage, targetIp: String) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        val socket = DatagramSocket()
        try {
            socket.soTimeout = 2000
            val msg = message.makeDeliverable().prepMessage!!
            val data = msg.toByteArray()
            val dp = DatagramPacket(data, data.size, InetAddress.getByName(targetIp), port)
            socket.send(dp)
        } finally {
            socket.close()
        }
    }
}
