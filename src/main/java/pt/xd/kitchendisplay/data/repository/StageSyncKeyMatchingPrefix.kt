package pt.xd.kitchendisplay.data.repository

/** Keys that start with [prefix] and end with `|` plus one of the [identities]. */
internal class StageSyncKeyMatchingPrefix(
    private val prefix: String,
    private val identities: Set<String>,
) : (String) -> Boolean {
    /**
     * Both tests must pass, and the identity must follow a literal `|`; an empty identities set
     * never matches.
     */
    override fun invoke(key: String): Boolean =
        key.startsWith(prefix) && identities.any { key.endsWith("|$it") }
}
