/*
 * Renders the lazy-list row for an index by looking up the printer in items and drawing it with
 * PrinterReadOnlyItem.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ReadOnlyPrintersItemContent(
    private val items: List<PrinterInfo>
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val printer = items[index]
        PrinterReadOnlyItem(
            printer = printer
        )
    }
}
