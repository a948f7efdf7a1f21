package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

/** Label of the "deselect all printers" button. */
internal val printerManagementDeselectAllButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.deselect_all_printers))
}
