package pt.xd.kitchendisplay.utils

import android.content.Context
import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.repository.PendingOperationsRepository
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.domain.utils.StrikethroughSync
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.PostMobileItemMessage
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkutils.TCPClient

/**
 * Utility object for sending completion notifications to the server and LAN peers over the network.
 */
object NetworkNotificationUtils {

    /**
     * This is passed to TCPClient as the response timeout, alongside the connection timeout.
     */
    private const val RESPONSE_TIMEOUT = 5000
    /**
     * In milliseconds, as Socket.connect uses it below. This is 10000 ms, or 10 seconds.
     */
    private const val DEFAULT_CONNECTION_TIMEOUT = 10000
    private const val PEER_BROADCAST_TRACE = "KDS_PEER_BROADCAST:"
    private val peerBroadcastLock = Any()

    /**
     * The listener is set from one thread and read from IO coroutines. Volatile makes each read
     * see the latest assignment.
     */
    @Volatile
    var outboundDeliverableListener: ((SyncMessage.OperationType, MobileKitchenOrder, String, String) -> Unit)? = null

    /**
     * Coroutine dispatcher used for IO work. Defaults to [Dispatchers.IO]; tests may override to
     * run synchronously and deterministically.
     */
    var ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Optional repository used to persist failed delivery attempts as pending operation rows
     * so they can be retried later.
     */
    private var pendingOperationsRepository: PendingOperationsRepository? = null

    fun setPendingOperationsRepository(repository: PendingOperationsRepository?) {
        pendingOperationsRepository = repository
    }

    /**
     * Clears [pendingOperationsRepository] only when it still points at [expected].
     */
    fun clearPendingOperationsRepositoryIfCurrent(expected: PendingOperationsRepository) {
        // This is an identity check, so an owner tearing down late cannot clear a repository that
        // a newer owner has already installed.
        if (pendingOperationsRepository === expected) {
            pendingOperationsRepository = null
        }
    }

    @VisibleForTesting
    internal fun buildDeliverableSyncMessage(
        order: MobileKitchenOrder,
        operationType: SyncMessage.OperationType
    ): String? {
        return try {
            val gson = Gson()
            val orderJson = gson.toJson(order)
            // Base64.DEFAULT inserts line breaks into the encoded text. The receiver sees the
            // encoded order with those breaks.
            val encodedOrder = String(Base64.encode(orderJson.toByteArray(Charsets.UTF_8), Base64.DEFAULT), Charsets.UTF_8)
            SyncMessage(encodedOrder).apply {
                setObjectType(order::class.java)
                operation = operationType
            }.makeDeliverable().prepMessage
        } catch (e: Exception) {
            // Some exceptions carry no message, so the class name keeps the log entry non-empty.
            val errorMessage = e.message ?: e.javaClass.simpleName
            AppLogger.logError(R.string.log_failed_notify_server, errorMessage, throwable = e)
            null
        }
    }

    @VisibleForTesting
    internal fun emitOutboundDeliverable(
        operation: SyncMessage.OperationType,
        order: MobileKitchenOrder,
        deliverable: String,
        channel: String
    ) {
        // This is a no-op when no listener is set. Otherwise the listener runs on the calling IO
        // thread before the network send.
        outboundDeliverableListener?.invoke(operation, order, deliverable, channel)
    }

    @VisibleForTesting
    internal fun prepareOrderForNetwork(
        order: MobileKitchenOrder,
        kdTerminalId: String
    ): MobileKitchenOrder {
        // Reopen, item-restore, and strikethrough messages go through the tagged preparation.
        // Every other order uses the plain one.
        return if (OrderReactivationSync.isWholeOrderReopen(order) ||
            OrderReactivationSync.isItemRestoreUpdate(order) ||
            StrikethroughSync.isStrikethroughMessage(order)
        ) {
            KitchenPeerSyncUtils.prepareTaggedKdsMessageForNetwork(order, kdTerminalId)
        } else {
            KitchenPeerSyncUtils.prepareKdsMessageForNetwork(order, kdTerminalId)
        }
    }

    private fun completionTrace(order: MobileKitchenOrder): String =
        "orderId=${order.orderId} table=${order.tableNumber} " +
            "timeFinished=${order.timeFinished} eventGroupId=${order.eventGroupId}"

