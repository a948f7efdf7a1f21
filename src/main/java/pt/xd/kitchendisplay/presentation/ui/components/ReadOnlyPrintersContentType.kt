/*
 * Adapts a per-printer content-type function to the index-based form lazy lists use.
 */
package pt.xd.kitchendisplay.presentation.ui.components

class ReadOnlyPrintersContentType(
    private val contentType: (PrinterInfo) -> Any?,
    private val items: List<PrinterInfo>
) : (Int) -> Any? {
    public override operator fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items.get(index));
    }
}
