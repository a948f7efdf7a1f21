/*
 * Finds the device's local IP address on Wi-Fi or Ethernet and builds the broadcast targets for a
 * discovery send. Public entry points try sources in a fixed order: ConnectivityManager link
 * properties on API 23 and above, then a NetworkInterface scan limited to allowed interface names,
 * then for IPv4 a direct interface scan that also yields prefix and broadcast. Each layer returns
 * null or "N/A" on failure so the next one can run, and none of these functions keeps any state
 * between calls.
 */
package pt.xd.xdmapi.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object NetworkUtils {

    /**
     * Sentinel that the public getters return instead of null when no address is found or an
     * exception is caught.
     */
    private const val NOT_APPLICABLE = "N/A"
    private const val LIMITED_BROADCAST = "255.255.255.255"
    private const val IPV4_BYTE_COUNT = 4
    private const val IPV4_BITS = 32

    enum class IpFamily {
        IPV4,
        IPV6
    }

    enum class IpSource {
        ACTIVE_NETWORK,
        WIFI_ONLY
    }

    /**
     * Result of the interface scan: reason is always set ("found" or why nothing matched), and the
     * other fields stay null unless an address was found; broadcastAddress can still be null if it
     * could not be calculated.
     */
    data class LocalIpv4Resolution(
        val interfaceName: String? = null,
        val ipAddress: String? = null,
        val prefixLength: Short? = null,
        val broadcastAddress: String? = null,
        val reason: String
    )

    fun getWifiRoutableIpAddress(context: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /**
             * The modern path reports failure as "N/A" rather than null, so that value is turned
             * into null here to let the elvis fall back to the legacy scan.
             */
            getWifiRoutableIpAddressModern(context).takeIf { it != NOT_APPLICABLE } ?: getWifiRoutableIpAddressLegacy()
        } else {
            getWifiRoutableIpAddressLegacy()
        }

    /**
     * IPv4 only, unlike getWifiRoutableIpAddress, which may return IPv6; each source is wrapped in
     * runCatching, so a thrown exception counts as a miss and the next source is tried.
     */
    fun getLocalIpv4Address(context: Context, logDetails: Boolean = false): String {
        val connectivityIp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                getLocalIpAddressModern(connectivityManager, IpFamily.IPV4, IpSource.WIFI_ONLY)
            }.getOrNull()
        } else {
            null
        }
        if (!connectivityIp.isNullOrBlank()) {
            if (logDetails) {
                AppLogger.logDebug("Smart Connect local IPv4 resolved via ConnectivityManager: ip=$connectivityIp.", true)
            }
            return connectivityIp
        }

        val legacyIp = runCatching {
            getLocalIpAddressLegacy(IpFamily.IPV4, IpSource.WIFI_ONLY)
        }.getOrNull()
        if (!legacyIp.isNullOrBlank()) {
            if (logDetails) {
                AppLogger.logDebug("Smart Connect local IPv4 resolved via NetworkInterface fallback: ip=$legacyIp.", true)
            }
            return legacyIp
        }

        val resolution = resolveLocalIpv4Interface()
        return resolution.ipAddress?.also {
            if (logDetails) {
                AppLogger.logDebug(
                    "Smart Connect local IPv4 resolved via interface scan: interface=${resolution.interfaceName}, " +
                        "ip=${resolution.ipAddress}, prefix=${resolution.prefixLength}.",
                    true
                )
            }
        } ?: run {
            if (logDetails) {
                AppLogger.logDebug(
                    "Smart Connect local IPv4 unavailable: reason=${resolution.reason}.",
                    true
                )
            }
            NOT_APPLICABLE
        }
    }

    fun getAddMeBroadcastTargets(logDetails: Boolean = false): List<InetAddress> {
        // A linked set keeps insertion order, so the subnet broadcast is sent to first, and a
        // duplicate is dropped, for example when the interface itself reports 255.255.255.255.
        val targetAddresses = linkedSetOf<String>()
        val localIpv4Resolution = resolveLocalIpv4Interface()

        localIpv4Resolution.broadcastAddress?.let { broadcastAddress ->
            targetAddresses.add(broadcastAddress)
            if (logDetails) {
                AppLogger.logDebug(
                    "Smart Connect AddMeKitchen calculated subnet broadcast: interface=${localIpv4Resolution.interfaceName}, " +
                        "localIp=${localIpv4Resolution.ipAddress}, prefix=${localIpv4Resolution.prefixLength}, " +
                        "broadcast=$broadcastAddress.",
                    true
                )
            }
        } ?: run {
            if (logDetails) {
                AppLogger.logDebug(
                    "Smart Connect AddMeKitchen subnet broadcast unavailable: reason=${localIpv4Resolution.reason}.",
                    true
                )
            }
        }

        // Always added, so the result is never empty unless this literal fails to resolve.
        targetAddresses.add(LIMITED_BROADCAST)

        // Strings that InetAddress cannot resolve are dropped rather than failing the whole list.
        return targetAddresses
            .mapNotNull { address ->
                runCatching { InetAddress.getByName(address) }.getOrNull()
            }
    }

    /**
     * Returns the first usable IPv4 address on the first allowed interface in enumeration order;
     * with several Wi-Fi or Ethernet interfaces up, that order decides which one wins.
     */
    internal fun resolveLocalIpv4Interface(): LocalIpv4Resolution {
        val interfaces = NetworkInterface.getNetworkInterfaces()
            ?.let(Collections::list)
            .orEmpty()

        if (interfaces.isEmpty()) {
            return LocalIpv4Resolution(reason = "no network interfaces")
        }

        for (networkInterface in interfaces) {
            val interfaceName = networkInterface.name.orEmpty()
            if (!isAllowedLocalNetworkInterface(networkInterface)) {
                continue
            }

            for (address in networkInterface.interfaceAddresses.orEmpty()) {
                val inetAddress = address.address
                if (!isUsableLocalIpv4(inetAddress)) {
                    continue
                }

                val ipAddress = inetAddress?.hostAddress ?: continue
                // The broadcast reported by the interface is preferred, and it is calculated from
                // the prefix only when the system gives none.
                val broadcastAddress = address.broadcast?.hostAddress
                    ?: calculateIpv4BroadcastAddress(ipAddress, address.networkPrefixLength.toInt())
                return LocalIpv4Resolution(
                    interfaceName = interfaceName,
                    ipAddress = ipAddress,
                    prefixLength = address.networkPrefixLength,
                    broadcastAddress = broadcastAddress,
                    reason = "found"
                )
            }
        }

        return LocalIpv4Resolution(reason = "no usable IPv4 on Wi-Fi/Ethernet interfaces")
    }

    internal fun calculateIpv4BroadcastAddress(ipAddress: String, prefixLength: Int): String? {
        if (prefixLength !in 1..IPV4_BITS) {
            return null
        }
        val addressBytes = runCatching { InetAddress.getByName(ipAddress).address }.getOrNull() ?: return null
        if (addressBytes.size != IPV4_BYTE_COUNT) {
            return null
        }

        // Masking each byte with 0xff stops sign extension: byte 0xC0 is -64 as a Long, and the
        // mask makes it 192 before it is shifted in.
        val address = addressBytes.fold(0L) { acc, byte -> (acc shl Byte.SIZE_BITS) or (byte.toLong() and 0xff) }
        // A Long shift keeps the bits above 32, so the result is masked back to 32 bits; for
        // prefix 24, ones shifted left by 8 then masked is 0xFFFFFF00.
        val mask = (0xffffffffL shl (IPV4_BITS - prefixLength)) and 0xffffffffL
        // The network bits come from the address and every host bit is set to one.
        val broadcast = (address and mask) or (mask.inv() and 0xffffffffL)

        return listOf(
            (broadcast shr 24) and 0xff,
            (broadcast shr 16) and 0xff,
            (broadcast shr 8) and 0xff,
            broadcast and 0xff
        ).joinToString(".")
    }

    /**
     * Accepts only interfaces that are up, not loopback, and whose lowercased name starts with a
     * Wi-Fi or Ethernet prefix, so cellular and VPN interfaces are left out.
     */
    private fun isAllowedLocalNetworkInterface(networkInterface: NetworkInterface): Boolean {
        val name = networkInterface.name.orEmpty().lowercase()
        if (!networkInterface.isUp || networkInterface.isLoopback) {
            return false
        }

        val isWifiOrEthernet = name.startsWith("wlan") ||
            name.startsWith("wifi") ||
            name.startsWith("swlan") ||
            name.startsWith("eth")
        val isExcluded = name.startsWith("p2p") ||
            name.startsWith("tun") ||
            name.startsWith("rmnet") ||
            name.startsWith("ccmni") ||
            name == "lo"

        return isWifiOrEthernet && !isExcluded
    }

    private fun isUsableLocalIpv4(address: InetAddress?): Boolean =
        address is Inet4Address &&
            !address.isLoopbackAddress &&
            !address.isLinkLocalAddress &&
            !address.isAnyLocalAddress

    /**
     * Prefers IPv4, falls back to IPv6 and then to "N/A"; an empty host string is treated as
     * missing, and any exception is logged and also gives "N/A".
     */
    internal fun getWifiRoutableIpAddressLegacy(): String {
        return try {
            getLocalIpAddressLegacy(IpFamily.IPV4, IpSource.WIFI_ONLY)
                ?.takeIf { it.isNotEmpty() }
                ?: getLocalIpAddressLegacy(IpFamily.IPV6, IpSource.WIFI_ONLY)
                    ?.takeIf { it.isNotEmpty() }
                ?: NOT_APPLICABLE
        } catch (e: Exception) {
            AppLogger.logError(R.string.error_getting_wifi_ip_address, throwable = e)
            NOT_APPLICABLE
        }
    }

    @SuppressLint("MissingPermission")
    internal fun getWifiRoutableIpAddressModern(context: Context): String {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            getLocalIpAddressModern(connectivityManager, IpFamily.IPV4, IpSource.WIFI_ONLY)
                ?.takeIf { it.isNotEmpty() }
                ?: getLocalIpAddressModern(connectivityManager, IpFamily.IPV6, IpSource.WIFI_ONLY)
                    ?.takeIf { it.isNotEmpty() }
                ?: NOT_APPLICABLE
        } catch (e: Exception) {
            AppLogger.logError(R.string.error_getting_wifi_ip_address, throwable = e)
            NOT_APPLICABLE
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    internal fun getLocalIpAddressModern(
        connectivityManager: ConnectivityManager,
        ipFamily: IpFamily,
        ipSource: IpSource
    ): String? {
        // A missing network (no active network, or no network with Wi-Fi transport) ends the
        // lookup with null.
        val network = when (ipSource) {
            IpSource.ACTIVE_NETWORK -> connectivityManager.activeNetwork
            IpSource.WIFI_ONLY -> getWifiNetwork(connectivityManager)
        } ?: return null

        return connectivityManager.getLinkProperties(network)
            ?.linkAddresses
            ?.map { it.address }
            ?.filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.firstOrNull { address ->
                when (ipFamily) {
                    IpFamily.IPV4 -> address is Inet4Address
                    IpFamily.IPV6 -> address is Inet6Address
                }
            }?.hostAddress
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getWifiNetwork(connectivityManager: ConnectivityManager): Network? =
        connectivityManager.allNetworks.firstOrNull { network ->
            connectivityManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }

    /**
     * Scans all interfaces that are up and not loopback, through getWifiFilteredNetworkInterfaces,
     * and returns the host string of the first non-loopback, non-link-local address of the
     * requested family.
     */
    internal fun getLocalIpAddressLegacy(ipFamily: IpFamily, ipSource: IpSource): String? {
        // Evaluated lazily so the first matching address wins before later interfaces are inspected
        return getWifiFilteredNetworkInterfaces(ipSource)
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            .firstOrNull { address ->
                when (ipFamily) {
                    IpFamily.IPV4 -> address is Inet4Address
                    IpFamily.IPV6 -> address is Inet6Address
                }
            }?.hostAddress
    }

    private fun getWifiFilteredNetworkInterfaces(ipSource: IpSource): List<NetworkInterface> {
        val interfaces = NetworkInterface.getNetworkInterfaces()?.let(Collections::list).orEmpty()

        // For ACTIVE_NETWORK no name filter is applied, so every interface, including cellular and
        // VPN ones, is scanned.
        if (ipSource != IpSource.WIFI_ONLY) {
            return interfaces
        }

        return interfaces.filter { networkInterface ->
            isAllowedLocalNetworkInterface(networkInterface)
        }
    }
}
