/*
 * Waits for earlier jobs to finish, then stores each stage snapshot in the repository if one is
 * given, and last sends a network notification for every snapshot. Local updates therefore finish
 * before any notification is sent.
 */
package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import pt.xd.kitchendisplay.data.repository.OrdersRepository
import pt.xd.kitchendisplay.utils.NetworkNotificationUtils
import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class PropagateStageUpdatesJob(private val predecessors: List<Job>, private val repository: OrdersRepository?, private val snapshots: List<MobileKitchenOrder>, private val context: FragmentActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // wait for predecessors (if any)
        predecessors.forEach { it.join() }

        // With a null repository the stored update is skipped, but notifications still go out.
        repository?.let { repo ->
            snapshots.forEach { snapshot -> repo.applyRemoteStageUpdate(snapshot) }
        }
        // Runs only after every repository update has returned; if one throws, no notifications
        // are sent.
        snapshots.forEach { stage -> NetworkNotificationUtils.notifyStageUpdateToNetwork(context, stage) }
    }
}
