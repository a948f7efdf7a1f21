/*
 * Supplies the clock icon for the refresh-time settings row as one shared composable lambda, drawn
 * at 20.dp in the theme's primary colour with a localized content description.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsRefreshTimeIcon {
    @JvmField
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Schedule,
            contentDescription = stringResource(R.string.content_description_refresh_time),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
