package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.theme.Palette

/**
 * Renders the application settings title. It holds no state, so one shared instance serves every
 * call site.
 */
internal object ApplicationSettingsScreenLambda12 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when nothing relevant changed
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1760105993, changed, -1,
                "pt.xd.kitchendisplay.presentation.ui.settings.ComposableSingletons\$ApplicationSettingsScreenKt.lambda-3.<anonymous> (ApplicationSettingsScreen.kt:487)"
            )
        }
        // The size is in sp, so 20.sp scales with the user's font-size setting. The colour comes
        // from Palette rather than MaterialTheme, so it stays the same whichever colour scheme is
        // active.
        Text(
            text = stringResource(R.string.settings_application_title),
            color = Palette.white500,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
