/*
 * Turns an incoming sync message into a kitchen order, drops content already completed or
 * annulated, and queues the order in the view model's shared message buffer under bufferMutex. It
 * then makes sure a single delayed job drains the buffer, coordinating through the shared
 * bufferJob and isProcessingBuffer state. Any exception is logged and shown as the UI error
 * message.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.utils.SourceFinishedContentFilter
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkmessages.SyncMessage

internal suspend fun StartViewModel.processReceivedMessage(
    preparedKitchenOrder: MobileKitchenOrder?,
    networkMessage: INetworkMessage,
    json: String,
    completionIdentity: CompletionEventIdentity?,
    syncGeneration: Long,
) {
    try {
        // A prepared order skips parsing; otherwise Gson parses the JSON on the default
        // dispatcher, and a null result ends processing quietly.
        val parsedKitchenOrder = preparedKitchenOrder
            ?: withContext(defaultDispatcher) { gson.fromJson(json, MobileKitchenOrder::class.java) }
            ?: return
        // Content whose completion identifiers the repository reports as completed or annulated is
        // filtered out; a null copy ends processing.
        val kitchenOrder = SourceFinishedContentFilter.copyWithoutFinishedContent(parsedKitchenOrder) { content ->
            ordersRepository.isAnyGuidCompleted(SourceFinishedContentFilter.completionIdentifiers(content)) ||
                ordersRepository.isAnyGuidAnnulated(SourceFinishedContentFilter.completionIdentifiers(content))
        } ?: return
        // A message that is not a SyncMessage throws here and is handled by the catch block.
        val syncMessage = networkMessage as SyncMessage
        val operation = syncMessage.operation
        val messageOrderSnapshot = kitchenOrder
        AppLogger.logDebug(
            "[TransferSync] SyncMessage received " +
                "operation=${operation} " +
                "orderId=${messageOrderSnapshot.orderId}, sourceTable=${messageOrderSnapshot.sourceTable}, " +
                "table=${messageOrderSnapshot.tableNumber}, status=${messageOrderSnapshot.status}, " +
                "contentSize=${messageOrderSnapshot.content?.size ?: 0}",
        )

        bufferMutex.withLock {
            messageBuffer.add(StartViewModel.BufferedMessage(kitchenOrder, completionIdentity, syncGeneration))
        }

        // While no drain is running, the pending delayed job is cancelled so that a fresh 50 ms
        // wait starts with this message buffered.
        if (!isProcessingBuffer) {
            bufferJob?.cancel()
        }

        val currentJob = bufferJob
        // Only an active job returns here, meaning a drain is already under way and is left
        // running.
        if (currentJob?.isActive == true) {
            return
        }

        bufferJob = viewModelScope.launch {
            // The 50 ms wait lets messages that arrive close together be drained in a single
            // processMessageBuffer pass.
            delay(50)
            processMessageBuffer()
        }
    } catch (e: Exception) {
        AppLogger.logError(
            R.string.log_failed_handle_incoming_message,
            arrayOf<Any>(e.message ?: e.javaClass.simpleName),
            e,
        )
        _uiState.update { state -> state.copy(errorMessage = e.message) }
    }
}
