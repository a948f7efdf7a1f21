/*
 * Keeps the cook list and cook selection for the chosen production area in Compose state and shows
 * a cook picker dialog from it. rememberCookSelectionState reads the area id from
 * ProductionAreaViewModel and reads the cooks, loading flag and selected cook from
 * CookSelectionViewModel. It reloads the cooks when the area changes and adds callbacks that call
 * back into CookSelectionViewModel. The dialog composable builds this state before checking
 * showDialog, so loading runs even while the dialog is hidden.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import pt.xd.kitchendisplay.presentation.viewmodel.CookSelectionViewModel
import pt.xd.kitchendisplay.presentation.viewmodel.ProductionAreaViewModel
import pt.xd.xdmapi.entities.ProductionAreaEmployee

/**
 * Composable que fornece um estado de seleção de cozinheiros
 */
@Composable
fun rememberCookSelectionState(
    productionAreaViewModel: ProductionAreaViewModel,
    cookSelectionViewModel: CookSelectionViewModel = viewModel()
): CookSelectionState {
    val selectedAreaId by productionAreaViewModel.selectedAreaId.collectAsState()
    val cooks by cookSelectionViewModel.cooks.collectAsState()
    val isLoading by cookSelectionViewModel.isLoading.collectAsState()
    val currentSelectedCook by cookSelectionViewModel.selectedCook.collectAsState()
    
    // Carregar cozinheiros quando a área mudar
    LaunchedEffect(selectedAreaId) {
        // Runs on first composition and after that only when selectedAreaId changes; a change
        // cancels the previous effect before the new load starts.
        cookSelectionViewModel.loadCooksForArea(selectedAreaId)
    }
    
    // Any change in the four keys builds a new CookSelectionState; cookSelectionViewModel is not a
    // key, so a new view model instance would not replace the captured lambdas.
    return remember(selectedAreaId, cooks, isLoading, currentSelectedCook) {
        CookSelectionState(
            selectedAreaId,
            cooks,
            isLoading,
            currentSelectedCook,
            { cook -> cookSelectionViewModel.selectCook(cook) },
            { cookSelectionViewModel.clearSelection() },
            { cookId -> cookSelectionViewModel.findCookById(cookId) }
        )
    }
}

/**
 * Composable simples que gerencia o modal de seleção de cozinheiros
 */
@Composable
fun ProductionAreaCookSelectionDialog(
    showDialog: Boolean,
    productionAreaViewModel: ProductionAreaViewModel,
    onCookSelected: (ProductionAreaEmployee) -> Unit,
    onDismiss: () -> Unit,
    cookSelectionViewModel: CookSelectionViewModel = viewModel()
) {
    val cookState = rememberCookSelectionState(
        productionAreaViewModel = productionAreaViewModel,
        cookSelectionViewModel = cookSelectionViewModel
    )
    
    if (showDialog) {
        // The caller's onCookSelected runs first, then the view model records the selection.
        CookSelectionDialog(
            cooks = cookState.cooks,
            onCookSelected = { cook ->
                onCookSelected(cook)
                cookState.onCookSelected(cook)
            },
            onDismiss = onDismiss
        )
    }
}
