/*
 * Shows the default-view setting as one tappable settings row, with the caller's defaultViewName
 * as its subtitle.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

@Composable
fun ColumnScope.ApplicationSettingsDefaultViewItemContent(
    defaultViewName: String,
    onOpenDefaultViewDialog: () -> Unit
) {
    // No selection happens in this row: the tap only calls onOpenDefaultViewDialog, and the
    // subtitle changes only when the caller passes a new defaultViewName.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.default_view_title),
            subtitle = defaultViewName,
            showCheckbox = false,
            onClick = onOpenDefaultViewDialog,
            icon = { Icon(Icons.Default.List, contentDescription = null) }
        )
    )
}
