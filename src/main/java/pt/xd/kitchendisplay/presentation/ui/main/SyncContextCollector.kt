/*
 * Collects sync context states for the start activity. When the business context has changed, it
 * restarts the sync context on the IO dispatcher and then the sync service. Every emission ends by
 * sending the state's generation to the view model.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.presentation.viewmodel.StartEvent
import pt.xd.kitchendisplay.utils.Application

internal class SyncContextCollector(
    private val activity: StartActivity,
) : FlowCollector<Application.SyncContextState> {
    override suspend fun emit(value: Application.SyncContextState) {
        if (value.businessContextChanged) {
            // The sync service restart waits for this block, because withContext suspends until
            // the IO work returns.
            withContext(activity.ioDispatcher) {
                activity.restartSyncContextOnIo()
            }
            activity.restartSyncServiceForNewContext()
        }
        activity.viewModel.onEvent(StartEvent.SyncContextChanged(value.generation))
    }
}
