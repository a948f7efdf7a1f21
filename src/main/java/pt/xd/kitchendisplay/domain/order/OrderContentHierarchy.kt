/*
 * Gathers every direct and indirect child of a content line by recursively following parentId
 * links through the flat content list, depth first.
 */
package pt.xd.kitchendisplay.domain.order

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

object OrderContentHierarchy {
    fun collectDescendants(
        contents: List<MobileKitchenOrderContent>,
        parentId: Int,
        result: MutableList<MobileKitchenOrderContent> = mutableListOf()
    ): MutableList<MobileKitchenOrderContent> {
        // 0 means no parent, so the given result comes back unchanged.
        if (parentId == 0) return result

        contents.filter { it.parentId == parentId }
            .forEach { child ->
                if (!result.contains(child)) {
                    result.add(child)
                    collectDescendants(contents, child.id, result)
                }
            }

        return result
    }
}
