package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

/** Label of the close button. */
internal val printerManagementCloseButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.close))
}
