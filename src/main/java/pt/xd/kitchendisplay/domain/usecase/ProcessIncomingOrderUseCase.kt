package pt.xd.kitchendisplay.domain.usecase

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.DirectAnulationBadgeRepository
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.sync.ResyncCursorAdvancer
import pt.xd.kitchendisplay.domain.utils.TransferConflictDetector
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder

@Singleton
class ProcessIncomingOrderUseCase @Inject constructor(
    private val ordersRepository: OrdersRepository,
    private val preferencesDataSource: PreferencesDataSource,
    private val transferConflictDetector: TransferConflictDetector,
    private val transferConfirmationRepository: TransferConfirmationRepository,
    private val directAnulationBadgeRepository: DirectAnulationBadgeRepository,
    private val ioDispatcher: CoroutineDispatcher,
    /**
     * Advanced on every successfully processed event and told to reject every failed one.
     * Defaults to the no-op advancer.
     */
    private val resyncCursor: ResyncCursorAdvancer = ResyncCursorAdvancer.noOp
) {

    init {
        // Supplies the repository with the transferred lineages of a source that landed on the given table.
        val lineageLookup = { orderGuid: Int, storeCode: Int, terminalCode: Int ->
            val sourceLineages = transferConfirmationRepository.transferredLineageForSource(orderGuid, storeCode)
            sourceLineages.filter { it.destTable == terminalCode }
        }
        // Registered once at construction, so it is in place before any invoke runs; the third
        // argument is matched against destTable.
        ordersRepository.setTransferredLineageStubProvider(lineageLookup)
    }

    /**
     * Processes an incoming order on the IO dispatcher.
     *
     * Completed payloads (status 1) go through the completed path, all others through the
     * pending path.
     *
     * @param kitchenOrder The order received
     * @param completionIdentity Identity of the completion event, if known
     * @return Result indicating success or failure
     */
    suspend operator fun invoke(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity? = null
    ): Result<OrderProcessingResult> =
        withContext(ioDispatcher) {
            // Advance the cursor only on success; a failed event is rejected instead.
            processAndPersist(kitchenOrder, completionIdentity).also { result ->
                if (result.isSuccess) {
                    resyncCursor.advance(kitchenOrder.eventSequenceId)
                } else {
                    resyncCursor.reject(kitchenOrder.eventSequenceId)
                }
            }
        }

    /** Routes the payload by status; any exception is logged and returned as a failed Result. */
    private suspend fun processAndPersist(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity?
    ): Result<OrderProcessingResult> =
        try {
            // Only status 1 takes the completed path; every other value, including unexpected
            // ones, is handled as pending.
            if (kitchenOrder.status == 1) {
                processCompletedPayload(kitchenOrder, completionIdentity)
            } else {
                processPendingPayload(kitchenOrder)
            }
        } catch (e: Exception) {
            // Falls back to the class name so the log always gets a non-null message.
            val message = e.message ?: e.javaClass.simpleName
            AppLogger.logError(
                R.string.log_failed_process_incoming_order,
                arrayOf<Any?>(kitchenOrder.orderId, message),
                e
            )
            // The exception is returned, not rethrown, so invoke still completes and rejects the
            // event's sequence id.
            Result.failure(e)
        }

    private suspend fun processCompletedPayload(
        kitchenOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity?
    ): Result<OrderProcessingResult> =
        if (isStaleRestoreEcho(kitchenOrder)) {
            // A filtered echo still counts as success, so the resync cursor advances past it
            // instead of rejecting it.
            Result.success(OrderProcessingResult.Filtered)
        } else {
            handleCompletedOrder(kitchenOrder, completionIdentity)
            Result.success(OrderProcessingResult.Processed)
        }

    companion object {
        /**
         * 5000 ms is 5 seconds; TRANSFER_CARD_MAX_AGE_MS is 5 minutes and
         * TRANSFER_PROTECTION_WINDOW_MS is 30 seconds.
         */
        private const val INITIAL_TRANSFER_GUARD_MS = 5000L
        private const val MAX_SNAPSHOT_RECOVERY_CHAIN_HOPS = 8
        private const val QUANTITY_EPSILON = 0.0001
        private const val TRANSFER_CARD_MAX_AGE_MS = 300000L
        private const val TRANSFER_PROTECTION_WINDOW_MS = 30000L
        /**
         * Held in the companion, so these maps are shared by every instance for the life of the
         * process; concurrent maps because calls may run in parallel on the IO dispatcher.
         */
        private val activeTransferCards = ConcurrentHashMap<String, Long>()
        private val recentlyTransferredTables = ConcurrentHashMap<String, Long>()
    }

}
