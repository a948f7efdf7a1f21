/*
 * Turns an (index, order) span function for a staggered grid into an index-only one, fetching the
 * order at that index from items.
 */
package pt.xd.kitchendisplay.presentation.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import pt.xd.xdmapi.entities.MobileKitchenOrder

@OptIn(ExperimentalFoundationApi::class)
internal class StepOrdersListSpan(
   private val span: (Int, MobileKitchenOrder) -> StaggeredGridItemSpan,
    private val items: List<MobileKitchenOrder>
) : (Int) -> StaggeredGridItemSpan {

    override fun invoke(p1: Int): StaggeredGridItemSpan = span.invoke(p1, items[p1])
}
