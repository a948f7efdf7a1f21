/*
 * Renders the refresh-time row of the settings column as a tap target that forwards to
 * onRefreshClick. Unlike the other rows here, its subtitle is not a resource but text the caller
 * has already formatted.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * Refresh time config item: triggers [onRefreshClick] when tapped.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.RefreshTimeItemContent(
    refreshTimeSubtitle: String,
    onRefreshClick: () -> Unit
) {
    // refreshTimeSubtitle is shown unchanged, so any localisation or units must be applied before
    // it is passed in; showCheckbox set to false keeps this a tap row.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.refresh_time_config_title),
            subtitle = refreshTimeSubtitle,
            showCheckbox = false,
            onClick = onRefreshClick,
            icon = {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp),
                )
            },
        )
    )
}
