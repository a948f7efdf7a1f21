package pt.xd.kitchendisplay.presentation.ui.support

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

/**
 * Kept as one val in an object, so every use shares one lambda, always tinted Palette.white500.
 */
internal object ComposableSingletons_SupportShareViewKt {
    // Back arrow icon
    val backArrowIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
            tint = Palette.white500,
        )
    }
}
