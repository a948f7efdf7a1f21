package pt.xd.kitchendisplay.utils

import android.content.Context
import java.util.UUID
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.domain.utils.CompletionSelfRelayLog
import pt.xd.kitchendisplay.entities.isTransfer
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.network.NetworkUtils
import pt.xd.xdmapi.service.SyncService

/**
 * KD-to-KD mesh sync: prepares kitchen-to-kitchen messages for direct peer broadcast and keeps
 * track of registered kitchen peers.
 */
object KitchenPeerSyncUtils {
    /** Registered peers not seen again within this window are dropped. */
    const val KITCHEN_PEER_TTL_MS = 60_000L

    // Registered kitchen-to-kitchen peers and when each was last seen. In-memory only.
    private val kitchenPeerLastSeenAt = LinkedHashMap<String, Long>()

    private const val UNRESOLVED_IP = "N/A"

    /** When set, invoked with every outgoing KD message once its identity is assigned. */
    @Volatile
    var selfCompletionEffectsRegistrar: ((MobileKitchenOrder) -> Unit)? = null

    /** Clear registrar only if still the same instance. */
    fun clearSelfCompletionEffectsRegistrarIfCurrent(expected: (MobileKitchenOrder) -> Unit) {
        // Identity check, so a registrar installed later by another owner is never cleared by a
        // stale caller.
        if (selfCompletionEffectsRegistrar === expected) {
            selfCompletionEffectsRegistrar = null
        }
    }

    /** OR printer flags of the order and the current check; falls back to all printers when none is set. */
    fun mergePrintersForKitchenBroadcast(
        orderPrinters: BooleanArray?,
        allowedPrinters: ArrayList<Boolean>?
    ): BooleanArray {
        // Always 20 slots: flags past index 19 are ignored and shorter or null inputs count as
        // false. Example: order [T,F], allowed [F,F,T] gives T,F,T then 17 false.
        return BooleanArray(20) { index ->
            (orderPrinters?.getOrNull(index) == true) || (allowedPrinters?.getOrNull(index) == true)
        }.let { merged ->
            if (merged.any { it }) merged else BooleanArray(20) { true }
        }
    }

    /**
     * Single-message KD broadcast: fresh eventGroupId and kdTrackingId, eventSequenceId=0.
     */
    internal fun prepareKdsMessageForNetwork(
        order: MobileKitchenOrder,
        kdTerminalId: String
    ): MobileKitchenOrder {
        // Works on a copy so the caller's order keeps its own ids and event fields.
        val copy = copyOrderForNetwork(order)
        assignFreshKdsMessageIdentity(copy, kdTerminalId)
        return copy
    }

    /**
     * Same as [prepareKdsMessageForNetwork] but keeps the order's existing eventGroupId.
     */
    internal fun prepareTaggedKdsMessageForNetwork(
        order: MobileKitchenOrder,
        kdTerminalId: String
    ): MobileKitchenOrder {
        val copy = copyOrderForNetwork(order)
        assignFreshKdsMessageIdentity(copy, kdTerminalId, preserveEventGroupId = true)
        return copy
    }

    /**
     * UserConfirmedOrderRemoval — status 1, eventType=UserConfirmedOrderRemoval; only lines with a
     * negative quantity are sent.
     */
    fun prepareUserConfirmedRemovalForNetwork(
        order: MobileKitchenOrder,
        allowedPrinters: ArrayList<Boolean>?,
        kdTerminalId: String
    ): MobileKitchenOrder {
        val copy = copyOrderForNetwork(order)
        copy.status = 1
        copy.eventTypeId = MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value
        // Keeps an existing finish time and stamps now only when it is unset (zero or negative).
        if (copy.timeFinished <= 0) {
            copy.timeFinished = System.currentTimeMillis()
        }
        copy.printers = mergePrintersForKitchenBroadcast(copy.printers, allowedPrinters)
        // Rebuilt from the caller's lines: only removals (quantity < 0) go out, and null or empty
        // content gives an empty list.
        copy.content = ArrayList(
            (order.content ?: emptyList())
                .filter { it.quantity < 0.0 }
                .map { it.clone() }
        )
        assignFreshKdsMessageIdentity(copy, kdTerminalId)
        return copy
    }

