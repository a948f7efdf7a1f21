package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

internal object ApplicationSettingsScreenLambda14 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * The mask and expected value differ from the no-argument lambdas because the changed flags
     * are laid out for a lambda that also takes a RowScope. rowScope itself is never read here.
     */
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Skip recomposition when nothing relevant changed
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1892963844, changed, -1,
                "pt.xd.kitchendisplay.presentation.ui.settings.ComposableSingletons\$ApplicationSettingsScreenKt.lambda-5.<anonymous> (ApplicationSettingsScreen.kt:685)"
            )
        }
        Text(
            text = stringResource(android.R.string.ok),
            color = MaterialTheme.colorScheme.primary,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
