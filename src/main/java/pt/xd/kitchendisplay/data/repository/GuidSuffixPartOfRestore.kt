package pt.xd.kitchendisplay.data.repository

/** Shortens a GUID to its first eight characters. */
internal object GuidSuffixPartOfRestore : (String) -> CharSequence {
    /**
     * A GUID shorter than eight characters is returned whole.
     */
    override fun invoke(it: String) = it.take(8)
}
