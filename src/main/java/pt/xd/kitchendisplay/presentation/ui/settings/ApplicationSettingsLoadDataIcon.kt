/*
 * Draws a 20dp refresh glyph for the load-data setting, tinted primary and labelled with the
 * load-data string.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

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

internal object ApplicationSettingsLoadDataIcon {
    /**
     * Callers write ApplicationSettingsLoadDataIcon() from composition because invoke is an
     * operator on this stateless object.
     */
    @Composable
    operator fun invoke() {
        // The Refresh glyph stands for reloading data; its accessible text is the same string as
        // the action's name.
        Icon(
            Icons.Default.Refresh,
            contentDescription = stringResource(R.string.load_data),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
