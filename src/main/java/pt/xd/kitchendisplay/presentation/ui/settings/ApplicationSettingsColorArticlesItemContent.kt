/*
 * Shows the entry for colouring articles by time as a single tappable settings row with fixed
 * resource texts.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

@Composable
fun ColumnScope.ApplicationSettingsColorArticlesItemContent(onColorArticlesClick: () -> Unit) {
    // showCheckbox is false and no checked state is passed; tapping only calls
    // onColorArticlesClick, which leaves whatever follows to the caller.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.color_articles_by_time),
            subtitle = stringResource(R.string.color_articles_by_time_desc),
            showCheckbox = false,
            onClick = onColorArticlesClick,
            icon = { Icon(Icons.Default.Edit, contentDescription = null) }
        )
    )
}
