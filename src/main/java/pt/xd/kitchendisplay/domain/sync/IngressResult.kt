/*
 * Sealed set of ingress outcomes, so an exhaustive when over IngressResult must handle every case.
 */
package pt.xd.kitchendisplay.domain.sync

sealed interface IngressResult {
    data object Forwarded : IngressResult
    /**
     * Carries the KdsMessageDecision behind the drop.
     */
    data class DuplicateIgnored(val decision: KdsMessageDecision) : IngressResult
    data object ReopenHandled : IngressResult
    data object StaleSyncContext : IngressResult
    data object UnsupportedContent : IngressResult
    data class InvalidMessage(val reason: String) : IngressResult
}
