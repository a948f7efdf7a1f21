/*
 * A help icon: a 20 dp glyph tinted with the theme's primary colour, whose content description is
 * the support string.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsSupportIcon {
  /**
   * Held as a value, so callers pass it straight into a composable slot; the string and the colour
   * are read each time it composes.
   */
  val content: @Composable () -> Unit = {
     Icon(
        Icons.AutoMirrored.Filled.Help,
        stringResource(R.string.support),
        Modifier.size(20.dp),
        MaterialTheme.colorScheme.primary
     )
  }
}
