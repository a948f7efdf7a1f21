/*
 * Finds the device's local IPv4 address as text, or null when none is usable. On API 23 and above
 * it reads the active network's link properties and takes the first address that passes
 * isValidTabletLocalIpv4. Below that it relies on NetworkUtils. Each step and the API check are
 * public, so they can be called one by one.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Build

import java.net.Inet4Address
import java.net.InetAddress

import pt.xd.xdmapi.network.NetworkUtils

object SupportLocalIpAddressResolver {

    /**
     * Resolves the tablet's local IPv4 address.
     * Uses [ConnectivityManager.getActiveNetwork] + [LinkProperties] on API 23+,
     * otherwise falls back to [NetworkUtils].
     */
    fun resolve(context: Context): String? {
        // A missing service, or one that is not a ConnectivityManager, yields null instead of a
        // cast failure.
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resolveFromActiveNetwork(connectivityManager)
        }

        return resolveFromNetworkUtilsFallback(context)
    }

    fun usesActiveNetworkResolution(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.M

    fun resolveFromActiveNetwork(connectivityManager: ConnectivityManager): String? {
        // Returns null if there is no active network or no link properties for it.
        val activeNetwork = connectivityManager.activeNetwork ?: return null
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork) ?: return null
        return selectValidIpv4(linkProperties)
    }

    fun selectValidIpv4(linkProperties: LinkProperties): String? {
        return linkProperties.linkAddresses
            .asSequence()
            .map { it.address }
            .firstOrNull { isValidTabletLocalIpv4(it) }
            ?.hostAddress
            ?.takeIf { it.isNotBlank() }
    }

    fun isValidTabletLocalIpv4(address: InetAddress?): Boolean {
        if (address !is Inet4Address) return false
        if (address.isLoopbackAddress) return false
        if (address.isLinkLocalAddress) return false
        if (address.isMulticastAddress) return false
        if (address.isAnyLocalAddress) return false
        return true
    }

    fun resolveFromNetworkUtilsFallback(context: Context): String? {
        val ip = NetworkUtils.getLocalIpv4Address(context)
        // Blank text and "N/A", in any letter case, both become null.
        return ip.takeIf { it.isNotBlank() && !it.equals("N/A", ignoreCase = true) }
    }
}
