package pt.xd.kitchendisplay.domain.sync

/**
 * Callbacks de efeito para o tratamento de mensagens "completed" recebidas.
 */
data class CompletedMessageHandlerHooks(
    val onHandled: () -> Unit = {},
    /** Recebe o motivo pelo qual a mensagem foi ignorada. */
    val onSkipped: (reason: String) -> Unit = {},
    val onTombstonesMarked: (guids: Set<String>) -> Unit = {},
    /** Recebe o eventSequenceId cuja escrita no repositório falhou. */
    val onRepositoryPersistFailed: (eventSequenceId: Int) -> Unit = {},
    /** Recebe o eventSequenceId cujas escritas no repositório foram todas aplicadas. */
    val onRepositoryPersistApplied: (eventSequenceId: Int) -> Unit = {},
)
