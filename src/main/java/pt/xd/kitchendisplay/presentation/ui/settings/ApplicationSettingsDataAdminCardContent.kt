/*
 * Shows the clear-all-data entry as a single tappable settings row with a title and a delete icon
 * but no subtitle.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

@Composable
fun ColumnScope.ApplicationSettingsDataAdminCardContent(onRequestClearPassword: () -> Unit) {
    // Nothing is cleared here; the tap only calls onRequestClearPassword, so any confirmation step
    // lies with the caller.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.clear_all_data),
            showCheckbox = false,
            onClick = onRequestClearPassword,
            icon = { Icon(Icons.Default.Delete, contentDescription = null) }
        )
    )
}
