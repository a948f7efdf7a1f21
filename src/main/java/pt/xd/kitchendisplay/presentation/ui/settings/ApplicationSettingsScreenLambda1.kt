package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import pt.xd.kitchendisplay.R

/**
 * Shows the settings search hint in bodyMedium. stringResource reads the current configuration, so
 * the text follows the device locale when it recomposes.
 */
internal object ApplicationSettingsScreenLambda1 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when nothing relevant changed
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing runs only while a system trace is being recorded. The skip branch returns before
        // traceEventStart, so every start here is matched by the traceEventEnd below.
        if (isTraceInProgress()) {
            traceEventStart(
                1604712206, changed, -1,
                "pt.xd.kitchendisplay.presentation.ui.settings.ComposableSingletons\$ApplicationSettingsScreenKt.lambda-1.<anonymous> (ApplicationSettingsScreen.kt:254)"
            )
        }
        Text(
            text = stringResource(R.string.settings_search_hint),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
