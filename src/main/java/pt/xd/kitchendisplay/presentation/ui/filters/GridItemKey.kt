/*
 * Maps a grid index to the key of the item there.
 */
package pt.xd.kitchendisplay.presentation.ui.filters

private class GridItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
