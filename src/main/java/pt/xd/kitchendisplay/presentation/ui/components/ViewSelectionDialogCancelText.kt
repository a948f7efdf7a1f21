package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/** Label of the secondary cancel action. */
private fun viewSelectionDialogCancelText(dimens: ResponsiveDimens): @Composable RowScope.() -> Unit = {
  // Uses the same size and weight as the save label so the two actions match. Keep the two
  // labels in step.
  Text(
    text = stringResource(R.string.cancel),
    fontSize = dimens.textLarge,
    fontWeight = FontWeight.Medium,
  )
}
