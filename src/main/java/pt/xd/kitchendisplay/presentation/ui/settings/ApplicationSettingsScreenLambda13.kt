package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

internal object ApplicationSettingsScreenLambda13 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when nothing relevant changed
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                281433640, changed, -1,
                "pt.xd.kitchendisplay.presentation.ui.settings.ComposableSingletons\$ApplicationSettingsScreenKt.lambda-4.<anonymous> (ApplicationSettingsScreen.kt:496)"
            )
        }
        // The AutoMirrored arrow flips horizontally in right-to-left layouts, so it points along
        // the reading direction without a separate icon. The description is what screen readers
        // announce for this icon.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
            tint = Palette.white500,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
