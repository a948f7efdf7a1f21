package pt.xd.kitchendisplay.data.repository

/** Shortens a GUID to its first eight characters. */
internal object GuidSuffixPartOfCompletion : (String) -> CharSequence {
    /**
     * `take(8)` returns strings shorter than eight characters unchanged.
     */
    override fun invoke(it: String) = it.take(8)
}
