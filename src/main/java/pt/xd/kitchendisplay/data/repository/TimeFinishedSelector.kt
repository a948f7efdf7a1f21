package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrder

/** Selects the finish time of a ticket. */
internal object TimeFinishedSelector : (MobileKitchenOrder) -> Long? {
    /**
     * The result is null when the ticket has no finish time, so callers must handle null.
     */
    override fun invoke(it: MobileKitchenOrder) = it.timeFinished
}
