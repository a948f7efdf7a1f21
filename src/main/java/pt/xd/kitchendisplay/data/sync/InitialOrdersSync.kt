package pt.xd.kitchendisplay.data.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Runs the in-service and archived sync passes on the initial data and refreshes
 * the UI once if either pass detected changes.
 */
internal class InitialOrdersSync(
    private val synchronizer: OrdersSynchronizer
) {
    operator fun invoke(initialData: List<MobileKitchenOrder>) {
        // Use current archived orders from repository
        val initialArchivedData = synchronizer.ordersRepository.archivedOrders.value

        // Both passes always run before the check, so the archived pass still syncs when the
        // in-service pass already reported changes.
        val inServiceResult = synchronizer.syncToApplicationOptimized(initialData)
        val archivedResult = synchronizer.syncArchivedToApplication(initialArchivedData)

        // Only refresh UI ONCE at the end if there were any changes
        if (inServiceResult || archivedResult) {
            synchronizer.refreshUI()
        }
    }
}
