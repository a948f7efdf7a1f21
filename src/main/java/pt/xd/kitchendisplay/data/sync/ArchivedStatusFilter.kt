package pt.xd.kitchendisplay.data.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder

/** Matches orders whose status is 1. */
internal object ArchivedStatusFilter : (MobileKitchenOrder) -> Boolean {
    /**
     * Only an exact status of 1 matches; every other value is rejected.
     */
    override fun invoke(order: MobileKitchenOrder) = order.status == 1
}
