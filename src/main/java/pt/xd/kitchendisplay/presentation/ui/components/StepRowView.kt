/*
 * Renders the step-row kitchen layout. The top composable resolves the configured steps and groups
 * the orders by displayed step. It flattens those groups for keyboard selection, then hands each
 * step to StepRowItem, either in a weighted Column in client mode or through a LazyColumn content
 * builder. StepRowItem places the header, measures the room left for cards and fills a LazyRow
 * from a content builder. Transfer key sets and one clock are remembered once at the top and
 * passed down unchanged. Per-card state is remembered from them, and StepRowOrderCardInternal
 * forwards the row callbacks to the shared card body.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.entities.ProductionStep
import pt.xd.kitchendisplay.presentation.utils.rememberConfirmTransferCallback
import pt.xd.kitchendisplay.presentation.utils.rememberConfirmedTransferKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectAnulatedItemKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectAnulationBadgeKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectTransferBadgeKeys
import pt.xd.kitchendisplay.presentation.utils.rememberDirectTransferredItemKeys
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

/** Height of one step row in the kitchen layout, before scaling. */
private const val STEP_ROW_HEIGHT_DP = 340f

/**
 * Step row view: one horizontal row per production step, each listing the orders at that step.
 * The step header sits above the row or, rotated, to its left. In client mode the rows share the
 * screen height and the cards take no actions.
 */
