package pt.xd.kitchendisplay.presentation.ui.main

import kotlin.jvm.internal.Ref
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Used by `StartActivity.updateArchivedSnapshotsForReopen`: stores the given archived orders
 * in the outer reference and returns how many entries were removed for the reopened order.
 */
internal class AppRemovedCountLambda(
    private val appArchivedOrdersRef: Ref.ObjectRef<ArrayList<MobileKitchenOrder>>,
    private val activity: StartActivity,
    private val kitchenOrder: MobileKitchenOrder,
    private val incomingGuids: Set<String>
) : (ArrayList<MobileKitchenOrder>) -> Int {
    /**
     * The reference is set before the removal call, so the caller keeps hold of this list even if
     * that call throws.
     */
    override fun invoke(appArchivedOrders: ArrayList<MobileKitchenOrder>): Int {
        // Keep the caller's reference pointing at the list that is being pruned.
        appArchivedOrdersRef.element = appArchivedOrders
        return activity.removeReopenedContentFromArchivedOrders(appArchivedOrders, kitchenOrder, incomingGuids)
    }
}
