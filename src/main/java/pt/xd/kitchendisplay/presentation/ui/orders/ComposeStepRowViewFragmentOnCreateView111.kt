package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.ui.components.RowOrderCallbacks
import pt.xd.kitchendisplay.presentation.ui.components.StepHeaderLayout
import pt.xd.kitchendisplay.presentation.ui.components.StepRowDisplayConfig
import pt.xd.kitchendisplay.presentation.ui.components.StepRowView
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences

internal class ComposeStepRowViewFragmentOnCreateView111(
    private val fragment: ComposeStepRowViewFragment,
    private val showCompletedState: State<Boolean>,
    private val productionSteps: State<List<ProductionStep>>,
    private val headerLeft: State<Boolean>,
    private val preferences: State<InterfacePreferences>,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    /**
     * Draws the step row from the fragment's view model and the four State values captured at
     * construction.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // When the change flags and the composer both allow skipping, nothing is re-emitted and
        // the previous output stays on screen.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end are both guarded the same way, so they stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    1873428185,
                    changed,
                    -1,
                    "pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewFragment.onCreateView.<anonymous>.<anonymous>.<anonymous> (ComposeStepRowViewFragment.kt:79)",
                )
            }

            // Reading each State's value here subscribes this body to it, so a change to any of
            // them re-runs it and re-queries the view model.
            StepRowView(
                orders = fragment.viewModel.getVisibleOrders(),
                callbacks = RowOrderCallbacks(
                    onOrderClick = { fragment.onOrderClick(it) },
                    onOrderLongClick = { fragment.onOrderLongClick(it) },
                    onPreviousStep = { fragment.moveOrderToPreviousStep(it) },
                    onCompleteOrder = { fragment.handleCompletedOrder(it, true) },
                ),
                modifier = null as Modifier?,
                config = StepRowDisplayConfig(
                    showCompleted = showCompletedState.value,
                    productionSteps = productionSteps.value,
                    stepHeaderLayout = if (headerLeft.value) {
                        StepHeaderLayout.Left
                    } else {
                        StepHeaderLayout.Top
                    },
                    initialStepId = fragment.viewModel.getCanonicalInitialStageId(),
                ),
                interfacePreferences = preferences.value,
                isClientMode = fragment.viewModel.isClientModeSteps(),
                composer = composer,
                changed = 4104,
                defaultsChanged = 4,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
