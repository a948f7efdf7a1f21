package pt.xd.kitchendisplay.presentation.ui.settings

/**
 * Every row reports a null content type.
 */
internal class ItemContentTypeAt(
    private val items: List<KeywordItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read so an invalid index fails; no content type is used.
        items[index]
        return null
    }
}
