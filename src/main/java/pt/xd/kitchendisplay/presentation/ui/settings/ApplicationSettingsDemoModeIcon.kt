/*
 * Keeps the demo-mode setting icon as a stored composable lambda that draws a 20dp gear glyph in
 * the theme's primary color.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsDemoModeIcon {
  /**
   * The same Settings gear is used by the production-area icon, so only the description string
   * tells the two apart for screen readers.
   */
  val content: @Composable () -> Unit = {
     Icon(
        Icons.Default.Settings,
        stringResource(R.string.demo_mode),
        Modifier.size(20.dp),
        MaterialTheme.colorScheme.primary
     )
  }
}
