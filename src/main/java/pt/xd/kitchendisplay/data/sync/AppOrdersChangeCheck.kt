package pt.xd.kitchendisplay.data.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Builds a sync context from a snapshot of the app orders, processes the repository
 * orders against it, applies the result to the app orders and reports whether
 * anything changed.
 */
internal class AppOrdersChangeCheck(
    private val repositoryOrders: List<MobileKitchenOrder>,
    private val synchronizer: OrdersSynchronizer
) : (ArrayList<MobileKitchenOrder>) -> Boolean {
    override fun invoke(appOrders: ArrayList<MobileKitchenOrder>): Boolean {
        // Processing works on this list copy; appOrders itself is rewritten only by
        // applyChangesToAppOrders at the end.
        val snapshot = ArrayList(appOrders)
        // Both maps are keyed by syncKey; orders sharing a key keep only the last one.
        val context = OrdersSynchronizer.SyncContext(
            appOrdersSnapshot = snapshot,
            originalAppOrdersSnapshot = snapshot.map { it.clone() },
            appOrderIndex = snapshot.associateBy { with(synchronizer) { it.syncKey() } }
                .toMutableMap(),
            repositoryOrders = repositoryOrders,
            repoOrderIndex = repositoryOrders.associateBy { with(synchronizer) { it.syncKey() } }
        )

        // Process repository orders (new/updated) + handle orphan orders
        // Use non-short-circuit OR to ensure both operations always execute
        val hasChanges = with(synchronizer) { context.processRepositoryOrders() } or
                with(synchronizer) { context.processOrdersToRemove() }

        // Apply changes to appOrders
        synchronizer.applyChangesToAppOrders(appOrders, context)
        // Reflects processing only; applying the changes never alters the returned flag.
        return hasChanges
    }
}
