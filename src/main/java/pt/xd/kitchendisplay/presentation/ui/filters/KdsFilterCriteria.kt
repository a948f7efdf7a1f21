package pt.xd.kitchendisplay.presentation.ui.filters

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Data class representing the current KDS filter criteria.
 */
@Parcelize
data class KdsFilterCriteria(
    /** Selected zones */
    val zones: Set<String> = emptySet(),

    /** Selected articles */
    val articles: Set<String> = emptySet(),

    /** Selected tables */
    val tables: Set<String> = emptySet(),

    /** Selected order numbers */
    val orderNumbers: Set<String> = emptySet(),

    /** Free-text search query */
    val searchQuery: String = ""
) : Parcelable {

    /**
     * Returns true if at least one filter is active.
     */
    fun hasActiveFilters(): Boolean =
        zones.isNotEmpty() ||
        articles.isNotEmpty() ||
        tables.isNotEmpty() ||
        orderNumbers.isNotEmpty() ||
        searchQuery.isNotBlank()

    /**
     * Returns a count of active filter criteria.
     */
    fun getActiveFilterCount(): Int =
        zones.size + articles.size + tables.size + orderNumbers.size +
                if (searchQuery.isNotBlank()) 1 else 0
}
