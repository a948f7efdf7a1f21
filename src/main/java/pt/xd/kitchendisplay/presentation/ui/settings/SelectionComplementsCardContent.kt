/*
 * Emits two independent toggle rows into the enclosing column, with automatic item selection above
 * complements independency and a divider between them. Each row takes its checked value from its
 * own parameter and reports changes through its own callback, and neither touches the other's
 * value. The caller owns both flags.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ShoppingBasket
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * Selection and complements card content: Select Automatically Items, Complements Independency.
 * Rendered inside a ColumnScope with a divider after the first item.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.SelectionComplementsCardContent(
    selectAutomatically: Boolean,
    onSelectAutomaticallyChange: (Boolean) -> Unit,
    complements: Boolean,
    onComplementsChange: (Boolean) -> Unit
) {
    // In the first row, selectAutomatically drives isChecked and each flip goes to
    // onSelectAutomaticallyChange.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.checkall),
            subtitle = stringResource(R.string.checkalldesc),
            isChecked = selectAutomatically,
            onCheckedChange = onSelectAutomaticallyChange,
            icon = {
                Icon(
                    imageVector = Icons.Default.DoneAll,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp)
                )
            },
        )
    )
    // The divider lands between the two rows because ColumnScope content is laid out in call
    // order, so moving this call moves the line.
    SettingsDivider()
    // The second row is wired only to complements and onComplementsChange; swapping these with the
    // first row's arguments would attach each switch to the wrong setting.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.complementsindependency),
            subtitle = stringResource(R.string.complementsindependencydesc),
            isChecked = complements,
            onCheckedChange = onComplementsChange,
            icon = {
                Icon(
                    imageVector = Icons.Default.ShoppingBasket,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp)
                )
            },
        )
    )
}
