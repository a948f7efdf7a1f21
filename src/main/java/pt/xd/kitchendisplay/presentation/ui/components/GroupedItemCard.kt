/*
 * Renders a kitchen-display card for one aggregated item line: a bold total quantity followed by
 * the item name, then a details block. GroupedItemCard reads the completion-gesture setting and
 * the screen dimensions, and takes the item name from the first content line. It builds a
 * GroupedCardDisplay model from the order and the original-orders map and hands that model to
 * GroupedCardDetails. The showOccurrenceDetails flag picks one of two detail layouts:
 * per-occurrence lines with a summary subtitle, or complement summaries with the source order
 * numbers. groupedOccurrenceText formats one occurrence line, and OrderInfoText shortens the list
 * of source orders.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.entities.displayOrderNumber
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.GroupedCardDisplay
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.presentation.utils.doubleClickable
import pt.xd.kitchendisplay.presentation.utils.formatOrderNumberDisplay
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.utils.tableDescription
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.extension.toString

/**
 * Card para itens agrupados (quantidades agregadas)
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GroupedItemCard(
    order: MobileKitchenOrder,
    callbacks: GroupedItemCardCallbacks,
    preferences: InterfacePreferences,
    modifier: Modifier = Modifier,
    sourceOrders: List<MobileKitchenOrder> = emptyList(), // Pedidos originais para indicação
    originalOrdersById: Map<Int, MobileKitchenOrder> = emptyMap(),
    showOccurrenceDetails: Boolean = false,
    isSelected: Boolean = false,
    totalQuantity: Double = order.content.orEmpty().sumOf { it.quantity }
) {
    val context = LocalContext.current
    // SettingsManager is built once and kept for as long as the card stays in composition.
    val settingsManager = remember { SettingsManager(context) }
    // Remembered without keys, so a change to the completion action only takes effect when the
    // card leaves composition and is composed again.
    val completeOrderAction = remember { settingsManager.completeOrderAction }
    val dimens = responsiveDimens()
    
    // Em landscape, limitar a largura máxima do conteúdo para não ficar muito largo
    val screenWidthDp = dimens.screenWidthDp
    val screenHeightDp = dimens.screenHeightDp
    // Width equal to height counts as portrait, so the content is not capped.
    val isLandscape = screenWidthDp > screenHeightDp
    val maxContentWidth =
        if (isLandscape) {
            // The cap is 55% of the screen width, limited to 420dp. A 1000dp-wide screen gives
            // min(550, 420) = 420dp, and a 600dp-wide screen gives 330dp.
            minOf(screenWidthDp.value * 0.55f, 420f).dp
        } else {
            // Null means no width cap, and the column fills the card.
            null
        }
    
    // Generic label used when the first content line has neither a usable short name nor a usable
    // description.
    val itemNameShort = stringResource(id = R.string.article)
    // Only the first content line supplies the name. Null or empty content leaves firstItem null,
    // so the name falls through to the generic label.
    val firstItem = order.content.orEmpty().firstOrNull()
    // Mostrar descrição curta ou longa do artigo baseado na preferência
    val itemName = if (preferences.showShortDescription) {
        // Preferência: descrição curta
        // Fallback: se descrição curta estiver vazia, usar descrição do artigo
        firstItem?.itemShortName?.takeIf { it.isNotBlank() }
            ?: firstItem?.itemDescription?.takeIf { it.isNotBlank() }
            ?: itemNameShort
    } else {
        // Preferência: descrição longa (preferir descrição do artigo)
        // Fallback: se descrição do artigo estiver vazia, usar descrição curta
        firstItem?.itemDescription?.takeIf { it.isNotBlank() }
            ?: firstItem?.itemShortName?.takeIf { it.isNotBlank() }
            ?: itemNameShort
    }
    // The totalQuantity parameter defaults to the sum of every content line's quantity, so lines
    // of 1.0 and 2.0 give 3.0. Callers may pass their own total instead. The result is formatted
    // with the xdmapi toString extension.
    val quantityStr = totalQuantity.toString(3, false)
    val groupedDisplay =
        remember(order, originalOrdersById) {
            GroupedCardDisplay.from(order, originalOrdersById)
        }
    
    // Detectar duplo clique se configurado
    val baseModifier = modifier.fillMaxWidth()
    // Only the exact string "double_click" switches to doubleClickable. Any other value, including
    // an unknown or misspelled one, gets combinedClickable, where a single tap fires onClick.
    val clickModifier = when (completeOrderAction) {
        "double_click" -> {
            Modifier.doubleClickable(
                onLongClick = callbacks.onLongClick,
                onClick = callbacks.onClick
            )
        }
        else -> {
            Modifier.combinedClickable(
                onLongClick = callbacks.onLongClick,
                onClick = callbacks.onClick
            )
        }
    }
    
    // A selected card gets 1.5 times the large elevation, a border four units wide instead of one,
    // and the orange palette colour instead of the outline at 20% alpha.
    Card(
        modifier = baseModifier.then(clickModifier),
        shape = RoundedCornerShape(dimens.cornerLarge),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isSelected) dimens.elevationLarge * 1.5f else dimens.elevationLarge
        ),
        border = BorderStroke(
            width = dimens.size(if (isSelected) 4f else 1f),
            color = if (isSelected) Palette.orange500 else MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
        )
    ) {
        // Conteúdo centrado
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dimens.paddingXLarge),
            contentAlignment = Alignment.Center
        ) {
            // The outer Box centres this column, so in landscape the capped column sits in the
            // middle of the wider card.
            Column(
                modifier = if (maxContentWidth != null) {
                    // widthIn comes first and fillMaxWidth then fills within it, so the column
                    // stretches up to the cap and the Box centres it.
                    Modifier.widthIn(max = maxContentWidth).fillMaxWidth()
                } else {
                    Modifier.fillMaxWidth()
                },
                horizontalAlignment = Alignment.Start
            ) {
                // Formato: Quantidade Nome do Artigo em formato de extrato
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The trailing space separates the quantity from the item name in the same
                    // row.
                    Text(
                        text = "$quantityStr ",
                        fontSize = dimens.textLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Start
                    )
                    // weight(1f) gives the name all the remaining width, so the quantity keeps its
                    // natural size and a long name wraps instead of pushing the quantity out of
                    // view.
                    Text(
                        text = itemName,
                        fontSize = dimens.textLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Start,
                        modifier = Modifier.weight(1f)
                    )
                }
                
                // The card passes its small text size and small padding down so the detail lines
                // match the card's responsive dimensions.
                GroupedCardDetails(
                    model = groupedDisplay,
                    preferences = preferences,
                    showOccurrenceDetails = showOccurrenceDetails,
                    sourceOrders = sourceOrders,
                    fontSize = dimens.textSmall,
                    spacing = dimens.paddingSmall
                )
            }
        }
    }
}

/**
 * Lays out the lines below the title. In occurrence mode it shows one line per occurrence followed
 * by the model's subtitle. Otherwise it shows the complement summaries followed by the source
 * order numbers. Each block is preceded by a spacer only when it has something to show.
 */
