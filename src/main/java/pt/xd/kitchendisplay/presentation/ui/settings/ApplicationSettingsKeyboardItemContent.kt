/*
 * Shows the keyboard-configuration entry as one tappable settings row with a fixed resource title
 * and description.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

@Composable
fun ColumnScope.ApplicationSettingsKeyboardItemContent(onKeyboardClick: () -> Unit) {
    // No checked state is passed and showCheckbox is false; a tap only calls onKeyboardClick, so
    // what happens next is left to the caller.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.keyboard_configuration),
            subtitle = stringResource(R.string.keyboard_configuration_desc),
            showCheckbox = false,
            onClick = onKeyboardClick,
            icon = { Icon(Icons.Default.Settings, contentDescription = null) }
        )
    )
}
