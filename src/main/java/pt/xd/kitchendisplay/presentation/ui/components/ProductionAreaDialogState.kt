/*
 * Groups what two dialogs need into one immutable value: visibility flags for each dialog, the
 * production areas, the selected and pending area ids (either may be null), a view model, and
 * callbacks for dismissing, changing the pending id and showing the overwrite dialog.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import pt.xd.kitchendisplay.presentation.viewmodel.ProductionAreaViewModel
import pt.xd.xdmapi.entities.ProductionArea

data class ProductionAreaDialogState(
    val showProductionAreaDialog: Boolean,
    val showOverwritePrintersDialog: Boolean,
    val productionAreas: List<ProductionArea>,
    val selectedAreaId: Int?,
    val pendingAreaId: Int?,
    val productionAreaViewModel: ProductionAreaViewModel,
    val onProductionAreaDialogDismiss: () -> Unit,
    val onOverwritePrintersDialogDismiss: () -> Unit,
    val onPendingAreaIdChange: (Int?) -> Unit,
    val onShowOverwritePrintersDialog: (Int) -> Unit,
)
