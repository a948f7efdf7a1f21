/*
 * Draws one kitchen order as a card and decides how it reacts to touch. OrderCard resolves
 * transfer confirmation and direct-mode badges from its StandardTransferConfig.
 * rememberOrderCardDerivedState turns preferences, status and selection into a render state,
 * selection info and behaviour, and OrderCardLayout draws the header, meta row, lines and action
 * buttons from that bundle. Header colours follow orderStatusOf unless explicit OrderHeaderColors
 * are passed, and the body may take the colour of its most urgent article. Keyboard selection
 * appears as a thick border round the whole card or, with split cards, as a border on the header
 * or body region alone.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.directModeAnulationItemKey
import pt.xd.kitchendisplay.entities.directModeItemKeysFor
import pt.xd.kitchendisplay.entities.displayOrderNumber
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.entities.isCancellationOrder
import pt.xd.kitchendisplay.entities.isRelatedToDirectModeBadgeKey
import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager
import pt.xd.kitchendisplay.presentation.modifierstyle.StyledModifierText
import pt.xd.kitchendisplay.presentation.modifierstyle.rememberArticleAttributesIndex
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.StrikethroughManager
import pt.xd.kitchendisplay.presentation.utils.doubleClickable
import pt.xd.kitchendisplay.presentation.utils.formatOrderClockTime
import pt.xd.kitchendisplay.presentation.utils.formatOrderNumberDisplay
import pt.xd.kitchendisplay.presentation.utils.formatTimerByMode
import pt.xd.kitchendisplay.presentation.utils.getMostUrgentArticleColor
import pt.xd.kitchendisplay.presentation.utils.isTransferConfirmed
import pt.xd.kitchendisplay.presentation.utils.readableContentColor
import pt.xd.kitchendisplay.presentation.utils.rememberCanonicalResponsibleCookName
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.utils.shouldColorCardBackground
import pt.xd.kitchendisplay.presentation.utils.tableAdditionHighlightColor
import pt.xd.kitchendisplay.presentation.utils.tableDescription
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.extension.toString

/**
 * Card of one order in the standard and split views: a coloured header with the identification,
 * order number and timer, an optional meta row and the order lines. A tap claims (opens) the
 * order and a long press, or a double tap when so configured, completes it.
 */
@Composable
internal fun OrderCard(
    order: MobileKitchenOrder,
    onOrderClaim: () -> Unit,
    onOrderComplete: () -> Unit,
    interfacePrefs: InterfacePreferences,
    modifier: Modifier = Modifier,
    onHeaderClick: (() -> Unit)? = null,
    headerColors: OrderHeaderColors? = null,
    struckItemKeys: Set<String> = emptySet(),
    isNewItem: (MobileKitchenOrderContent) -> Boolean = { false },
    onConfirmCancellation: (() -> Unit)? = null,
    transferConfig: StandardTransferConfig = StandardTransferConfig(),
    currentTime: Long = System.currentTimeMillis(),
    selection: OrderEntrySelection = OrderEntrySelection(false, OrderSelectionManager.Region.BODY, false),
) {
    // Only status 2 cards, which orderStatusOf treats as transfers, can be unconfirmed;
    // isTransferConfirmed checks them by order id, source table, table number and content GUIDs
    // against the confirmed keys.
    val isTransferConfirmedForCard = order.status != 2 ||
        isTransferConfirmed(
            transferConfig.confirmedKeys,
            order.orderId,
            order.sourceTable,
            order.tableNumber,
            order.content.extractGuids()
        )
    // Exists only when the config has onConfirmClick, and the GUIDs are read at click time; its
    // presence is also what lets the confirm button show.
    val onConfirmTransfer = transferConfig.onConfirmClick?.let { confirm ->
        {
            confirm(order.orderId, order.sourceTable, order.tableNumber, order.content.extractGuids().toList())
        }
    }
    // Rebuilt on every recomposition of the card; badges and item keys are recomputed from
    // transferConfig each time.
    val derived = rememberOrderCardDerivedState(
        order = order,
        interfacePrefs = interfacePrefs,
        headerColors = headerColors,
        isTransferConfirmed = isTransferConfirmedForCard,
        directModeBadges = directModeBadgesFor(order, transferConfig),
        directAnulatedItemKeys = order.directModeItemKeysFor(transferConfig.directAnulatedItemKeys),
        directTransferredItemKeys = order.directModeItemKeysFor(transferConfig.directTransferredItemKeys),
        selection = selection,
        useSplitClick = onHeaderClick != null,
        showConfirmButton = onConfirmTransfer != null,
    )
    // A tap claims the order and the complete action completes it; OrderCard never offers a
    // step-back button, as it passes onMoveBack as null.
    OrderCardLayout(
        order = order,
        derived = derived,
        interactions = OrderCardInteractions(
            onClick = onOrderClaim,
            onLongClick = onOrderComplete,
            onHeaderClick = onHeaderClick,
            completeOrderAction = rememberCompleteOrderAction(),
        ),
        showArticles = interfacePrefs.showArticles,
        showShortDescription = interfacePrefs.showShortDescription,
        struckItemKeys = struckItemKeys,
        isNewItem = isNewItem,
        currentTime = currentTime,
        onConfirmTransfer = onConfirmTransfer,
        onConfirmCancellation = onConfirmCancellation,
        onMoveBack = null,
        modifier = modifier,
    )
}

