/*
 * Shows the beep setting as one toggle row built on SettingsItem, with its title and description
 * taken from string resources.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

@Composable
fun ColumnScope.ApplicationSettingsBeepItemContent(beep: Boolean, onBeepChange: (Boolean) -> Unit) {
    // isChecked mirrors beep, and each toggle only passes the new value to onBeepChange, so the
    // row changes only once the caller updates beep.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.beep),
            subtitle = stringResource(R.string.beepdesc),
            isChecked = beep,
            onCheckedChange = onBeepChange,
            icon = { Icon(Icons.Default.Notifications, contentDescription = null) }
        )
    )
}
