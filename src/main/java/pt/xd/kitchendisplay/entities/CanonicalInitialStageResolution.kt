/*
 * Outcome of deriving an area's entry stage: one stage, several candidates, or no usable workflow.
 */
package pt.xd.kitchendisplay.entities

sealed class CanonicalInitialStageResolution {
    data class Resolved(val stageId: Int) : CanonicalInitialStageResolution()
    data class Ambiguous(val candidateIds: Set<Int>) : CanonicalInitialStageResolution()
    data object Unavailable : CanonicalInitialStageResolution()
}
