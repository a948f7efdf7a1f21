package pt.xd.kitchendisplay.presentation.ui.orders

import androidx.compose.runtime.State

import pt.xd.kitchendisplay.presentation.keyboard.OrderSelectionManager

// Passes the header/body split setting on to the selection manager
internal fun applySplitCardsMode(headerBodySplitEnabled: State<Boolean>) {
    // Reads the state once, so later changes apply only when this is called again.
    OrderSelectionManager.setSplitCardsMode(headerBodySplitEnabled.value)
}
