/*
 * The title text of the keyboard configuration screen, at 20 sp and medium weight.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import pt.xd.kitchendisplay.R

/**
 * It uses a fixed Color.White instead of a theme colour, so it does not follow the colour scheme.
 */
internal val keyboardConfigurationTitleText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.keyboard_configuration),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium
    )
}
