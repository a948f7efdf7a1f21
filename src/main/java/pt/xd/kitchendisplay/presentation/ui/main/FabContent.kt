/*
 * Renders the floating action button from the scaffold UI state and the click handler in the
 * callbacks.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.runtime.Composable

/**
 * Creates the FAB composable
 */
class FabContent(
    private val uiState: ScaffoldUIState,
    private val actionCallbacks: ScaffoldActionCallbacks
) {
    @Composable
    operator fun invoke() {
        // Values come from uiState each time invoke runs, not when the object is built.
        StartActivityFloatingActionButton(
            showFab = uiState.showFab,
            fabIcon = uiState.fabIcon,
            onFabClick = actionCallbacks.onFabClick
        )
    }
}
