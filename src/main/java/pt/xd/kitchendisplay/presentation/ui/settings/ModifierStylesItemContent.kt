/*
 * Adds a tappable settings row for modifier styles to a column. The tap goes straight to the
 * caller's onModifierStylesClick, and the title and subtitle both come from fixed string
 * resources, so nothing here depends on state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * Modifier styles item: triggers [onModifierStylesClick] when tapped.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.ModifierStylesItemContent(onModifierStylesClick: () -> Unit) {
    // No isChecked is passed, showCheckbox is false and onClick carries the action; the null
    // contentDescription marks the palette icon as decorative for accessibility services.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.modifier_styles_settings),
            subtitle = stringResource(R.string.modifier_styles_settings_desc),
            showCheckbox = false,
            onClick = onModifierStylesClick,
            icon = {
                Icon(
                    imageVector = Icons.Default.Palette,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp),
                )
            },
        )
    )
}