    /**
     * UserConfirmedTransferOrSplit — status 2, sourceTable set, tableNumber=destTable.
     */
    fun prepareUserConfirmedTransferForNetwork(
        order: MobileKitchenOrder,
        sourceTable: Int,
        destTable: Int,
        allowedPrinters: ArrayList<Boolean>?,
        kdTerminalId: String
    ): MobileKitchenOrder {
        val copy = copyOrderForNetwork(order)
        copy.status = 2
        copy.sourceTable = sourceTable
        copy.tableNumber = destTable
        copy.eventTypeId = MobileKitchenOrder.EventType.UserConfirmedTransferOrSplit.value
        copy.printers = mergePrintersForKitchenBroadcast(copy.printers, allowedPrinters)
        copy.content = ArrayList((order.content ?: emptyList()).map { it.clone() })
        assignFreshKdsMessageIdentity(copy, kdTerminalId)
        return copy
    }

    /** StageUpdate — fresh eventGroupId; sourceTable is cleared unless the order is a transfer. */
    fun prepareStageUpdateForNetwork(
        order: MobileKitchenOrder,
        allowedPrinters: ArrayList<Boolean>?,
        kdTerminalId: String
    ): MobileKitchenOrder {
        return prepareStageMessageForNetwork(order, allowedPrinters, kdTerminalId, preserveEventGroupId = false)
    }

    /** WholeOrderReopen — same stage payload as [prepareStageUpdateForNetwork], stable eventGroupId. */
    fun prepareWholeOrderReopenForNetwork(
        order: MobileKitchenOrder,
        allowedPrinters: ArrayList<Boolean>?,
        kdTerminalId: String
    ): MobileKitchenOrder {
        return prepareStageMessageForNetwork(order, allowedPrinters, kdTerminalId, preserveEventGroupId = true)
    }

    private fun prepareStageMessageForNetwork(
        order: MobileKitchenOrder,
        allowedPrinters: ArrayList<Boolean>?,
        kdTerminalId: String,
        preserveEventGroupId: Boolean
    ): MobileKitchenOrder {
        val copy = copyOrderForNetwork(order)
        // The source table is kept only for transfers, so a plain stage message never carries a
        // stale one.
        if (!copy.isTransfer()) {
            copy.sourceTable = 0
        }
        copy.printers = mergePrintersForKitchenBroadcast(copy.printers, allowedPrinters)
        copy.content = ArrayList((order.content ?: emptyList()).map { it.clone() })
        assignFreshKdsMessageIdentity(copy, kdTerminalId, preserveEventGroupId)
        return copy
    }

    /**
     * Lines are cloned one by one so edits to the message never reach the caller's lines. Null
     * content stays null.
     */
    private fun copyOrderForNetwork(order: MobileKitchenOrder): MobileKitchenOrder {
        val copy = order.cloneWithoutContent()
        copy.content = order.content?.map { it.clone() }?.toCollection(ArrayList())
        return copy
    }

    private fun assignFreshKdsMessageIdentity(
        order: MobileKitchenOrder,
        kdTerminalId: String,
        preserveEventGroupId: Boolean = false
    ) {
        // The tagged and reopen paths keep the group id. Every other path starts a new group.
        if (!preserveEventGroupId) {
            order.eventGroupId = UUID.randomUUID().toString()
        }
        order.kdTerminalId = kdTerminalId
        // The tracking id is always new and the sequence resets to 0, even when the group id is
        // kept.
        order.kdTrackingId = UUID.randomUUID().toString()
        order.eventSequenceId = 0
        // Logging and the registrar run last, so they see the final ids.
        CompletionSelfRelayLog.record(CompletionSelfRelayLog.Direction.OUT, order)
        selfCompletionEffectsRegistrar?.invoke(order)
    }

    /**
     * Broadcast recipients: connected devices merged with active registered peers, excluding the
     * server IP and this terminal's own LAN IP.
     */
    fun connectedKitchenPeerIps(context: Context): List<String> {
        // Snapshot under the set's own lock so a concurrent change cannot break the copy.
        val fromEnvironment = synchronized(SyncService.connectedDevices) {
            SyncService.connectedDevices.filterNotNull()
        }
        // This call also prunes expired peers as a side effect.
        val fromRegistry = activeRegisteredKitchenPeerIps(System.currentTimeMillis())
        val merged = fromEnvironment + fromRegistry
        return kitchenPeerBroadcastTargets(
            candidates = merged,
            serverIp = Application.get(context).ip,
            localIp = runCatching { NetworkUtils.getLocalIpv4Address(context) }.getOrNull()
        )
    }

