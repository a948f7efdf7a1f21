package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

/** Label of the "select all printers" button. */
internal val printerManagementSelectAllButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.select_all_printers))
}
