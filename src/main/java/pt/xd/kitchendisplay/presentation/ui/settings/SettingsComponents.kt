/*
 * Building blocks for settings screens: a bold header, a card that wraps its content in a padded
 * column, a plain group column, a clickable item row and a divider. Each one that spaces or sizes
 * anything reads its values from responsiveDimens() during composition. SettingsItem is driven by
 * one SettingsItemConfig, from which it derives the dimming alpha, the row's click behaviour and
 * which optional parts (icon, subtitle, trailing content, checkbox) appear. The usual nesting is
 * SettingsCard around a SettingsGroup of SettingsItem rows, with SettingsDivider between them.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens

/**
 * Settings header component with responsive typography
 */
@Composable
fun SettingsHeader(
    title: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    val dimens = responsiveDimens()

    // The caller's modifier comes first, so any padding the caller adds sits outside the header's
    // own padding.
    Text(
        text = title,
        modifier = modifier.padding(
            horizontal = dimens.paddingXLarge,
            vertical = dimens.paddingLarge
        ),
        color = color,
        fontSize = dimens.textXLarge,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Settings card container with consistent styling and responsive design
 */
@Composable
fun SettingsCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val dimens = responsiveDimens()

    // The card fills the width but is inset horizontally by paddingXLarge, and its inner column
    // adds another paddingXLarge. Content therefore starts two XLarge steps from the screen edge.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = dimens.paddingXLarge,
                vertical = dimens.paddingSmall
            ),
        shape = RoundedCornerShape(dimens.cornerLarge),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = dimens.elevationMedium
        )
    ) {
        Column(
            modifier = Modifier.padding(dimens.paddingXLarge),
            content = content
        )
    }
}

/**
 * Stacks the rows of one settings section inside a card.
 */
@Composable
fun SettingsGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Adds no padding of its own, so rows placed in a SettingsCard line up with the card's inner
    // padding.
    Column(
        modifier = modifier.fillMaxWidth(),
        content = content
    )
}

/**
 * Settings item component with responsive spacing and typography
 */
@Composable
fun SettingsItem(config: SettingsItemConfig) {
    val dimens = responsiveDimens()
    // The same factor dims the title, the subtitle and the icon backdrop, whose alpha becomes 0.1
    // when enabled and 0.038 (0.38 × 0.1) when disabled.
    val contentAlpha = if (config.enabled) 1.0f else 0.38f

    val rowModifier = config.modifier
        .fillMaxWidth()
        .clickable(
            enabled = config.enabled,
            onClick = remember(config) {
                {
                    // onClick takes precedence: when it is set, the invoke yields a non-null Unit
                    // and the elvis branch is skipped. Only when onClick is null does a tap toggle
                    // the value, for example isChecked = false sends true. If both callbacks are
                    // null, the tap does nothing.
                    config.onClick?.invoke()
                        ?: config.onCheckedChange?.invoke(!config.isChecked)
                }
            }
        )
        .padding(vertical = dimens.paddingMedium)

    // Top alignment keeps the icon and the checkbox level with the title when a subtitle adds
    // lines below it.
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Icon section with fixed size for consistency
        config.icon?.let { iconContent ->
            Box(
                modifier = Modifier
                    .size(dimens.size(40f))
                    .background(
                        color = MaterialTheme.colorScheme.primary.copy(alpha = contentAlpha * 0.1f),
                        shape = RoundedCornerShape(dimens.cornerMedium)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon slot is drawn inside a fixed square obtained from dimens.size(40f), so
                // titles start at the same offset on every row that has an icon.
                iconContent()
            }

            Spacer(modifier = Modifier.width(dimens.paddingLarge))
        }

        // Main content section with text
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // Title with responsive typography
            Text(
                text = config.title,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = contentAlpha),
                fontSize = dimens.textLarge,
                fontWeight = FontWeight.Medium,
                lineHeight = dimens.textSize(20f)
            )

            // Subtitle if present
            config.subtitle?.let { subtitleText ->
                Spacer(modifier = Modifier.height(dimens.paddingSmall))
                // The subtitle uses onSurfaceVariant and a smaller size than the title, and gets
                // the same dimming when the row is disabled.
                Text(
                    text = subtitleText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = contentAlpha),
                    fontSize = dimens.textMedium,
                    fontWeight = FontWeight.Normal,
                    lineHeight = dimens.textSize(18f)
                )
            }
        }

        // Trailing content section
        config.trailingContent?.let { trailingContent ->
            Spacer(modifier = Modifier.width(dimens.paddingMedium))
            // The trailing content is placed after the weighted text column, so it keeps its own
            // width and the text takes the remaining space.
            trailingContent()
        }

        // Checkbox section
        if (config.showCheckbox && config.onCheckedChange != null) {
            // The checkbox needs both the flag and a callback. The row click at the top sends the
            // same toggle, so tapping the row and tapping the box have the same effect.
            Spacer(modifier = Modifier.width(dimens.paddingMedium))
            Checkbox(
                checked = config.isChecked,
                onCheckedChange = if (config.enabled) config.onCheckedChange else null,
                enabled = config.enabled,
                colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.primary,
                    uncheckedColor = MaterialTheme.colorScheme.primary,
                    checkmarkColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    }
}

/**
 * Settings divider component with responsive design
 */
@Composable
fun SettingsDivider() {
    val dimens = responsiveDimens()

    // The divider uses the same horizontal inset as the header and the card, so all three line up
    // on the screen.
    HorizontalDivider(
        modifier = Modifier.padding(
            horizontal = dimens.paddingXLarge,
            vertical = dimens.paddingMedium
        ),
        thickness = dimens.size(1f),
        color = MaterialTheme.colorScheme.outline
    )
}
