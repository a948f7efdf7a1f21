/*
 * Announces this device over UDP to the configured server and to each directed broadcast target
 * returned by NetworkUtils, repeating the whole round on each of three ports. Every port gets a
 * fresh MobileKitchenOrder carrying the event sequence id from resyncCursorForBroadcast, plus the
 * shared MobileServerIdentifier. If a single send succeeds on any port, the application is told
 * through onResyncBroadcastDelivered; otherwise a failure is logged with the last send error.
 * Exceptions never reach the caller.
 */
package pt.xd.kitchendisplay.utils

import android.content.Context

import java.net.InetAddress

import pt.xd.kitchendisplay.R
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.network.NetworkUtils
import pt.xd.xdmapi.udpclient.AddMeKitchenBroadcast

object AddMeKitchenBroadcastUtils {

    fun broadcast(context: Context) {
        try {
            val application = Application.get(context)
            val serverIp = application.ip
            val lastEventSequenceId = application.resyncCursorForBroadcast()
            val msi = MobileServerIdentifier.get(context)
            msi.appVersion = 9

            val directedAddresses = NetworkUtils.getAddMeBroadcastTargets(logDetails = false)
            // Resolution happens once, before the loop; if it throws, the outer catch logs it and
            // nothing is sent.
            val serverAddress = InetAddress.getByName(serverIp)

            var deliveredAny = false
            var lastSendError: String? = null

            // until excludes 8991, so the ports are 8988, 8989 and 8990.
            for (port in 8988 until 8991) {
                val lastKitchenOrder = MobileKitchenOrder().apply {
                    eventSequenceId = lastEventSequenceId
                }
                val udpClient = AddMeKitchenBroadcast(context, port, msi, lastKitchenOrder)

                // A failed send does not stop the others, so this is true if any send on this port
                // succeeded.
                var sentForPort = false
                try {
                    // The configured server is sent unicast, while every directed (broadcast)
                    // target below is sent with broadcast enabled.
                    udpClient.send(serverAddress!!, sendAsBroadcast = false)
                    sentForPort = true
                } catch (ex: Exception) {
                    // Only the last error is kept; earlier messages are overwritten.
                    lastSendError = ex.toString()
                }

                for (address in directedAddresses) {
                    try {
                        udpClient.send(address, sendAsBroadcast = true)
                        sentForPort = true
                    } catch (ex: Exception) {
                        lastSendError = ex.toString()
                    }
                }

                deliveredAny = deliveredAny || sentForPort
            }

            if (deliveredAny) {
                application.onResyncBroadcastDelivered()
            } else {
                AppLogger.logError(R.string.log_failed_broadcast_addme)
                if (lastSendError != null) {
                    AppLogger.logDebug(lastSendError)
                }
            }
        } catch (e: Exception) {
            // Catches failures outside the per-send handlers, such as resolving the server
            // address.
            AppLogger.logError(R.string.log_failed_broadcast_addme, e.message ?: e.javaClass.simpleName, throwable = e)

        }
    }
}
