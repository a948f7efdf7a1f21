package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Bundles render state, selection and behavior so a card gets one value.
 */
private data class OrderCardDerivedState(
    val renderState: OrderCardRenderState,
    val selection: OrderCardSelectionInfo,
    val behavior: OrderCardBehavior
)
