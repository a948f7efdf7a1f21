/*
 * Connects ComposeStepRowViewFragment to StepRowView. It observes the view model's visibleOrders
 * LiveData, sends each row callback back to a fragment method, and packs the caller's flags into a
 * StepRowDisplayConfig. No state is held here: the fragment, its view model and the caller own it,
 * and the row redraws when visibleOrders emits or new arguments arrive.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.ui.components.RowOrderCallbacks
import pt.xd.kitchendisplay.presentation.ui.components.StepHeaderLayout
import pt.xd.kitchendisplay.presentation.ui.components.StepRowDisplayConfig
import pt.xd.kitchendisplay.presentation.ui.components.StepRowView
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences

/**
 * Draws the step row from the fragment's view model and the values observed by the fragment.
 */
@Composable
internal fun ComposeStepRowViewContent(
    fragment: ComposeStepRowViewFragment,
    showCompleted: Boolean,
    productionSteps: List<ProductionStep>,
    headerLayoutLeft: Boolean,
    interfacePreferences: InterfacePreferences,
) {
    // The list starts empty, so the row draws with no orders until the LiveData first emits.
    val orders by fragment.viewModel.visibleOrders.observeAsState(emptyList())
    StepRowView(
        orders = orders,
        callbacks = RowOrderCallbacks(
            onClick = { fragment.onOrderClick(it) },
            onLongClick = { fragment.onOrderLongClick(it) },
            onMoveBack = { fragment.moveOrderToPreviousStep(it) },
            onConfirmCancellation = { fragment.handleCompletedOrder(it, true) },
        ),
        displayConfig = StepRowDisplayConfig(
            showCompletedRow = showCompleted,
            customSteps = productionSteps,
            headerLayout = if (headerLayoutLeft) {
                // A true headerLayoutLeft picks Left and anything else picks Top, so Top is used
                // unless the caller asks for Left.
                StepHeaderLayout.Left
            } else {
                StepHeaderLayout.Top
            },
            canonicalInitialStageId = fragment.viewModel.canonicalInitialStageId,
        ),
        preferences = interfacePreferences,
        isClientMode = fragment.viewModel.isClientModeSteps,
    )
}
