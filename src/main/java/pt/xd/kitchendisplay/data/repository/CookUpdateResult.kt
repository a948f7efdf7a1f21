/*
 * Result of a cook update: Updated with the matched key, archived flag and cook, otherwise
 * Unchanged or NoMatch.
 */
package pt.xd.kitchendisplay.data.repository

sealed interface CookUpdateResult {
    data class Updated(
        val matchedUniqueKey: String,
        val updatedArchived: Boolean,
        val cookId: Int?,
        val cookName: String?
    ) : CookUpdateResult

    data object Unchanged : CookUpdateResult

    data object NoMatch : CookUpdateResult
}
