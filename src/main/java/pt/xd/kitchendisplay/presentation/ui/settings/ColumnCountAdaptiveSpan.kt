/*
 * A grid span that gives an item the whole line, all maxLineSpan columns: for example 3 of 3 in a
 * three-column grid.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal object ColumnCountAdaptiveSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)
}
