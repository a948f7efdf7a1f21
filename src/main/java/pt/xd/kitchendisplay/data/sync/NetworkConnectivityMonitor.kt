/*
 * Tracks whether the device has an internet-capable network and whether the server at the
 * configured host and port accepts a TCP connection, and exposes both as state flows.
 * startMonitoring registers a system network callback and starts a loop that probes the server
 * every 30 seconds while a network is up. stopMonitoring cancels the scope and unregisters the
 * callback; a later start builds a fresh scope. When the network goes from unavailable to
 * available, a coroutine waits 2 seconds, probes the server, and runs the pending operations
 * processor if the server is reachable and work is queued.
 */
package pt.xd.kitchendisplay.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.di.IoDispatcher
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger

/**
 * Monitors network connectivity and server availability.
 * Processes pending operations when connection is restored.
 */
@Singleton
class NetworkConnectivityMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val pendingOperationsProcessor: PendingOperationsProcessor,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * A cancelled job cannot run new children, so ensureScopeActive replaces both this job and the
     * scope after stopMonitoring.
     */
    private var scopeJob: CompletableJob = SupervisorJob()
    private var scope: CoroutineScope = CoroutineScope(scopeJob + ioDispatcher)

    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val _isNetworkAvailable = MutableStateFlow(false)
    val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()

    private val _isServerReachable = MutableStateFlow(false)
    val isServerReachable: StateFlow<Boolean> = _isServerReachable.asStateFlow()

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Guards against a second start and is also the condition of the polling loop.
     */
    private var isMonitoring = false

    companion object {
        private const val SERVER_CHECK_INTERVAL_MS = 30_000L
        private const val SERVER_CHECK_TIMEOUT_MS = 5_000
        private const val CONNECTIVITY_RESTORED_DELAY_MS = 2_000L
    }

    fun startMonitoring() {
        // An early return on repeated calls keeps it to one registered callback and one polling
        // loop.
        if (isMonitoring) return
        isMonitoring = true
        // This must run before anything is launched, or a restart would launch into the cancelled
        // scope.
        ensureScopeActive()

        registerNetworkCallback()
        startServerReachabilityCheck()

        AppLogger.logDebug("CONNECTIVITY_MONITOR: Started monitoring")
    }

    fun stopMonitoring() {
        isMonitoring = false
        // Neither state flow is reset here, so both keep their last values until the next callback
        // or probe.
        scopeJob.cancel()
        unregisterNetworkCallback()
        AppLogger.logDebug("CONNECTIVITY_MONITOR: Stopped monitoring")
    }

    private fun ensureScopeActive() {
        if (scopeJob.isCancelled) {
            scopeJob = SupervisorJob()
            scope = CoroutineScope(scopeJob + ioDispatcher)
        }
    }

    private fun registerNetworkCallback() {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handleNetworkAvailable()
            }

            override fun onLost(network: Network) {
                handleNetworkLost()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                // This restores the flag when another validated network still exists after onLost
                // cleared it. For example, with Wi-Fi and mobile both up, losing Wi-Fi sets false,
                // and a later validated mobile update sets it back to true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    !_isNetworkAvailable.value
                ) {
                    handleNetworkAvailable()
                }
            }
        }

        try {
            // If registration throws, the error is logged and startMonitoring still starts the
            // polling loop.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
        } catch (e: Exception) {
            AppLogger.logError(R.string.log_failed_load_pending_operations, "Failed to register network callback: ${e.message}", e)
        }
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                // Exceptions from unregistering are swallowed, so stopMonitoring always clears the
                // field and logs.
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
            }
        }
        networkCallback = null
    }

    private fun handleNetworkAvailable() {
        // The old value is read before the write, so only a false-to-true transition schedules
        // processing, not every onAvailable call.
        val wasUnavailable = !_isNetworkAvailable.value
        _isNetworkAvailable.value = true

        if (wasUnavailable) {
            AppLogger.logInfo(R.string.log_connectivity_restored)
            scope.launch {
                delay(CONNECTIVITY_RESTORED_DELAY_MS)
                checkServerAndProcessPending()
            }
        }
    }

    private fun handleNetworkLost() {
        _isNetworkAvailable.value = false
        // Losing any one network clears both flags, even if another network is still connected.
        _isServerReachable.value = false
        AppLogger.logInfo(R.string.log_connectivity_lost)
    }

    private fun startServerReachabilityCheck() {
        scope.launch {
            // After stopMonitoring, the cancelled scope ends the loop at its delay, or the flag
            // ends it at the next check.
            while (isMonitoring) {
                if (_isNetworkAvailable.value) {
                    checkServerReachability()
                }
                // The first probe runs immediately only if the network flag is already true;
                // otherwise the next chance comes 30 seconds later.
                delay(SERVER_CHECK_INTERVAL_MS)
            }
        }
    }

    private suspend fun checkServerAndProcessPending() {
        val isReachable = checkServerReachability()
        if (isReachable && pendingOperationsProcessor.hasPendingOperations()) {
            pendingOperationsProcessor.processNow()
        }
    }

    /**
     * This returns true only when a socket connects to app.ip:app.port within 5000 ms. A missing
     * IP, a port of 0 or below, or any exception, such as a timeout or a refused connection,
     * yields false. Each call also writes the result into isServerReachable.
     */
    suspend fun checkServerReachability(): Boolean = withContext(ioDispatcher) {
        try {
            val app = Application.get(context)
            val ip = app.ip
            val serverPort = app.port

            if (ip.isNullOrEmpty() || serverPort <= 0) {
                _isServerReachable.value = false
                return@withContext false
            }

            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(ip, serverPort), SERVER_CHECK_TIMEOUT_MS)
                _isServerReachable.value = true
                true
            } finally {
                // The socket is closed whether or not connect succeeded, and any close error is
                // ignored.
                runCatching { socket.close() }
            }
        } catch (e: Exception) {
            _isServerReachable.value = false
            false
        }
    }

    /**
     * Each collector registers its own callback, independent of startMonitoring, and unregisters
     * it when collection ends. The monitor's current flag is emitted first. distinctUntilChanged
     * then drops repeats, such as two onAvailable calls for two networks.
     */
    fun observeConnectivity(): Flow<Boolean> = callbackFlow {
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)

        trySend(_isNetworkAvailable.value)

        awaitClose {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }.distinctUntilChanged()

    /**
     * Unlike checkServerAndProcessPending, this calls processNow without asking whether operations
     * are pending.
     */
    suspend fun forceCheckAndProcess() {
        if (checkServerReachability()) {
            pendingOperationsProcessor.processNow()
        }
    }
}