/** Badges of the direct-mode anulations and transfers whose card keys relate to [order]. */
internal fun directModeBadgesFor(
    order: MobileKitchenOrder,
    transferConfig: StandardTransferConfig,
): Set<DirectModeBadge> = directModeBadgesFor(
    order,
    transferConfig.directAnulationBadgeKeys,
    transferConfig.directTransferBadgeKeys
)

/**
 * Anulation is added before Transfer, and buildSet keeps that order, so the header shows the
 * anulation chip first when both apply; empty key sets give no badges.
 */
internal fun directModeBadgesFor(
    order: MobileKitchenOrder,
    anulationBadgeKeys: Set<String>,
    transferBadgeKeys: Set<String>,
): Set<DirectModeBadge> = buildSet {
    if (anulationBadgeKeys.any { order.isRelatedToDirectModeBadgeKey(it) }) add(DirectModeBadge.Anulation)
    if (transferBadgeKeys.any { order.isRelatedToDirectModeBadgeKey(it) }) add(DirectModeBadge.Transfer)
}

/**
 * The cancellation check comes first, so a cancellation order is Cancellation whatever its status.
 * Statuses other than 0, 1 and 2 fall to Other, which shares the pending header colour.
 */
internal fun orderStatusOf(order: MobileKitchenOrder): OrderStatus = when {
    order.isCancellationOrder() -> OrderStatus.Cancellation
    order.status == 2 -> OrderStatus.Transfer
    order.status == 1 -> OrderStatus.Completed
    order.status == 0 -> OrderStatus.Pending
    else -> OrderStatus.Other
}

/** The complete-order action ("long_press" or "double_click"), read once per card. */
@Composable
internal fun rememberCompleteOrderAction(): String {
    val context = LocalContext.current
    // remember has no keys, so a changed setting reaches a card only after it leaves and re-enters
    // composition.
    return remember { SettingsManager(context).completeOrderAction }
}

/**
 * Works out the colours, header/meta settings, selection and click behaviour of one card.
 */
