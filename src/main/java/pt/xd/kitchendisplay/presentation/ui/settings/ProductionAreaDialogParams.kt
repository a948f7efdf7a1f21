package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.viewmodel.ProductionAreaViewModel
import pt.xd.xdmapi.entities.ProductionArea

/**
 * Parameters for the production-area selection dialog.
 */
internal data class ProductionAreaDialogParams(
    val productionAreas: List<ProductionArea>,
    val selectedAreaId: Int?,
    val pendingAreaId: Int?,
    val productionAreaViewModel: ProductionAreaViewModel,
    val onPendingAreaIdChange: (Int?) -> Unit,
    val onClearSelection: () -> Unit,
    val onShowOverwriteDialog: (Int?) -> Unit,
    val onDismiss: () -> Unit
)
