package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Label of the cancel button. */
internal val printerManagementCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(android.R.string.cancel))
}
