/*
 * Calls saveColors on the view model and then onBackClick, so the save is requested before the
 * screen is left.
 */
package pt.xd.kitchendisplay.presentation.ui.settings

import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel

internal class SaveAndBackClick(
    val viewModel: ColorArticlesByTimeViewModel,
    val onBackClick: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.saveColors()
        onBackClick()
    }
}
