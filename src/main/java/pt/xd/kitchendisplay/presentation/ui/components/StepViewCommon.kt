package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.entities.buildStageAwareKey
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Empty state shown when no production steps are configured at all.
 */
@Composable
fun EmptyStepsConfigurationPlaceholder(
    modifier: Modifier = Modifier
) {
    val dimens = responsiveDimens()

    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(dimens.paddingXLarge),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "⚠️",
                fontSize = dimens.textXXLarge,
                style = MaterialTheme.typography.displayMedium
            )
            Text(
                text = stringResource(R.string.no_production_steps_received),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.waiting_server_steps_configuration),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Step list to render: every production step except the one with id 3, which
 * is appended last only when [showCompleted] is set.
 */
fun calculateStepsToDisplay(
    availableSteps: List<ProductionStep>,
    showCompleted: Boolean
): List<ProductionStep> {
    // Step id 3 is pulled out of its original position so it can only ever appear last.
    val mainSteps = availableSteps.filter { it.id != 3 }
    // find keeps only the first step with id 3; any further ones are dropped from both lists.
    val finishedStep = availableSteps.find { it.id == 3 }
    // With showCompleted set but no step id 3 available, the result is the same as with it unset.
    return if (showCompleted && finishedStep != null) {
        mainSteps + finishedStep
    } else {
        mainSteps
    }
}

/**
 * Group [orders] by the production step they should be rendered under.
 *
 * `stepsForMatching` is the step list used to resolve each order's step;
 * `stepsToDisplay` decides which groups are built.
 */
fun groupOrdersByDisplayedSteps(
    orders: List<MobileKitchenOrder>,
    stepsForMatching: List<ProductionStep>,
    stepsToDisplay: List<ProductionStep>,
    canonicalInitialStageId: Int
): Map<ProductionStep, List<MobileKitchenOrder>> {
    // Each order's step is resolved again for every displayed step. An order whose step resolves
    // to null, or to a step not in stepsToDisplay, lands in no group. Every displayed step gets a
    // key, possibly with an empty list.
    return stepsToDisplay.associateWith { step ->
        orders.filter { order ->
            ProductionStep.getStepForOrderOrNull(order, stepsForMatching, canonicalInitialStageId)?.id == step.id
        }
    }
}

/**
 * Flatten order groups in step order into the linear list of visible cards.
 * Dedupes by stage-aware key so the same order can't appear twice when it
 * routes into multiple groups.
 */
fun flattenOrdersAcrossSteps(
    stepsToDisplay: List<ProductionStep>,
    ordersByStep: Map<ProductionStep, List<MobileKitchenOrder>>
): List<MobileKitchenOrder> {
    val seen = mutableSetOf<String>()
    return buildList {
        stepsToDisplay.forEach { step ->
            (ordersByStep[step] ?: emptyList()).forEach { order ->
                val key = order.buildStageAwareKey()
                // add() returns false for a key already seen, so the first occurrence wins: an
                // order stays under the earliest step in stepsToDisplay order.
                if (seen.add(key)) add(order)
            }
        }
    }
}

/**
 * Set up keyboard navigation + selection flows for a step view. Wires the
 * manager with the currently-visible flat order list, then returns the
 * currently-selected order key (or null when keyboard mode is off / nothing
 * is selected).
 */
@Composable
fun rememberStepViewKeyboardSelection(
    flatOrders: List<MobileKitchenOrder>
): String? {
    // Step views navigate a single column without split cards.
    LaunchedEffect(Unit) {
        OrderSelectionManager.setSplitCardsMode(false)
        OrderSelectionManager.setColumnCount(1)
    }
    // Re-runs whenever the flat list changes. The visible list is updated before the selection is
    // checked against it.
    LaunchedEffect(flatOrders) {
        OrderSelectionManager.setVisibleOrders(flatOrders)
        OrderSelectionManager.ensureValidSelection(flatOrders)
    }
    DisposableEffect(Unit) {
        // Leaving the step view resets the shared selection manager, so the next screen starts
        // without this view's selection or layout settings.
        onDispose { OrderSelectionManager.clear() }
    }
    val selectedKey by OrderSelectionManager.selectedKey.collectAsState()
    val keyboardEnabled by KeyboardConfigManager.keyboardEnabledFlow.collectAsState()
    // The selected key is still collected while the keyboard is off, but it is hidden here so no
    // card shows as selected.
    return if (keyboardEnabled) selectedKey else null
}

/**
 * Header of a single step column: localised name plus the order count.
 */
@Composable
fun StepHeaderTop(
    step: ProductionStep,
    count: Int,
    modifier: Modifier = Modifier
) {
    val dimens = responsiveDimens()
    val ctx = LocalContext.current

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(dimens.paddingLarge),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimens.paddingXSmall),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = step.getDisplayName(ctx),
                color = step.textColor,
                fontSize = dimens.textXLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )

            Surface(
                shape = MaterialTheme.shapes.small,
                color = step.textColor.copy(alpha = 0.2f)
            ) {
                Text(
                    text = count.toString(),
                    modifier = Modifier.padding(
                        horizontal = dimens.paddingMedium,
                        vertical = dimens.paddingXSmall
                    ),
                    color = step.textColor,
                    fontSize = dimens.textMedium,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
