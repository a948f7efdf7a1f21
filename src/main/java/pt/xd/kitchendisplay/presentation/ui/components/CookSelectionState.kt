package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.xdmapi.entities.ProductionAreaEmployee

/**
 * State holder for cook selection data.
 *
 * This data class encapsulates all cook/employee-related state and callbacks.
 * No logic - just grouped data and callbacks.
 */
data class CookSelectionState(
    val selectedAreaId: Int?,
    val cooks: List<ProductionAreaEmployee>,
    val isLoading: Boolean,
    val selectedCook: ProductionAreaEmployee?,
    val onCookSelected: (ProductionAreaEmployee) -> Unit,
    val onClearSelection: () -> Unit,
    val findCookById: (Int) -> ProductionAreaEmployee?
)
