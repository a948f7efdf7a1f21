/*
 * Supplies the complete-order-action dialog title as a composable lambda that shows bold text read
 * from string resources.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import pt.xd.kitchendisplay.R

/**
 * The color is fixed to Color.White instead of a theme color, so the text stays white whatever
 * theme is active.
 */
internal val applicationSettingsCompleteOrderActionDialogTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.complete_order_action),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}