@Composable
internal fun rememberOrderCardDerivedState(
    order: MobileKitchenOrder,
    interfacePrefs: InterfacePreferences,
    headerColors: OrderHeaderColors?,
    isTransferConfirmed: Boolean,
    directModeBadges: Set<DirectModeBadge>,
    directAnulatedItemKeys: Set<String>,
    directTransferredItemKeys: Set<String>,
    selection: OrderEntrySelection,
    useSplitClick: Boolean,
    showConfirmButton: Boolean,
): OrderCardDerivedState {
    val dimens = responsiveDimens()
    val statusColor = when (orderStatusOf(order)) {
        OrderStatus.Pending, OrderStatus.Other -> AppTheme.colors.headerColor
        OrderStatus.Completed -> AppTheme.colors.readyColor
        OrderStatus.Transfer -> AppTheme.colors.transferColor
        OrderStatus.Cancellation -> AppTheme.colors.cancellationColor
    }
    // Explicit header colours replace the status colour; without a content colour, the text colour
    // is derived from whichever background is used.
    val headerColor = headerColors?.background ?: statusColor
    val headerTextColor = headerColors?.content ?: headerColor.readableContentColor()
    val isCancellation = order.isCancellationOrder()
    // OrderCard passes true for every card whose status is not 2, so only a status 2 card awaiting
    // confirmation is pending here.
    val isTransferPendingConfirmation = order.status == 2 && !isTransferConfirmed

    // Time and table swap places between the header and the meta row.
    val swap = interfacePrefs.swapTimeTable
    // A mode of "none" hides the part even when its show flag is on.
    val showIdentification = interfacePrefs.showIdentification && interfacePrefs.identificationMode != "none"
    val showTimer = interfacePrefs.showTimer && interfacePrefs.timerDisplayMode != "none"
    val extraMeta = OrderExtraMeta(
        customerName = order.customerName,
        extenderName = null,
        extenderType = order.extenderType,
    )
    // The meta row never shows the order number, which belongs to the header; the waiter falls
    // back to userId as text when userName is null or blank.
    val metaConfig = OrderMetaConfig(
        showTimer = showTimer && !swap,
        timerDisplayMode = interfacePrefs.timerDisplayMode,
        showEmployee = interfacePrefs.showEmployee,
        customerName = extraMeta.customerName.takeIf { interfacePrefs.showCustomerName },
        extenderInfo = extraMeta.extenderDisplay.takeIf { interfacePrefs.showExtenderType },
        waiterFallback = order.userName?.takeIf { it.isNotBlank() } ?: order.userId.toString(),
        swapTimeTable = swap,
        showIdentificationInMeta = showIdentification && swap,
        showOrderNumber = false,
        orderNumberDisplayMode = interfacePrefs.orderNumberDisplayMode,
    )
    // With both parts enabled and swap off, the identification is in the header and the timer in
    // the meta row; with swap on, the identification moves to the meta row and the timer to the
    // header.
    val cardConfig = OrderCardConfiguration(
        showIdentificationInHeader = showIdentification && !swap,
        showTimerInHeader = showTimer && swap,
        timerDisplayMode = interfacePrefs.timerDisplayMode,
        showOrderNumber = interfacePrefs.showOrderNumber,
        orderNumberDisplayMode = interfacePrefs.orderNumberDisplayMode,
        metaConfig = metaConfig,
    )
    // In landscape the content is kept to a readable width, as on the grouped cards.
    val isLandscape = dimens.screenWidthDp > dimens.screenHeightDp
    // A 1000dp-wide screen gives min(550, 420) = 420dp and a 600dp one gives 330dp; portrait
    // leaves the width uncapped.
    val maxContentWidth: Dp? = if (isLandscape) minOf(dimens.screenWidthDp.value * 0.55f, 420f).dp else null

    // Region flags need split cards; without them a selected card gets the full-card border
    // instead, and at most one of the three flags holds at a time.
    val headerRegionSelected = selection.isSelected && selection.splitCardsEnabled &&
        selection.selectedRegion == OrderSelectionManager.Region.HEADER
    val bodyRegionSelected = selection.isSelected && selection.splitCardsEnabled &&
        selection.selectedRegion == OrderSelectionManager.Region.BODY
    // The confirm button also needs the transfer to be pending, so a confirmed transfer hides it
    // even when a confirm action exists.
    return OrderCardDerivedState(
        renderState = OrderCardRenderState(
            headerColor = headerColor,
            headerTextColor = headerTextColor,
            textColor = MaterialTheme.colorScheme.onSurface,
            isTransferPendingConfirmation = isTransferPendingConfirmation,
            isCancellation = isCancellation,
            directModeBadges = directModeBadges,
            directAnulatedItemKeys = directAnulatedItemKeys,
            directTransferredItemKeys = directTransferredItemKeys,
            cardConfig = cardConfig,
            maxContentWidth = maxContentWidth,
        ),
        selection = OrderCardSelectionInfo(
            isHeaderRegionSelected = headerRegionSelected,
            isBodyRegionSelected = bodyRegionSelected,
            showFullCardSelection = selection.isSelected && !selection.splitCardsEnabled,
        ),
        behavior = OrderCardBehavior(
            useSplitClick = useSplitClick,
            isMinimalMode = interfacePrefs.isMinimalMode,
            isCancellation = isCancellation,
            isTransferPendingConfirmation = isTransferPendingConfirmation,
            showConfirmButton = showConfirmButton && isTransferPendingConfirmation,
        ),
    )
}