@Composable
private fun GroupedCardDetails(
    model: GroupedCardDisplay.Model,
    preferences: InterfacePreferences,
    showOccurrenceDetails: Boolean,
    sourceOrders: List<MobileKitchenOrder>,
    fontSize: androidx.compose.ui.unit.TextUnit,
    spacing: androidx.compose.ui.unit.Dp
) {
    if (showOccurrenceDetails) {
        // The table appears only when the grouped-table preference is on and the identification
        // mode is not "none". The same flag drives both the occurrence lines and the subtitle.
        val showTable =
            preferences.showTableInGrouped &&
                preferences.identificationMode != "none"

        // With no occurrences, neither the spacer nor any line is drawn.
        if (model.occurrences.isNotEmpty()) {
            Spacer(modifier = Modifier.height(spacing))
            model.occurrences.forEach { occurrence ->
                Text(
                    text = groupedOccurrenceText(occurrence, showTable),
                    fontSize = fontSize,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // The labels are resolved here because stringResource needs a composable context, and the
        // model receives them as plain strings. simplifyGrouped and showFull are always false from
        // this card.
        val subtitle = model.subtitle(
            simplifyGrouped = false,
            showFull = false,
            totalQuantityLabel = stringResource(R.string.totalquantity),
            tablesLabel = stringResource(R.string.tables),
            differentTablesLabel = stringResource(R.string.differenttables),
            showTable = showTable
        )

        // A blank subtitle adds neither a spacer nor a text, and trailing whitespace is trimmed
        // before display.
        if (subtitle.isNotBlank()) {
            Spacer(modifier = Modifier.height(spacing))
            Text(
                text = subtitle.trimEnd().toString(),
                fontSize = fontSize,
                fontWeight = FontWeight.Normal,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth()
            )
        }
    } else {
        // Complement summaries appear only in the non-occurrence layout, each on its own dimmed
        // line.
        if (model.complementSummaries.isNotEmpty()) {
            Spacer(modifier = Modifier.height(spacing))
            model.complementSummaries.forEach { complementPreview ->
                Text(
                    text = complementPreview,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    textAlign = TextAlign.Start,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Informações dos pedidos originais (se disponível)
        if (sourceOrders.isNotEmpty()) {
            // The source order numbers are drawn only when the caller supplied source orders,
            // which keeps OrderInfoText from receiving an empty list.
            Spacer(modifier = Modifier.height(spacing))
            OrderInfoText(
                orders = sourceOrders,
                fontSize = fontSize,
                orderNumberDisplayMode = preferences.orderNumberDisplayMode,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Composable only because it resolves format strings. The table variant is used only when
 * showTable is true and the occurrence has an original order. Otherwise the line carries just the
 * quantity and employee name.
 */
@Composable
private fun groupedOccurrenceText(
    occurrence: GroupedCardDisplay.Occurrence,
    showTable: Boolean
): String {
    val quantityStr = occurrence.quantity.toString(3, false)
    val tableInfo = occurrence.originalOrder
    return if (showTable && tableInfo != null) {
        stringResource(
            R.string.grouped_occurrence_with_table_format,
            quantityStr,
            occurrence.employeeName,
            tableDescription(tableInfo)
        )
    } else {
        stringResource(
            R.string.grouped_occurrence_format,
            quantityStr,
            occurrence.employeeName
        )
    }
}

/**
 * A single order shows its one formatted number. Two or three orders are joined with ", ". More
 * than three show the first three, "..." and the total count, so five orders give "A, B, C...
 * (5)". An empty list would take the else branch and show an empty string.
 */
@Composable
private fun OrderInfoText(
    orders: List<MobileKitchenOrder>, 
    fontSize: androidx.compose.ui.unit.TextUnit, 
    orderNumberDisplayMode: String,
    modifier: Modifier = Modifier
) {
    // The context is needed because formatOrderNumberDisplay takes it for each number according to
    // the display mode.
    val context = LocalContext.current
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    
    when (orders.size) {
        1 -> Text(
            text = formatOrderNumberDisplay(context, orders.first().displayOrderNumber, orderNumberDisplayMode),
            fontSize = fontSize,
            fontWeight = FontWeight.Normal,
            color = textColor,
            textAlign = TextAlign.Center,
            modifier = modifier
        )
        else -> {
            // Only the first three orders are formatted, so the cost stays the same however many
            // orders are grouped.
            val orderIds = orders.take(3).joinToString(", ") { formatOrderNumberDisplay(context, it.displayOrderNumber, orderNumberDisplayMode) }
            val suffix = if (orders.size > 3) "..." else ""
            val text = if (orders.size > 3) "$orderIds$suffix (${orders.size})" else orderIds
            Text(
                text = text,
                fontSize = fontSize,
                fontWeight = FontWeight.Normal,
                color = textColor,
                textAlign = TextAlign.Center,
                modifier = modifier
            )
        }
    }
}

/**
 * Previews para GroupedItemCard em light e dark mode
 */
@Preview(name = "GroupedItemCard - Light", showBackground = true)
@Composable
private fun PreviewGroupedItemCard() {
    AppTheme {
        GroupedItemCard(
            order = MobileKitchenOrder().apply {
                // Sample order with one content line, so the default total and the explicit
                // totalQuantity of 2.0 agree.
                orderId = 1
                timeReceived = System.currentTimeMillis()
                tableNumber = 2
                content = arrayListOf(
                    MobileKitchenOrderContent().apply {
                        id = 1
                        quantity = 2.0
                        // Only the short name is set, so either name preference ends at
                        // "Costeleta" through its fallback chain.
                        itemShortName = "Costeleta"
                    }
                )
            },
            callbacks = GroupedItemCardCallbacks(
                onClick = {},
                onLongClick = {}
            ),
            preferences = InterfacePreferences(),
            totalQuantity = 2.0
        )
    }
}

@Preview(name = "GroupedItemCard - Dark", showBackground = true)
@Composable
private fun PreviewGroupedItemCardDark() {
    // Same sample data as the light preview, rendered with the dark theme.
    AppTheme(darkTheme = true) {
        GroupedItemCard(
            order = MobileKitchenOrder().apply {
                orderId = 1
                timeReceived = System.currentTimeMillis()
                tableNumber = 2
                content = arrayListOf(
                    MobileKitchenOrderContent().apply {
                        id = 1
                        quantity = 2.0
                        itemShortName = "Costeleta"
                    }
                )
            },
            callbacks = GroupedItemCardCallbacks(
                onClick = {},
                onLongClick = {}
            ),
            preferences = InterfacePreferences(),
            totalQuantity = 2.0
        )
    }
}
