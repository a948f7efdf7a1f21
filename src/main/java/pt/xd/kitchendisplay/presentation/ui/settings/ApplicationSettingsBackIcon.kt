/*
 * A top-level composable lambda draws a back arrow using the auto-mirrored vector, so the arrow
 * flips in right-to-left layouts.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.ui.res.stringResource

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

/**
 * The tint comes from the app Palette rather than the Material theme, and no size modifier is set,
 * so Icon keeps its default size.
 */
internal val applicationSettingsBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.content_description_back),
        tint = Palette.white500,
    )
}