/**
 * Turns the derived state into concrete colours, border and elevation for the card.
 */
@Composable
private fun rememberOrderCardVisuals(
    order: MobileKitchenOrder,
    derived: OrderCardDerivedState,
    currentTime: Long,
): OrderCardVisuals {
    val dimens = responsiveDimens()
    val surface = MaterialTheme.colorScheme.surface
    // Cards may take the colour of their most urgent timed article.
    val urgentColor = if (shouldColorCardBackground()) getMostUrgentArticleColor(order, currentTime) else null
    val selected = derived.selection.showFullCardSelection
    // Text takes the urgent background's readable colour when there is one; full-card selection
    // swaps the faint outline for a 4-unit orange border and raises elevation by half.
    return OrderCardVisuals(
        headerColor = derived.renderState.headerColor,
        headerTextColor = derived.renderState.headerTextColor,
        textColor = if (urgentColor != null) urgentColor.readableContentColor() else derived.renderState.textColor,
        containerColor = urgentColor ?: surface,
        borderColor = if (selected) Palette.orange500 else MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
        borderWidth = dimens.size(if (selected) 4f else 1f),
        cardElevation = if (selected) dimens.elevationLarge * 1.5f else dimens.elevationLarge,
    )
}

/**
 * Draws a card from its derived state; shared by the standard, split and step cards.
 */
