package pt.xd.kitchendisplay.domain.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Callbacks de efeito para o tratamento de deletes recebidos.
 */
data class IncomingDeleteHandlerCallbacks(
  val onPrepareArchiveSnapshot: (order: MobileKitchenOrder, tombstoneIds: Set<String>) -> Unit,
  /** Delete remoto aplicado na thread main. */
  val onDeleteFinishedOnMain: (tombstoneCountBefore: Int, initialOrderCount: Int) -> Unit,
  val onStaleRestoreEchoSkipped: () -> Unit = {},
  val onSyncDeleteResult: (SyncDeleteResult) -> Unit = {},
  val onSyncDeleteApplied: (MobileKitchenOrder) -> Unit = {},
  val onSyncDeleteFailed: (MobileKitchenOrder) -> Unit = {},
)
