/*
 * Turns a key function that takes an index and its item into one that needs only the index.
 */
package pt.xd.kitchendisplay.presentation.ui.components

private class EditablePrintersKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
