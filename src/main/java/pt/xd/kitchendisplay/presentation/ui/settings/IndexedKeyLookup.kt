/*
 * Maps a lazy-list index to a key by passing the index and the rule at that position to the
 * supplied key function.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule

private class IndexedKeyLookup(
    private val key: (Int, ModifierStyleRule) -> Any,
    private val items: List<ModifierStyleRule>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
