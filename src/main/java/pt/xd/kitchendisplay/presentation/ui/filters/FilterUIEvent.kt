/*
 * Defines, as a sealed class, the events the filter dialog can emit: search text changes, toggles
 * of a single zone, table, order number or article value, and clear, apply and close actions.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

/**
 * Eventos da UI de filtros
 */
sealed class FilterUIEvent {
    data class SearchQueryChanged(val query: String) : FilterUIEvent()
    data class ZoneToggled(val zone: String) : FilterUIEvent()
    data class TableToggled(val table: String) : FilterUIEvent()
    data class OrderNumberToggled(val orderNumber: String) : FilterUIEvent()
    data class ArticleToggled(val article: String) : FilterUIEvent()
    /**
     * Objects carry no data, so each is a single shared instance that a `when` can match by
     * identity.
     */
    object ClearAllFilters : FilterUIEvent()
    object ApplyFilters : FilterUIEvent()
    object CloseDialog : FilterUIEvent()
}
