package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import pt.xd.kitchendisplay.R

/**
 * Color.White and the bold weight are set directly rather than taken from MaterialTheme, so this
 * label does not change with the active colour scheme.
 */
internal object ApplicationSettingsScreenLambda10 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip recomposition when nothing relevant changed
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            // The key and label only name this group in trace output, and -1 passes no second set
            // of change flags. Changing them affects traces, not what is drawn.
            traceEventStart(
                811153887, changed, -1,
                "pt.xd.kitchendisplay.presentation.ui.settings.ComposableSingletons\$ApplicationSettingsScreenKt.lambda-18.<anonymous> (ApplicationSettingsScreen.kt:1100)"
            )
        }
        Text(
            text = stringResource(R.string.complete_order_action),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
