package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens

/** Label of the primary save action. */
private fun viewSelectionDialogSaveText(dimens: ResponsiveDimens): @Composable RowScope.() -> Unit = {
  // Styled the same as the cancel label. Change textLarge or Medium weight in both places
  // together.
  Text(
    text = stringResource(R.string.dialog_save),
    fontSize = dimens.textLarge,
    fontWeight = FontWeight.Medium,
  )
}