@Composable
internal fun OrderCardLayout(
    order: MobileKitchenOrder,
    derived: OrderCardDerivedState,
    interactions: OrderCardInteractions,
    showArticles: Boolean,
    showShortDescription: Boolean,
    struckItemKeys: Set<String>,
    isNewItem: (MobileKitchenOrderContent) -> Boolean,
    currentTime: Long,
    onConfirmTransfer: (() -> Unit)?,
    onConfirmCancellation: (() -> Unit)?,
    onMoveBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val dimens = responsiveDimens()
    // currentTime reaches the visuals so the urgent-article colour follows the same clock as the
    // timers.
    val visuals = rememberOrderCardVisuals(order, derived, currentTime)
    val renderState = derived.renderState
    val behavior = derived.behavior
    // The 3-unit orange border marks the selected region inside the card's own border.
    val regionBorder = BorderStroke(dimens.size(3f), Palette.orange500)

    // With split clicks the header and the body answer separately; otherwise the whole card does.
    val bodyClick = cardClickModifier(interactions.completeOrderAction, interactions.onClick, interactions.onLongClick)
    // The header gets its own handler only when onHeaderClick is given and the behaviour asks for
    // split clicks. Either way the long action is the same, so a long press completes the order
    // from the header and the body alike.
    val headerClick = interactions.onHeaderClick
        ?.takeIf { behavior.useSplitClick }
        ?.let { cardClickModifier(interactions.completeOrderAction, it, interactions.onLongClick) }

    // Without a header handler, the whole card takes bodyClick; with one, the card has none and
    // the header and body column carry their own handlers.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(if (headerClick == null) bodyClick else Modifier),
        shape = RoundedCornerShape(dimens.cornerLarge),
        colors = CardDefaults.cardColors(containerColor = visuals.containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = visuals.cardElevation),
        border = BorderStroke(visuals.borderWidth, visuals.borderColor),
    ) {
        // The header gets the header handler, if any, and its region border; it is drawn even in
        // minimal mode.
        OrderCardHeader(
            order = order,
            renderState = renderState,
            visuals = visuals,
            currentTime = currentTime,
            modifier = Modifier
                .then(headerClick ?: Modifier)
                .then(if (derived.selection.isHeaderRegionSelected) Modifier.border(regionBorder) else Modifier),
        )
        // Minimal mode keeps the header alone.
        if (!behavior.isMinimalMode) {
            // Padding comes after the click and border modifiers, so the tap area and region
            // border cover the padded area, while the width cap applies to the content inside.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (headerClick != null) bodyClick else Modifier)
                    .then(if (derived.selection.isBodyRegionSelected) Modifier.border(regionBorder) else Modifier)
                    .padding(dimens.paddingMedium)
                    .then(renderState.maxContentWidth?.let { Modifier.widthIn(max = it) } ?: Modifier),
                verticalArrangement = Arrangement.spacedBy(dimens.paddingXSmall),
            ) {
                // The meta row comes before the lines and may draw nothing.
                OrderCardMetaRow(order, renderState.cardConfig.metaConfig, visuals.textColor, currentTime)
                if (showArticles) {
                    // Product type ids are looked up per line by content id from this index.
                    val articleAttributes = rememberArticleAttributesIndex(order.content)
                    // A null content list gives no lines; the anulated and transferred flags both
                    // look a line up by its directModeAnulationItemKey, each in its own key set.
                    order.content.orEmpty()
                        // Item types 8 and 3 are not listed as separate lines.
                        .filter { it.itemType != 8 && it.itemType != 3 }
                        .forEach { content ->
                            OrderCardLine(
                                content = content,
                                articleProductTypeId = articleAttributes[content.id]?.productTypeId,
                                textColor = visuals.textColor,
                                showShortDescription = showShortDescription,
                                isStruck = StrikethroughManager.itemKey(content) in struckItemKeys,
                                isNew = isNewItem(content),
                                isAnulated = content.directModeAnulationItemKey() in renderState.directAnulatedItemKeys,
                                isTransferred = content.directModeAnulationItemKey() in renderState.directTransferredItemKeys,
                            )
                        }
                }
            }
        }
        // Action buttons sit under the body and are drawn in minimal mode too.
        OrderCardActions(
            behavior = behavior,
            onConfirmTransfer = onConfirmTransfer,
            onConfirmCancellation = onConfirmCancellation,
            onMoveBack = onMoveBack,
        )
    }
}

/** Long press, or a double tap when the complete-order action is "double_click", completes. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun cardClickModifier(
    completeOrderAction: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
): Modifier = when (completeOrderAction) {
    "double_click" -> Modifier.doubleClickable(onLongClick = onLongClick, onClick = onClick)
    else -> Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick)
}

/**
 * The identification and order number share a weighted column that takes the spare width, so
 * badges and the timer keep their size at the right; a long identification is cut with an
 * ellipsis.
 */
