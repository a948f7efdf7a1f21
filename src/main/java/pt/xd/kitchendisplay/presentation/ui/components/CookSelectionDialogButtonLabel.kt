/*
 * Draws the uppercase confirm label for the cook selection dialog's button, coloured by whether
 * the shared selected cook state holds an id.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/**
 * Confirm button label.
 *
 * The text is dimmed while no cook is selected.
 */
@Composable
internal fun RowScope.CookSelectionDialogButtonLabel(
  dimens: ResponsiveDimens,
  selectedCookId: MutableState<Int?>
) {
  // Reading selectedCookId.value here makes the label recompose when the selection changes: null
  // gives onSurfaceVariant, and any id gives onPrimary. The font is scaled to 85%, so a 20sp
  // textXSmall gives 17sp.
  Text(
    text =
      stringResource(R.string.confirm).uppercase(),
    fontSize = dimens.textXSmall * 0.85f,
    fontWeight = FontWeight.Bold,
    color =
      if (selectedCookId.value == null)
        MaterialTheme.colorScheme.onSurfaceVariant
      else MaterialTheme.colorScheme.onPrimary,
    maxLines = 1
  )
}
