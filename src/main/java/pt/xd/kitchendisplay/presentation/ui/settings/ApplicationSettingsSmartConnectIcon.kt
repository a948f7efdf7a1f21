/*
 * Keeps the smart-connect setting icon as a stored composable lambda that draws a 20dp devices
 * glyph in the theme's primary color.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsSmartConnectIcon {
  /**
   * The arguments are positional, in Icon's order of vector, description, modifier and tint; the
   * description is the smartconnect string.
   */
  val content: @Composable () -> Unit = {
     Icon(
        Icons.Default.Devices,
        stringResource(R.string.smartconnect),
        Modifier.size(20.dp),
        MaterialTheme.colorScheme.primary
     )
  }
}
