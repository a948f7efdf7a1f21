package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.MutableState

import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Selects a row's content to be shown in the details view.
 */
internal class SelectContentForDetailsAction(
    private val selectedContentState: MutableState<MobileKitchenOrderContent?>
) : (MobileKitchenOrderContent) -> Unit {
    override fun invoke(content: MobileKitchenOrderContent) {
        // Replaces any earlier selection; picking the same row again keeps it selected.
        selectedContentState.value = content
    }
}
