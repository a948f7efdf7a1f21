/*
 * Click handler that only calls resetToDefaults on the view model, without saving or navigating
 * back.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

internal class ResetToDefaultsClick(
    val viewModel: ColorArticlesByTimeViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.resetToDefaults()
    }
}