@Composable
private fun OrderCardHeader(
    order: MobileKitchenOrder,
    renderState: OrderCardRenderState,
    visuals: OrderCardVisuals,
    currentTime: Long,
    modifier: Modifier = Modifier,
) {
    val dimens = responsiveDimens()
    val config = renderState.cardConfig
    // The background is set before the padding, so the header colour reaches the card edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(visuals.headerColor)
            .padding(horizontal = dimens.paddingMedium, vertical = dimens.paddingSmall),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            if (config.showIdentificationInHeader) {
                Text(
                    text = tableDescription(order),
                    color = visuals.headerTextColor,
                    fontSize = dimens.orderTextXLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (config.showOrderNumber) {
                Text(
                    text = formatOrderNumberDisplay(order.displayOrderNumber, config.orderNumberDisplayMode),
                    color = visuals.headerTextColor,
                    fontSize = dimens.orderTextSmall,
                )
            }
        }
        // Badges follow the set's order from directModeBadgesFor.
        renderState.directModeBadges.forEach { badge ->
            DirectModeBadgeChip(badge, visuals.headerTextColor)
        }
        // The timer gets the received time, the finished time and the current time;
        // formatTimerByMode decides the text.
        if (config.showTimerInHeader) {
            Text(
                text = formatTimerByMode(config.timerDisplayMode, order.timeReceived, currentTime, order.timeFinished),
                color = visuals.headerTextColor,
                fontSize = dimens.orderTextLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The chip's fill is the content colour at 20% alpha behind an icon in the full colour, so it
 * follows the header text colour; the icons match those on anulated and transferred lines.
 */
@Composable
private fun DirectModeBadgeChip(badge: DirectModeBadge, color: Color) {
    val dimens = responsiveDimens()
    Surface(
        shape = RoundedCornerShape(dimens.cornerSmall),
        color = color.copy(alpha = 0.2f),
    ) {
        when (badge) {
            DirectModeBadge.Transfer -> Icon(
                painter = painterResource(R.drawable.ic_direct_mode_transfer),
                contentDescription = null,
                tint = color,
                modifier = Modifier.padding(dimens.paddingXSmall).size(dimens.iconSmall),
            )
            DirectModeBadge.Anulation -> Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                tint = color,
                modifier = Modifier.padding(dimens.paddingXSmall).size(dimens.iconSmall),
            )
        }
    }
}

@Composable
private fun OrderCardMetaRow(
    order: MobileKitchenOrder,
    meta: OrderMetaConfig,
    textColor: Color,
    currentTime: Long,
) {
    // Returns before any work when the meta config has nothing to display.
    if (!meta.shouldDisplayMetaRow) return
    val dimens = responsiveDimens()
    // The responsible cook chosen in the order dialog stands in for the waiter once assigned.
    val responsibleCook = rememberCanonicalResponsibleCookName(order)?.takeIf { it.isNotBlank() }
    // Parts keep this order: identification, timer, order number, employee, customer, extender and
    // delivery time; an empty timer or a blank name is left out.
    val parts = buildList {
        if (meta.showIdentificationInMeta) add(tableDescription(order))
        if (meta.showTimer) {
            formatTimerByMode(meta.timerDisplayMode, order.timeReceived, currentTime, order.timeFinished)
                .takeIf { it.isNotEmpty() }
                ?.let { add(it) }
        }
        if (meta.showOrderNumber) add(formatOrderNumberDisplay(order.displayOrderNumber, meta.orderNumberDisplayMode))
        // A non-blank responsible cook replaces the waiter fallback.
        if (meta.showEmployee) add(responsibleCook ?: meta.waiterFallback)
        meta.customerName?.takeIf { it.isNotBlank() }?.let { add(it) }
        meta.extenderInfo?.takeIf { it.isNotBlank() }?.let { add(it) }
        // Only a positive delivery time is shown.
        if (order.deliveryRequestedTime > 0) add(formatOrderClockTime(order.deliveryRequestedTime))
    }
    // Every part can still be left out, and then nothing is drawn.
    if (parts.isEmpty()) return
    // Parts A and B show as 'A • B', at 75% of the text colour's alpha and on at most two lines.
    Text(
        text = parts.joinToString(" • "),
        color = textColor.copy(alpha = 0.75f),
        fontSize = dimens.orderTextSmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * One order line: quantity and name. Child lines (modifiers) are indented and drawn with the
 * configured modifier styles; struck lines are crossed out and dimmed.
 */
@Composable
private fun OrderCardLine(
    content: MobileKitchenOrderContent,
    articleProductTypeId: Int?,
    textColor: Color,
    showShortDescription: Boolean,
    isStruck: Boolean,
    isNew: Boolean,
    isAnulated: Boolean,
    isTransferred: Boolean,
) {
    val dimens = responsiveDimens()
    // Any non-zero parentId makes the line a child, so it is indented and styled as a modifier.
    val isChild = content.parentId != 0
    // The preferred name falls back to the other one when null or blank; with both missing, the
    // name is empty.
    val name = if (showShortDescription) {
        content.itemShortName?.takeIf { it.isNotBlank() } ?: content.itemDescription.orEmpty()
    } else {
        content.itemDescription?.takeIf { it.isNotBlank() } ?: content.itemShortName.orEmpty()
    }
    val text = stringResource(R.string.item_quantity_without_table_format, content.quantity.toString(3, false), name)
    // Struck wins over anulated: a struck anulated line is dimmed rather than coloured, though it
    // still gets the anulation icon.
    val lineColor = when {
        isStruck -> textColor.copy(alpha = 0.55f)
        isAnulated -> AppTheme.colors.cancellationColor
        else -> textColor
    }
    // The new-item highlight covers the whole row, indent included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isNew) Modifier.background(tableAdditionHighlightColor()) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isChild) {
            Spacer(modifier = Modifier.width(dimens.paddingXLarge))
        }
        val decoration = if (isStruck) TextDecoration.LineThrough else null
        if (isChild) {
            // Rules match the item's name and product type, as in the order dialog.
            StyledModifierText(
                text = text,
                styleText = name,
                articleProductTypeId = articleProductTypeId,
                modifier = Modifier.weight(1f),
                defaultColor = lineColor,
                defaultFontWeight = FontWeight.Normal,
                defaultFontStyle = FontStyle.Italic,
                fontSize = dimens.orderTextMedium,
                textDecoration = decoration,
            )
        } else {
            // Top-level lines are bolder and larger than child lines.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = lineColor,
                fontWeight = FontWeight.Medium,
                fontSize = dimens.orderTextLarge,
                textDecoration = decoration,
            )
        }
        // An anulated line shows only the anulation icon, even when it is also transferred.
        if (isAnulated) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(dimens.iconSmall),
                tint = AppTheme.colors.cancellationColor,
            )
        } else if (isTransferred) {
            Icon(
                painter = painterResource(R.drawable.ic_direct_mode_transfer),
                contentDescription = null,
                modifier = Modifier.size(dimens.iconSmall),
                tint = AppTheme.colors.transferColor,
            )
        }
        // The unavailable badge ends the row, after any direct-mode icon.
        if (isItemUnavailable(content.itemKeyId)) {
            Spacer(modifier = Modifier.width(dimens.paddingXSmall))
            UnavailableBadge()
        }
    }
}