@Composable
fun StepRowView(
    orders: List<MobileKitchenOrder>,
    callbacks: RowOrderCallbacks,
    modifier: Modifier = Modifier,
    displayConfig: StepRowDisplayConfig = StepRowDisplayConfig(),
    preferences: InterfacePreferences = InterfacePreferences(),
    isClientMode: Boolean = false,
) {
    // A null step list counts as empty, so an unconfigured view shows only the placeholder.
    val customSteps = displayConfig.customSteps ?: emptyList()
    if (customSteps.isEmpty()) {
        EmptyStepsConfigurationPlaceholder(modifier = modifier)
        // Returning here skips every remember below, so once steps are configured those values are
        // built fresh.
        return
    }
    val dimens = responsiveDimens()
    // Keyed on the steps and the completed-row flag only, so a new orders list does not rebuild
    // it.
    val stepsToDisplay = remember(customSteps, displayConfig.showCompletedRow) {
        calculateStepsToDisplay(customSteps, displayConfig.showCompletedRow)
    }
    // The canonical initial stage id is a key because it is passed to the grouping, so changing it
    // regroups the orders even when the orders list is unchanged.
    val ordersByStep = remember(orders, customSteps, stepsToDisplay, displayConfig.canonicalInitialStageId) {
        groupOrdersByDisplayedSteps(orders, customSteps, stepsToDisplay, displayConfig.canonicalInitialStageId)
    }
    // The keyboard selection walks this single list built from the displayed steps and their
    // groups. It is rebuilt whenever either input changes.
    val flatOrders = remember(stepsToDisplay, ordersByStep) { flattenOrdersAcrossSteps(stepsToDisplay, ordersByStep) }
    // May be null; client-mode rows receive it as is, while the lazy path passes it through
    // orEmpty().
    val visualSelectionKey = rememberStepViewKeyboardSelection(flatOrders)
    // Built again on every recomposition from six remembered values, and handed to every row
    // unchanged.
    val transferConfig = RowTransferConfig(
        confirmedKeys = rememberConfirmedTransferKeys(),
        onConfirmClick = rememberConfirmTransferCallback(),
        directAnulationBadgeKeys = rememberDirectAnulationBadgeKeys(),
        directTransferBadgeKeys = rememberDirectTransferBadgeKeys(),
        directAnulatedItemKeys = rememberDirectAnulatedItemKeys(),
        directTransferredItemKeys = rememberDirectTransferredItemKeys(),
    )
    // Client mode reads longValue here, which makes this composable recompose on each tick. The
    // lazy path passes the holder itself, so the read happens further down.
    val sharedCurrentTime = rememberSharedStepClock()
    val baseModifier = modifier
        .fillMaxSize()
        .background(MaterialTheme.colorScheme.background)

    // A plain Column lets each row take weight(1f), so all rows split the screen height equally. A
    // LazyColumn item cannot be given a weight.
    if (isClientMode) {
        Column(
            modifier = baseModifier.padding(dimens.paddingMedium),
            verticalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
        ) {
            // A step with no orders gets an empty list, so its row still appears with a count of
            // 0.
            stepsToDisplay.forEach { step ->
                StepRowItem(
                    step = step,
                    allAvailableSteps = customSteps,
                    ordersInStep = ordersByStep[step] ?: emptyList(),
                    callbacks = callbacks,
                    headerLayout = displayConfig.headerLayout,
                    preferences = preferences,
                    transferConfig = transferConfig,
                    currentTime = sharedCurrentTime.longValue,
                    selectedKey = visualSelectionKey,
                    isHorizontalLayout = true,
                    isClientMode = true,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    } else {
        // Outside client mode, rows are emitted by a content builder, so only the visible rows are
        // composed.
        LazyColumn(
            modifier = baseModifier,
            contentPadding = PaddingValues(dimens.paddingMedium),
            verticalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
            content = StepRowContentItems(
                stepsToDisplay = stepsToDisplay,
                ordersByStep = ordersByStep,
                allAvailableSteps = customSteps,
                callbacks = callbacks,
                displayConfig = displayConfig,
                preferences = preferences,
                transferConfig = transferConfig,
                visualSelectionKey = visualSelectionKey.orEmpty(),
                sharedCurrentTimeDelegate = sharedCurrentTime,
            ),
        )
    }
}

/**
 * One step row: the header and a horizontal list of the step's cards. [isHorizontalLayout]
 * rows fill the height they are given; the others take a fixed height in a scrolling list.
 * Every step but the first offers a back button on its cards, except in client mode.
 */
@Composable
fun StepRowItem(
    step: ProductionStep,
    allAvailableSteps: List<ProductionStep>,
    ordersInStep: List<MobileKitchenOrder>,
    callbacks: RowOrderCallbacks,
    headerLayout: StepHeaderLayout,
    preferences: InterfacePreferences,
    transferConfig: RowTransferConfig,
    currentTime: Long,
    selectedKey: String?,
    isHorizontalLayout: Boolean,
    modifier: Modifier = Modifier,
    isClientMode: Boolean = false,
) {
    val dimens = responsiveDimens()
    // indexOfFirst returns -1 for a step missing from the list, so both the first step (index 0)
    // and an unknown step get no back button. For steps [A, B, C], B gives index 1, so its cards
    // can go back.
    val canGoBack = allAvailableSteps.indexOfFirst { it.id == step.id } > 0
    // Horizontal rows take only the width; their height comes from the caller's modifier, such as
    // the weight in client mode.
    val rowModifier = if (isHorizontalLayout) {
        modifier.fillMaxWidth()
    } else {
        // The fixed 340 dp base is scaled by dimens.size, so the row height follows the screen's
        // dimension set.
        modifier
            .fillMaxWidth()
            .height(dimens.size(STEP_ROW_HEIGHT_DP))
    }

    // At half alpha, the surface lets the screen background show through each row.
    Card(
        modifier = rowModifier,
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = dimens.elevationSmall),
    ) {
        // Both branches set up the LazyRow the same way and differ only in where the header sits
        // and in the content builder. Top passes selectedKey as is, while Left passes it through
        // orEmpty().
        when (headerLayout) {
            StepHeaderLayout.Top -> Column(modifier = Modifier.fillMaxSize()) {
                // The header strip takes the step's colour across the full card width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(step.color)
                ) {
                    StepHeaderTop(step, ordersInStep.size)
                }
                // weight(1f) gives the cards all the height left under the header, and
                // BoxWithConstraints exposes that space as maxWidth and maxHeight.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // The measured size is passed as raw dp floats, and the returned width is
                    // turned back into Dp.
                    val cardWidth = StepRowClientModeLayout.cardWidthDp(
                        isClientMode = isClientMode,
                        availableWidthDp = maxWidth.value,
                        availableHeightDp = maxHeight.value,
                        paddingMediumDp = dimens.paddingMedium.value,
                        idealCardWidthDp = dimens.idealCardWidth.value,
                    ).dp
                    LazyRow(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(dimens.paddingMedium),
                        horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
                        content = StepRowLazyRowContent(
                            orders = ordersInStep,
                            step = step,
                            canGoBack = canGoBack,
                            isClientMode = isClientMode,
                            callbacks = callbacks,
                            preferences = preferences,
                            transferConfig = transferConfig,
                            currentTime = currentTime,
                            selectedKey = selectedKey,
                            cardWidth = cardWidth,
                        ),
                    )
                }
            }
            StepHeaderLayout.Left -> Row(modifier = Modifier.fillMaxSize()) {
                // The header takes only the width it needs; the box beside it takes the rest
                // through weight(1f).
                StepHeaderLeft(step, ordersInStep.size)
                BoxWithConstraints(modifier = Modifier.fillMaxHeight().weight(1f)) {
                    // Here the measured width excludes the side header, so cards are sized to the
                    // space beside it.
                    val cardWidth = StepRowClientModeLayout.cardWidthDp(
                        isClientMode = isClientMode,
                        availableWidthDp = maxWidth.value,
                        availableHeightDp = maxHeight.value,
                        paddingMediumDp = dimens.paddingMedium.value,
                        idealCardWidthDp = dimens.idealCardWidth.value,
                    ).dp
                    LazyRow(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(dimens.paddingMedium),
                        horizontalArrangement = Arrangement.spacedBy(dimens.paddingMedium),
                        content = StepRowLeftLayoutOrders(
                            orders = ordersInStep,
                            step = step,
                            canGoBack = canGoBack,
                            isClientMode = isClientMode,
                            callbacks = callbacks,
                            preferences = preferences,
                            transferConfig = transferConfig,
                            currentTime = currentTime,
                            selectedKey = selectedKey.orEmpty(),
                            cardWidth = cardWidth,
                        ),
                    )
                }
            }
        }
    }
}

