package pt.xd.kitchendisplay.presentation.ui.filters

/**
 * Available filter option values derived from the KDS data.
 */
data class KdsFilterOptions(
    val zones: List<String> = emptyList(),
    val articles: List<String> = emptyList(),
    val tables: List<String> = emptyList(),
    val orderNumbers: List<String> = emptyList()
)
