/*
 * Sends an ADDMEKITCHEN datagram that announces a server identifier together with the last kitchen
 * event sequence number it has seen. send() targets the Wi-Fi broadcast address with broadcast
 * enabled, while the other send targets a given address; both go through sendInternal, which
 * builds a fresh AddMeKitchenMessage from the stored fields on every call.
 */
package pt.xd.xdmapi.udpclient

import android.content.Context
import android.net.wifi.WifiManager
import android.os.StrictMode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.utils.Device

class AddMeKitchenBroadcast(private val ctx: Context, private val port: Int, private val identifier: MobileServerIdentifier, lastReceived: MobileKitchenOrder?) {
    /**
     * In init the constructor parameter of the same name shadows this field; it stays 0 when no
     * order is given.
     */
    private var lastReceived = 0

    @Deprecated(message = "Use the constructor that receives a MobileKitchenOrder?: the last received value is now derived from MobileKitchenOrder.eventSequenceId. This constructor is kept for backwards compatibility.")
    constructor(ctx: Context, port: Int, identifier: MobileServerIdentifier, lastreceived: Int) : this(ctx, port, identifier, null) {
        lastReceived = lastreceived
    }

    init {
        if (lastReceived != null) {
            this.lastReceived = lastReceived.eventSequenceId
        }
    }

    companion object {
        const val PORT = 8988
    }

    fun send() {
        val wifi: WifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        sendInternal(Device.getBroadcastAddress(wifi), true)
    }

    fun send(targetMachine: InetAddress, sendAsBroadcast: Boolean = false) {
        sendInternal(targetMachine, sendAsBroadcast)
    }

           private fun sendInternal(targetMachine: InetAddress, sendAsBroadcast: Boolean) {
        val message = AddMeKitchenMessage(identifier, lastReceived)

        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        DatagramSocket().use { socket ->
            socket.broadcast = sendAsBroadcast
            socket.soTimeout = 2000
            val msg = message.makeDeliverable().prepMessage!!
            val data = msg.toByteArray()
            val dp = DatagramPacket(data, data.size, targetMachine, port)
            socket.send(dp)
        }
    }
}
