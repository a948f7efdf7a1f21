/*
 * Suspending callable that has StartActivity clear its business data for a new context.
 */
package pt.xd.kitchendisplay.presentation.ui.main

internal class BusinessDataClearer(
    private val activity: StartActivity
) {
    suspend operator fun invoke() = activity.clearBusinessDataForNewContext()
}
