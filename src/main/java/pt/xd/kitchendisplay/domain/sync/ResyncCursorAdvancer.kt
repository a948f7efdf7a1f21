package pt.xd.kitchendisplay.domain.sync

/**
 * Cursor de resync por `eventSequenceId`: avança com sequências aplicadas e recebe as
 * sequências rejeitadas, duplicadas ou pendentes de retry.
 */
interface ResyncCursorAdvancer {
    /** Avança o cursor para a sequência aplicada. */
    fun advance(eventSequenceId: Int)

    /** Regista um duplicado canónico observado para a sequência. */
    fun noteDuplicateProcessed(eventSequenceId: Int)

    /** Rejeita a sequência cujo processamento falhou. */
    fun reject(eventSequenceId: Int)

    /** Indica se a sequência aguarda nova tentativa. */
    fun isPendingRetry(eventSequenceId: Int): Boolean

    /**
     * `NoOp` never reports a pending retry. With it, the ingress drops every canonical duplicate
     * and every repeated event group.
     */
    companion object {
        /** Implementação sem efeito. */
        val NoOp: ResyncCursorAdvancer = object : ResyncCursorAdvancer {
            override fun advance(eventSequenceId: Int) {}
            override fun reject(eventSequenceId: Int) {}
            override fun noteDuplicateProcessed(eventSequenceId: Int) {}
            override fun isPendingRetry(eventSequenceId: Int): Boolean = false
        }
    }
}
