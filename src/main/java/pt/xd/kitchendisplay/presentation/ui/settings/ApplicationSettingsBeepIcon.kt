/*
 * Draws a 20dp notifications glyph as the beep setting's icon, tinted with the theme's primary
 * color and labelled through a string resource.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * The object holds no state, so every call draws the same icon.
 */
internal object ApplicationSettingsBeepIcon {
    @Composable
    operator fun invoke() {
        // The arguments on this line are glyph, localized description, 20dp size and primary tint,
        // in that order.
        Icon(Icons.Default.Notifications, contentDescription = stringResource(R.string.content_description_beep), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
    }
}
