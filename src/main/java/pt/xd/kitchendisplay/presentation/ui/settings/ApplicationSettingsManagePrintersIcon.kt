/*
 * Draws a 20dp printer glyph for the manage-printers setting, tinted primary and labelled from
 * string resources.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsManagePrintersIcon {
    /**
     * invoke is an operator, so callers write ApplicationSettingsManagePrintersIcon() during
     * composition.
     */
    @Composable
    operator fun invoke() {
        // The printing icon also uses the Print glyph, so only the description distinguishes the
        // two for accessibility.
        Icon(
            Icons.Default.Print,
            contentDescription = stringResource(R.string.manageprinters),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
