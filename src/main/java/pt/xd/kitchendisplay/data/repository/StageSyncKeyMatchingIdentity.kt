package pt.xd.kitchendisplay.data.repository

/** Keys that end with `|` plus one of the [identities]. */
internal class StageSyncKeyMatchingIdentity(
    private val identities: Set<String>,
) : (String) -> Boolean {
    /**
     * The `|` stops identity `b` from matching key `x|ab`; an empty set matches nothing.
     */
    override fun invoke(key: String): Boolean = identities.any { key.endsWith("|$it") }
}
