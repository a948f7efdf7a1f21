/*
 * Shows two order lists for a client-facing screen, pending and ready, each under a centered bold
 * title above a SplitOrderColumn grid. Both lists come from LiveData observed here, and both grids
 * share one card clock and the same column count. Both click handlers are empty lambdas, and a
 * default StandardTransferConfig is used instead of one from the caller.
 */
package pt.xd.kitchendisplay.presentation.ui.orders.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.LiveData
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.presentation.ui.components.rememberCardClock
import pt.xd.kitchendisplay.presentation.ui.components.StandardTransferConfig
import pt.xd.kitchendisplay.presentation.ui.orders.SplitOrderColumn
import pt.xd.kitchendisplay.presentation.utils.responsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.InterfacePreferences
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Client-facing split view: orders still in preparation on the left and ready orders on the
 * right. Cards do nothing when touched.
 */
@Composable
internal fun ClientModeSplitOrderView(
    activeOrdersLiveData: LiveData<List<MobileKitchenOrder>>,
    completedOrdersLiveData: LiveData<List<MobileKitchenOrder>>,
    numberOfColumns: Int,
    interfacePreferences: InterfacePreferences,
    modifier: Modifier = Modifier,
) {
    // Both lists start empty, so only the titles show until each LiveData first emits.
    val activeOrders by activeOrdersLiveData.observeAsState(emptyList())
    val completedOrders by completedOrdersLiveData.observeAsState(emptyList())
    val currentTime = rememberCardClock()
    // The dimensions are read once and reused for the divider width, the title padding and the
    // title font size.
    val dimens = responsiveDimens()

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Pairs each title resource with its list and draws the pairs in order, so pending is
        // always on the left and ready on the right. Adding a pair adds another equal-width
        // section.
        listOf(
            R.string.client_step_pending to activeOrders,
            R.string.client_step_ready to completedOrders,
        ).forEachIndexed { index, (titleRes, orders) ->
            if (index > 0) {
                // The index check puts a divider only between sections, never before the first
                // one.
                VerticalDivider(modifier = Modifier.fillMaxHeight().width(dimens.size(1f)))
            }
            // Weight 1f gives each section an equal share of the row's width.
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Text(
                    text = stringResource(titleRes),
                    modifier = Modifier.fillMaxWidth().padding(dimens.paddingMedium),
                    fontSize = dimens.textXXXLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // The grid takes fillMaxWidth instead of a weight because it sits in a Column
                // under the title, and SplitOrderColumn adds fillMaxHeight itself.
                SplitOrderColumn(
                    orders = orders,
                    numberOfColumns = numberOfColumns,
                    onClick = { },
                    onLongClick = { },
                    interfacePreferences = interfacePreferences,
                    transferConfig = StandardTransferConfig(),
                    currentTime = currentTime,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
