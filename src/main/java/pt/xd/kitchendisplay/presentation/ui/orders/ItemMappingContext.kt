package pt.xd.kitchendisplay.presentation.ui.orders

import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Mutable state accumulated while mapping order contents to selection items.
 */
internal class ItemMappingContext(
    val projection: DialogContentProjection
) {
    var groupedIndex: Int = 0
    val groupedItems: MutableList<SelectionItem> = mutableListOf()
    /**
     * Membership is by reference, not equals(), so distinct contents with equal fields are each
     * tracked separately.
     */
    val addedItems: MutableSet<MobileKitchenOrderContent> = Collections.newSetFromMap(IdentityHashMap())
}
