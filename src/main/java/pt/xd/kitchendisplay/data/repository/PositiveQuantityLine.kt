package pt.xd.kitchendisplay.data.repository

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/** Keeps lines with a quantity above 0.0001. */
internal object PositiveQuantityLine : (MobileKitchenOrderContent) -> Boolean {
    /**
     * Values of 0.0001 or less are dropped: 0.00005 and 0 fail, while 0.001 passes.
     */
    override fun invoke(it: MobileKitchenOrderContent) = it.quantity > 0.0001
}
