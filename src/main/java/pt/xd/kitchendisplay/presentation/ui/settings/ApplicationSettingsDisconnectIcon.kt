/*
 * Draws a 20dp link-off glyph for the disconnect setting, tinted primary and labelled from a
 * string resource.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsDisconnectIcon {
    /**
     * As an operator on a stateless object, invoke lets callers write
     * ApplicationSettingsDisconnectIcon() inside composition.
     */
    @Composable
    operator fun invoke() {
        // The content description reuses the disconnect string, so the icon and its label read the
        // same.
        Icon(
            Icons.Default.LinkOff,
            contentDescription = stringResource(R.string.disconnect),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
