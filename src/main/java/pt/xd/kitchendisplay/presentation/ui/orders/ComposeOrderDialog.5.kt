package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.modifierstyle.rememberResolvedModifierStyle
import pt.xd.kitchendisplay.presentation.theme.AppTheme
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.tableAdditionHighlightColor
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Draws one selectable order row with its styled text, status icons and optional info button.
 */
@Composable
internal fun OrderDialogItem(
    content: MobileKitchenOrderContent,
    isSelected: Boolean,
    onSelectionChanged: (Boolean) -> Unit,
    config: OrderDialogItemConfig,
    modifier: Modifier = Modifier,
    articleProductTypeId: Int? = null,
    onInfoClick: (() -> Unit)? = null,
    isFocused: Boolean = false,
) {
    val dimens = responsiveDimens()

    // Get item colors
    val colors = calculateItemColors()

    // Format the item text
    val baseItemText = getItemName(content)
    val itemText = formatItemText(baseItemText, content)

    // Determine if it's a child item for special formatting
    val isChild = content.parentId != 0

    // Base text styling
    val baseTextWeight = if (isChild) FontWeight.Normal else FontWeight.Medium
    val baseFontStyle = if (isChild) FontStyle.Italic else FontStyle.Normal
    // The style is resolved from the raw name, not the formatted text, so formatting cannot change
    // which style matches.
    val modifierStyle = rememberResolvedModifierStyle(
        rawItemName = baseItemText,
        articleProductTypeId = articleProductTypeId,
        fallbackColor = colors.textColor,
        fallbackFontWeight = baseTextWeight,
        fallbackFontStyle = baseFontStyle,
    )
    // Child rows are indented by paddingXLarge + paddingMedium so they sit visibly under their
    // parent.
    val textPaddingStart = if (isChild) dimens.paddingXLarge + dimens.paddingMedium else 0.dp
    val direModeAnulatedColor = AppTheme.colors.cancellationColor
    val itemTextColor = when {
        // Struck items take highest priority and are dimmed, so they supersede any modifier highlighting.
        config.isStruck -> colors.textColor.copy(alpha = 0.55f)
        // Cancellation color comes before any modifier color or table-addition highlight, so a
        // cancelled line always reads as cancelled unless it is also struck.
        config.isDirectModeAnulated -> direModeAnulatedColor
        // Modifier styling drives the text color when it resolves one.
        modifierStyle?.color != null -> modifierStyle.color
        config.isTableAddition -> tableAdditionHighlightColor()
        else -> colors.textColor
    }
    // Modifier font weight/style override the base styling when present.
    val resolvedWeight = modifierStyle?.fontWeight ?: baseTextWeight
    val resolvedStyle = modifierStyle?.fontStyle ?: baseFontStyle
    val shape = RoundedCornerShape(dimens.cornerSmall)
    // Clipping comes first so the focus border and the unshaped surface background stay inside the
    // rounded corners.
    val cardModifier = modifier
        .fillMaxWidth()
        .clip(shape)
        .let { m ->
            if (isFocused) m.border(BorderStroke(dimens.size(3f), Palette.orange500), RoundedCornerShape(dimens.cornerSmall)) else m
        }
        .let { m ->
            when {
                // The tint is drawn before the surface background further down the chain, so the
                // surface at 0.92 alpha sits over it and only a faint tint shows.
                config.isDirectModeAnulated -> m
                    .testTag("direct_mode_anulated_item")
                    .background(direModeAnulatedColor.copy(alpha = 0.18f), shape)
                // Transferred items get only a test tag, with no background change, unlike
                // cancelled ones.
                config.isDirectModeTransferred -> m.testTag("direct_mode_transferred_item")
                else -> m
            }
        }
        .background(
            MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        )

    // Remember the click handler to avoid recreating it on every recomposition
    val clickHandler = remember(config, onSelectionChanged, isSelected) {
        {
            // The handler is re-remembered when isSelected changes, so it always sends the
            // negation of the current state. The check keeps it a no-op if it is ever invoked with
            // selection disabled.
            if (config.selectionEnabled) {
                onSelectionChanged(!isSelected)
            }
        }
    }

    // Row layout with checkbox and text
    Row(
        modifier = cardModifier
            .clickable(enabled = config.selectionEnabled, onClick = clickHandler)
            .padding(horizontal = dimens.paddingSmall, vertical = dimens.paddingXSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only show checkbox when selection is enabled
        if (config.selectionEnabled) {
            OrderDialogCheckbox(
                isSelected,
                onSelectionChanged,
                colors.checkboxUncheckedColor,
            )
            Spacer(modifier = Modifier.width(dimens.paddingXSmall))
        }
        // With no modifier style, the size multiplier is 1, so the text keeps its normal size.
        OrderDialogItemText(
            itemText,
            itemTextColor,
            isChild,
            config.isStruck,
            Modifier
                .weight(1f)
                .padding(start = textPaddingStart),
            resolvedWeight,
            resolvedStyle,
            modifierStyle?.fontSizeMultiplier ?: 1f,
        )
        // Direct Mode status icon
        when {
            // Cancelled is checked before transferred, so an item flagged both ways shows only the
            // close icon.
            config.isDirectModeAnulated -> {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(dimens.iconSmall),
                    tint = direModeAnulatedColor,
                )
            }
            config.isDirectModeTransferred -> {
                Icon(
                    painter = painterResource(R.drawable.ic_direct_mode_transfer),
                    contentDescription = null,
                    modifier = Modifier.size(dimens.iconSmall),
                    tint = AppTheme.colors.transferColor,
                )
            }
        }
        // Optional info button
        if (onInfoClick != null) {
            Spacer(modifier = Modifier.width(dimens.paddingXSmall))
            // The button's touch area uses iconLarge while the icon inside stays at iconSmall.
            IconButton(
                onClick = onInfoClick,
                modifier = Modifier.size(dimens.iconLarge),
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = stringResource(R.string.item_details),
                    modifier = Modifier.size(dimens.iconSmall),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
