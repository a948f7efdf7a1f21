/*
 * Gathers an order's non-empty line GUIDs into a set, with the order overload delegating to the
 * list overload.
 */
package pt.xd.kitchendisplay.domain.sync

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Extrai GUIDs de linha não vazios de um pedido.
 */
object KitchenOrderContentGuids {

    fun nonEmptyGuids(order: MobileKitchenOrder): Set<String> =
        nonEmptyGuids(order.content)

    fun nonEmptyGuids(content: List<MobileKitchenOrderContent>?): Set<String> {
        if (content == null) return emptySet()
        val guids = mutableListOf<String>()
        for (item in content) {
            val guid = item.guid
            if (!guid.isNullOrEmpty()) {
                guids.add(guid)
            }
        }
        // Duplicates collapse here: GUIDs a, null, a, b yield {a, b}, and null content gives an
        // empty set.
        return guids.toSet()
    }
}
