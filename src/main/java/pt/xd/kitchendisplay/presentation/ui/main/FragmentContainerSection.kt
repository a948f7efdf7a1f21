/*
 * Composable section that renders FragmentContainerContent from three inputs: the current view in
 * StartUiState, a loading flag and a view-selection callback. Because uiState.value is read during
 * composition, the section recomposes when that state changes.
 */
package pt.xd.kitchendisplay.presentation.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import pt.xd.kitchendisplay.presentation.ui.components.FragmentContainerContent
import pt.xd.kitchendisplay.presentation.viewmodel.StartUiState

internal class FragmentContainerSection(
    private val activity: StartActivity,
    private val uiState: State<StartUiState>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The selection lambda only calls StartActivity.selectedView. ViewSelectedHandler, by
        // contrast, also notifies the view model.
        FragmentContainerContent(
            uiState.value.currentView,
            // True while no fragment is attached or it has not finished loading
            activity.viewFragment == null || !activity.fragmentLoaded,
            { index -> activity.selectedView(index) }
        )
    }
}
