package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.modifierstyle.ModifierStyleRule

private class IndexedContentTypeLookup(
    private val items: List<ModifierStyleRule>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Every rule shares the same (null) content type; the lookup only checks the index.
        items[index]
        // With one shared type, any rule item's composition can be reused for another.
        return null
    }
}
