package pt.xd.kitchendisplay.domain.utils

/**
 * Pure index math for refire / reactivate flows so duplicate rounds of the same order number
 * never collide or overwrite the live card when inserting another copy.
 */
object OrderRestoreIndexing {

    /**
     * Insert a restored/refired order beside any live member of the same order number.
     * Only trust [preferredIndex] when no live card with this id exists.
     */
    fun resolveInsertIndex(
        existingActiveIndex: Int,
        preferredIndex: Int?,
        listSize: Int,
    ): Int {
        return when {
            // A live card at index 3 in a list of 5 gives 4; at the last index 4 it gives 5, an
            // append. A preferredIndex of -2 gives 0, and 9 gives 5.
            existingActiveIndex >= 0 -> (existingActiveIndex + 1).coerceAtMost(listSize)
            preferredIndex != null -> preferredIndex.coerceIn(0, listSize)
            else -> listSize
        }
    }
}
