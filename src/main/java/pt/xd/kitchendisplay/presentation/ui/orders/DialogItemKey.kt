package pt.xd.kitchendisplay.presentation.ui.orders

/**
 * Provides a factory function for generating unique keys for dialog items.
 *
 * The key combines the item's unique index with its content ID.
 *
 * @param items The list of selection items to generate keys for.
 * @return A factory function that returns a unique key for each item based on its index.
 */
internal fun dialogItemKey(items: List<SelectionItem>): (Int) -> Any {
    // The key pairs uniqueIndex with the content id, so two rows showing the same content still
    // get distinct keys. An index outside items throws.
    return { index ->
        val item = items[index]
        "dialog_item_${item.uniqueIndex}_${item.content.id}"
    }
}
