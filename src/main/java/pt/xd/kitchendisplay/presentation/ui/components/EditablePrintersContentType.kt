/*
 * Gives a lazy list a content-type lookup that throws on an out-of-range index and otherwise
 * reports no content type.
 */
package pt.xd.kitchendisplay.presentation.ui.components

private class EditablePrintersContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