/** Confirm-transfer, confirm-cancellation and step-back buttons under the card body. */
@Composable
private fun OrderCardActions(
    behavior: OrderCardBehavior,
    onConfirmTransfer: (() -> Unit)?,
    onConfirmCancellation: (() -> Unit)?,
    onMoveBack: (() -> Unit)?,
) {
    // Each confirm button needs both its condition and its callback.
    val showTransferConfirm = behavior.showConfirmButton && onConfirmTransfer != null
    val showCancellationConfirm = behavior.isCancellation && onConfirmCancellation != null
    // With no button to show, no row or padding is added.
    if (!showTransferConfirm && !showCancellationConfirm && onMoveBack == null) return
    val dimens = responsiveDimens()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dimens.paddingMedium, vertical = dimens.paddingSmall),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onMoveBack != null) {
            IconButton(onClick = onMoveBack, modifier = Modifier.size(dimens.iconXLarge)) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.content_description_previous_step),
                )
            }
        }
        // The spacer keeps the back button at the left and pushes the confirm buttons to the
        // right.
        Spacer(modifier = Modifier.weight(1f))
        if (showTransferConfirm) {
            // onConfirmTransfer is non-null here, because showTransferConfirm requires it.
            Button(
                onClick = onConfirmTransfer!!,
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.transferColor),
            ) {
                Text(text = stringResource(R.string.confirm), fontSize = dimens.textMedium)
            }
        }
        // A cancellation card that is also an unconfirmed transfer shows both confirm buttons side
        // by side when both callbacks are given.
        if (showCancellationConfirm) {
            Button(
                onClick = onConfirmCancellation!!,
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.cancellationColor),
            ) {
                Text(text = stringResource(R.string.confirm), fontSize = dimens.textMedium)
            }
        }
    }
}
