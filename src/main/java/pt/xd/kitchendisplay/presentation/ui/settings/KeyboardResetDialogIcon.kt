/*
 * The icon for resetting the keyboard configuration to its defaults: a 20 dp restore glyph in the
 * theme's primary colour.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

/**
 * The content description reuses the reset-to-default string, so screen readers announce the reset
 * action.
 */
internal val keyboardResetDialogIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Restore,
        contentDescription = stringResource(R.string.keyboard_reset_to_default),
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
