package pt.xd.kitchendisplay.presentation.ui.orders

import kotlinx.coroutines.flow.StateFlow

/**
 * Bundles the focus-related state and the structure setter.
 */
internal data class DialogFocusState(
    val focusedIndexFlow: StateFlow<Int>,
    val publishStructure: (
        count: Int,
        bindings: List<DialogButtonBinding>,
        activateCurrent: (index: Int) -> Unit,
    ) -> Unit,
)