    /**
     * Send a network message and return the outcome state as an int.
     *
     * @return 0 if the outcome state was ABORTED, 1 if NOT_SENT, 2 if NOT_ANSWERED, 3 if SENT
     * @throws Exception if a network/connection error occurs
     */
    @VisibleForTesting
    internal fun sendDeliverableMessage(cxt: Context, deliverable: String, ip: String, port: Int): Int {
        // A new client is created for each send; no connection is reused between calls.
        val client = TCPClient(cxt)
        val result = client.sendMessage(deliverable, DEFAULT_CONNECTION_TIMEOUT, RESPONSE_TIMEOUT, ip, port)
        return result
    }

    /**
     * Notify the parent server of an order (non-blocking).
     *
     * Runs [Gson] serialisation and Base64 encoding on a background coroutine to avoid
     * blocking the calling thread (e.g. the main thread).
     */
    private fun notifyServer(
        cxt: Context,
        order: MobileKitchenOrder,
        operationType: SyncMessage.OperationType = SyncMessage.OperationType.Create
    ) {
        // Each call creates its own scope that no caller holds. The work is fire-and-forget and is
        // not cancelled with any screen or component.
        CoroutineScope(ioDispatcher).launch {
            val application = Application.get(cxt)
            val orderForNetwork = prepareOrderForNetwork(order, application.deviceId)
            // A null result means serialisation failed and has already been logged. In that case
            // nothing is emitted, sent, or queued.
            val deliverable = buildDeliverableSyncMessage(orderForNetwork, operationType) ?: return@launch

            emitOutboundDeliverable(operationType, orderForNetwork, deliverable, "SMART_CONNECT")

            var shouldQueuePendingOperation = false
            try {
                val outcome = sendDeliverableMessage(
                    cxt,
                    deliverable,
                    application.ip,
                    application.port
                )
                // As in the outbox, SENT (3) and NOT_ANSWERED (2) count as delivered; ABORTED (0)
                // and NOT_SENT (1) are queued like a thrown error.
                shouldQueuePendingOperation = outcome != 3 && outcome != 2
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_notify_server, errorMessage, throwable = e)
                shouldQueuePendingOperation = true
            }

            // Only orders with status 1 go to LAN peers. Peers always receive an Update message,
            // even when the host got a Create.
            if (orderForNetwork.status == 1) {
                val peerDeliverable = if (operationType == SyncMessage.OperationType.Update) {
                    deliverable
                } else {
                    // If rebuilding as Update fails, the peers get the host's original deliverable
                    // rather than nothing.
                    buildDeliverableSyncMessage(orderForNetwork, SyncMessage.OperationType.Update) ?: deliverable
                }
                emitOutboundDeliverable(
                    SyncMessage.OperationType.Update,
                    orderForNetwork,
                    peerDeliverable,
                    "LAN_PEER"
                )
                broadcastDeliverableToPeers(cxt, peerDeliverable, orderForNetwork)
            }

            // Queuing happens after the peer fan-out, so peers are still tried when the host send
            // failed.
            if (shouldQueuePendingOperation) {
                queueFailedOperation(orderForNetwork, operationType, deliverable, cxt)
            }
        }
    }

    /**
     * Persists a failed delivery attempt as a pending operation row.
     *
     * @param order         the order whose notification failed
     * @param operationType the [SyncMessage.OperationType] (Create/Update/Delete)
     * @param deliverable   the prepared message that failed to send
     * @param cxt           the host context, used to resolve host/port from [Application]
     */
    @VisibleForTesting
    internal suspend fun queueFailedOperation(
        order: MobileKitchenOrder,
        operationType: SyncMessage.OperationType,
        deliverable: String,
        cxt: Context
    ) {
        val repo = pendingOperationsRepository ?: return
        try {
            val application = Application.get(cxt)
            repo.addOperation(
                orderId = order.orderId,
                tableNumber = order.tableNumber,
                operationType = operationType.name,
                payload = deliverable,
                targetIp = application.ip,
                targetPort = application.port,
                isPeerBroadcast = false
            )
        } catch (e: Exception) {
            val errorMessage = e.message ?: e.javaClass.simpleName
            AppLogger.logError(
                R.string.log_failed_save_pending_operations,
                errorMessage,
                throwable = e
            )
        }
    }

    @VisibleForTesting
    internal fun broadcastDeliverableToPeers(cxt: Context, deliverable: String, order: MobileKitchenOrder) {
        val peerIps = KitchenPeerSyncUtils.connectedKitchenPeerIps(cxt)
        // With no connected peers, a warning tagged PEER_BROADCAST_TRACE is logged so an empty
        // fan-out is visible in the logs.
        if (peerIps.isEmpty()) {
            AppLogger.logWarning(
                R.string.log_failed_notify_server,
                arrayOf(
                    "$PEER_BROADCAST_TRACE no peer targets, direct fan-out skipped ${completionTrace(order)}"
                )
            )
            return
        }

        // This serialises fan-outs from concurrent coroutines, so one order's peer sends never
        // interleave with another's. Each send blocks inside the lock, so a slow peer delays every
        // waiting broadcast.
        synchronized(peerBroadcastLock) {
            peerIps.forEach { peerIp ->
                sendDeliverableToPeer(cxt, deliverable, peerIp, order)
            }
        }
    }

    private fun sendDeliverableToPeer(cxt: Context, deliverable: String, peerIp: String, order: MobileKitchenOrder) {
        try {
            // Peers listen on the fixed port 8988, not on the host port from Application.
            val outcome = sendDeliverableMessage(
                cxt,
                deliverable,
                peerIp,
                8988
            )
            // Peers use a stricter rule than the outbox: only SENT (3) is success, and
            // NOT_ANSWERED (2) is reported as a failure.
            if (outcome != 3) {
                reportPeerSendFailure(peerIp, peerSendOutcome(outcome), order)
            }
        } catch (e: Exception) {
            val reason = e.message ?: e.javaClass.simpleName
            reportPeerSendFailure(peerIp, reason, order)
        }
    }

    private fun reportPeerSendFailure(peerIp: String, reason: String, order: MobileKitchenOrder) {
        AppLogger.logWarning(
            R.string.log_failed_notify_server,
            arrayOf("$PEER_BROADCAST_TRACE send failed ip=$peerIp reason=$reason ${completionTrace(order)}")
        )
        KitchenPeerSyncUtils.logPeerBroadcastFailure(peerIp, reason)
    }

    /**
     * The labels follow the outcome codes documented on sendDeliverableMessage. 3 never reaches
     * here because SENT is filtered out by the caller.
     */
    private fun peerSendOutcome(outcome: Int): String = when (outcome) {
        0 -> "aborted"
        1 -> "notSent"
        2 -> "notAnswered"
        else -> "state=$outcome"
    }

    /**
     * Notify the smart-connect host and LAN peers of a user-confirmed removal.
     * Runs asynchronously; failures are logged only.
     */
    fun notifyUserConfirmedRemovalToNetwork(cxt: Context, order: MobileKitchenOrder) {
        val application = Application.get(cxt)
        val payload = KitchenPeerSyncUtils.prepareUserConfirmedRemovalForNetwork(
            order,
            application.getAllowedPrinters(),
            application.deviceId
        )
        if (payload.content.isNullOrEmpty()) {
            AppLogger.logWarning(
                R.string.log_failed_notify_server,
                arrayOf("notifyUserConfirmedRemovalToNetwork skipped: empty content orderId=${order.orderId}")
            )
            return
        }
        CoroutineScope(ioDispatcher).launch {
            val deliverable = buildDeliverableSyncMessage(payload, SyncMessage.OperationType.Update)
                ?: return@launch
            try {
                sendDeliverableMessage(
                    cxt,
                    deliverable,
                    application.ip,
                    application.port
                )
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_notify_server, errorMessage, throwable = e)
            }
            // These peer sends don't take peerBroadcastLock. Their outcome codes are ignored, and
            // only exceptions are logged.
            val peerIps = KitchenPeerSyncUtils.connectedKitchenPeerIps(cxt)
            KitchenPeerSyncUtils.logPeerBroadcast(payload.orderId, payload.tableNumber, peerIps.size)
            peerIps.forEach { peerIp ->
                try {
                    sendDeliverableMessage(
                        cxt,
                        deliverable,
                        peerIp,
                        8988
                    )
                } catch (e: Exception) {
                    KitchenPeerSyncUtils.logPeerBroadcastFailure(
                        peerIp,
                        e.message ?: e.javaClass.simpleName
                    )
                }
            }
        }
    }

    /**
     * Notify the smart-connect host that a transfer was user-confirmed (immediate socket send,
     * same contract as [notifyUserConfirmedRemovalToNetwork]).
     */
    fun notifyUserConfirmedTransferToNetwork(
        cxt: Context,
        order: MobileKitchenOrder,
        sourceTable: Int,
        destTable: Int
    ) {
        val application = Application.get(cxt)
        val payload = KitchenPeerSyncUtils.prepareUserConfirmedTransferForNetwork(
            order,
            sourceTable,
            destTable,
            application.getAllowedPrinters(),
            application.deviceId
        )
        CoroutineScope(ioDispatcher).launch {
            val deliverable = buildDeliverableSyncMessage(payload, SyncMessage.OperationType.Update)
                ?: return@launch
            try {
                sendDeliverableMessage(
                    cxt,
                    deliverable,
                    application.ip,
                    application.port
                )
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_notify_server, errorMessage, throwable = e)
            }
            val peerIps = KitchenPeerSyncUtils.connectedKitchenPeerIps(cxt)
            KitchenPeerSyncUtils.logTransferConfirmationPeerBroadcast(
                payload.orderId,
                sourceTable,
                destTable,
                peerIps.size
            )
            peerIps.forEach { peerIp ->
                try {
                    sendDeliverableMessage(
                        cxt,
                        deliverable,
                        peerIp,
                        8988
                    )
                } catch (e: Exception) {
                    KitchenPeerSyncUtils.logPeerBroadcastFailure(
                        peerIp,
                        e.message ?: e.javaClass.simpleName
                    )
                }
            }
        }
    }

    /**
     * Notify the smart-connect host of a production stage request (immediate socket send,
     * queued as a pending operation when the send fails).
     */
    fun notifyStageUpdateToNetwork(cxt: Context, order: MobileKitchenOrder) {
        val application = Application.get(cxt)
        val payload = KitchenPeerSyncUtils.prepareStageUpdateForNetwork(
            order,
            application.getAllowedPrinters(),
            application.deviceId
        )
        if (payload.content.isNullOrEmpty()) {
            AppLogger.logWarning(
                R.string.log_failed_notify_server,
                arrayOf("notifyStageUpdateToNetwork skipped: empty content orderId=${order.orderId}")
            )
            return
        }
        CoroutineScope(ioDispatcher).launch {
            val deliverable = buildDeliverableSyncMessage(payload, SyncMessage.OperationType.Update)
                ?: return@launch
            try {
                val outcome = sendDeliverableMessage(
                    cxt,
                    deliverable,
                    application.ip,
                    application.port
                )
                // NOT_SENT (1) and ABORTED (0) are failed sends, queued as a thrown error is.
                if (outcome != 3 && outcome != 2) {
                    queueFailedOperation(payload, SyncMessage.OperationType.Update, deliverable, cxt)
                }
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_notify_server, errorMessage, throwable = e)
                // Unlike removal and transfer notifications, a failed stage update is persisted
                // for retry. Peers are still attempted afterwards.
                queueFailedOperation(payload, SyncMessage.OperationType.Update, deliverable, cxt)
            }
            val peerIps = KitchenPeerSyncUtils.connectedKitchenPeerIps(cxt)
            KitchenPeerSyncUtils.logStageUpdatePeerBroadcast(
                payload.orderId,
                payload.tableNumber,
                payload.kdProductionStageId,
                peerIps.size
            )
            peerIps.forEach { peerIp ->
                try {
                    sendDeliverableMessage(
                        cxt,
                        deliverable,
                        peerIp,
                        8988
                    )
                } catch (e: Exception) {
                    KitchenPeerSyncUtils.logPeerBroadcastFailure(
                        peerIp,
                        e.message ?: e.javaClass.simpleName
                    )
                }
            }
        }
    }

    /**
     * Notify the server of an update operation (for orders already sent).
     * Runs asynchronously in the background; failures are logged but don't block the UI.
     *
     * @param cxt   Android context
     * @param order the updated order to send
     */
    fun notifyUpdateServer(cxt: Context, order: MobileKitchenOrder) {
        notifyServer(cxt, order, SyncMessage.OperationType.Update)
    }

    /**
     * Notify the smart-connect host of an update via the durable outbox path.
     * A pending operation is persisted before the delivery attempt, then removed
     * once the send reports sent or not answered.
     */
    fun notifyUpdateServerViaOutbox(cxt: Context, order: MobileKitchenOrder) {
        CoroutineScope(ioDispatcher).launch {
            val application = Application.get(cxt)
            val orderForNetwork = prepareOrderForNetwork(order, application.deviceId)
            val deliverable = buildDeliverableSyncMessage(orderForNetwork, SyncMessage.OperationType.Update) ?: return@launch
            emitOutboundDeliverable(
                SyncMessage.OperationType.Update,
                orderForNetwork,
                deliverable,
                "SMART_CONNECT_OUTBOX"
            )

            // The outbox needs the row to exist before sending. With no repository set, or when
            // addOperation fails or returns null, nothing is sent to the host or to peers at all.
            val repo = pendingOperationsRepository ?: return@launch
            val queuedOperation = try {
                repo.addOperation(
                    orderId = orderForNetwork.orderId,
                    tableNumber = orderForNetwork.tableNumber,
                    operationType = SyncMessage.OperationType.Update.name,
                    payload = deliverable,
                    targetIp = application.ip,
                    targetPort = application.port
                )
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_save_pending_operations, errorMessage, throwable = e)
                return@launch
            } ?: return@launch

            val delivered = try {
                val outcome = sendDeliverableMessage(
                    cxt,
                    deliverable,
                    application.ip,
                    application.port
                )
                // Only SENT (3) and NOT_ANSWERED (2) count as delivered here. ABORTED (0) and
                // NOT_SENT (1) leave the queued row in place for a later retry, as does a thrown
                // exception.
                outcome == 3 || outcome == 2
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_notify_server, errorMessage, throwable = e)
                false
            }

            if (delivered) {
                // This reads the field again instead of reusing repo. If the repository was
                // cleared in the meantime, the row is not removed.
                pendingOperationsRepository?.removeOperation(queuedOperation.id)
            }

            if (orderForNetwork.status == 1) {
                emitOutboundDeliverable(
                    SyncMessage.OperationType.Update,
                    orderForNetwork,
                    deliverable,
                    "LAN_PEER"
                )
                broadcastDeliverableToPeers(cxt, deliverable, orderForNetwork)
            }
        }
    }

    /**
     * Notify the smart-connect host of a reactivation update.
     * The outgoing order is prepared via [OrderReactivationSync.prepareOutgoingReactivationOrder].
     *
     * @param cxt   Android context
     * @param order the reactivated order to send
     */
    fun notifyReactivationUpdate(cxt: Context, order: MobileKitchenOrder) {
        // The reactivation stamp is applied before the normal update path, so the host receives
        // the stamped order.
        val stamped = OrderReactivationSync.prepareOutgoingReactivationOrder(order)
        notifyUpdateServer(cxt, stamped)
    }

    /**
     * KDS-only whole-order reopen: sends a full snapshot to Smart Connect and LAN peers.
     */
    fun notifyWholeOrderReopen(cxt: Context, order: MobileKitchenOrder) {
        val application = Application.get(cxt)
        val payload = OrderReactivationSync.prepareOutgoingReactivationOrder(
            KitchenPeerSyncUtils.prepareWholeOrderReopenForNetwork(
                order,
                application.getAllowedPrinters(),
                application.deviceId
            )
        )
        // The payload is marked before the empty-content check, so the mark is applied even when
        // the send is then skipped.
        OrderReactivationSync.markWholeOrderReopen(payload)
        // The check runs before launching, so an empty payload costs no coroutine and is only
        // logged as a warning.
        if (payload.content.isNullOrEmpty()) {
            AppLogger.logWarning(
                R.string.log_failed_notify_server,
                arrayOf("notifyWholeOrderReopen skipped: empty content orderId=${order.orderId}")
            )
            return
        }
        CoroutineScope(ioDispatcher).launch {
            val deliverable = buildDeliverableSyncMessage(payload, SyncMessage.OperationType.Update)
                ?: return@launch
            try {
                val outcome = sendDeliverableMessage(
                    cxt,
                    deliverable,
                    application.ip,
                    application.port
                )
                // NOT_SENT (1) and ABORTED (0) are failed sends, queued as a thrown error is.
                if (outcome != 3 && outcome != 2) {
                    queueFailedOperation(payload, SyncMessage.OperationType.Update, deliverable, cxt)
                }
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_notify_server, errorMessage, throwable = e)
                queueFailedOperation(payload, SyncMessage.OperationType.Update, deliverable, cxt)
            }
            val peerIps = KitchenPeerSyncUtils.connectedKitchenPeerIps(cxt)
            KitchenPeerSyncUtils.logOrderReopenPeerBroadcast(
                payload.orderId,
                payload.tableNumber,
                peerIps.size
            )
            peerIps.forEach { peerIp ->
                try {
                    sendDeliverableMessage(
                        cxt,
                        deliverable,
                        peerIp,
                        8988
                    )
                } catch (e: Exception) {
                    KitchenPeerSyncUtils.logPeerBroadcastFailure(
                        peerIp,
                        e.message ?: e.javaClass.simpleName
                    )
                }
            }
        }
    }

    /**
     * Server record-finish update over a suspending socket send.
     */
    suspend fun notifyUpdateServerAndAwait(cxt: Context, order: MobileKitchenOrder): Boolean {
        return notifyServerAndAwait(cxt, order, SyncMessage.OperationType.Update)
    }

    /**
     * Send an order notification to the smart-connect host over a suspending socket call.
     */
    suspend fun notifyServerAndAwait(
        cxt: Context,
        order: MobileKitchenOrder,
        operationType: SyncMessage.OperationType = SyncMessage.OperationType.Create
    ): Boolean = withContext(ioDispatcher) {
        return@withContext try {
            val application = Application.get(cxt)
            val orderForNetwork = prepareOrderForNetwork(order, application.deviceId)
            val gson = Gson()
            val orderJson = gson.toJson(orderForNetwork)
            val encodedOrder = String(Base64.encode(orderJson.toByteArray(Charsets.UTF_8), Base64.DEFAULT), Charsets.UTF_8)
            val sm = SyncMessage(encodedOrder).apply {
                setObjectType(orderForNetwork::class.java)
                operation = operationType
            }
            val deliverable = sm.makeDeliverable()
            val client = TCPClient(cxt)
            // Only SENT (3) returns true. ABORTED, NOT_SENT, NOT_ANSWERED, and any exception all
            // return false.
            val result = client.sendMessage(deliverable.prepMessage, DEFAULT_CONNECTION_TIMEOUT, RESPONSE_TIMEOUT)
            result == 3
        } catch (e: Exception) {
            val errorMessage = e.message ?: e.javaClass.simpleName
            AppLogger.logError(R.string.log_failed_notify_server, errorMessage, throwable = e)
            false
        }
    }

    /**
     * Notify the smart-connect host of one or more batches.
     * Batches without a finish timestamp are stamped with the current time before sending.
     *
     * @param cxt                 Android context
     * @param batchMessagesQueue  queue of batches to update
     */
    fun notifyServerBatch(
        cxt: Context,
        batchMessagesQueue: Map<Int, MobileKitchenOrder>
    ) {
        for (batchedMessage in batchMessagesQueue.values) {
            // A timeFinished of 0 or below is treated as unset. The caller's order objects are
            // mutated in place, both the stamp and the printer filter.
            if (batchedMessage.timeFinished <= 0) {
                batchedMessage.timeFinished = System.currentTimeMillis()
            }
            // content must be non-null. Otherwise a NullPointerException stops this batch and
            // every later one in the map before they are sent.
            for (messagePart in batchedMessage.content!!) {
                messagePart.filterToPrinters(Application.get(cxt).getAllowedPrinters())
            }
            notifyServer(
                cxt,
                batchedMessage,
                if (batchedMessage.status == 1) {
                    // Status 1 is sent as Update and any other status as Create. This matches the
                    // rule in the single-content overload.
                    SyncMessage.OperationType.Update
                } else {
                    SyncMessage.OperationType.Create
                }
            )
        }
    }

    /**
     * Convenience method to notify a server about a partial order finish.
     * This creates a copy of the order with only the specified content item.
     *
     * @param cxt     Android context
     * @param order   the FULL original order object
     * @param content the SPECIFIC content item being completed
     */
    fun notifyServer(
        cxt: Context,
        order: MobileKitchenOrder,
        content: MobileKitchenOrderContent,
        /**
         * When true, the current time is stamped as the finish time on the outgoing payload
         * if none is set yet.
         */
        markFinished: Boolean = true
    ) {
        // The order is cloned first, so the caller's order keeps its full content and finish time.
        // The outgoing copy carries exactly one cloned content item.
        val orderToOperateOn = order.clone()
        if (markFinished && orderToOperateOn.timeFinished <= 0) {
            orderToOperateOn.timeFinished = System.currentTimeMillis()
        }
        orderToOperateOn.content!!.clear()
        orderToOperateOn.content!!.add(content.clone())
        // The printer filter is applied to the cloned item only, after it replaces the content
        // list.
        orderToOperateOn.content!![0].filterToPrinters(Application.get(cxt).getAllowedPrinters())
        notifyServer(
            cxt, orderToOperateOn,
            if (orderToOperateOn.status == 1) {
                SyncMessage.OperationType.Update
            } else {
                SyncMessage.OperationType.Create
            }
        )
    }

    /**
     * Notify the smart-connect host that a catalog item's availability changed (non-blocking).
     *
     * Runs serialisation on a background coroutine. When the network send fails the
     * deliverable is persisted via [queueFailedItemOperation].
     *
     * @param cxt  Android context
     * @param item the item whose availability changed
     */
    private fun notifyServer(cxt: Context, item: MobileItem) {
        CoroutineScope(ioDispatcher).launch {
            var shouldQueuePendingOperation = false
            var deliverable: String? = null
            try {
                // The deliverable is built inside the try. If building it throws, deliverable
                // stays null and nothing is queued; only a failure after building leads to a retry
                // row: a thrown error, or an outcome of ABORTED (0) or NOT_SENT (1).
                deliverable = PostMobileItemMessage(
                    item,
                    0,
                    MobileServerIdentifier.get(Application.get(cxt))
                ).makeDeliverable().prepMessage
                val client = TCPClient(cxt)
                val outcome = client.sendMessage(deliverable, DEFAULT_CONNECTION_TIMEOUT, RESPONSE_TIMEOUT)
                shouldQueuePendingOperation = outcome != 3 && outcome != 2
            } catch (e: Exception) {
                val errorMessage = e.message ?: e.javaClass.simpleName
                AppLogger.logError(R.string.log_failed_notify_server_item, errorMessage, throwable = e)
                shouldQueuePendingOperation = true
            }

            if (shouldQueuePendingOperation && deliverable != null) {
                queueFailedItemOperation(item, deliverable, cxt)
            }
        }
    }

    /**
     * Persists a failed item-availability notification as a pending operation.
     *
     * @param item        the item whose availability change failed
     * @param deliverable the prepared message that failed to send
     * @param cxt         Android context used to resolve host/port from [Application]
     */
    @VisibleForTesting
    internal suspend fun queueFailedItemOperation(
        item: MobileItem,
        deliverable: String,
        cxt: Context
    ) {
        val repo = pendingOperationsRepository ?: return
        try {
            val application = Application.get(cxt)
            repo.addOperation(
                orderId = 0,
                tableNumber = 0,
                operationType = "ItemAvailability",
                payload = deliverable,
                targetIp = application.ip,
                targetPort = application.port,
                isPeerBroadcast = false
            )
            AppLogger.logDebug("PENDING_OP_ITEM: Queued item availability change for itemId=${item.id}")
        } catch (e: Exception) {
            val errorMessage = e.message ?: e.javaClass.simpleName
            AppLogger.logError(
                R.string.log_failed_save_pending_operations,
                errorMessage,
                throwable = e
            )
        }
    }

    /**
     * Notify the smart-connect host that a catalog item's availability changed (non-blocking).
     */
    fun notifyServerItemAvailabilityChange(cxt: Context, item: MobileItem) {
        notifyServer(cxt, item)
    }

    /**
     * Attempts to create a connection to the server to check if it's reachable.
     * This runs on the IO dispatcher.
     *
     * @param cxt Android context
     * @return true if the server is reachable, false otherwise.
     */
    suspend fun checkServerConnectivity(cxt: Context): Boolean = withContext(ioDispatcher) {
        try {
            // This is the fully qualified xdmapi Application, not the same-package Application
            // used elsewhere in this object.
            val application = pt.xd.xdmapi.utils.Application.get(cxt)
            val socket = Socket()
            try {
                socket.connect(
                    InetSocketAddress(application.ip, application.port),
                    DEFAULT_CONNECTION_TIMEOUT
                )
            } finally {
                // A failure while closing is ignored, so a successful connect still reports true.
                runCatching { socket.close() }
            }
            true
        } catch (e: Exception) {
            // Any failure, including a connect that exceeds DEFAULT_CONNECTION_TIMEOUT, reports
            // the host as unreachable.
            false
        }
    }
}