/** Step name and order count written bottom-to-top beside the row. */
@Composable
private fun StepHeaderLeft(step: ProductionStep, count: Int) {
    val dimens = responsiveDimens()
    // Needed because the display name is resolved through getDisplayName(context).
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .background(step.color)
            .padding(dimens.paddingSmall),
        contentAlignment = Alignment.Center,
    ) {
        // The layout modifier decides how much space the header takes, while graphicsLayer changes
        // only how it is drawn. maxLines = 1 keeps the name and the count on a single line.
        Text(
            text = "${step.getDisplayName(context)} ($count)",
            modifier = Modifier
                .layout(VerticalRotateMeasure)
                .graphicsLayer(VerticalRotateGraphicsLayer),
            color = step.textColor,
            fontSize = dimens.textXLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * The card state is rebuilt whenever any key changes. Since currentTime is a key, every clock tick
 * rebuilds it for each card. callbacks and transferConfig are compared by equals.
 */
@Composable
fun rememberStepRowOrderCardState(
    order: MobileKitchenOrder,
    callbacks: RowOrderCallbacks,
    transferConfig: RowTransferConfig,
    currentTime: Long,
    selectedKey: String?,
    isClientMode: Boolean = false,
): StepOrderCardState = remember(order, callbacks, transferConfig, currentTime, selectedKey, isClientMode) {
    // The cancellation confirm comes from the row callbacks; every other key set and the confirm
    // click come from transferConfig.
    stepOrderCardState(
        order = order,
        confirmedKeys = transferConfig.confirmedKeys,
        onConfirmClick = transferConfig.onConfirmClick,
        onConfirmCancellation = callbacks.onConfirmCancellation,
        anulationBadgeKeys = transferConfig.directAnulationBadgeKeys,
        transferBadgeKeys = transferConfig.directTransferBadgeKeys,
        anulatedItemKeys = transferConfig.directAnulatedItemKeys,
        transferredItemKeys = transferConfig.directTransferredItemKeys,
        currentTime = currentTime,
        selectedKey = selectedKey,
        isClientMode = isClientMode,
    )
}

/**
 * Renames showRevertButton to showBackButton and passes on only the click, long-click and
 * move-back callbacks. The cancellation confirm already travels inside cardState.
 */
@Composable
fun StepRowOrderCardInternal(
    order: MobileKitchenOrder,
    showRevertButton: Boolean,
    callbacks: RowOrderCallbacks,
    preferences: InterfacePreferences,
    cardState: StepOrderCardState,
    modifier: Modifier = Modifier,
) {
    // The modifier is passed through untouched, so the row's card width reaches the body
    // unchanged.
    StepOrderCardBody(
        order = order,
        showBackButton = showRevertButton,
        onClick = callbacks.onClick,
        onLongClick = callbacks.onLongClick,
        onMoveBack = callbacks.onMoveBack,
        preferences = preferences,
        cardState = cardState,
        modifier = modifier,
    )
}
