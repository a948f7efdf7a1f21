/*
 * Suspending callable that calls StartActivity.broadcastAddMeKitchen with true.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal class ClearClickBroadcast(
    private val activity: StartActivity
) {
    suspend operator fun invoke() {
        activity.broadcastAddMeKitchen(true)
    }
}
