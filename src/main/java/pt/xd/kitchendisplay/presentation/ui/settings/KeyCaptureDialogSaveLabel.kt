/*
 * The label of the key capture dialog's save button; its RowScope receiver fits a button's content
 * slot.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

internal val keyCaptureDialogSaveLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dialog_save))
}
