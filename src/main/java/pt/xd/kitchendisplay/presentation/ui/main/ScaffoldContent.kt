/*
 * Builds the scaffold body: passes the padding, the info-card flags, the caller's content and a
 * focus requester to StartActivityContent.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/**
 * Creates the main content wrapper for the scaffold
 */
class ScaffoldContent(
    private val uiState: ScaffoldUIState,
    private val content: @Composable (PaddingValues) -> Unit,
    private val focusState: DrawerFocusState
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The focus requester comes from the shared DrawerFocusState, so any holder of that object
        // targets this main content.
        StartActivityContent(
            paddingValues = paddingValues,
            showInfoCard = uiState.showInfoCard,
            infoText = uiState.infoText,
            content = content,
            focusRequester = focusState.mainContentFocusRequester
        )
    }
}
