/*
 * Keeps the icon for the standard view's step-behavior setting as a stored composable lambda that
 * draws a 20dp timeline glyph in primary.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pt.xd.kitchendisplay.R

internal object ApplicationSettingsStandardViewStepBehaviorIcon {
  val content: @Composable () -> Unit = {
     Icon(
        Icons.Default.Timeline,
        stringResource(
           R.string.content_description_standard_view_step_behavior
        ),
        Modifier.size(20.dp),
        MaterialTheme.colorScheme.primary
     )
  }
}
