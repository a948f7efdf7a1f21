/*
 * Joins render state, selection and behavior into one value compared field by field.
 */
package pt.xd.kitchendisplay.presentation.ui.components

internal data class OrderCardDerivedState(
    val renderState: OrderCardRenderState,
    val selection: OrderCardSelectionInfo,
    val behavior: OrderCardBehavior
)