    /**
     * IPs that are **not** this terminal and **not** the selected server — trimmed, non-empty and
     * without duplicates.
     */
    internal fun kitchenPeerBroadcastTargets(
        candidates: List<String>,
        serverIp: String?,
        localIp: String?
    ): List<String> {
        val serverNorm = serverIp?.trim()?.takeIf { it.isNotEmpty() }
        // "N/A" means the local IP is unresolved, so nothing is excluded for it.
        val localNorm = localIp?.trim()?.takeIf { it.isNotEmpty() && !it.equals(UNRESOLVED_IP, ignoreCase = true) }
        val excluded = setOfNotNull(serverNorm, localNorm)
        return candidates
            .map { it.trim() }
            .filter { it.isNotEmpty() && it !in excluded }
            .distinct()
    }

    /**
     * Accepts a peer with a non-empty IP and the same licence, that is neither this terminal nor
     * already connected.
     */
    fun shouldRegisterKitchenPeer(
        peerIp: String?,
        peerLicense: String?,
        ownIp: String,
        ownLicense: String?,
        alreadyConnected: Collection<String>
    ): Boolean {
        val normalizedIp = peerIp?.trim().orEmpty()
        if (normalizedIp.isEmpty()) return false
        // A null own licence rejects every peer, because a non-empty peer licence never equals
        // null.
        if (peerLicense.isNullOrEmpty() || peerLicense != ownLicense) return false
        if (normalizedIp == ownIp.trim()) return false
        if (alreadyConnected.any { it.trim() == normalizedIp }) return false
        return true
    }

    /**
     * Registers a kitchen peer. Returns true only when the IP was not already known.
     */
    fun registerKitchenPeer(
        peerIp: String?,
        peerLicense: String?,
        ownIp: String,
        ownLicense: String?
    ): Boolean = registerKitchenPeerAt(
        peerIp, peerLicense, ownIp, ownLicense, System.currentTimeMillis()
    )

    /** Registers with an explicit timestamp. */
    internal fun registerKitchenPeerAt(
        peerIp: String?,
        peerLicense: String?,
        ownIp: String,
        ownLicense: String?,
        seenAtMillis: Long
    ): Boolean {
        val normalizedIp = peerIp?.trim().orEmpty()
        // The connected list is passed empty, so peers that are already connected can still be
        // registered and have their last-seen time refreshed.
        if (!shouldRegisterKitchenPeer(normalizedIp, peerLicense, ownIp, ownLicense, emptyList())) {
            return false
        }
        synchronized(kitchenPeerLastSeenAt) {
            // Seeing a known peer again refreshes its time but returns false. Its position in the
            // map stays the same.
            val isNew = normalizedIp !in kitchenPeerLastSeenAt
            kitchenPeerLastSeenAt[normalizedIp] = seenAtMillis
            return isNew
        }
    }

    /** Active peers (seen within TTL); prunes stale entries. */
    internal fun activeRegisteredKitchenPeerIps(nowMillis: Long): List<String> {
        synchronized(kitchenPeerLastSeenAt) {
            // Uses >=, so a peer seen at 1_000 is dropped at now=61_000 and kept at 60_999.
            kitchenPeerLastSeenAt.entries.removeAll { nowMillis - it.value >= KITCHEN_PEER_TTL_MS }
            return kitchenPeerLastSeenAt.keys.toList()
        }
    }

    internal fun clearRegisteredKitchenPeers() {
        synchronized(kitchenPeerLastSeenAt) { kitchenPeerLastSeenAt.clear() }
    }

    fun logPeerBroadcast(orderId: Int, tableNumber: Int, peerCount: Int) {
        AppLogger.logDebug(
            "[KitchenPeerSync] UserConfirmedOrderRemoval orderId=$orderId table=$tableNumber peers=$peerCount"
        )
    }

    fun logTransferConfirmationPeerBroadcast(orderId: Int, sourceTable: Int, destTable: Int, peerCount: Int) {
        AppLogger.logDebug(
            "[KitchenPeerSync] UserConfirmedTransferOrSplit orderId=$orderId $sourceTable->$destTable peers=$peerCount"
        )
    }

    fun logOrderReopenPeerBroadcast(orderId: Int, tableNumber: Int, peerCount: Int) {
        AppLogger.logDebug(
            "[KitchenPeerSync] WholeOrderReopen orderId=$orderId table=$tableNumber peers=$peerCount"
        )
    }

    fun logStageUpdatePeerBroadcast(orderId: Int, tableNumber: Int, stageId: Int, peerCount: Int) {
        AppLogger.logDebug(
            "[KitchenPeerSync] StageUpdate orderId=$orderId table=$tableNumber stage=$stageId peers=$peerCount"
        )
    }

    fun logPeerBroadcastFailure(peerIp: String, reason: String) {
        AppLogger.logError(R.string.log_failed_notify_server, "peer=$peerIp $reason")
    }
}
