/*
 * Shows the current language as a tappable settings row inside a column and hands the tap to the
 * caller, which owns both the dialog and the displayed language name; the function itself keeps no
 * state.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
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
 * Language item content: opens the language dialog.
 */
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.LanguageItemContent(
    languageDisplayName: String,
    onOpenLanguageDialog: () -> Unit
) {
    // languageDisplayName is inserted as the format argument of the drawer_language_current
    // resource, and setting showCheckbox to false with an onClick configures a tap row rather than
    // a toggle.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.language),
            subtitle = stringResource(R.string.drawer_language_current, languageDisplayName),
            showCheckbox = false,
            onClick = onOpenLanguageDialog,
            icon = {
                Icon(
                    imageVector = Icons.Default.Language,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp)
                )
            },
        )
    )
}
