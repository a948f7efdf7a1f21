/*
 * Builds the body of a lazy row that holds one fixed-width, full-height StepColumnItem for each
 * step in stepsToDisplay. Each column gets only the orders that ordersByStep maps to its step.
 * Every column receives the whole stepsForMatching list as allSteps. The current time is read from
 * the shared MutableLongState inside each item's content, so each column sees the same clock value
 * and recomposes when that value changes.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

/** Row body for horizontal step columns. */
internal class StepColumnRowContent(
    private val stepsToDisplay: List<ProductionStep>,
    private val stepsForMatching: List<ProductionStep>,
    private val ordersByStep: Map<ProductionStep, List<MobileKitchenOrder>>,
    private val callbacks: ColumnOrderCallbacks,
    private val preferences: InterfacePreferences,
    private val columnBaseWidth: Dp,
    private val transferConfig: ColumnTransferConfig,
    private val visualSelectionKey: String,
    private val isClientMode: Boolean,
    private val sharedCurrentTimeDelegate: MutableLongState,
) : (LazyListScope) -> Unit {
    /**
     * The instance itself is the lambda passed as the lazy list's content, so Compose calls this
     * while it builds the list.
     */
    override fun invoke(p1: LazyListScope) {
        // Items are keyed by step.id, so ids must be unique in stepsToDisplay, because Compose
        // lazy lists reject duplicate keys. A step with no entry in ordersByStep shows an empty
        // list.
        p1.items(
            items = stepsToDisplay,
            key = { step -> step.id },
        ) { step ->
            StepColumnItem(
                step = step,
                allSteps = stepsForMatching,
                orders = ordersByStep[step] ?: emptyList(),
                callbacks = callbacks,
                preferences = preferences,
                modifier = Modifier
                    .width(columnBaseWidth)
                    .fillMaxHeight(),
                transferConfig = transferConfig,
                currentTime = sharedCurrentTimeDelegate.longValue,
                interactionKey = visualSelectionKey,
                isClientMode = isClientMode,
            )
        }
    }
}
