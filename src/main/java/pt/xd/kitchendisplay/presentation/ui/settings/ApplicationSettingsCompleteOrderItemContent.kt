/*
 * Shows the complete-order action as one tappable settings row whose subtitle comes from the
 * caller rather than from resources.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R

@Composable
fun ColumnScope.ApplicationSettingsCompleteOrderItemContent(
    completeOrderSubtitle: String,
    onOpenCompleteOrderDialog: () -> Unit
) {
    // Because the subtitle is a plain string parameter, the caller decides its text and it is read
    // again on each recomposition; a tap only calls onOpenCompleteOrderDialog.
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.complete_order_action),
            subtitle = completeOrderSubtitle,
            showCheckbox = false,
            onClick = onOpenCompleteOrderDialog,
            icon = { Icon(Icons.Default.CheckCircle, contentDescription = null) }
        )
    )
}
