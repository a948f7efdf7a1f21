package pt.xd.kitchendisplay.data.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Runs the archived sync pass and refreshes the UI if it detected changes.
 */
internal class InitialArchivedSync(
    private val synchronizer: OrdersSynchronizer
) {
    operator fun invoke(initialArchivedOrders: List<MobileKitchenOrder>) {
        val hasChanges = synchronizer.syncArchivedToApplication(initialArchivedOrders)

        // The UI refresh is skipped when the archived pass reports no changes.
        if (hasChanges) {
            synchronizer.refreshUI()
        }
    }
}
