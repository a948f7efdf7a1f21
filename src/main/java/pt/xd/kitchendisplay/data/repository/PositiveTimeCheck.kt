package pt.xd.kitchendisplay.data.repository

/** Keeps only positive times. */
internal object PositiveTimeCheck : (Long) -> Boolean {
    /**
     * Zero and negative values are rejected, so only strictly positive times pass.
     */
    override fun invoke(it: Long) = it > 0
}
