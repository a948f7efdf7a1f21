/*
 * Runs a two-step dialog flow for choosing a production area. A selection dialog lists the areas
 * as radio buttons. When the view model reports local printers and the tapped area differs from
 * the selected one, a second dialog asks whether to overwrite those printers. Dialog visibility,
 * the pending area id and the selected area id all come from a caller-owned
 * ProductionAreaDialogState. The composables read that state and report changes only through its
 * callbacks. The top-level helper functions hold the branching, and the view model does the
 * selecting, saving, clearing and restoring.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.viewmodel.ProductionAreaViewModel
import pt.xd.xdmapi.entities.ProductionArea

/**
 * Composable that manages production area dialog flow
 * Handles production area selection and overwrite printers dialogs
 */
@Composable
fun ProductionAreaDialog(
    state: ProductionAreaDialogState
) {
    // Helper function to determine if overwrite dialog should be shown
    val shouldShowOverwriteDialog: (Int) -> Boolean = { areaId ->
        val hasLocalPrinters = state.productionAreaViewModel.hasLocalPrinters()
        val isDifferentArea = state.selectedAreaId == null || areaId != state.selectedAreaId
        hasLocalPrinters && isDifferentArea
    }
    
    // Tapping a row records the pending id and selects it in the view model first.
    // handleAreaSelection then either saves it at once or hands off to the overwrite dialog. For
    // example, with local printers, selectedAreaId 3 and a tap on area 5, the overwrite dialog
    // opens. A tap on area 3 is saved directly. "None" clears the saved area and closes without
    // any save.
    if (state.showProductionAreaDialog) {
        ProductionAreaSelectionDialog(
            productionAreas = state.productionAreas,
            selectedAreaId = state.selectedAreaId,
            onAreaSelected = { areaId ->
                state.onPendingAreaIdChange(areaId)
                state.productionAreaViewModel.selectProductionArea(areaId)
                handleAreaSelection(
                    shouldShow = shouldShowOverwriteDialog(areaId),
                    areaId = areaId,
                    productionAreaViewModel = state.productionAreaViewModel,
                    onDismissProductionDialog = { state.onProductionAreaDialogDismiss() },
                    onShowOverwriteDialog = state.onShowOverwritePrintersDialog
                )
            },
            onClearSelection = {
                state.productionAreaViewModel.clearSavedArea()
                state.onProductionAreaDialogDismiss()
            },
            onDismiss = {
                handleProductionAreaDismiss(
                    pendingAreaId = state.pendingAreaId,
                    selectedAreaId = state.selectedAreaId,
                    productionAreaViewModel = state.productionAreaViewModel
                )
                state.onProductionAreaDialogDismiss()
            },
            onSave = {
                val areaId = state.pendingAreaId
                handleProductionAreaSave(
                    pendingAreaId = areaId,
                    shouldShowOverwriteDialog = areaId?.let { shouldShowOverwriteDialog(it) } ?: false,
                    productionAreaViewModel = state.productionAreaViewModel,
                    onDismissProductionDialog = { state.onProductionAreaDialogDismiss() },
                    onShowOverwriteDialog = state.onShowOverwritePrintersDialog
                )
            }
        )
    }
    
    // Both choices select the pending area again before saving, so the save uses that id whatever
    // the view model currently holds. With a null pending id, neither choice saves anything and
    // both only close the dialog.
    if (state.showOverwritePrintersDialog) {
        OverwritePrintersDialog(
            onOverwrite = {
                state.pendingAreaId?.let { areaId ->
                    state.productionAreaViewModel.selectProductionArea(areaId)
                    // Closing is deferred to the completion lambda, so the dialog stays open until
                    // saveSelectedArea reports back.
                    state.productionAreaViewModel.saveSelectedArea(overwritePrinters = true) {
                        state.onOverwritePrintersDialogDismiss()
                    }
                } ?: state.onOverwritePrintersDialogDismiss()
            },
            onKeepLocal = {
                state.pendingAreaId?.let { areaId ->
                    state.productionAreaViewModel.selectProductionArea(areaId)
                    // No completion callback is passed here, so the dismiss below runs straight
                    // away rather than after the save.
                    state.productionAreaViewModel.saveSelectedArea(overwritePrinters = false)
                }
                state.onOverwritePrintersDialogDismiss()
            },
            onDismiss = {
                dismissOverwritePrintersDialog(
                    productionAreaViewModel = state.productionAreaViewModel,
                    onDismiss = { state.onOverwritePrintersDialogDismiss() }
                )
            }
        )
    }
}

/**
 * Stateless dialog whose radio state follows selectedAreaId only. The caller decides what each
 * action does, and all three actions other than row taps come back through the passed callbacks.
 */
