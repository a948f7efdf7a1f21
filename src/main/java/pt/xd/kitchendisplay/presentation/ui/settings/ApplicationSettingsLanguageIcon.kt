package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * Stateless holder with no parameters; because invoke is an operator, callers write
 * ApplicationSettingsLanguageIcon() like a plain composable.
 */
internal object ApplicationSettingsLanguageIcon {
    @Composable
    operator fun invoke() {
        // The description is resolved through stringResource on each composition, so it follows
        // the active locale.
        Icon(Icons.Default.Language, contentDescription = stringResource(R.string.content_description_language), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
    }
}
