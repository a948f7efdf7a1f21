/*
 * Extends the library sync service for the kitchen display. Once created, it calls
 * AddMeKitchenBroadcastUtils.broadcast on a 15-second timer. Incoming broadcasts either register a
 * kitchen peer or, for an ADDME from the same license, get a TCP reply. Direct sync envelopes are
 * queued while toBuffer is set, otherwise re-sent as permission-guarded package broadcasts.
 * ADDEDBY replies may update the stored server IP and port and add the sender's IP to
 * connectedDevices.
 */
package pt.xd.kitchendisplay.service

import android.content.Intent
import android.os.IBinder
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.utils.AddMeKitchenBroadcastUtils
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.KitchenPeerSyncUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.network.NetworkUtils
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.udpclient.AddMeIdentifierMessage
import pt.xd.xdmapi.udpclient.AddMeKitchenMessage

/**
 * Local binding + 15-second broadcast cycle.
 * Inbound sync messages are re-emitted as local broadcasts.
 */
class SyncService : pt.xd.xdmapi.service.SyncService() {

    /**
     * Narrows getService so clients binding through onBind receive this subclass instead of the
     * base service type.
     */
    inner class LocalBinder : pt.xd.xdmapi.service.SyncService.LocalBinder() {
        override fun getService(): SyncService = this@SyncService
    }

    init { mBinder = LocalBinder() }

    override fun onCreate() {
        super.onCreate()

        // Kept in the inherited field; the task first runs after 15 000 ms and then every 15 000
        // ms, on the timer's own background thread rather than the main thread.
        broadcastTimer = Timer()

        // Send broadcast messages every 15 seconds
        broadcastTimer!!.schedule(object : TimerTask() {
            override fun run() {
                AddMeKitchenBroadcastUtils.broadcast(applicationContext)
            }
        }, 15 * 1000.toLong(), 15 * 1000.toLong())
    }

    override fun handleBroadcastMessage(message: String) {
        super.handleBroadcastMessage(message)
        // ADDMEKITCHEN must be tested first: it also starts with ADDME, so with the order swapped
        // every kitchen announcement would be answered as an ADDME request.
        if (message.startsWith("ADDMEKITCHEN")) {
            registerKitchenPeerFromBroadcast(message)
        } else if (message.startsWith("ADDME")) {
            // Reply to ADDME with an ADDMEKITCHEN unicast. Broadcasts without a license
            // or from another license are dropped.
            val addMeLicenseId = (AddMeIdentifierMessage().parseMessage(message) as? AddMeIdentifierMessage)
                ?.identifier?.licenseIdentification
            if (addMeLicenseId == null) return

            val app = pt.xd.kitchendisplay.utils.Application.get(applicationContext)
            if (app.license != addMeLicenseId) {
                return
            }

            val client = TCPClient(applicationContext)
            val id = MobileServerIdentifier.get(app)
            val resyncCursor = app.resyncCursorForBroadcast()
            val addedByMessage = AddMeKitchenMessage(id, resyncCursor).makeDeliverable().prepMessage
            val sendResult = client.sendMessage(
                addedByMessage,
                10 * 1000,
                5 * 1000
            )
            // Any result except 1 counts as delivered and is reported through
            // onResyncBroadcastDelivered; a result of 1 skips that call.
            if (sendResult != 1) {
                app.onResyncBroadcastDelivered()
            }
        }
    }

    override fun handleDirectMessage(message: String) {
        super.handleDirectMessage(message)
        // Sync envelopes are checked before ADDEDBY, and messages matching neither prefix get only
        // the base handling.
        if (isSyncEnvelope(message)) {
            handleSyncMessage(message)
        } else if (message.startsWith("ADDEDBY")) {
            handleKitchenResponse(message)
        }
    }

    private fun handleSyncMessage(message: String) {
        // While toBuffer is true the raw text is queued unparsed, so nothing reaches receivers
        // until the buffer is drained.
        if (toBuffer) {
            buffer.add(message)
            return
        }
        // setPackage limits delivery to this app, and the permission argument further limits it to
        // receivers holding that permission.
        sendBroadcast(
            createSyncIntent(message),
            "pt.xd.kitchendisplay.v2026.permission.RECEIVE_INTERNAL_BROADCAST"
        )
    }

    private fun createSyncIntent(message: String): Intent = Intent().apply {
        action = "SyncMessageReceived"
        setPackage(packageName)
        putExtra("SyncMessage", SyncMessage.parse(message) as Serializable)
    }

    private fun handleKitchenResponse(message: String) {
        val identifier = AddMeKitchenMessage.parse(message).identifier ?: return
        processKitchenIdentifier(identifier)
    }

    private fun processKitchenIdentifier(identifier: MobileServerIdentifier) {
        updateMainKDSServerPortAndIpIfNeeded(Application.get(applicationContext), identifier)
        addDeviceIfNotExists(identifier)
    }

    private fun updateMainKDSServerPortAndIpIfNeeded(app: Application, identifier: MobileServerIdentifier) {
        // Only a reply whose terminal equals this app's terminal may change the stored server
        // address.
        if (app.terminal != identifier.terminalId) return

        // A null or empty IP never overwrites the stored one, while the port is compared
        // separately: with ip null and port 9000 against a stored 8000, the IP stays, nothing is
        // logged and the port becomes 9000.
        val identifierIp = identifier.ip?.takeIf { it.isNotEmpty() }.orEmpty()
        if (identifierIp.isNotEmpty() && app.ip != identifier.ip) {
            app.setIp(identifierIp)
            AppLogger.logInfo(
                R.string.log_updating_kds_server_ip_and_port,
                identifier.ip ?: "null",
                identifier.port
            )
        }
        if (app.port != identifier.port) {
            app.setPort(identifier.port)
        }
    }

    private fun addDeviceIfNotExists(identifier: MobileServerIdentifier) {
        val deviceIp = identifier.ip ?: return
        // Locking the list makes the contains check and the add one step for any code locking the
        // same list, so two replies cannot add the same IP twice.
        synchronized(connectedDevices) {
            if (!connectedDevices.contains(deviceIp)) {
                connectedDevices.add(deviceIp)
            }
        }
    }

    /**
     * Registers the kitchen peer announced by an ADDMEKITCHEN broadcast, together with
     * this device's IP and license.
     */
    private fun registerKitchenPeerFromBroadcast(message: String) {
        val broadcast = AddMeKitchenMessage.parse(message)
        val identifier = broadcast.identifier ?: return
        val app = Application.get(applicationContext)
        val myIp = NetworkUtils.getLocalIpv4Address(applicationContext)
        KitchenPeerSyncUtils.registerKitchenPeer(
            peerIp = identifier.ip,
            peerLicense = identifier.licenseIdentification,
            ownIp = myIp,
            ownLicense = app.license
        )
    }

    override fun onBind(intent: Intent): IBinder? = mBinder

    /**
     * START_STICKY asks the system to recreate the service after it is killed, passing a null
     * intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    companion object {
        const val DEFAULT_CONNECTION_TIMEOUT = 10 * 1000
        const val RESPONSE_TIMEOUT = 5 * 1000

        // Accepts both the plain "OPERATION..." and the "[NP]OPERATION..." envelope.
        internal fun isSyncEnvelope(message: String): Boolean =
            message.startsWith("OPERATION") || message.startsWith("[NP]OPERATION")
    }
}
