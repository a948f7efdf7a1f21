/*
 * Keeps the complete-order-action icon as a stored composable lambda: a 20dp touch glyph in the
 * theme's primary color.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsCompleteOrderActionIcon {
  val content: @Composable () -> Unit = {
     Icon(
        Icons.Default.TouchApp,
        stringResource(R.string.complete_order_action),
        Modifier.size(20.dp),
        MaterialTheme.colorScheme.primary
     )
  }
}
