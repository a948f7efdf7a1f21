package pt.xd.kitchendisplay.data.repository

/** Shortens a GUID to its first eight characters for the GUID suffix. */
internal object GuidSuffixPart : (String) -> CharSequence {
    /**
     * Strings shorter than eight characters come back whole and are not padded.
     */
    override fun invoke(it: String) = it.take(8)
}
