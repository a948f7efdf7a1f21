/*
 * Draws a 20dp delete-forever glyph for the clear-all-data setting, labelled from a string
 * resource.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * The object holds no state, and calling it as ApplicationSettingsClearAllDataIcon() emits the
 * icon into the current composition.
 */
internal object ApplicationSettingsClearAllDataIcon {
    @Composable
    operator fun invoke() {
        // The tint is the theme's error color rather than primary, which marks this destructive
        // action in red.
        Icon(
            Icons.Default.DeleteForever,
            contentDescription = stringResource(R.string.clear_all_data),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
