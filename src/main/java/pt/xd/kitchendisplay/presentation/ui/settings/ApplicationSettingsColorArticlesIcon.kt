/*
 * Keeps the color-articles icon as a stored composable lambda: a 20dp color-lens glyph,
 * primary-tinted, with a localized content description.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsColorArticlesIcon {
    @JvmField
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ColorLens,
            contentDescription = stringResource(R.string.content_description_color_articles),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
