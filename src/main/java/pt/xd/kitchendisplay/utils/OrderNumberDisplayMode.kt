package pt.xd.kitchendisplay.utils

/**
 * How KDS headers show the order reference (ticket number).
 */
object OrderNumberDisplayMode {
    const val LABELLED = "labelled"
    const val NUMBER_ONLY = "number_only"
    const val HASH = "hash"

    /**
     * Null or unknown values fall back to NUMBER_ONLY.
     */
    fun sanitize(value: String?): String = when (value) {
        LABELLED, NUMBER_ONLY, HASH -> value
        else -> NUMBER_ONLY
    }
}
