/*
 * Dedup verdicts for kitchen messages; shouldProcess is true only for PROCESS.
 */
package pt.xd.kitchendisplay.domain.sync

enum class KdsMessageDecision(val shouldProcess: Boolean) {
    PROCESS(true),
    SKIP_DUPLICATE_PROVISIONAL(false),
    SKIP_PROVISIONAL_AFTER_CANONICAL(false),
    SKIP_DUPLICATE_CANONICAL(false)
}
