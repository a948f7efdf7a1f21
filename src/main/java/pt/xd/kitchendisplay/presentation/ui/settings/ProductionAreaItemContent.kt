/*
 * Shows the selected production area as a tappable settings row in a column. The tap only calls
 * onOpenProductionAreaDialog, so choosing an area and passing its name back in both happen in the
 * caller.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * Production area item content: opens the production area dialog.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.ProductionAreaItemContent(
    selectedAreaName: String?,
    onOpenProductionAreaDialog: () -> Unit
) {
    // A null selectedAreaName falls back to the production_area_desc text: null shows that
    // description, while a name such as "Grill" is shown as given. This is a tap row, so
    // showCheckbox is false.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.production_area),
            subtitle = selectedAreaName ?: stringResource(R.string.production_area_desc),
            showCheckbox = false,
            onClick = onOpenProductionAreaDialog,
            icon = {
                Icon(
                    imageVector = Icons.Default.FilterAlt,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp)
                )
            },
        )
    )
}