@Composable
fun ProductionAreaSelectionDialog(
    productionAreas: List<ProductionArea>,
    selectedAreaId: Int?,
    onAreaSelected: (Int) -> Unit,
    onClearSelection: () -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { 
            Text(
                stringResource(R.string.select_production_area),
                color = MaterialTheme.colorScheme.onSurface
            ) 
        },
        text = {
            Column {
                Text(
                    stringResource(R.string.select_production_area_desc),
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp
                )
                // The whole row and its radio button both call onAreaSelected with the same id, so
                // a tap anywhere on the row selects it. An empty list shows just the description
                // and the buttons.
                productionAreas.forEach { area ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onAreaSelected(area.id) }
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Selected and unselected colours are both primary, so only the filled dot
                        // distinguishes the chosen area.
                        RadioButton(
                            selected = selectedAreaId == area.id,
                            onClick = { onAreaSelected(area.id) },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = MaterialTheme.colorScheme.primary,
                                unselectedColor = MaterialTheme.colorScheme.primary
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = area.name,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp
                        )
                    }
                }
            }
        },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel shares onDismiss with tapping outside the dialog. Through
                // handleProductionAreaDismiss, either path can still persist a tapped area.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.cancel))
                }
                // Save only fires onSave. Whether an overwrite prompt follows is decided by the
                // caller from the pending id.
                Button(
                    onClick = onSave,
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text(stringResource(R.string.save))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onClearSelection) {
                // "None" sits in the dismiss slot and triggers onClearSelection, not onDismiss.
                Text(stringResource(R.string.none))
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * The prompt has no dismiss button: both choices sit side by side in the confirm slot. Tapping
 * outside goes to onDismiss, which in ProductionAreaDialog restores the area saved in preferences.
 */
@Composable
fun OverwritePrintersDialog(
    onOverwrite: () -> Unit,
    onKeepLocal: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Overwrite Printers?") },
        text = {
            Text("You are logged in as POS user. Do you want to overwrite local printer configuration with area printers or keep your local settings?")
        },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onKeepLocal) {
                    Text("Keep Local")
                }
                TextButton(onClick = onOverwrite) {
                    Text("Overwrite")
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Handles a single row tap. With shouldShow true, the selection dialog closes and the overwrite
 * dialog opens for areaId. Otherwise the area is saved without overwriting printers and the
 * selection dialog stays open.
 */
fun handleAreaSelection(
    shouldShow: Boolean,
    areaId: Int,
    productionAreaViewModel: ProductionAreaViewModel,
    onDismissProductionDialog: () -> Unit,
    onShowOverwriteDialog: (Int) -> Unit
) {
    if (shouldShow) {
        // Show overwrite dialog
        onDismissProductionDialog()
        // The production dialog is closed before the overwrite dialog is shown, so the two are not
        // both visible.
        onShowOverwriteDialog(areaId)
    } else {
        // Nothing to overwrite, just persist the selected areaId
        productionAreaViewModel.saveSelectedArea(overwritePrinters = false)
        // Don't dismiss dialog - let user see their selection
    }
}

/**
 * Persists on dismiss only when the pending id matches the selected id. For example, pending 4 and
 * selected 4 saves without overwrite. Pending 4 and selected 2, or pending null, saves nothing.
 */
fun handleProductionAreaDismiss(
    pendingAreaId: Int?,
    selectedAreaId: Int?,
    productionAreaViewModel: ProductionAreaViewModel
) {
    // If user dismissed without clicking OK, but they selected an area (radio button),
    // still mark it as saved
    if (pendingAreaId != null && pendingAreaId == selectedAreaId) {
        // This path always passes overwritePrinters false, so dismissing never replaces local
        // printers.
        productionAreaViewModel.saveSelectedArea(overwritePrinters = false)
    }
}

/**
 * Handles the Save button. A null pending id just closes the dialog. Otherwise the caller's
 * overwrite decision picks between prompting and saving directly.
 */
fun handleProductionAreaSave(
    pendingAreaId: Int?,
    shouldShowOverwriteDialog: Boolean,
    productionAreaViewModel: ProductionAreaViewModel,
    onDismissProductionDialog: () -> Unit,
    onShowOverwriteDialog: (Int) -> Unit
) {
    if (pendingAreaId != null) {
        // Check if we should show overwrite dialog
        if (shouldShowOverwriteDialog) {
            onDismissProductionDialog()
            // The pending id is handed to the overwrite dialog. Its choices then select and save
            // that same id.
            onShowOverwriteDialog(pendingAreaId)
        } else {
            // Nothing to overwrite, just persist the selected areaId
            productionAreaViewModel.saveSelectedArea(overwritePrinters = false)
            // Unlike handleAreaSelection, Save closes the selection dialog after persisting.
            onDismissProductionDialog()
        }
    } else {
        // Nothing was tapped, so there is nothing to save and the dialog simply closes.
        onDismissProductionDialog()
    }
}

/**
 * Handles dismissing the overwrite prompt without choosing. The view model's area is reset from
 * preferences, which undoes the selectProductionArea call made when the row was tapped.
 */
fun dismissOverwritePrintersDialog(
    productionAreaViewModel: ProductionAreaViewModel,
    onDismiss: () -> Unit
) {
    // User dismissed overwrite dialog - restore saved areaId if there was one
    productionAreaViewModel.restoreSelectedAreaFromPrefs()
    // The restore runs before the dismiss callback, so the view model is reset by the time the
    // caller hides the dialog.
    onDismiss()
}
