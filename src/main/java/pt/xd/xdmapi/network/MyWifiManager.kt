/*
 * An activity that watches the default network while it exists and records the IPv4 address and
 * dotted netmask of the first IPv4 link address once that network is validated. The callback is
 * registered in onCreate and unregistered in onDestroy, so updates arrive only between those two
 * calls. ipAddress and netmask stay empty until a validated network arrives, and onLost leaves
 * them unchanged, so they keep the last values found.
 */
package pt.xd.xdmapi.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.net.Inet4Address
import pt.xd.xdmapi.AppLogger

class MyWifiManager : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallBack)
    }

    override fun onDestroy() {
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallBack)
        super.onDestroy()
    }

    var ipAddress = ""
        private set

    var netmask = ""
        private set

    private val networkCallBack: ConnectivityManager.NetworkCallback =
        object: ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)

            val connectivityManager = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            connectivityManager.getNetworkCapabilities(network)?.let {
                // An unvalidated network leaves both values as they were, though the log line
                // below still runs.
                if (it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    val linkProperties = connectivityManager.getLinkProperties(network)
                    ipAddress =
                        linkProperties?.linkAddresses?.firstOrNull {
                            it.address is Inet4Address }?.address?.hostAddress ?: ""
                    netmask = linkProperties?.linkAddresses?.firstOrNull { it.address is Inet4Address }?.let {
                        getSubnetMask(it.prefixLength)
                    } ?: ""
                }

                AppLogger.logDebug("IP link properties received. IP: $ipAddress, Netmask: $netmask")
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
        }

        private fun getSubnetMask(prefixLength: Int): String {
            val mask = StringBuilder()
            for (i in 0..3) {
                if (i > 0) mask.append(".")
                // prefix bits that fall into this octet
                val bits = prefixLength - 8 * i
                // Eight or more bits fill the octet with 255 and zero or fewer leave it at 0.
                mask.append(if (bits >= 8) 255 else if (bits <= 0) 0 else (256 - (1 shl (8 - bits))) and 0xFF)
            }
            return mask.toString()
        }
    }



}
