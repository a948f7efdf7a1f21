package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardConfigManager
import pt.xd.kitchendisplay.presentation.ui.components.CookSelectionDialog
import pt.xd.kitchendisplay.presentation.ui.components.ItemDetailsDialog
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.ProductionAreaEmployee

@Composable
private fun OrderDialogContent(
    order: MobileKitchenOrder,
    repository: IOrdersRepository,
    ioDispatcher: CoroutineDispatcher,
    config: DialogConfiguration,
    callbacks: DialogCallbacks,
    focusState: DialogFocusState
) {
    val context = LocalContext.current
    val dimensions = responsiveDimens()

    // Selection state for each displayed item
    val itemSelectionStates = remember { mutableStateListOf<Boolean>() }

    // Keyboard navigation state
    val focusedIndex = focusState.focusedIndexFlow.collectAsState()
    // When the keyboard is disabled, both the item and button focus indices are forced to -1.
    val keyboardEnabled = KeyboardConfigManager.keyboardEnabledFlow.collectAsState()

    // Item whose details dialog is shown
    var selectedContentForDetails by remember {
        mutableStateOf<MobileKitchenOrderContent?>(
            null
        )
    }

    // Cook selection state
    var selectedCook by remember { mutableStateOf<ProductionAreaEmployee?>(null) }
    var showCookSelectionDialog by remember { mutableStateOf(false) }
    var availableCooks by remember { mutableStateOf<List<ProductionAreaEmployee>>(emptyList()) }

    // Struck items, recomputed whenever the strikethrough state changes
    val struckItemsPerOrder by StrikethroughManager.state.collectAsState()
    // Keyed on the collected strikethrough state so any strike change recomputes, even though the
    // block reads StrikethroughManager directly. Permanent keys for this order are merged with
    // every temporary key before being mapped to display keys.
    val struckItems = remember(order, struckItemsPerOrder) {
        val permanentStruckItems = StrikethroughManager.struckItemsFor(order)
        val tempStruckItems = StrikethroughManager.allStruckItemKeys()
        val allStruckItems = permanentStruckItems + tempStruckItems

        StrikethroughManager.struckKeysForDisplay(order, allStruckItems)
    }

    // Reinitialize the selection when the items or the grouping change
    LaunchedEffect(order.content, config.shouldGroupItems) {
        // Selection is rebuilt from the same inputs as itemsForDialog, so both change together
        // when content or grouping changes.
        initializeSelectedItems(
            itemSelectionStates = itemSelectionStates,
            order = order,
            shouldGroupItems = config.shouldGroupItems
        )
    }

    // Use OfflineDataProvider to load cooks for this area
    val dataProvider = remember { OfflineDataProvider(context) }
    val scope = rememberCoroutineScope()
    // Initialize cook selection data when dialog opens
    LaunchedEffect(order.orderId) {
        // If loading fails, the error is logged and the dialog stays usable with no preselected
        // cook and an empty cook list. Keyed on orderId, so the load runs once per order, not on
        // every content change.
        try {
            val preload =
                withContext(ioDispatcher) {
                    // The load runs on the IO dispatcher. The results are written back to state on
                    // the effect's own context.
                    dataProvider.loadCooksForArea(order, repository, context)
                }
            selectedCook = preload.first
            availableCooks = preload.second
        } catch (e: Exception) {
            AppLogger.logError(
                pt.xd.xdmapi.R.string.error,
                arrayOf("Error loading cooks for area"),
                e
            )
        }
    }

    // Select-all takes struck items into account, so it is rebuilt from the current struckItems on
    // each composition.
    val handleSelectAll: () -> Unit = {
        handleSelectAllItems(
            itemSelectionStates = itemSelectionStates,
            order = order,
            struckItemsForthisOrder = struckItems,
            onSelectAllClick = callbacks.onSelectAllClick,
            shouldGroupItems = config.shouldGroupItems
        )
    }

    // Obtain localized strings in a @Composable context
    val confirmLabel = if (config.dialogMode == 1) {
        stringResource(id = R.string.reactivate)
    } else {
        stringResource(
            id = R.string.finish
        )
    }
    val confirmContentDescription = if (config.dialogMode == 1) {
        stringResource(id = R.string.content_description_reactivate)
    } else {
        stringResource(
            id = R.string.content_description_finish
        )
    }
    val confirmIcon: ImageVector = if (config.dialogMode == 1) {
        Icons.AutoMirrored.Filled.Undo
    } else {
        Icons.Default.Done
    }

    // Responsive modal width
    val modalWidthFraction = when {
        // Wider screens get a narrower share. At 1280dp the modal takes 0.40, about 512dp. At
        // 1600dp and above it takes 0.32, about 512dp. Below 960dp it takes 0.60.
        dimensions.screenWidthDp.value >= 1600f -> 0.32f

        dimensions.screenWidthDp.value >= 1200f -> 0.40f

        dimensions.screenWidthDp.value >= 960f -> 0.48f

        else -> 0.60f

    }

    // Full-screen container with tap-outside-to-dismiss + centered container
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(interactionSource = null, indication = null, onClick = callbacks.onBackClick)
            .padding(horizontal = dimensions.paddingMedium),
        contentAlignment = Alignment.Center
    ) {
        // Modal surface: occupies a fraction of screen width, full height within padded bounds
        Surface(
            modifier = Modifier
                .fillMaxWidth(modalWidthFraction)
                .fillMaxHeight()
                .clickable(interactionSource = null, indication = null) { /* consume clicks to avoid propagating to overlay */ },
            shape = RoundedCornerShape(dimensions.cornerXLarge),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = dimensions.elevationMedium,
            tonalElevation = dimensions.elevationMedium
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Header with order number and completion status as badge
                OrderDialogHeader(
                    order = order,
                    layout = config.layout,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = dimensions.paddingMedium,
                            vertical = dimensions.paddingXSmall
                        )
                )

                // Cook selection button (hidden for view type 5)
                if (config.currentViewType != 5) {
                    // Not shown for view type 5.
                    CookSelectionButton(
                        selectedCook = selectedCook,
                        onClick = { showCookSelectionDialog = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = dimensions.paddingMedium,
                                vertical = dimensions.paddingSmall
                            )
                    )
                }

                // Items shown in the dialog, grouped when the configuration asks for it
                val itemsForDialog =
                    remember(
                        order.content,
                        config.shouldGroupItems
                    ) {

                        // Items are regrouped only when the content or the grouping flag changes.
                        getItemsForLayout(
                            order,
                            shouldGroupItems = config.shouldGroupItems
                        )
                    }

                // This is the same snapshot list, exposed read-only to the items list.
                val selectionStates: List<Boolean> = itemSelectionStates
                // Tapping an item only opens its details dialog. No strikethrough is applied here.
                val onStrikeChange: (MobileKitchenOrderContent) -> Unit = { item ->
                    // Open item details dialog
                    selectedContentForDetails = item
                }
                // Focused item index, or -1 when the focus is not on an item
                val focusedIndexValue =
                    if (keyboardEnabled.value) {
                        // Any focus index outside the item range (a button, or a stale index after
                        // the list shrinks) becomes -1, so no item shows focus. With 5 items, an
                        // index of 6 gives -1 here.
                        focusedIndex.value.takeIf { it >= 0 && it < itemsForDialog.size } ?: -1
                    } else {
                        -1
                    }
                // Items list - takes most of the space with fixed width columns
                OrderDialogItemsList(
                    order = order,
                    content = itemsForDialog,
                    itemSelectionStates = selectionStates,
                    struckItems = struckItems,
                    onStrikeChange = onStrikeChange,
                    config = config,
                    focusedIndex = focusedIndexValue,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = dimensions.paddingSmall)
                )

                // Compute enablement for step controls based on order state
                val orderIsPartiallySelected =
                    config.allowStepControls && config.dialogMode != 1 && order.status != 2 &&
                        !order.isCancellationOrder()
                // Confirm enabled only if at least one item is selected
                val isConfirmEnabled = itemSelectionStates.any { it }
                // Mode 1 is reactivate mode. It swaps the confirm label and icon and drops the
                // select-all binding.
                val isReactivateMode = config.dialogMode == 1

                // The order of this list (back, step back, step forward, select all, confirm) is
                // what the button focus index counts through. With 5 items and a focus index of 6,
                // the button focus index is 6 - 5 = 1, which is step back when that button is
                // present. Entries are added under the same conditions used for the step callbacks
                // passed to OrderDialogButtons.
                val buttonBindings = remember(
                    orderIsPartiallySelected,
                    isReactivateMode,
                    isConfirmEnabled,
                    callbacks,
                    handleSelectAll
                ) {
                    buildList {
                        // Back: always active
                        add(DialogButtonBinding(isEnabled = true, onClick = callbacks.onBackClick))
                        // Step control arrows only when step controls apply
                        if (orderIsPartiallySelected && callbacks.onStepBackClick != null) {
                            // Step controls apply only when allowed, outside reactivate mode, with
                            // order status other than 2 and not a cancellation order. A null
                            // callback also leaves its entry out.
                            add(
                                DialogButtonBinding(
                                    isEnabled = true,
                                    onClick = { callbacks.onStepBackClick?.invoke(itemSelectionStates) }
                                )
                            )
                        }
                        if (orderIsPartiallySelected && callbacks.onStepForwardClick != null) {
                            add(
                                DialogButtonBinding(
                                    isEnabled = true,
                                    onClick = { callbacks.onStepForwardClick?.invoke(itemSelectionStates) }
                                )
                            )
                        }
                        if (!isReactivateMode) {
                            // Select All is hidden in reactivate mode
                            add(DialogButtonBinding(isEnabled = true, onClick = handleSelectAll))
                        }
                        add(
                            DialogButtonBinding(
                                isEnabled = isConfirmEnabled,
                                onClick = { callbacks.onConfirmClick(itemSelectionStates) }
                            )
                        )
                    }
                }

                // Keep keyboard navigation targets in sync with the items and buttons
                LaunchedEffect(itemsForDialog, buttonBindings, config) {
                    // Focus navigation treats the items followed by the buttons as one index
                    // range. This reruns whenever the items, bindings or config change.
                    focusState.updateTargets(
                        items = itemsForDialog,
                        buttons = buttonBindings,
                        itemSelectionStates = itemSelectionStates,
                        order = order,
                        config = config,
                        struckItems = struckItems
                    )
                }

                // Focused button index, counted after the items, or -1 when no button is focused
                val buttonFocusedIndex =
                    if (keyboardEnabled.value) {
                        (focusedIndex.value - itemsForDialog.size)
                            .takeIf { it >= 0 && it < buttonBindings.size } ?: -1
                    } else {
                        -1
                    }

                // Bottom button bar with responsive button arrangement
                val selectAllOnClick: () -> Unit = handleSelectAll
                // Like the bindings, this passes the live selection list to the confirm callback.
                val confirmSelectionOnClick: () -> Unit = { callbacks.onConfirmClick(itemSelectionStates) }

                OrderDialogButtons(
                    onBackClick = callbacks.onBackClick,
                    onSelectAllClick = selectAllOnClick,
                    onConfirmSelectionClick = confirmSelectionOnClick,
                    config = ConfirmButtonConfig(
                        label = confirmLabel,
                        contentDescription = confirmContentDescription,
                        icon = confirmIcon
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = dimensions.paddingMedium,
                            vertical = dimensions.paddingSmall
                        ),
                    isConfirmEnabled = isConfirmEnabled,
                    isReactivateMode = isReactivateMode,
                    onStepBackClick = if (orderIsPartiallySelected) {
                        // When step controls don't apply, null is passed, matching the bindings
                        // list above.
                        callbacks.onStepBackClick?.let { cb ->
                            { cb(itemSelectionStates) }
                        }
                    } else {
                        null
                    },
                    onStepForwardClick = if (orderIsPartiallySelected) {
                        callbacks.onStepForwardClick?.let { cb ->
                            { cb(itemSelectionStates) }
                        }
                    } else {
                        null
                    },
                    focusedIndex = buttonFocusedIndex
                )
            }
        }

        // Show item details dialog when an item is selected
        selectedContentForDetails?.let { content ->
            ItemDetailsDialog(
                content = content,
                onDismiss = { selectedContentForDetails = null },
                itemKeyId = content.itemKeyId
            )
        }

        // Show cook selection dialog when button is clicked
        if (showCookSelectionDialog) {
            CookSelectionDialog(
                availableCooks = availableCooks,
                onCookSelected = { cook ->
                    selectedCook = cook
                    // Update responsible cook for all items in the order
                    order.content?.forEach { content ->
                        content.responsibleCookId = cook.employeeId
                        content.responsibleCookName = cook.employeeName
                    }

                    // Save in background
                    scope.launch {
                        withContext(ioDispatcher) {
                            // Only the repository save runs in the background. Errors from
                            // assignCook are not caught here.
                            repository.assignCook(order, cook)
                        }
                    }

                    showCookSelectionDialog = false
                },
                onDismiss = { showCookSelectionDialog = false }
            )
        }
    }
}
