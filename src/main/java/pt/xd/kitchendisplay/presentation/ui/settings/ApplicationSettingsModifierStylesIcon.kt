/*
 * Keeps the modifier-styles icon as a stored composable lambda that draws a 20dp text-color glyph
 * in the theme's primary color.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatColorText
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsModifierStylesIcon {
  /**
   * The arguments are positional in Icon's order of vector, description, modifier and tint. The
   * description reuses the modifier-styles settings string.
   */
  val content: @Composable () -> Unit = {
     Icon(
        Icons.Default.FormatColorText,
        stringResource(R.string.modifier_styles_settings),
        Modifier.size(20.dp),
        MaterialTheme.colorScheme.primary
     )
  }
}
