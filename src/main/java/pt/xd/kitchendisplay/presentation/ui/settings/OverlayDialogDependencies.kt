package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.viewmodel.ProductionAreaViewModel
import pt.xd.xdmapi.entities.ProductionArea

/**
 * Non-state dependencies for the overlay dialogs (derived values and external objects).
 */
internal class OverlayDialogDependencies(
    val languagesList: List<Pair<String, String>>,
    val settingsManager: SettingsManager,
    val productionAreas: List<ProductionArea>,
    val selectedAreaId: Int?,
    val productionAreaViewModel: ProductionAreaViewModel,
    val onClearAllDataClick: (() -> Unit)?
)
