/*
 * Turns a per-printer key function into an index-based key for lazy lists.
 */
package pt.xd.kitchendisplay.presentation.ui.components

class ReadOnlyPrintersItemKey(
    private val key: (PrinterInfo) -> Any,
    private val items: List<PrinterInfo>
) : (Int) -> Any {
    public override operator fun invoke(index: Int): Any {
        return this.key.invoke(this.items.get(index));
    }
}
