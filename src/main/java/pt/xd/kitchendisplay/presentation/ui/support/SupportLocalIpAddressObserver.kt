/*
 * Watches connectivity and calls onNetworkChanged when a network becomes available or is lost, or
 * when its link properties or capabilities change. start registers one callback: the
 * default-network callback on API 24 and above, or a request-based callback below that. The
 * callback is kept only if registration does not throw. stop unregisters the callback and clears
 * it, and isObserving reports whether one is held.
 */
package pt.xd.kitchendisplay.presentation.ui.support

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

class SupportLocalIpAddressObserver(
    context: Context,
    private val onNetworkChanged: () -> Unit,
    private val connectivityManager: ConnectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
    private val networkRequestFactory: () -> NetworkRequest = {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
    }
) {
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        // Repeated start calls keep a single registration instead of stacking callbacks.
        if (networkCallback != null) return

        val cb = createCallback()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                registerDefaultCallback(cb)
            } else {
                registerLegacyCallback(cb)
            }
            networkCallback = cb
        } catch (_: RuntimeException) {
            // If registration throws, nothing is held, so isObserving is false and a later start
            // can try again.
            networkCallback = null
        }
    }

    fun stop() {
        val cb = networkCallback ?: return
        // Cleared before unregistering, so a throwing unregister still leaves the observer stopped
        // and restartable.
        networkCallback = null
        try {
            connectivityManager.unregisterNetworkCallback(cb)
        } catch (_: RuntimeException) {
        }
    }

    val isObserving: Boolean
        get() = networkCallback != null

    private fun registerDefaultCallback(callback: ConnectivityManager.NetworkCallback) {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    @Suppress("DEPRECATION")
    private fun registerLegacyCallback(callback: ConnectivityManager.NetworkCallback) {
        // Below API 24, networkRequestFactory decides which networks report changes; by default
        // that is any network with internet capability.
        connectivityManager.registerNetworkCallback(networkRequestFactory(), callback)
    }

    private fun createCallback() = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = notifyChanged()
        override fun onLost(network: Network) = notifyChanged()
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = notifyChanged()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = notifyChanged()
    }

    private fun notifyChanged() {
        onNetworkChanged()
    }

    companion object {
        /**
         * Mirrors the branch in start; for example, 23 gives false and 24 gives true.
         */
        fun usesDefaultNetworkCallback(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.N
    }
}
