/*
 * Provides list-item content that shows ColorTargetCard with the current colorCardBackground flag
 * and sends its changes to the view model through ColorCardBackgroundChanged.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import pt.xd.kitchendisplay.presentation.utils.ResponsiveDimens
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeState
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

internal class ColorTargetCardItem(
    val dimens: ResponsiveDimens,
    val uiState: State<ColorArticlesByTimeState>,
    val viewModel: ColorArticlesByTimeViewModel,
) {
    /**
     * The LazyItemScope parameter is not used, and reading uiState.value here recomposes the card
     * whenever the flag changes.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        ColorTargetCard(
            uiState.value.colorCardBackground,
            ColorCardBackgroundChanged(viewModel),
            dimens,
        )
    }
}
