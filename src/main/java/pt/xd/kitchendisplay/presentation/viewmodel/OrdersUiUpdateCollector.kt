/*
 * Flow collector that ignores the content of each emitted order list and only asks the view model
 * to rebuild its UI state.
 */
package pt.xd.kitchendisplay.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import pt.xd.xdmapi.entities.MobileKitchenOrder

internal class OrdersUiUpdateCollector(
    private val viewModel: StartViewModel,
) : FlowCollector<List<MobileKitchenOrder>> {
    override suspend fun emit(orders: List<MobileKitchenOrder>) {
        viewModel.updateUIState()
    }
}
