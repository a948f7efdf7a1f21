/*
 * Starts the refresh-time configuration screen through an activity-result launcher, so the
 * launcher's registered callback gets the ActivityResult when that screen finishes.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class OpenRefreshTimeConfigAction(
    private val refreshTimeLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // An explicit Intent built from the given Context targets RefreshTimeConfigActivity
        // directly.
        refreshTimeLauncher.launch(Intent(context, RefreshTimeConfigActivity::class.java))
    }
}
