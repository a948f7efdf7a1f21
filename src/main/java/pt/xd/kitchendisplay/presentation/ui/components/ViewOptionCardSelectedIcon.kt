/*
 * Wraps a white check icon in a holder that takes responsive dimensions once at construction and
 * draws the icon each time it is invoked.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pt.xd.kitchendisplay.presentation.theme.Palette
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/** Check mark shown on the currently selected [ViewOptionCard]. */
private class ViewOptionCardSelectedIcon(private val dimens: ResponsiveDimens) {
  /**
   * Calling the instance like a function draws the icon, so it must run inside composition.
   */
  @Composable
  operator fun invoke() {
    // The hard-coded "Selected" description is read aloud by accessibility services.
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = "Selected",
      modifier = Modifier.padding(dimens.paddingXSmall),
      tint = Palette.white500,
    )
  }
}
