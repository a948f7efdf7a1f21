/*
 * Builds the lazy-list content for a stack of production steps, one row per step, as a function
 * object applied to a LazyListScope. Each row receives its step's orders from the map, plus the
 * shared callbacks, header layout, preferences, transfer settings, selection key and current time,
 * and is always drawn in vertical mode.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class StepRowContentItems(
    private val stepsToDisplay: List<ProductionStep>,
    private val ordersByStep: Map<ProductionStep, List<MobileKitchenOrder>>,
    private val allAvailableSteps: List<ProductionStep>,
    private val callbacks: RowOrderCallbacks,
    private val displayConfig: StepRowDisplayConfig,
    private val preferences: InterfacePreferences,
    private val transferConfig: RowTransferConfig,
    private val visualSelectionKey: String,
    private val sharedCurrentTimeDelegate: MutableLongState
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        val list = stepsToDisplay
        // Each key is "step_row_" plus the step id, so step id 4 gives "step_row_4"; step ids must
        // be unique in the list, as lazy-list keys must be, and a null contentType puts every row
        // in one reuse group.
        scope.items(
            count = list.size,
            key = { "step_row_${list[it].id}" },
            contentType = { null }
        ) { index ->
            val step = list[index]
            // A step with no entry in the map still gets a row, shown with no orders.
            val orders = ordersByStep[step] ?: emptyList()
            // The shared time is read inside the item content, so a change to it recomposes the
            // rows that read it.
            StepRowItem(
                step = step,
                allAvailableSteps = allAvailableSteps,
                ordersInStep = orders,
                callbacks = callbacks,
                headerLayout = displayConfig.headerLayout,
                preferences = preferences,
                transferConfig = transferConfig,
                currentTime = sharedCurrentTimeDelegate.longValue,
                selectedKey = visualSelectionKey,
                isHorizontalLayout = false
            )
        }
    }
}
