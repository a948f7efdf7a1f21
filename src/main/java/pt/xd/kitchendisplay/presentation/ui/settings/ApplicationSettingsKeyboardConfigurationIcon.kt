/*
 * Keeps the keyboard-configuration icon as a stored composable lambda that draws a 20dp keyboard
 * glyph in the theme's primary color.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsKeyboardConfigurationIcon {
  /**
   * The arguments are positional, in Icon's order. The description reuses the
   * keyboard-configuration string, so screen readers announce the setting's name.
   */
  val content: @Composable () -> Unit = {
     Icon(
        Icons.Default.Keyboard,
        stringResource(R.string.keyboard_configuration),
        Modifier.size(20.dp),
        MaterialTheme.colorScheme.primary
     )
  }
}
