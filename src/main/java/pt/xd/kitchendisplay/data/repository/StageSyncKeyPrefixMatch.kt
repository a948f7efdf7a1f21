package pt.xd.kitchendisplay.data.repository

/**
 * Predicate matching keys that start with the given order prefix.
 */
internal class StageSyncKeyPrefixMatch(
    private val prefix: String,
) : (String) -> Boolean {
    /**
     * Matches on the prefix alone, whatever identity the key ends with.
     */
    override fun invoke(key: String) = key.startsWith(prefix)
}
