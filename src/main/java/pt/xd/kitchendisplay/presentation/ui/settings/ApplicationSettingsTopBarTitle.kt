/*
 * The top bar title of the application settings screen: the settings title string in white, at 20
 * sp and medium weight.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

/**
 * The colour comes from the app Palette rather than the Material colour scheme, so it stays the
 * same whatever the theme.
 */
internal val applicationSettingsTopBarTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.settings_application_title),
        color = Palette.white500,
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
    )
}
