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
            appOrders = snapshot,
            appOrdersCopy = snapshot.map { it.clone() },
            appOrdersMap = snapshot.associateBy { synchronizer.syncKey(it) }
                .toMutableMap(),
            repositoryOrders = repositoryOrders,
            updateOrdersMap = repositoryOrders.associateBy { synchronizer.syncKey(it) }
        )

        // Process repository orders (new/updated) + handle orphan orders
        // Use non-short-circuit OR to ensure both operations always execute
        val hasChanges = synchronizer.processRepositoryOrders(repositoryOrders, context) or
                synchronizer.processOrdersToRemove(context)

        // Apply changes to appOrders
        synchronizer.applyChangesToAppOrders(appOrders, context)
        // Reflects processing only; applying the changes never alters the returned flag.
        return hasChanges
    }
}
