/*
 * A top-level composable lambda shows the settings search hint as body-medium text.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

import pt.xd.kitchendisplay.R

/**
 * The text uses the theme typography and no explicit color, so the surrounding text field supplies
 * the color.
 */
internal val applicationSettingsSearchPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.settings_search_hint),
        style = MaterialTheme.typography.bodyMedium,
    )
}
