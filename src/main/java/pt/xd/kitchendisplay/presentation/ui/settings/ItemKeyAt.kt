/*
 * Maps an index to a list key by calling key with items[index].
 */
package pt.xd.kitchendisplay.presentation.ui.settings

internal class ItemKeyAt(
    private val key: (Int, KeywordItem) -> Any,
    private val items: List<KeywordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
