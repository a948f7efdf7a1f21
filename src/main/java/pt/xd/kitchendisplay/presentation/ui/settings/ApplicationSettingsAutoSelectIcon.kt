/*
 * Draws a 20dp auto-mode icon tinted with the theme's primary color. Its screen-reader label is
 * read from string resources.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsAutoSelectIcon {
    /**
     * The operator lets callers write ApplicationSettingsAutoSelectIcon() like an ordinary
     * composable function, and that call must happen during composition.
     */
    @Composable
    operator fun invoke() {
        // stringResource resolves against the current configuration, so the label follows the
        // active locale.
        Icon(
            Icons.Default.AutoMode,
            contentDescription = stringResource(R.string.content_description_select_automatically),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
