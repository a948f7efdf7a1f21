/*
 * Supplies the content for the settings dialogs' confirm buttons: the platform's OK string, drawn
 * in the theme's primary color.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

/**
 * The RowScope receiver fits TextButton's content slot, so this value can be passed straight in as
 * content.
 */
internal val applicationSettingsDialogOkLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(android.R.string.ok),
        color = MaterialTheme.colorScheme.primary,
    )
}
