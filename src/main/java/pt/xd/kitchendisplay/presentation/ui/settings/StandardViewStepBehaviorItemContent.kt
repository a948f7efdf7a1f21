/*
 * Renders the Standard View step-behavior option as a toggle row in a column.
 * standardViewStepBehavior supplies the checked value and onStandardViewStepBehaviorChange
 * receives each change; the caller stores the flag, since nothing is kept here.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * Standard view step behavior item: switch for the step behavior in Standard View.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.StandardViewStepBehaviorItemContent(
    standardViewStepBehavior: Boolean,
    onStandardViewStepBehaviorChange: (Boolean) -> Unit
) {
    // This is a toggle configuration: isChecked and onCheckedChange are set and showCheckbox keeps
    // its default. The title, subtitle and view-column icon are fixed, so only the flag varies
    // between calls.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.standard_view_step_behavior),
            subtitle = stringResource(R.string.standard_view_step_behavior_desc),
            isChecked = standardViewStepBehavior,
            onCheckedChange = onStandardViewStepBehaviorChange,
            icon = {
                Icon(
                    imageVector = Icons.Default.ViewColumn,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp)
                )
            },
        )
    )
}
