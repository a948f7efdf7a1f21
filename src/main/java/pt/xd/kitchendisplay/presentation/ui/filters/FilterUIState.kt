package pt.xd.kitchendisplay.presentation.ui.filters

/**
 * Estado da UI específico para o diálogo de filtros
 */
data class FilterUIState(
    val isLoading: Boolean = false,
    val options: KdsFilterOptions = KdsFilterOptions(),
    val criteria: KdsFilterCriteria = KdsFilterCriteria(),
    val searchQuery: String = "",
    val error: String? = null
)
