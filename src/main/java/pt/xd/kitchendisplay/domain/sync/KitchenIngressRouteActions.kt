/*
 * Groups the callbacks used to route a MobileKitchenOrder and its optional CompletionEventIdentity
 * (publishing, reopening, deleting, completing and validating), plus hooks and queries about
 * sequence numbers, sync generation and quarantine.
 */
package pt.xd.kitchendisplay.domain.sync

import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.networkmessages.SyncMessage

/**
 * The first five callbacks have no defaults and must be supplied; the rest default to no-ops, a
 * generation of 0, no active quarantine and no pending retry.
 */
data class KitchenIngressRouteActions(
    val onPublishToViewModel: (
        SyncMessage,
        MobileKitchenOrder,
        CompletionEventIdentity?,
    ) -> Unit,
    val onTryReopen: (MobileKitchenOrder) -> Boolean,
    val onDelete: (
        MobileKitchenOrder,
        CompletionEventIdentity?,
    ) -> Unit,
    val onCompleted: (
        MobileKitchenOrder,
        CompletionEventIdentity?,
    ) -> Unit,
    val validateCompletedOrder: (MobileKitchenOrder) -> Boolean,
    val onSequenceRejected: (reason: Int) -> Unit = {},
    val onDuplicateSequenceObserved: (Int) -> Unit = {},
    val currentSyncGeneration: () -> Long = { 0L },
    val isContextQuarantineActive: () -> Boolean = { false },
    val isSequencePendingRetry: (Int) -> Boolean = { false },
    val onRawTransferDocument: (MobileKitchenOrder) -> Unit = {}
)
