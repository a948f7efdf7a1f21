/*
 * Draws a 20dp gear glyph for the production-area setting, tinted primary and labelled from string
 * resources.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsProductionAreaIcon {
    /**
     * Callers write ApplicationSettingsProductionAreaIcon() inside composition; the object holds
     * no state.
     */
    @Composable
    operator fun invoke() {
        // The Settings glyph is also used by the demo-mode icon, so the production-area string is
        // the only difference between them.
        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.production_area), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
    }
}
