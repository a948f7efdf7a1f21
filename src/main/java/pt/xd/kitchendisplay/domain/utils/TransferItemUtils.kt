package pt.xd.kitchendisplay.domain.utils

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

object TransferItemUtils {

    /**
     * Encontra o item correspondente na ordem de origem.
     *
     * Tenta primeiro por identificador estável (linkedToGuid, guid, trackingId), depois por id
     * e só no fim por itemKeyId + parentId + descrição.
     *
     * IMPORTANTE no caminho por itemKeyId:
     * `itemKeyId` identifica apenas a referência base do produto. Quando o mesmo produto
     * aparece várias vezes no pedido, a descrição tem de participar na comparação para
     * não transferir o item errado.
     */
    fun findMatchingSourceItem(
        sourceContent: List<MobileKitchenOrderContent>,
        transferredItem: MobileKitchenOrderContent
    ): MobileKitchenOrderContent? {
        if (!transferredItem.linkedToGuid.isNullOrEmpty()) {
            // A transferred copy points back to its source through linkedToGuid, so it is compared
            // with the source item's own guid. The first match wins.
            sourceContent.firstOrNull { it.guid == transferredItem.linkedToGuid }?.let { return it }
        }

        if (!transferredItem.guid.isNullOrEmpty()) {
            sourceContent.firstOrNull { it.guid == transferredItem.guid }?.let { return it }
        }

        if (!transferredItem.trackingId.isNullOrEmpty()) {
            sourceContent.firstOrNull { it.trackingId == transferredItem.trackingId }?.let { return it }
        }

        // The description is trimmed and null becomes empty, so " Soup" and "Soup " compare equal
        // here and below.
        val targetDescription = transferredItem.itemDescription?.trim().orEmpty()
        // An id of 0 is treated as unset, and the id lookups are skipped.
        if (transferredItem.id != 0) {
            sourceContent.firstOrNull { sourceItem ->
                sourceItem.id == transferredItem.id &&
                    sourceItem.itemDescription?.trim().orEmpty() == targetDescription
            }?.let { return it }

            // If the same id exists but the description changed, this still matches on id alone.
            sourceContent.firstOrNull { sourceItem ->
                sourceItem.id == transferredItem.id
            }?.let { return it }
        }

        if (!transferredItem.itemKeyId.isNullOrEmpty()) {
            // Apenas fallback seguro: exige o mesmo pai e a mesma descrição não vazia.
            if (targetDescription.isEmpty()) return null

            return sourceContent.firstOrNull { sourceItem ->
                val sourceDescription = sourceItem.itemDescription?.trim().orEmpty()
                sourceItem.itemKeyId == transferredItem.itemKeyId &&
                    sourceItem.parentId == transferredItem.parentId &&
                    sourceDescription.isNotEmpty() &&
                    sourceDescription == targetDescription
            }
        }

        return null
    }

    /**
     * Collects all descendants, not only direct children. Passes repeat until one adds nothing, so
     * a child listed before its parent is picked up on a later pass. For example, with B under A
     * and A under the parent, and B listed first, pass one adds A and pass two adds B. The
     * contains check uses equals, so equal entries are added once.
     */
    fun findAllChildComplements(
        sourceContent: List<MobileKitchenOrderContent>,
        parentItem: MobileKitchenOrderContent
    ): List<MobileKitchenOrderContent> {
        val children = mutableListOf<MobileKitchenOrderContent>()
        val processedParentIds = mutableSetOf(parentItem.id)

        var found = true
        while (found) {
            found = false
            sourceContent.forEach { item ->
                if (!children.contains(item) && processedParentIds.contains(item.parentId)) {
                    children.add(item)
                    processedParentIds.add(item.id)
                    found = true
                }
            }
        }

        return children
    }
}
