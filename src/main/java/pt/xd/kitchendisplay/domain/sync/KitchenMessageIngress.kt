package pt.xd.kitchendisplay.domain.sync

import com.google.gson.Gson
import pt.xd.kitchendisplay.domain.order.CompletionEventIdentity
import pt.xd.kitchendisplay.domain.utils.CompletionSelfRelayLog
import pt.xd.kitchendisplay.domain.utils.SourceFinishedContentFilter
import pt.xd.kitchendisplay.entities.dedupSignature
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.networkmessages.SyncMessage

/**
 * Entry-point de mensagens KitchenOrder recebidas por sync.
 *
 * [route] executa a pipeline nesta ordem:
 * 1. parse → [MobileKitchenOrder] do [SyncMessage]
 * 2. quarentena do contexto de sync (mensagem ignorada)
 * 3. contexto de sync (rejeita mensagem de um contexto já substituído)
 * 4. filtro de conteúdo já concluído localmente
 * 5. observação de identity / dedupe canónico
 * 6. reopen
 * 7. publicação para o ViewModel
 * 8. Delete ou Completed, depois da publicação
 */
class KitchenMessageIngress(
    private val orderGson: Gson,
    private val isContentGuidCompleted: (Collection<String>) -> Boolean,
    private val processedEventGroupIds: MutableMap<String, String>,
    private val routeActions: KitchenIngressRouteActions
) {
    /**
     * Any exception from the pipeline, including one rethrown after its sequence was rejected, is
     * logged and returned as InvalidMessage, so callers never see it thrown.
     */
    fun route(message: SyncMessage): IngressResult {
        val objectType = message.objectType
            ?: return IngressResult.InvalidMessage("missing_object_type")
        if (objectType != MobileKitchenOrder::class.java.name) return IngressResult.UnsupportedContent
        return try {
            routeKitchenOrder(message)
        } catch (e: Exception) {
            AppLogger.logError(R.string.error, throwable = e)
            IngressResult.InvalidMessage(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Parse da mensagem e pipeline de ingestão do pedido.
     */
    private fun routeKitchenOrder(message: SyncMessage): IngressResult {
        val networkOrder = parseKitchenOrder(message) ?: return IngressResult.InvalidMessage("parse_failed")
        // Durante a quarentena do contexto de sync a mensagem é ignorada por completo.
        if (routeActions.isContextQuarantineActive()) {
            AppLogger.logDebug("[KitchenMessageIngress] quarantined message dropped orderId=${networkOrder.orderId} sequence=${networkOrder.eventSequenceId}")
            return IngressResult.StaleSyncContext
        }
        // The generation is read before the finished-content filter and compared after it. A sync
        // context replaced while `isContentGuidCompleted` runs makes the message stale.
        val syncGeneration = routeActions.currentSyncGeneration()
        val completionIdentity = CompletionEventIdentity.ofNetworkMessage(networkOrder)
        CompletionSelfRelayLog.record(CompletionSelfRelayLog.Direction.IN, networkOrder)
        // Cópias sem a identidade da mensagem; o pedido original continua a ser usado
        // na observação de identity.
        val ingressOrderForWork = KdsMessageIdentityTracker.copyWithoutMessageIdentity(networkOrder)
        val viewModelOrder = KdsMessageIdentityTracker.copyWithoutMessageIdentity(networkOrder)
        // Null means every content item is already completed locally, so Completed is not
        // dispatched later.
        val directKitchenOrder = filterFinishedContent(ingressOrderForWork)
        if (routeActions.currentSyncGeneration() != syncGeneration) {
            AppLogger.logDebug(
                "[KitchenMessageIngress] dropped message of superseded sync context " +
                    "orderId=${networkOrder.orderId} sequence=${networkOrder.eventSequenceId}"
            )
            return IngressResult.StaleSyncContext
        }
        // Documento de transferência bruto (com mesa de origem e status 2). Corre apenas depois
        // de o contexto de sync atual confirmar a mensagem.
        if (ingressOrderForWork.sourceTable != 0 && ingressOrderForWork.status == 2) {
            routeActions.onRawTransferDocument(ingressOrderForWork)
        }
        // Observa identity antes dos efeitos do ingress.
        observeIdentityOrReject(networkOrder)?.let { return it }
        // Captured before the try so the catch can reject it. Sequences of zero or less are never
        // reported to the cursor.
        val logicalSequence = networkOrder.eventSequenceId
        try {
            // A handled reopen skips publication and the Delete/Completed dispatch entirely.
            if (tryHandleReopen(message, ingressOrderForWork)) return IngressResult.ReopenHandled
            publishToViewModel(message, viewModelOrder, completionIdentity)
            return dispatchAfterPublish(message, ingressOrderForWork, directKitchenOrder, completionIdentity)
        } catch (e: Exception) {
            // Em exceção a sequência é rejeitada e a exceção propaga.
            if (logicalSequence > 0) routeActions.onSequenceRejected(logicalSequence)
            throw e
        }
    }

    /** `null` = processar; caso contrário resultado curto de duplicado. */
    private fun observeIdentityOrReject(networkOrder: MobileKitchenOrder): IngressResult? {
        val decision = KdsMessageIdentityTracker.observe(networkOrder)
        if (decision.shouldProcess) return null

        // Um duplicado canónico de uma sequência pendente de retry continua a ser processado.
        if (
            networkOrder.eventSequenceId > 0 &&
            decision == KdsMessageDecision.SKIP_DUPLICATE_CANONICAL &&
            routeActions.isSequencePendingRetry(networkOrder.eventSequenceId)
        ) {
            return null
        }
        // Only canonical duplicates with a positive sequence are reported. Other skip decisions
        // are just logged and ignored.
        if (networkOrder.eventSequenceId > 0 && decision == KdsMessageDecision.SKIP_DUPLICATE_CANONICAL) {
            routeActions.onDuplicateSequenceObserved(networkOrder.eventSequenceId)
        }
        AppLogger.logDebug(
            "[KdsMessageIdentity] ${decision.name} terminal=${networkOrder.kdTerminalId} " +
                "tracking=${networkOrder.kdTrackingId} sequence=${networkOrder.eventSequenceId}"
        )
        return IngressResult.DuplicateIgnored(decision)
    }

    /** Remove itens de conteúdo já concluídos localmente. */
    private fun filterFinishedContent(kitchenOrder: MobileKitchenOrder): MobileKitchenOrder? {
        // GUIDs avaliados nesta mensagem (concluído ou mantido), usados apenas no log.
        val evaluated = mutableMapOf<String, Boolean>()
        // A predicate result of true drops the item. Items without a GUID are still evaluated but
        // are left out of the log.
        val filtered = SourceFinishedContentFilter.copyWithoutFinishedContent(kitchenOrder) { content ->
            val isFinished = isContentGuidCompleted(SourceFinishedContentFilter.completionIdentifiers(content))
            content.guid?.takeIf { it.isNotEmpty() }?.let { evaluated[it] = isFinished }
            isFinished
        }
        if (evaluated.isNotEmpty()) {
            AppLogger.logDebug(
                "[ReplayFilter] status=${kitchenOrder.status} orderId=${kitchenOrder.orderId} " +
                    "table=${kitchenOrder.tableNumber} sequence=${kitchenOrder.eventSequenceId} " +
                    "concluded=${evaluated.filterValues { it }.keys} keptWithState=${evaluated.filterValues { !it }.keys}"
            )
        }
        return filtered
    }

    /**
     * Fast‑path de reopen (não se aplica a Delete). Devolve `true` se o reopen foi tratado.
     */
    private fun tryHandleReopen(message: SyncMessage, kitchenOrder: MobileKitchenOrder): Boolean {
        // Delete never takes the reopen path, even when reopen would succeed.
        if (message.operation == SyncMessage.OperationType.Delete) return false
        val reopened = routeActions.onTryReopen(kitchenOrder)
        if (!reopened) return false
        AppLogger.logDebug(
            "[KitchenMessageIngress] reopen short-circuit " +
                "orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber}"
        )
        return true
    }

    /**
     * Publica a mensagem para o ViewModel.
     * Completed é despachado separadamente por [dispatchCompletedIfNeeded].
     */
    private fun publishToViewModel(
        message: SyncMessage,
        viewModelOrder: MobileKitchenOrder,
        completionIdentity: CompletionEventIdentity?
    ) {
        routeActions.onPublishToViewModel(message, viewModelOrder, completionIdentity)
        AppLogger.logDebug(
            "[KitchenMessageIngress] published to ViewModel operation=${message.operation} " +
                "orderId=${viewModelOrder.orderId} table=${viewModelOrder.tableNumber}"
        )
    }

    /**
     * Efeitos depois da publicação: Delete, ou Completed quando ainda não foi tratado.
     */
    private fun dispatchAfterPublish(
        message: SyncMessage,
        kitchenOrder: MobileKitchenOrder,
        directKitchenOrder: MobileKitchenOrder?,
        completionIdentity: CompletionEventIdentity?
    ): IngressResult {
        if (message.operation == SyncMessage.OperationType.Delete) {
            AppLogger.logDebug("[KitchenMessageIngress] dispatch Delete orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber}")
            routeActions.onDelete(kitchenOrder, completionIdentity)
        } else if (directKitchenOrder == null) {
            logCompletedSkip(kitchenOrder, "all content already finished locally")
        } else {
            // Event-group dedupe runs only after publication, so a duplicate group is still
            // published to the ViewModel.
            if (!isEventGroupDuplicate(directKitchenOrder)) {
                dispatchCompletedIfNeeded(directKitchenOrder, completionIdentity)
            } else {
                logCompletedSkip(directKitchenOrder, "duplicate event group")
            }
        }
        return IngressResult.Forwarded
    }

    private fun logCompletedSkip(kitchenOrder: MobileKitchenOrder, reason: String) {
        // Only skips of status 1 are logged. Other statuses pass silently.
        if (kitchenOrder.status != 1) return
        AppLogger.logDebug(
            "[KitchenMessageIngress] Completed not dispatched ($reason) " +
                "orderId=${kitchenOrder.orderId} table=${kitchenOrder.tableNumber} " +
                "timeFinished=${kitchenOrder.timeFinished} eventGroupId=${kitchenOrder.eventGroupId}"
        )
    }

    /**
     * Dedupe por `eventGroupId`: a mensagem é duplicada quando o mesmo `eventGroupId` já foi
     * processado com a mesma assinatura ([dedupSignature]). Pedidos sem `eventGroupId` ficam
     * fora do dedupe.
     */
    private fun isEventGroupDuplicate(activeKitchenOrder: MobileKitchenOrder): Boolean {
        if (activeKitchenOrder.eventGroupId.isEmpty()) return false
        val signature = activeKitchenOrder.dedupSignature()
        // The same `eventGroupId` with a different signature is not a duplicate. It overwrites the
        // stored signature below.
        if (processedEventGroupIds[activeKitchenOrder.eventGroupId] == signature) {
            // Uma sequência pendente de retry deixa passar a cópia.
            if (
                activeKitchenOrder.eventSequenceId > 0L &&
                routeActions.isSequencePendingRetry(activeKitchenOrder.eventSequenceId)
            ) return false
            AppLogger.logDebug("[KitchenMessageIngress] activity eventGroup dedup hit eventGroupId=${activeKitchenOrder.eventGroupId}")
            return true
        }
        // Entries are only added or overwritten here, never removed.
        processedEventGroupIds[activeKitchenOrder.eventGroupId] = signature
        return false
    }

    private fun dispatchCompletedIfNeeded(activeKitchenOrder: MobileKitchenOrder, completionIdentity: CompletionEventIdentity?): IngressResult {
        // Any status other than 1 dispatches nothing.
        if (activeKitchenOrder.status != 1) return IngressResult.Forwarded
        // Remoção confirmada num aparelho par (todas as quantidades negativas) não despacha Completed.
        if (isPeerConfirmedRemoval(activeKitchenOrder)) {
            logCompletedSkip(activeKitchenOrder, "peer confirmed removal")
            return IngressResult.Forwarded
        }
        if (!routeActions.validateCompletedOrder(activeKitchenOrder)) {
            logCompletedSkip(activeKitchenOrder, "rejected by completed validation")
            return IngressResult.Forwarded
        }
        AppLogger.logDebug("[KitchenMessageIngress] dispatch Completed orderId=${activeKitchenOrder.orderId} table=${activeKitchenOrder.tableNumber}")
        routeActions.onCompleted(activeKitchenOrder, completionIdentity)
        return IngressResult.Forwarded
    }

    /**
     * Null content is never a removal. An empty content list matches, because `all` on an empty
     * list is true.
     */
    private fun isPeerConfirmedRemoval(activeKitchenOrder: MobileKitchenOrder): Boolean =
        activeKitchenOrder.eventTypeId == MobileKitchenOrder.EventType.UserConfirmedOrderRemoval.value &&
            activeKitchenOrder.content?.all { it.quantity < 0 } == true

    /**
     * Gson returns null for a null or empty body, giving `parse_failed`. Malformed JSON throws
     * instead, which `route` turns into InvalidMessage.
     */
    private fun parseKitchenOrder(message: SyncMessage): MobileKitchenOrder? =
        if (message.objectType != MobileKitchenOrder::class.java.name) null
        else orderGson.fromJson(message.`object`, MobileKitchenOrder::class.java)
}
