/*
 * Shows the demo-mode toggle as a settings row whose handler both reports the new value and starts
 * or stops the demo server. Enabling runs on the click itself, while disabling is launched in the
 * caller's coroutineScope and may finish after the handler returns.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.service.DemoServerService
import pt.xd.kitchendisplay.utils.DemoModeManager

@Composable
fun ColumnScope.ApplicationSettingsDemoModeItemContent(
    demoMode: Boolean,
    onDemoModeChange: (Boolean) -> Unit,
    context: Context,
    coroutineScope: CoroutineScope
) {
    SettingsItem(
        SettingsItemConfig(
            title = stringResource(R.string.demo_mode),
            subtitle = stringResource(R.string.demo_mode_desc),
            isChecked = demoMode,
            onCheckedChange = { enabled ->
                onDemoModeChange(enabled)
                if (enabled) {
                    // onDemoModeChange has already run by this point in both branches, so the
                    // caller's state flips before the server is started or its stop is launched.
                    // Enabling records demo mode through DemoModeManager, then starts the server
                    // with the same context.
                    DemoModeManager.setDemoMode(context, true)
                    DemoServerService.start(context)
                } else {
                    // Stopping the demo server suspends, so it runs in the given scope.
                    coroutineScope.launch {
                        DemoServerService.stopSuspend(context)
                    }
                }
            },
            icon = { Icon(Icons.Default.PlayArrow, contentDescription = null) }
        )
    )
}
